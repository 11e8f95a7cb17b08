package com.calmenia.xmpp.service;

parcelable Contact;
