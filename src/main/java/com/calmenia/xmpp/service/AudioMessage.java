/*
 * An audio chat message that, in addition to what Message holds, carries the name of its audio
 * file.
 */
package com.calmenia.xmpp.service;

public class AudioMessage extends Message{

	
	/**
	 * For an outgoing message this is the local file to upload; for a received one it is the src
	 * attribute read from the body.
	 */
	private String mFileName;
	
	public AudioMessage(org.jivesoftware.smack.packet.Message aMessage) {
		super(aMessage);
	}

	public AudioMessage(String fileName, String to) {
		super(to);
		mFileName = fileName;
	}

	public AudioMessage(String to, int type) {
		super(to, type);
	}
	
	public void setFileName(String fileName)
	{
		mFileName = fileName;
	}
	
	public String getFileName()
	{
		return mFileName;
	}

}
