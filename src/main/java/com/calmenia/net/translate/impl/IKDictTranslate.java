/*
 * Queries a dictionary web service, or reads that same URL's stored reply text from the cache
 * system, parses the XML and copies its fields into a Word. translate and translateLocal take the
 * same steps and differ only in whether request or requestLocal fetches the document. A plain
 * lookup fills the definition, pronunciation, audio and example sentences. When the flag is set
 * and the suggestion list is empty, a second lookup with the key in square brackets fills
 * suggestions. Failures are printed and leave fields unset, so both methods return a non-null
 * Word.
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

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IKDictTranslate implements IKTranslateManager.IKTranslate {

	/**
	 * The key is appended URL-encoded after the fixed query parameters.
	 */
	private static final String url = Config.DICTCN_URL + "/ws.php?utf8=true&q=";
	
	/**
	 * With nearby the encoded word is wrapped in brackets, so cat gives ...&q=[cat] instead of
	 * ...&q=cat; only replies to the bracketed form are read for sugg elements.
	 */
	private String getUrl(String word,boolean nearby){
		if(nearby){
			return url + "["+Uri.encode(word)+"]";
		}else{
			return url + Uri.encode(word);
		}
	}
	
	/**
	 * 发送请求
	 */
	private Element request(String url){
		// Stays null when the HTTP call or XML parsing throws; the exception is only printed.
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
			// The cached text is looked up by the full URL from getUrl, so the bracketed and plain
			// forms are separate entries.
			String str = IKnow.mCacheSystem.readFile(url);
			// A null read means nothing is stored, and doc stays null.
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
			// The plain form is always requested first, whatever the flag.
			String url = getUrl(key,false);
			Element doc = request(url);
			if(doc!=null){
				fillTranslate(doc,info);
			}
			// fillTranslate adds no suggestions, so whether this second request runs depends only
			// on the flag and on what the new Word's list starts with.
			if(nearby && info.getSuggList().isEmpty()){
				url = getUrl(key,true);
				doc = request(url);
				if(doc!=null){
					fillTranslateSugg(doc,info);
				}
			}
			// Set after filling because fillTranslate overwrites the key with the reply's key
			// element.
			info.setKey(key);
		}
		return info;
	}
	
	@Override
	public Word translateLocal(String key,boolean isFuzzy) {
		Word info = new Word();
		if(!StringUtil.isEmpty(key)){
			String url = getUrl(key,false);
			Element doc = requestLocal(url);
			if(doc!=null){
				fillTranslate(doc,info);
			}
			if(isFuzzy && info.getSuggList().isEmpty()){
				url = getUrl(key,true);
				doc = requestLocal(url);
				if(doc!=null){
					fillTranslateSugg(doc,info);
				}
			}
			info.setKey(key);
		}
		return info;
	}

	public void fillTranslate(Element doc,Word word){
		// Every filled word gets the fixed user id 1.
		word.setUserId("1");	
		String key = DomXmlUtil.getTagItemValue(doc, "key");
		word.setKey(key);
		String lang = DomXmlUtil.getTagItemValue(doc, "lang");
		word.setLang(lang);
		String pron = DomXmlUtil.getTagItemValue(doc, "pron");
		word.setPron(pron);
		String def = DomXmlUtil.getTagItemValue(doc, "def");
		word.setDef(def);
		String memo = DomXmlUtil.getTagItemValue(doc, "memo");
		word.setWordMemo(memo);
		String audioUrl = DomXmlUtil.getTagItemValue(doc, "audio");
		word.setAudioUrl(audioUrl);
		// Sentences are appended to the Word's own list, so filling the same Word twice adds them
		// twice.
		List<Word.SentInfo> list = word.getSentList();
		NodeList nodeList = doc.getElementsByTagName("sent");
		for(int i=0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			Word.SentInfo info = new Word.SentInfo();
			String orig = DomXmlUtil.getTagItemValue(node, "orig");
			if(orig!=null)
				orig = orig.replace("<em>", "").replace("</em>", "");
			info.setOrig(orig);
			String trans = DomXmlUtil.getTagItemValue(node, "trans");
			info.setTrans(trans);
			list.add(info);
		}
	}
	
	public void fillTranslateSugg(Element doc,Word word){
		List<String> list = word.getSuggList();
		NodeList nodeList = doc.getElementsByTagName("sugg");
		for(int i=0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			// The text of each sugg element becomes one suggestion, in document order.
			String key = DomXmlUtil.getCurrentText(node);
			list.add(key);
		}
	}
}
