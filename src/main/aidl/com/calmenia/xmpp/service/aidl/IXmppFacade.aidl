package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.aidl.IXmppConnection;
import com.calmenia.xmpp.service.aidl.IRoster;
import com.calmenia.xmpp.service.aidl.IChatManager;

/** What the XMPP service hands to the screens that bind it. */
interface IXmppFacade {
    IXmppConnection createConnection();
    void disconnect();
    IRoster getRoster();
    IChatManager getChatManager();
}
