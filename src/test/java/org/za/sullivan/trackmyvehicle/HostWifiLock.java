/*
 * Replaces the WifiLock acquire and toString used on the host with a plain counter, so app code
 * that acquires the lock repeatedly and logs it can run under Robolectric.
 */
package org.za.sullivan.trackmyvehicle;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host fix for WifiLock on SDK 35: the real toString() needs a binder that Robolectric's lock lacks,
 * and Robolectric's acquire() throws after 50 references, where Android limits only distinct locks.
 */
@Implements(WifiManager.WifiLock.class)
public class HostWifiLock extends ShadowWifiManager.ShadowWifiLock {
    private int refCount;

    @Override
    @Implementation
    protected synchronized void acquire() {
        refCount++;
    }

    @Override
    @Implementation
    public String toString() {
        // The count shown is only the acquires made through this shadow.
        return "WifiLock{refCount=" + refCount + "}";
    }
}
