package com.BravaTec;

import android.view.ViewGroup;

/**
 * Holds the Service of this process; in the activity it shows it
 */
public class ViewController {
    public Service mainSvc;

    public ViewController() {
        mainSvc = new Service(Glb.theApp.getString(R.string.service_guid), Glb.theApp.getString(R.string.service_url));
        if (Glb.theApp instanceof AppActivity)
            mainSvc.show(true);
    }

    /**
     * Gives the page the scanned text, or the error of a failed scan; neither when the scan was cancelled
     */
    public void OnBarcodeScanResult(String text, String error) {
        mainSvc.FireEvent("BARCODE", text, error);
    }

    public void enterBackground() {
        mainSvc.WebUI.onPause();
    }

    public void exitBackground() {
        mainSvc.WebUI.onResume();
    }

    /**
     * Releases the service's web view
     */
    public void destroy() {
        ViewGroup parent = (ViewGroup) mainSvc.WebUI.getParent();
        if (parent != null)
            parent.removeView(mainSvc.WebUI);
        mainSvc.WebUI.destroy();
        mainSvc = null;
    }
}
