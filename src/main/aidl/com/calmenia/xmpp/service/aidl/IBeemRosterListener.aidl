package com.calmenia.xmpp.service.aidl;

import com.calmenia.xmpp.service.PresenceAdapter;

/** Told of changes to the roster and of presences. */
interface IBeemRosterListener {
    void onEntriesAdded(in List<String> addresses);
    void onEntriesUpdated(in List<String> addresses);
    void onEntriesDeleted(in List<String> addresses);
    void onPresenceChanged(in PresenceAdapter presence);
}
