package de.melmemex.flatnote;

import android.os.AsyncTask;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Before each test starts, waits for the AsyncTasks that the test before it left running, such as
 * the playback service's artwork task or a library scan. Robolectric runs the main looper while it
 * sets up the next test, before that test has an application, so a result posted then would reach
 * the old service (its startForeground or stopForeground) with no application behind it.
 */
public class FinishBackgroundTasks implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
