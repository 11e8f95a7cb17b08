package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.Message;
import com.calmenia.xmpp.service.aidl.IMessageListener;

/** One conversation. */
interface IChat {
    void sendMessage(in Message message);
    Contact getParticipant();
    void addMessageListener(IMessageListener listener);
    void removeMessageListener(IMessageListener listener);
    String getState();
    void setState(String state);
    void setOpen(boolean isOpen);
    boolean isOpen();
    List<Message> getMessages();
}
