/*
 * Receives a broadcast and asks the application object to send its one-time anonymous-id event if
 * that has not been sent yet.
 */
package com.bravefen.peekapark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		PeekApp app = (PeekApp)context.getApplicationContext();
		app.reportInfoIfNeeded(context);
		
	}

	
}
