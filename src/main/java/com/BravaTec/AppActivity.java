/*
 * Main activity that prepares the app. It initialises Glb, creates the worker manager and view
 * controller, creates the data and database folders, registers with Google Cloud Messaging and
 * handles a notification that launched it. It then passes lifecycle changes, URL intents, activity
 * results and the back button to the view controller or the main service. Notifications and URLs
 * are acted on only when their GUID matches the main service's GUID.
 */
package com.BravaTec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.net.URI;

public class AppActivity extends Activity {
    /**
     * This is set true in onStop and false in onRestart.
     */
    public boolean isInBackground = false;
    public ViewController viewController;
    public WorkerManager wrkMan;

    // SENDER_ID is the id used by GCM for this app.
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView(R.layout.main);
        // This runs first, because the folder creation and later handlers below go through Glb.
        Glb.init(this);

        wrkMan = new WorkerManager ();
        viewController = new ViewController ();

        //Create the needed folders inside app private dir.
        try {
            Glb.createFolder(getFilesDir () + "/Data");
        } catch (Exception e) {
            Glb.DLog("[Main::init] Can't create DATA dir: " + e);
        }
        try {
            // A blank name asks the override below for the databases folder. The result carries a
            // trailing space, and trim removes it so that the folder itself is created.
            Glb.createFolder(getDatabasePath(" ").getAbsolutePath().trim());
        } catch (Exception e) {
            Glb.DLog("[Main::init] Can't create DATABASES dir: " + e);
        }

        //Register for remote notification
        registerForRemoteNotification();

