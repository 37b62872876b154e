/*
 * Declares a broadcast receiver whose onReceive ignores every intent, so broadcasts delivered to
 * it have no effect.
 */
package com.pelberia.Trumpsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	public AudioIntentReceiver() {
		super();
	}
	
	@Override public void onReceive(Context context, Intent intent) {
		//Intentionally does nothing
	}
}
