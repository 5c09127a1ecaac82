package com.BravaTec;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one web worker in a process of its own: its Service's WebUI loads the worker's script
 * (BaseWebViewClient answers it with Worker.html). Messages from IDWebWorker:
 * 1 register (scriptURL, replyTo), 3 a message for the worker (json).
 * Messages to it: 2 script for the main page (js, notify), 3 a command (cmd, k1/v1...).
 */
public class WorkerService extends android.app.Service {
    // The worker services of the pool, one for each process in the manifest
    public static class Worker1 extends WorkerService {}
    public static class Worker2 extends WorkerService {}
    public static class Worker3 extends WorkerService {}

    public ViewController viewController;
    private Messenger mainMessenger;
    private final Messenger myMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case 1: // register
                    mainMessenger = msg.replyTo;
                    viewController.mainSvc.WebUI.setUrl(b.getString("scriptURL"));
                    break;
                case 3: // message for the worker
                    viewController.mainSvc.ExecuteJS("notifyonmessage(" + b.getString("json") + ")");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Glb.init(this);
        viewController = new ViewController();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        viewController.destroy();
        super.onDestroy();
    }

    /**
     * The worker's postMessage: the main page's Worker object gets the data
     */
    public void SendJSMessageToMain(String json) {
        Bundle b = new Bundle();
        b.putString("js", json);
        b.putBoolean("notify", true);
        SendToMain(2, b);
    }

    /**
     * A command made in the worker runs on the main process's Service
     */
    public void SendCommandToMain(String cmd, HashMap<String, String> params) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        int i = 0;
        for (Map.Entry<String, String> p : params.entrySet()) {
            b.putString("k" + (++i), p.getKey());
            b.putString("v" + i, p.getValue());
        }
        SendToMain(3, b);
    }

    private void SendToMain(int what, Bundle b) {
        Message msg = Message.obtain(null, what);
        msg.setData(b);
        try {
            mainMessenger.send(msg);
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendToMain] " + e.getLocalizedMessage());
        }
    }
}
