package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.Message;
import com.calmenia.xmpp.service.aidl.IChat;

/** Told of a chat's messages and of its chat state. */
interface IMessageListener {
    void processMessage(IChat chat, in Message msg);
    void stateChanged(IChat chat);
}
