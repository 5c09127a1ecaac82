/*
 * Connects the web UI to a script running in a bound Android service, one instance per worker ID.
 * The constructor binds to the service. Once it is connected, a register message carries the
 * script URL and this side's reply messenger, then messages queued by SendMessageToService are
 * flushed. Replies from the service run as JavaScript in the main WebUI, and command messages call
 * a Service method by name through reflection.
 */
package com.BravaTec;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class IDWebWorker
{
    int workerID;
    private String scriptURL = null;
    private AppActivity main = null;
    Messenger sMessenger;
    /**
     * Messages sent before the service connects wait here in order; every access is synchronized
     * on the list.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();
    private final Messenger myMessenger = new Messenger(new IncomingHandler());
    private Class ServiceClass;

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive before mainSvc exists are dropped, not retried.
            if (Glb.getViewController().mainSvc == null) //still instantiating
                return;
            Bundle b = msg.getData();
            String js;
            switch (msg.what)
            {
                case 2: // reply
                    js = b.getString("js");
                    // With notify set, the payload is wrapped in a notifyonmessage call tagged
                    // with this worker's ID, and each single quote gets a backslash before it, so
                    // it's becomes it\'s.
                    if (b.getBoolean("notify"))
                        //events/postMessage need to call onmessage js function of worker creator
                        js = "notifyonmessage(" + js.replaceAll("'", "\\\\'") + ", " + workerID + ")";
                    Glb.getViewController().mainSvc.WebUI.ExecuteJS(js);
                    break;

                case 3: // service command
                    js = b.getString("cmd");
                    HashMap<String,String> params = new HashMap<String,String>();
                    // Parameters arrive as numbered pairs k1/v1, k2/v2 and so on. Reading stops at
                    // the first missing key, so a gap ends the list, and a missing value is stored
                    // as null.
                    for (int i = 1; true; i++)
                    {
                        String k = b.getString("k" + i);
                        String v = b.getString("v" + i);
                        if (k == null)
                            break;
                        params.put(k, v);
                    }
                    try
                    {
                        // Call the service method sent via message
                        Method m = Service.class.getMethod(js, HashMap.class);
                        // cmd must name a public Service method taking one HashMap. An unknown
                        // name or a failure inside the method is only logged, with the underlying
                        // cause when the method itself threw.
                        m.invoke(Glb.getViewController().mainSvc, params);
                    }
                    catch (Exception e)
                    {
                        Glb.DLog("[IDWebWorker.handleMessage] Command " + js + " failed: " + (e.getCause() != null ? e.getCause() : e));
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            //ensure MainService has been instantiated
            if (Glb.getViewController().mainSvc == null)
                return;
            // On the early return above, sMessenger stays null, so SendPendingMessageToService
            // keeps holding queued messages.
            sMessenger = new Messenger(service);

            try
            {
                Message msg = Message.obtain(null, 1); // register
                msg.replyTo = myMessenger;

                Bundle b = new Bundle();
                b.putString("scriptURL", scriptURL);
                msg.setData(b);

                sMessenger.send(msg);

                // Registration is sent first, so the service has the script URL and reply target
                // before any queued payload.
                SendPendingMessageToService();
            }
            catch (RemoteException e)
            {
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        }
    };

    public IDWebWorker(AppActivity ctx, int wrkID, Class svcClass, String url) throws Exception
    {
        main = ctx;
        workerID = wrkID;
        ServiceClass = svcClass;
        scriptURL = url;

        StartService();
    }

    public void SendMessageToService(String json)
    {
        Bundle b = new Bundle();
        b.putString("json", json);

        Message msg = Message.obtain(null, 3); // send
        msg.setData(b);

        synchronized (pendingMessages)
        {
            pendingMessages.add(msg);
            SendPendingMessageToService();
        }
    }

    public void SendPendingMessageToService()
    {
        // Without a connection the call does nothing and the queue keeps its messages. The list is
        // cleared only after every send in the loop has gone through.
        if (sMessenger != null)
            try
            {
                synchronized (pendingMessages)
                {
                    for (Message msg : pendingMessages)
                        sMessenger.send(msg);
                    pendingMessages.clear();
                }
            }
            catch (RemoteException e)
            {
                Glb.DLog("[IDWebWorker.SendPendingMessageToService] " + e.getLocalizedMessage());
            }
    }

    public boolean StartService()
    {
        return main.bindService(new Intent(main, ServiceClass), mConnection, Context.BIND_AUTO_CREATE);
    }

    public Class StopService(boolean kill)
    {
        // Unbinds this worker's connection and returns the service class it was bound to.
        main.unbindService(mConnection);
        return ServiceClass;
    }
}
