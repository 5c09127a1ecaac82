/*
 * Holds the process-wide Context and the debug flag that init sets, so init must run before any
 * helper that uses theApp. The other helpers create folders, log, keep the push notification
 * device ID in private preferences, wrap assets or streams as WebView responses, read whole
 * streams or URLs into bytes, and escape or unescape HTML text.
 */
package com.BravaTec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Globals and helpers shared by the whole app
 */
public class Glb {
    // The context of this process: the AppActivity, or the WorkerService of a web worker
    public static Context theApp;
    public static boolean debug = false;
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final String PREFS = "Glb";
    private static final String PREF_DEVNOTIFID = "DevNotifID";

    /**
     * Reads FLAG_DEBUGGABLE, so debug is true only for debuggable builds.
     */
    public static void init(Context ctx) {
        theApp = ctx;
        debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static ViewController getViewController() {
        // theApp must be a WorkerService or an AppActivity; any other Context fails the cast.
        if (theApp instanceof WorkerService)
            return ((WorkerService) theApp).viewController;
        return ((AppActivity) theApp).viewController;
    }

    public static void createFolder(String path) throws Exception {
        File dir = new File(path);
        // An existing folder passes, and mkdirs also makes any missing parent folders.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new Exception("Can't create folder " + path);
    }

    public static void DLog(String msg) {
        Log.d("BravaTec", msg);
    }

    /**
     * Google Play services must be installed to receive push notifications
     */
    public static boolean checkPlayServices() {
        try {
            theApp.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void storeDevNotifID(String id) {
        theApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_DEVNOTIFID, id).apply();
    }

    public static String getDevNotifID() {
        // Gives an empty string when no ID was ever stored.
        return theApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_DEVNOTIFID, "");
    }

    public static WebResourceResponse getWebResourceResponseFromAsset(String name) throws Exception {
        // The asset stream is left open for the response to read.
        return getWebResourceResponse(name, theApp.getAssets().open(name));
    }

    public static WebResourceResponse getWebResourceResponse(String name, InputStream data) {
        // The MIME type comes from the extension and is null when the extension is unknown; the
        // charset is always given as UTF-8.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        return new WebResourceResponse(mime, "UTF-8", data);
    }

    public static byte[] readBytesFromUrl(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return readBytes(in);
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at the end of data; read returns 0 only for an empty buffer, which this 8192-byte
        // one is not.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static String HTMLEncode(String s) {
        // & is replaced first so the entities added later keep their &: "<" becomes "&lt;", not
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Decodes the entities that HTMLEncode writes; with allEntities, every numeric one too
     */
    public static String HTMLDecode(String s, boolean allEntities) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int amp; (amp = s.indexOf('&', i)) >= 0; ) {
            int semi = s.indexOf(';', amp);
            // With no ';' after the '&', ent is empty and the '&' stays literal.
            String ent = (semi > amp ? s.substring(amp + 1, semi) : "");
            String ch = null;
            switch (ent) {
                case "amp": ch = "&"; break;
                case "lt": ch = "<"; break;
                case "gt": ch = ">"; break;
                case "quot": ch = "\""; break;
                case "#39": case "apos": ch = "'"; break;
                default:
                    // Handles decimal or hex code points: "&#x41;" parses 0x41 = 65 and gives "A".
                    if (allEntities && ent.matches("#[0-9]+|#[xX][0-9a-fA-F]+"))
                        ch = new String(Character.toChars(ent.charAt(1) == 'x' || ent.charAt(1) == 'X' ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1))));
            }
            sb.append(s, i, amp).append(ch != null ? ch : "&");
            // For an unknown entity, scanning resumes right after the '&', so "a&lt;b&x" yields
            // "a<b&x".
            i = (ch != null ? semi + 1 : amp + 1);
        }
        // Appends the text after the last handled entity or '&'.
        return sb.append(s.substring(i)).toString();
    }
}
