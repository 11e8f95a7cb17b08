package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.aidl.IKnowUser;

/** The service's connection to the XMPP server. */
interface IXmppConnection {
    boolean connect();
    boolean login();
    boolean loginWithNamePassword(String uid, String password);
    void disconnect();
    boolean isAuthentificated();
    boolean authenticatContentUser();
    String getErrorMessage();
    IKnowUser getIKnowUser();
}
