/*
 * Callback interface that is handed a Message whose status should be refreshed.
 */
package com.calmenia.xmpp.service;

public interface MessageStatusCallback {
	
	public void refreshStatus(Message message);

}
