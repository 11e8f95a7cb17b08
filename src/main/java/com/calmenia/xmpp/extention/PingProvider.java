/*
 * Turns any incoming element into a new Ping of type SET, without reading anything further from
 * the parser.
 */
package com.calmenia.xmpp.extention;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Ping ping = new Ping();
		ping.setType(IQ.Type.SET);
		return ping;
	}

}
