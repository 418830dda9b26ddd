/*
 * Each start command becomes a message carrying its start id, handled on a background looper
 * thread that runs the scan as an AsyncTask driving MusicLibrary. If a scan is already running, a
 * new command cancels it and retries every 100 ms until the old task has left RUNNING, so a new
 * task starts only after the previous one has ended. MusicLibrary is given both the service and
 * the task, and the public progress methods rebuild one shared notification builder. Every
 * finished or cancelled scan broadcasts MusicLibrary.reloadIntent and drops the foreground state.
 */
package de.melmemex.flatnote.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.art.Settings2;
import de.melmemex.flatnote.db.MusicLibrary;

/**
 * Runs music library scans through MusicLibrary and shows their progress in notification 12. It
 * stops itself when the scan of the latest start command finishes, and at the latest 30 s after the
 * last scan finishes, unless a new scan starts first.
 */
public class MediaLibraryService extends Service {

    /**
     * Shown as "progress / total"; progress is reset to 0 whenever a new scan task is created, and
     * total is set only by setTotal.
     */
    private int progress = 0, total = 0;
    private boolean scanning = false;

    private Looper looper;
    private ScanHandler handler;
    private Notification notification;
    private Notification.Builder notificationBuilder;
    /**
     * Rewritten by each start command and cleared in the background when IndiScan is on; while it
     * is true no progress method calls startForeground.
     */
    private boolean silentScan = false;

    private final IBinder binder = new LocalBinder();

    /**
     * Created on the thread that constructs the service, so stopRunnable runs there and not on the
     * scan looper.
     */
    private Handler stopHandler = new Handler();
    /**
     * Posted after every finished scan and removed when a new one starts. It stops the service 30 s
     * later if it is still running then.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopForeground(true);
            stopSelf();

        }
    };

    //Called back to update scan progress
    public void showIndeterminateProgress(){
        // Unlike setTotal and addProgress, a silent scan skips even rebuilding the notification
        // here.
        if (silentScan)return;
        notification = notificationBuilder
                .setProgress(total, progress, true)
                .setContentText("")
                .build();

        startForeground(12, notification);
    }

    public void setTotal(int total){
        this.total = total;

        // Also puts title, icon and ongoing flag on the shared builder, which the other progress
        // methods reuse; the bar restarts at 0 while the text keeps the current progress.
        notification = notificationBuilder
                .setContentTitle(getString(R.string.updatingMessage))
                .setContentText(progress + " / " + total)
                .setSmallIcon(R.drawable.ic_folder_white_48dp)
                .setOngoing(true)
                .setProgress(total, 0, false)
                .build();

        if (silentScan)return;
        startForeground(12, notification);
    }

    public void addProgress(int amountDone){
         // Example: with total 200 and progress 150, addProgress(10) gives 160 and the text "160 /
         // 200".
         progress = progress + amountDone;

        notification = notificationBuilder
                .setProgress(total, progress, false)
                .setContentText(progress + " / " + total)
                .build();

        if (silentScan)return;
        startForeground(12, notification);
    }


    // Covers the remainder, so the progress ends at the total
    public void finishProgress(){
        // With total 200 and progress 160 this adds 40; a progress already past total gets a
        // negative amount that brings it back to total.
        addProgress(total - progress);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("MediaLibraryService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();


        // From API 26 a notification needs a channel, so the low-importance "library" channel is
        // created before the builder names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager mgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("library", "Library Scan",
                    NotificationManager.IMPORTANCE_LOW);

            channel.enableLights(false);
            channel.enableVibration(false);

            mgr.createNotificationChannel(channel);
        }

        notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, "library") : new Notification.Builder(this);

        looper = thread.getLooper();

        handler = new ScanHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Ends the scan thread started in onCreate
        looper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;

        // Only the extra's presence counts, not its value, and the shared flag changes even when
        // the command arrives during a running scan.
        silentScan = intent
                .hasExtra("de.melmemex.flatnoteMediaLibraryService.SILENT_SCAN");

        handler.sendMessage(msg);
        // If the process dies before stopSelf is called with this id, the system restarts the
        // service and delivers the intent again.
        return START_REDELIVER_INTENT;
    }

    private final class ScanHandler extends Handler {

        boolean indiScanActive = false;

        /**
         * True from onPreExecute until finishScan or onCancelled; handleMessage reads it to choose
         * between starting a scan and cancelling the current one.
         */
        private boolean running = false;

