/*
 * Broadcast receiver whose onReceive reads the action string of each incoming intent.
 */
package com.beldanix.app.swtch.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    }
}
