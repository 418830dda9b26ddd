package de.melmemex.flatnote.service;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.art.Settings2;

/**
 * Long-running service that watches for a wired headset being plugged in or a Bluetooth headset
 * connecting, and resumes playback. It keeps itself running only while at least one of the two
 * options is enabled.
 */
public class HeadsetMicroService extends Service {

    private final IBinder binder = new LocalBinder();

    private HeadsetHandler handler;
    private Looper looper;
    /**
     * Only stops the service, once both options are off. Enabling an option, or switching between
     * them, takes effect on the next onStartCommand, where handleMessage re-registers the
     * receivers.
     */
    private Settings2.SettingsListener preferenceListener =
            new Settings2.SettingsListener() {
        @Override
        public void onSettingChanged(String name) {
            if (name.equals("StartOnBtConnect") || name.equals("StartOnHeadSetPlug")){
                Settings2 settings2 = ((MyApplication)getApplication()).getSettings();

                if (!settings2.getBoolean("StartOnBtConnect")
                        &&
                        !settings2.getBoolean("StartOnHeadSetPlug")){
                    //If everything is turned off stop the service
                    stopSelf();
                }
            }
        }
    };

    ServiceConnection serviceConnection = null;

    //Receiver for headset hotplug event
    BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "state" 1 triggers playback. Unplugging, and a missing extra (default 0), are
            // ignored.
            int state = intent.getIntExtra("state", 0);
            if (state == 1){

                resumePlayback();
            }
        }
    };

    //Receiver for bluetooth connect event
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,0);

            // Only a completed connection resumes playback. Connecting, disconnecting and a
            // missing extra are ignored.
            if (state == BluetoothProfile.STATE_CONNECTED){

                resumePlayback();
            }
        }
    };

    //Resume playback of playbackservice
    private void resumePlayback(){
        //If player is already playing: don't resume
        AudioManager audio = (AudioManager) getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // Does nothing while any app is already playing music, so that audio is not interrupted.
        if (audio.isMusicActive()){
            return;
        }

        //Start service
        Intent serviceIntent = new Intent(HeadsetMicroService.this, MediaPlaybackService.class);


        //ServiceConnection to call play
        // The field holds only the latest connection. Earlier ones are released by their own
        // timers, not through this field.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {

                // The cast requires the binder to come from MediaPlaybackService in this process.
                final MediaPlaybackService.LocalBinder localBinder =
                        (MediaPlaybackService.LocalBinder) iBinder;

                //Start playback, if not already running
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (localBinder.getService().getPlaybackState() == 1){
                            return;
                        }
                        localBinder.getService().play();
                    }
                }, 250);

                //Unbind this connection after 10 sec
                final ServiceConnection connection = this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Gone already when this service was destroyed in the meantime
                        try {
                            unbindService(connection);
                        } catch (IllegalArgumentException e){}
                    }
                }, 10*1000);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        //Bind service to start and wait for callback
        bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers receivers for the options enabled at creation. handleMessage re-syncs them with
     * the settings on every start command.
     */
    @Override
    public void onCreate() {
        //Create new handler thread and start looper
        HandlerThread thread = new HandlerThread("HeadSetMicroService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        //Get looper from thread
        looper = thread.getLooper();

        //Instantiate handler with thread
        handler = new HeadsetHandler(looper);

        //Add listener for preference change
        ((MyApplication)getApplication()).getSettings().addListener(preferenceListener);

        //Register bluetooth connect receiver when option is set
        if (((MyApplication)getApplication()).getSettings()
                .getBoolean("StartOnBtConnect")){
            IntentFilter filter = new IntentFilter(
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, filter);
        }

        //Register headset plug receiver when option is set
        if (((MyApplication)getApplication()).getSettings()
                .getBoolean("StartOnHeadSetPlug")){
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetPlugReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when its option was off. That case is ignored.
        try {
            unregisterReceiver(headsetPlugReceiver);
        } catch (IllegalArgumentException e){}

        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e){}

        ((MyApplication)getApplication()).getSettings().removeListener(preferenceListener);

        looper.quit();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Send message to handler
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        // START_STICKY: if killed, the service is recreated and onStartCommand is called again,
        // possibly with a null intent. The intent is not read here.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {

    }
    /**
     * Runs on the background looper. It re-reads both options for every start command.
     */
    private final class HeadsetHandler extends Handler {
        public HeadsetHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            //Settings2
            Settings2 settings2 = ((MyApplication)getApplication()).getSettings();

            //If no option is selected: Stop service
            if (!settings2.getBoolean("StartOnBtConnect")
                    &&
                    !settings2.getBoolean("StartOnHeadSetPlug")){

                stopSelf();
                return;
            }

            //Unregister receivers
            try {
                unregisterReceiver(headsetPlugReceiver);
            } catch (IllegalArgumentException e){}

            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e){}

            //Register bluetooth connect receiver when option is set
            if (settings2
                    .getBoolean("StartOnBtConnect")){
                IntentFilter filter = new IntentFilter(
                        BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                registerReceiver(bluetoothReceiver, filter);
            }

            //Register headset plug receiver when option is set
            if (settings2
                    .getBoolean("StartOnHeadSetPlug")){
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                registerReceiver(headsetPlugReceiver, filter);
            }
        }
    }
}
