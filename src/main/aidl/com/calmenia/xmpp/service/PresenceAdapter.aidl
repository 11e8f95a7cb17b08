package com.calmenia.xmpp.service;

parcelable PresenceAdapter;
