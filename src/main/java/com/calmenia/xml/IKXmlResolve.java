/*
 * Contract for parsing XML from a stream or SAX input source.
 */
package com.calmenia.xml;

import java.io.InputStream;

import org.xml.sax.InputSource;

/***
 * xml解析*
 */
public interface IKXmlResolve {
	public Object getXml(InputStream inputStream);
	public Object getXml(InputSource inputSource);
}
