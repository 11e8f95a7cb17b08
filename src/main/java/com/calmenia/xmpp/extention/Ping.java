/*
 * IQ whose child element is an empty ping in the urn:xmpp:ping namespace.
 */
package com.calmenia.xmpp.extention;

import org.jivesoftware.smack.packet.IQ;

/**
 * Part of XEP-0199: ping.
 */
public class Ping extends IQ {
    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
