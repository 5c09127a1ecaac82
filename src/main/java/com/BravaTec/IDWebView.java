/*
 * Extends WebView so that JavaScript handed to ExecuteJS is queued until the current page has
 * finished loading, then run in order. On API 19 and above the queue runs through
 * evaluateJavascript. Below that, the page is signaled by toggling the network-available flag and
 * pulls each script with GetPendingJS. Load, start and error events of the main service's WebUI
 * are forwarded to that service.
 */
package com.BravaTec;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

public class IDWebView extends WebView
{
    private AndroidShell sh = new AndroidShell();
    /**
     * Queue of scripts in arrival order; each entry is removed as it runs or is fetched.
     */
    private ArrayList<String> JStoExec = new ArrayList<String>();
    private String baseUrl;
    private boolean pageLoaded = false;
    public String cookie = null;
    boolean switcher = false;

    /**
     * Clears pageLoaded, so scripts queued while the new page loads wait for onPageFinished. When
     * the app is an AppActivity, its worker manager is terminated first.
     */
    public void setUrl (String url)
    {
        if (Glb.theApp instanceof AppActivity)
            ((AppActivity)Glb.theApp).wrkMan.Terminate();
        pageLoaded = false;
        baseUrl = url;
        loadUrl(url);
    }

    @Override
    public void loadUrl(String url)
    {
        // Strips the 11-character "javascript:" prefix and evaluates the rest, so "javascript:f()"
        // runs "f()".
        if (url.startsWith("javascript:") && Build.VERSION.SDK_INT >= 19) // KitKat
            evaluateJavascript(url.substring(11), null);
        else
            super.loadUrl(url);
    }

    @Override
    public String getUrl ()
    {
        // Returns the URL last given to setUrl, not whatever page loadUrl may have shown since.
        return baseUrl;
    }

    public void ExecuteJS(String js)
    {
        JStoExec.add(js);
        if (pageLoaded)
            ExecutePendingJS();
    }

    private void ExecutePendingJS()
    {
        if (Build.VERSION.SDK_INT >= 19) // KitKat
            while (JStoExec.size() > 0)
                evaluateJavascript(JStoExec.remove(0), null);
        else
        {
            // Pre-KitKat: signal the page by toggling the network state,
            // the page then fetches the scripts through GetPendingJS
            setNetworkAvailable(switcher);
            // Flipping the flag on each call makes successive calls alternate between offline and
            // online.
            switcher = !switcher;
        }
    }

    public String GetPendingJS()
    {
        // Returns the oldest queued script, or an empty string when nothing is pending.
        return (JStoExec.size() > 0) ? JStoExec.remove(0) : "";
    }

    private void initContext()
    {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setUserAgentString(Glb.USER_AGENT);

        addJavascriptInterface(sh, AndroidShell.interfaceName);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Glb.DLog("[IDWebView::onConsoleMessage] " + cm.messageLevel() + "; " + cm.message() + " -- From line "
                        + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the console message as handled once it is logged.
                return true;
            }
        });
        setWebViewClient(new BaseWebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if (view == Glb.getViewController().mainSvc.WebUI)
                    Glb.getViewController().mainSvc.didFailLoadWithError(((IDWebView)view), errorCode, description, failingUrl);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                if (view == Glb.getViewController().mainSvc.WebUI)
                    Glb.getViewController().mainSvc.webViewDidStartLoad((IDWebView)view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Execute JS
                pageLoaded = true;

                // pageLoaded is set for every finished page and before the service callback, so
                // scripts that the callback queues run at once.
                if (view == Glb.getViewController().mainSvc.WebUI)
                {
                    Glb.getViewController().mainSvc.webViewDidFinishLoad((IDWebView)view, url);
                }

                ExecutePendingJS();
            }
        });
    }

    public IDWebView()
    {
        super(Glb.theApp);
        initContext();
    }
}
