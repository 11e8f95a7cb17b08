/*
 * Lets MessageAudioManager report each audio message whose file has just been cached.
 */
package com.calmenia.audio;

import com.calmenia.xmpp.service.AudioMessage;

public interface MessageAudioCallback {
	public void refreash(AudioMessage msg);
}
