package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.aidl.IChat;
import com.calmenia.xmpp.service.aidl.IMessageListener;
import com.calmenia.xmpp.service.aidl.IChatManagerListener;

/** The chats of the connection. */
interface IChatManager {
    IChat createChat(in Contact contact, IMessageListener listener);
    IChat getChat(in Contact contact);
    void deleteChatNotification(IChat chat);
    void addChatCreationListener(IChatManagerListener listener);
    void removeChatCreationListener(IChatManagerListener listener);
}
