package com.calmenia.xmpp.service;

parcelable Message;
