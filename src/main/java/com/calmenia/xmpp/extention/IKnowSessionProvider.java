/*
 * IQ provider whose parseIQ reads nothing from the parser and returns null for every element.
 */
package com.calmenia.xmpp.extention;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IKnowSessionProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return null;
	}

}
