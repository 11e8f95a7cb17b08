/*
 * Looks a word up in locally cached service replies first, then over the network, and falls back
 * from the Iciba translator to the dict translator whenever a result is null or has no
 * pronunciation. The Iciba translator is created lazily and kept in a field, so its in-memory
 * cache lasts as long as this manager, while a new dict translator is made for each fallback.
 */
package com.calmenia.net.translate;

import android.content.Context;
import android.util.Log;

import com.calmenia.data.Word;
import com.calmenia.net.translate.impl.IKDictTranslate;
import com.calmenia.net.translate.impl.IKIcibaTranslate;
import com.calmenia.util.StringUtil;

public class IKTranslateManager {
	
	/**
	 * The second flag asks for spelling suggestions: IKDictTranslate acts on it and
	 * IKIcibaTranslate ignores it.
	 */
	public interface IKTranslate{
		public Word translate(String word,boolean nearby);
		
		public Word translateLocal(String word,boolean isFuzzy);
	}
	
	private IKTranslate translate = null;
	private Context mContext;
	public IKTranslateManager(Context context){
		mContext = context;
	}
	
	public Word translate(String key,boolean nearby){
		// Empty keys and keys containing ’ return null without any lookup.
		if(StringUtil.isEmpty(key) || key.contains("’"))
			return null;
		Log.i("翻译", key);
		Word word = translateLocal(key,nearby);
		// An empty pronunciation counts as a miss, so a local hit without one still goes to the
		// network.
		if(word==null || StringUtil.isEmpty(word.getPron())){
			if(translate == null){
				translate = new IKIcibaTranslate();
			}
			word = translate.translate(key,nearby);
			if(word==null || StringUtil.isEmpty(word.getPron())){
				word = new IKDictTranslate().translate(key,nearby);
			}
		}
		return word;
	}
	
	public Word translateLocal(String key,boolean nearby){
		if(StringUtil.isEmpty(key) || key.contains("’"))
			return null;
		Word word = null;
		if(translate == null){
			translate = new IKIcibaTranslate();
		}
		word = translate.translateLocal(key,nearby);
		if(word==null || StringUtil.isEmpty(word.getPron())){
			word = new IKDictTranslate().translateLocal(key,nearby);
		}
		return word;
	}
	
}
