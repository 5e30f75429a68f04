/*
 * Starts StartActivity so that DeviceIdHelper creates an id, clears the helper's static "deviceId"
 * field by reflection and calls init again to show the same 32-hex-digit id is read back. Then it
 * binds OpenUDID_service and calls its binder directly through transact.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.daldaria.beifen.activity.StartActivity;
import com.daldaria.beifen.openudid.DeviceIdHelper;
import com.daldaria.beifen.openudid.OpenUDID_service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device id made at start stays the same, and OpenUDID_service answers it. */
public class DeviceIdJobTest extends AppTestBase {

    @Test
    public void idIsStableAndServedOverBinder() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        String id = DeviceIdHelper.getDeviceId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // A later process start reads the stored id again.
        ReflectionHelpers.setStaticField(DeviceIdHelper.class, "deviceId", null);
        DeviceIdHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(id, DeviceIdHelper.getDeviceId());

        IBinder binder = Robolectric.buildService(OpenUDID_service.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Parcels are read in write order: the reply is expected to start with this same int,
        // followed by the id string.
        data.writeInt(42);
        // Flags 0 make the call a two-way transaction, so the reply parcel is filled before
        // transact returns.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        assertEquals(42, reply.readInt());
        assertEquals(id, reply.readString());
    }
}
