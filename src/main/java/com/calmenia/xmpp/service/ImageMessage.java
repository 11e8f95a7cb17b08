/*
 * Message subclass that also carries an image file name and a thumbnail string, filled by a
 * constructor or the setters and read back by the getters.
 */
package com.calmenia.xmpp.service;

public class ImageMessage extends Message{
	private String mThumbnail;
	private String mFileName;

	public ImageMessage(org.jivesoftware.smack.packet.Message message) {
		super(message);
	}

	public ImageMessage(String to, int msg_type) {
		super(to, msg_type);
	}

	/**
	 * Only this constructor sets the file name; the other two leave both extra fields null until a
	 * setter runs.
	 */
	public ImageMessage(String fileName, String to){
		super(to);
		mFileName = fileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}
	
	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}
	
	public String getThumbnail() {
		return mThumbnail;
	}
	
	public String getFileName() {
		return mFileName;
	}
}
