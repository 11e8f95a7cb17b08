package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.aidl.IChat;

/** Told of each chat that is opened. */
interface IChatManagerListener {
    void chatCreated(IChat chat, boolean createdLocally);
}
