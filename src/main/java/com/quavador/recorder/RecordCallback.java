/*
 * Notifies a recording client of start, per-session stop, volume with packet loss, and errors.
 */
package com.quavador.recorder;

import com.quavador.AIError;

public interface RecordCallback {

	void onStart();
	void onStop(long sessionId);
	void onVolume(int volume, int length, boolean packetLoss);
	void onError(AIError e);

}