        //Check if a notification was received and activity started as result of notification tap
        checkForNotification(getIntent ());
    }

    /**
     * From API 19 on, databases are placed in the WebView databases dir "app_webview/databases",
     * so that every database of the app shares the same folder.
     */
    @Override
    public File getDatabasePath(String name) {
        String dbPath;
        // From API 19 the path is <webview dir>/databases/<name>, and below that the platform
        // default is used.
        if (Build.VERSION.SDK_INT < 19)
            return super.getDatabasePath(name);
        else {
            dbPath = getDir("webview", MODE_PRIVATE).getPath () + "/databases/" + name;
        }
        return new File(dbPath);
    }

    public boolean handleOpenURL(URI url) {
        if (url != null) {
            Glb.DLog("[Main::handleOpenURL] URL = " + url);

            if (url.getHost().compareToIgnoreCase("STARTSVC") == 0) {
                String qry = url.getQuery();
                if (qry != null && qry.length () > 10 && qry.substring(0, 5).compareToIgnoreCase("GUID=") == 0) {
                    String guid = qry.substring(5);
                    if (Glb.getViewController().mainSvc != null && Glb.getViewController().mainSvc.GUID.compareToIgnoreCase(guid) == 0) {
                        Glb.getViewController().mainSvc.show(false);
                        return true;
                    }
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(Glb.theApp).create();
            dialog.setTitle(R.string.app_name);
            dialog.setMessage("Invalid URL");
            dialog.setButton (DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Do nothing
                }
            });
            dialog.show();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String text, error;

        switch (requestCode)
        {
            case 1: // image pick (camera)
            case 2: // image pick (gallery)
                if (resultCode == RESULT_OK) {
                    // A null Intent gives a null URI to the image picker.
                    Uri imgUri = (data != null ?  data.getData() : null);
                    Glb.getViewController().mainSvc.imagePickerController(imgUri);
                }
                else {
                    Glb.getViewController().mainSvc.imagePickerControllerDidCancel();
                }
                break;

            case 3: // barcode scan
                text = null;
                error = null;
                // BarCodeScanner puts "text" on success and "message" on failure. A cancel carries
                // no Intent, so both values stay null.
                if (data != null) {
                    text = data.getStringExtra("text");
                    error = data.getStringExtra("message");
                }
                Glb.getViewController().OnBarcodeScanResult(text, error);
                break;
        }

    }

    @Override
    public void onBackPressed () {
        // super is not called, so the activity is not closed by default, and the web code's
        // OnBackButton decides what happens.
        Glb.getViewController ().mainSvc.WebUI.ExecuteJS("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()");
    }

    @Override
    public void onStop () {
        isInBackground = true;
        Glb.getViewController ().enterBackground ();
        super.onStop();
    }

    @Override
    public void onRestart()
    {
        isInBackground = false;
        Glb.getViewController ().exitBackground ();
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        // Workers are terminated and the controller destroyed before the platform tears the
        // activity down.
        wrkMan.Terminate();
        viewController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // This handles a URL delivered to the already-running activity. The notification check
        // still runs afterwards.
        if (intent.getData() != null)
            handleOpenURL(URI.create(intent.getDataString()));
        checkForNotification(intent);
    }

    /**
     * GCM Support code
     */

    private void registerForRemoteNotification() {
        if (!Glb.checkPlayServices()) {
            Glb.DLog("[Main::registerForRemoteNotification] No valid Google Play Services APK found.");
        } else {
            // gcm.register is a blocking network call, so it runs off the UI thread. The Boolean
            // it returns is not read by anything shown.
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    Boolean success = true;

                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Glb.theApp);

                        String devToken = gcm.register(SENDER_ID);
                        Glb.DLog(String.format("[Main::registerForRemoteNotification] Device Token: %s", devToken));

                        //Encode HEX the device token
                        char[] buff = devToken.toCharArray();
                        StringBuffer hexToken = new StringBuffer();
                        for (int x = 0; x < buff.length; x++) {
                            // Each character becomes its hex code with no zero padding, so "Ab"
                            // becomes "4162". Codes below 0x10 give a single digit.
                            hexToken.append(Integer.toHexString(buff[x]));
                        }

                        Glb.storeDevNotifID(hexToken.toString());

                        //Log the HEX token.
                        Glb.DLog(String.format("[Main::registerForRemoteNotification] HEX Token = %s", hexToken.toString()));

                    } catch (Exception ex) {
                        Glb.DLog(String.format("[Main::registerForRemoteNotification] Can't register for notification. Error: %s", ex.getLocalizedMessage()));
                        success = false;
                    }

                    return success;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Check is the activity was open in response of a notification.
     *
     * @param intent
     */
    private void checkForNotification(Intent intent) {
        // Only intents carrying the receiver's notification action are handled.
        if (GcmBroadcastReceiver.RECEIVE_NOTIFICATION.equals(intent.getAction())) {
            Glb.DLog("[Main::checkForNotification] Started with a local/remote notification");

            Bundle extras = intent.getExtras();
            String svcGUID = extras.getString(GcmBroadcastReceiver.EXTRA_GUID);
            String title = extras.getString(GcmBroadcastReceiver.EXTRA_TITLE);
            String text = extras.getString(GcmBroadcastReceiver.EXTRA_TEXT);
            String payload = extras.getString(GcmBroadcastReceiver.EXTRA_PAYLOAD);

            handleNotification(svcGUID, title, text, payload);
        }
    }

    /**
     * Performs the service validation
     *
     * @param svcGUID
     * @param title
     * @param text
     * @param payload
     */
    public void handleNotification(String svcGUID, String title, String text, String payload) {
        Glb.DLog(String.format("[Main::handleNotification] Received notification\n  ServiceGUID = %s\n  TITLE = %s\n  TEXT = %s\n  PAYLOAD = %s", svcGUID, title, text, payload));

        // Delivery needs an exact, case-sensitive GUID match with an existing main service.
        // Otherwise the notification is only logged.
        if (svcGUID != null) {
            if (viewController.mainSvc == null) {
                Glb.DLog("[Main::handleNotification] Main service is not ready yet. Notification lost");
            }
            else if (!viewController.mainSvc.GUID.equals(svcGUID)) {
                Glb.DLog(String.format("[Main::handleNotification] Received notification for service with GUID %s but main service has GUID %s. Notification lost", svcGUID, viewController.mainSvc.GUID));
            }
            else {
                viewController.mainSvc.OnReceiveNotification(title, text, payload);
            }
        }
        else {
            Glb.DLog("[Main::handleNotification] ServiceGUID is missing. Notification lost");
        }
    }

}
