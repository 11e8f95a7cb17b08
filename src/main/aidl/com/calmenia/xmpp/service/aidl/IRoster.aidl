package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.Contact;
import com.calmenia.xmpp.service.aidl.IBeemRosterListener;

/** The user's roster: whom the user follows and who follows the user. */
interface IRoster {
    void addRosterListener(IBeemRosterListener listener);
    void removeRosterListener(IBeemRosterListener listener);
    Contact getContact(String jid);
    Contact followFriend(String jid, String name);
    Contact addContact(String jid, String name, in String[] groups);
    void deleteContact(in Contact contact);
    void cancelFollow(String jid);
}
