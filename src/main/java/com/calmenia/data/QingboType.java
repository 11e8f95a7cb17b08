/*
 * Maps a type string to a post type by substring match: "audio" is checked first, then "text",
 * then "image", and anything else gives text.
 */
package com.calmenia.data;

public enum QingboType {

	text, audio, vedio, image;
	public static QingboType formString(String type){
		if(type.indexOf("audio")!=-1){
			return audio;
		}
		
		if(type.equalsIgnoreCase("text/html") || type.indexOf("text")!=-1){
			return text;
		}else if(type.equalsIgnoreCase("image/jpeg") || type.indexOf("image")!=-1){
			return image;
		}else{
			return text;
		}
		
		
	}
	
}
