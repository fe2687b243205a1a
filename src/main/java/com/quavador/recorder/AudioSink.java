/*
 * Receives a recorder session's audio as sized chunks tagged by session id, plus lifecycle and
 * error notices.
 */
package com.quavador.recorder;

import com.quavador.AIError;

public interface AudioSink {

	void onStart(long sessionId);
	void feedData(long sessionId, byte[] data, int size);
	void onStop(long sessionId);
	void onFinish();
	void onError(AIError error);
	String getSinkName();
}
