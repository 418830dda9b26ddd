/*
 * Starts HeadsetMicroService on every broadcast it receives, without checking the intent's action,
 * but only when StartOnHeadSetPlug or StartOnBtConnect is on.
 */
package de.melmemex.flatnote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.service.HeadsetMicroService;

public class BootReceiver extends  BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //Start HeadsetMicroService when headset plug or bluetooth connect start is set in settings
        Settings2 settings2 = ((MyApplication)context.getApplicationContext()).getSettings();
        // Either flag alone is enough; the service rereads both itself and stops when both are
        // off.
        if (settings2.getBoolean("StartOnHeadSetPlug")
                ||
            settings2.getBoolean("StartOnBtConnect")){

            Intent serviceIntent = new Intent(context, HeadsetMicroService.class);
            context.startService(serviceIntent);

        }

    }
}
