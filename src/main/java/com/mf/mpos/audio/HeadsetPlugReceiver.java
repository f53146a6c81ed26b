package com.mf.mpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Follows the headset jack: isHeadSetConnect starts from the audio manager's state and then takes
 * the "state" extra of each ACTION_HEADSET_PLUG broadcast (1 plugged, 0 removed).
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
	public boolean isHeadSetConnect;

	public HeadsetPlugReceiver(AudioManager audioManager) {
		isHeadSetConnect = audioManager != null && audioManager.isWiredHeadsetOn();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state")) {
			isHeadSetConnect = intent.getIntExtra("state", 0) == 1;
		}
	}
}
