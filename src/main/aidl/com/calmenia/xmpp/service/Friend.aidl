package com.calmenia.xmpp.service;

parcelable Friend;
