/*
 * Passes each broadcast it receives, unchanged, to the Google conversion-tracking InstallReceiver
 * so that library can record install referrals.
 */
package com.torsarel.subject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;

public class TorsaRelInstallTrackersReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InstallReceiver googleReferer = new InstallReceiver();
        googleReferer.onReceive(context, intent);
    }
}
