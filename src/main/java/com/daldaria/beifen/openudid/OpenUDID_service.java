/*
 * Answers every binder transaction the same way, whatever its code. It echoes back the int read
 * from the request, then writes the OpenUDID stored in the "openudid_prefs" preferences, or null
 * if none has been stored.
 */
package com.daldaria.beifen.openudid;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * 服务端，返回已存储的OpenUDID
 */
public class OpenUDID_service extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				SharedPreferences preferences = getSharedPreferences("openudid_prefs", MODE_PRIVATE);
				// The reply keeps the caller's int first, so the caller must read an int before
				// the string.
				final int key = data.readInt();
				reply.writeInt(key);
				final String deviceID = preferences.getString("openudid", null);
				reply.writeString(deviceID);
				return true;
			}
		};
	}
}
