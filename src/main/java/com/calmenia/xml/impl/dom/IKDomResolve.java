/*
 * Parses XML with one reusable DOM builder whose factory has external general and parameter
 * entities turned off and entity-reference expansion disabled. Every parse method returns the
 * document's root Element, or null on any failure, and logs the error instead of throwing it.
 */
package com.calmenia.xml.impl.dom;

import android.content.Context;

import com.calmenia.util.LogUtil;
import com.calmenia.xml.IKXmlResolve;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class IKDomResolve implements IKXmlResolve {
	private DocumentBuilderFactory docFactory = null;
	private DocumentBuilder docBuilder = null;

	public IKDomResolve(Context context) {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			try {
				// If the factory rejects either feature, the error is logged and the builder is
				// still created without that setting.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
				LogUtil.e(this, ex);
			}
			docFactory.setExpandEntityReferences(false);
			// If this throws, docBuilder stays null; each later parse then throws inside its own
			// try block, which logs the error and returns null.
			docBuilder = docFactory.newDocumentBuilder();
		} catch (Exception e) {
			LogUtil.e(this, e);
		}
	}

	@Override
	public Object getXml(InputStream is) {
		Element rootElement = null;
		try {
			Document doc = docBuilder.parse(new InputSource(is));
			rootElement = doc.getDocumentElement();
		} catch (Exception ex) {
			LogUtil.e(getClass(), ex);
		}
		return rootElement;
	}
	
	/**
	 * 读取文件的根元素
	 * @param xmlFile
	 * @return
	 */
	public Element getFileXml(File xmlFile){
		Element element=null;
		// A null or zero-length file returns null without attempting a parse.
		if(xmlFile!=null&&xmlFile.length()!=0){
			Document doc =null;
			try{
				doc = docBuilder.parse(xmlFile);
			}catch(Exception ex){
				LogUtil.e(getClass(), ex);
			}
			if(doc!=null){
				element = doc.getDocumentElement();
			}
		}
		return element;
	}

	@Override
	public Object getXml(InputSource is) {
		Element rootElement = null;
		try {
			Document doc = docBuilder.parse(is);
			rootElement = doc.getDocumentElement();
		} catch (Exception ex) {
			LogUtil.e(getClass(), ex);
		}
		return rootElement;
	}

}
