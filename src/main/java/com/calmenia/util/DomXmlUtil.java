package com.calmenia.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DomXmlUtil {

	/** The root element of the XML text, or null when it is not XML. */
	public static Node paseXml(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			Loger.e("DomXmlUtil", "paseXml error: " + e.getMessage());
			return null;
		}
	}

	/** The value of the node's attribute, or null. */
	public static String getAttributes(Node node, String name) {
		if (node == null) {
			return null;
		}
		NamedNodeMap attributes = node.getAttributes();
		Node item = attributes == null ? null : attributes.getNamedItem(name);
		return item == null ? null : item.getNodeValue();
	}

	/** The text of the first element named tag under node, or null. */
	public static String getTagItemValue(Node node, String tag) {
		if (!(node instanceof Element)) {
			return null;
		}
		NodeList list = ((Element) node).getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return null;
		}
		return getCurrentText(list.item(0));
	}

	/** The node's own text. */
	public static String getCurrentText(Node node) {
		return node == null ? null : node.getTextContent();
	}
}
