package com.dev.callblocker.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dev.callblocker.DummyActivity;

/**
 * Tries once a second to open DummyActivity until its static created flag is set. After that the
 * loop only logs, and it stops only when interrupted: by the next start command or by onDestroy.
 */
public class DummyLaunchService extends Service {
    Handler handler;
    Thread workerThread;
    public DummyLaunchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Created on the main thread in onCreate, so posted runnables run there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null) workerThread.interrupt();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        // Every start command starts a new worker thread and ends the previous one.
        if (workerThread != null) workerThread.interrupt();
        workerThread = new Thread() {
            @Override
            public void run() {

            try{
                while(!isInterrupted()) {
                    postToMain(new Runnable() {@Override public void run() {
                        if(!DummyActivity.created) {
                            Intent intent = new Intent(getApplicationContext(), DummyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                        else
                        {
                            Log.d("SERVICE","STOP");
                        }

                    } });
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            }
        };
        workerThread.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    private void postToMain(Runnable runnable) {
        handler.post(runnable);
    }
}
