/*
 * A started service that ends at once: each start calls stopSelf, START_NOT_STICKY keeps the
 * system from restarting it, and binding returns null.
 */
package com.talveren.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by HomeActivity2 on every launch. Nothing in the app gives it work, so it stops itself.
 */
public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
