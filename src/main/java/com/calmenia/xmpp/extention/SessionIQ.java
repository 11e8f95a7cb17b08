package com.calmenia.xmpp.extention;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Binds the app server's session to the signed-in XMPP user:
 * {@code <session xmlns="urn:calmenia:session"><id>...</id></session>}.
 */
public class SessionIQ extends IQ {

	private String mSessionID;

	public void setSesssionID(String sessionID) {
		mSessionID = sessionID;
	}

	@Override
	public String getChildElementXML() {
		return "<session xmlns=\"urn:calmenia:session\"><id>" + StringUtils.escapeForXML(mSessionID)
				+ "</id></session>";
	}
}
