/*
 * Fetches and parses words from a second dictionary service using the same request and local-read
 * pattern as IKDictTranslate, but with its own element mapping: pos to lang, acceptation to def,
 * ps to pronunciation, and pron to the audio URL, plus per-sentence audio. A per-instance map
 * keyed by the caller's key is shared by translate and translateLocal, so a word parsed once
 * either way is later returned from memory as the same Word object. The nearby flag is not used:
 * getUrl ignores it and no suggestions are fetched.
 */
package com.calmenia.net.translate.impl;

import android.net.Uri;

import com.calmenia.Config;
import com.calmenia.IKnow;
import com.calmenia.data.Word;
import com.calmenia.http.HttpException;
import com.calmenia.http.Response;
import com.calmenia.http.ResponseException;
import com.calmenia.net.translate.IKTranslateManager;
import com.calmenia.util.DomXmlUtil;
import com.calmenia.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IKIcibaTranslate implements IKTranslateManager.IKTranslate {
	
	/**
	 * Entries are added here but never removed by this class, and the HashMap has no
	 * synchronization.
	 */
	private Map<String,Word> cache = new HashMap<String,Word>();
	
	private static final String url = Config.ICIBA_URL + "/api/dictionary.php?key=YOUR_ICIBA_API_KEY&w=";
	
	/**
	 * The flag is ignored, e.g. cat gives ...&w=cat either way.
	 */
	private String getUrl(String key,boolean nearby){
		return url + Uri.encode(key);
	}
	
	/**
	 * 发送请求
	 */
	private Element request(String url){
		Element doc = null;
		try {
			doc = IKnow.mApi.get(url,false).asDocument().getDocumentElement();
		} catch (ResponseException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * 发送本地请求
	 */
	private Element requestLocal(String url){
		Element doc = null;
		try {
			String str = IKnow.mCacheSystem.readFile(url);
			if(str != null){
				Response response = new Response();
				response.setResponseAsString(str);
				doc = response.asDocument().getDocumentElement();
			}
		} catch (ResponseException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	@Override
	public Word translate(String key,boolean nearby) {
		Word info = new Word();
		if(!StringUtil.isEmpty(key)){
			// A hit returns the stored Word itself, so a caller that changes it also changes the
			// cached entry.
			Word wordCache = cache.get(key);
			if(wordCache == null){
				String url = getUrl(key,false);
				Element doc = request(url);
				if(doc!=null){
					fillTranslate(doc,info);
					info.setKey(key);
				}
				// The key is set above only after a reply was parsed, so parsed results are cached
				// and failed lookups are tried again on the next call.
				if(!StringUtil.isEmpty(info.getKey()))
					cache.put(key,info);
				// A failed network lookup still returns a Word carrying the caller's key.
				info.setKey(key);
			}else{
				info = wordCache;
			}
		}
		return info;
	}
	
	@Override
	public Word translateLocal(String key,boolean nearby) {
		Word info = new Word();
		if(!StringUtil.isEmpty(key)){
			Word wordCache = cache.get(key);
			if(wordCache == null){
				String url = getUrl(key,false);
				Element doc = requestLocal(url);
				if(doc!=null){
					fillTranslate(doc,info);
					info.setKey(key);
				}
				// Unlike translate, a miss here returns a Word whose key was not set to the
				// caller's.
				if(!StringUtil.isEmpty(info.getKey()))
					cache.put(key,info);
			}else{
				info = wordCache;
			}
		}
		return info;
	}

	public void fillTranslate(Element doc,Word info){
		info.setUserId("1");	
		String key = DomXmlUtil.getTagItemValue(doc, "key");
		info.setKey(key);
		// The pos element is stored as the language field.
		String lang = DomXmlUtil.getTagItemValue(doc, "pos");
		info.setLang(lang);
		String acceptation = DomXmlUtil.getTagItemValue(doc, "acceptation");
		info.setDef(acceptation);
		String pron = DomXmlUtil.getTagItemValue(doc, "ps");
		info.setPron(pron);
		// Here pron holds the audio URL and ps the pronunciation, the reverse of the element names
		// IKDictTranslate reads.
		String audioUrl = DomXmlUtil.getTagItemValue(doc, "pron");
		info.setAudioUrl(audioUrl);
		List<Word.SentInfo> list = info.getSentList();
		NodeList nodeList = doc.getElementsByTagName("sent");
		for(int i=0;i<nodeList.getLength();i++){
			Node item = nodeList.item(i);
			Word.SentInfo sent = new Word.SentInfo();
			// Unlike IKDictTranslate, no <em> tags are stripped from the sentence.
			String orig = DomXmlUtil.getTagItemValue(item, "orig");
			sent.setOrig(orig);
			String pron2 = DomXmlUtil.getTagItemValue(item, "pron");
			sent.setAudioUrl(pron2);
			String trans = DomXmlUtil.getTagItemValue(item, "trans");
			sent.setTrans(trans);
			list.add(sent);
		}
	}
	
	
}