        public ScanHandler(Looper looper){
            super(looper);
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void handleMessage(Message message) {
            // The looper recycles its message once this returns, so the task and the retry keep a
            // copy with the start id.
            final Message msg = Message.obtain(message);
            if (!running) {

                progress = 0;
                scanTask = new AsyncTask<Message, Void, Message>() {

                    private Message startMessage = null;
                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs inside execute on this handler's thread, so running is
                        // already true before handleMessage returns and the next queued command
                        // takes the cancel path.
                        running = true;
                        scanning = true;
                        //Stop service stop timer
                        stopHandler.removeCallbacks(stopRunnable);
                    }

                    @Override
                    protected Message doInBackground(Message... msg) {
                        startMessage = msg[0];
                        MusicLibrary libHandler = new MusicLibrary(MediaLibraryService.this);

                        Settings2 settings =
                                ((MyApplication) getApplication()).getSettings();

                        // With IndiScan on, silentScan is forced off first, so any progress
                        // callback during rescanLibrary posts the foreground notification even for
                        // a silent command.
                        if (settings.getBoolean("IndiScan")) {

                            silentScan = false;
                            libHandler.rescanLibrary(MediaLibraryService.this, this);
                            indiScanActive = true;
                        } else {
                            libHandler.updateFromMediaStore(MediaLibraryService.this, this);
                            indiScanActive = false;
                        }

                        //Close database in background, not in onPostExecute
                        libHandler.closeDatabases();

                        return startMessage;
                    }

                    @Override
                    protected void onPostExecute(Message msg) {
                        finishScan(msg);
                    }

                    //onPostExecute without closing databases, which is done in background
                    protected void finishScan(Message msg){
                        running = false;
                        scanning = false;

                        sendBroadcast(MusicLibrary.reloadIntent);

                        // stopForeground(true) also removes notification 12, whether or not the
                        // scan was silent.
                        stopSelf(msg.arg1);
                        stopForeground(true);

                        //Stop when idle for 30 sec
                        stopHandler.postDelayed(stopRunnable, 30*1000);
                    }

                    @Override
                    protected void onCancelled() {
                        // A cancelled task posts no idle timer; the scan that replaces it does.
                        // msg is the copy that created this task, so its own start id is passed to
                        // stopSelf.
                        running = false;
                        scanning = false;

                        sendBroadcast(MusicLibrary.reloadIntent);

                        stopSelf(msg.arg1);
                        stopForeground(true);
                    }
                };
                scanTask.execute(msg);
            } else {
                // cancel(false) does not interrupt doInBackground; the old scan runs to its end
                // and then reaches onCancelled instead of onPostExecute.
                scanTask.cancel(false);

                //Create Runnable to resend msg
                final Handler retryHandler = new Handler();
                // This handler is bound to the scan looper, so the resubmitted handleMessage runs
                // on the scan thread as before.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Status turns FINISHED only after onCancelled has run and cleared
                        // running, so the resubmitted message starts a new scan.
                        if (scanTask.getStatus() != AsyncTask.Status.RUNNING) {
                            handleMessage(msg);
                        } else {
                            retryHandler.postDelayed(this,100);
                        }

                    }
                }, 100);


            }
        }

        private AsyncTask<Message,Void,Message> scanTask;
    }

    //Binder class
    public class LocalBinder extends Binder {
    }
}
