package com.BravaTec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * One web app: its folder, its start URL and the web view that shows it.
 * Its pages reach it with same-domain requests: a query _CMD=NAME&key=value...
 * calls the public method NAME(HashMap) with the query's parameters (handleCommand).
 * Paths that pages name are relative to Path/Data.
 */
public class Service {
    private static final String RD3_PREFIX = "WCI=RD3&WCE=GZ&FN=";

    public String GUID;
    public String Path;
    public String StartURL;
    public IDWebView WebUI;

    private SyncService sync;
    private IDFTP ftp;
    private String cameraImage; // the file in Data that PICKIMAGE asked the camera to write
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Service(String guid, String startURL) {
        GUID = guid;
        StartURL = startURL;
        Path = Glb.theApp.getFilesDir() + "/Services/" + guid;
        try {
            Glb.createFolder(Path + "/Data");
            Glb.createFolder(Path + "/CACHE");
        } catch (Exception e) {
            Glb.DLog("[Service::Service] " + e.getLocalizedMessage());
        }
        WebUI = new IDWebView();
    }

    /**
     * Puts the web view in front in the activity; load: (re)load the start URL
     */
    public void show(boolean load) {
        if (WebUI.getParent() == null)
            ((ViewGroup) ((Activity) Glb.theApp).findViewById(R.id.main_frame)).addView(WebUI);
        WebUI.bringToFront();
        if (load)
            WebUI.setUrl(StartURL);
    }

    /**
     * The database file: in the folder that AppActivity.getDatabasePath names, from every process
     */
    public String dbSQLiteDBPath(String name) {
        return Glb.theApp.getDir("webview", Context.MODE_PRIVATE).getPath() + "/databases/" + name;
    }

    public boolean isSameDomain(URL url) {
        try {
            return origin(url).equals(origin(new URL(StartURL)));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public boolean isSameDomain(String url) {
        try {
            return isSameDomain(new URL(url));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static String origin(URL url) {
        return url.getProtocol().toLowerCase() + "://" + url.getHost().toLowerCase() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    }

    /**
     * A file of the service: its copy in CACHE/, else the server's, fetched once and kept there.
     * Null when the server has none.
     */
    public WebResourceResponse getDataForURL(URL url) {
        try {
            String name = cacheName(url);
            File file = new File(Path + "/CACHE/" + name);
            if (!file.isFile()) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", Glb.USER_AGENT);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                byte[] data;
                try (InputStream in = conn.getInputStream()) {
                    data = Glb.readBytes(in);
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
            return Glb.getWebResourceResponse(name, new FileInputStream(file));
        } catch (Exception e) {
            Glb.DLog("[Service::getDataForURL] " + url + ": " + e);
            return null;
        }
    }

    // The name of a file in CACHE/: FN of an RD3 request, else the path under the start URL's folder
    private String cacheName(URL url) throws Exception {
        String qry = url.getQuery();
        if (qry != null && qry.regionMatches(true, 0, RD3_PREFIX, 0, RD3_PREFIX.length()))
            return URLDecoder.decode(qry.substring(RD3_PREFIX.length()).split("&")[0], "UTF-8");
        String base = new URL(StartURL).getPath();
        base = base.substring(0, base.lastIndexOf('/') + 1);
        String name = (url.getPath().startsWith(base) ? url.getPath().substring(base.length()) : url.getPath().substring(1));
        return (name.isEmpty() || name.endsWith("/") ? name + "index.html" : name);
    }

    /**
     * An @font-face rule, with the font inline, for each font file in the service's folder
     */
    public String defineFonts() throws Exception {
        StringBuilder css = new StringBuilder();
        for (File f : new File(Path).listFiles()) {
            String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (f.isFile() && ext.matches("ttf|otf|woff2?"))
                css.append(String.format("@font-face { font-family: \"%s\"; src: url(data:font/%s;base64,%s); }\n", name.substring(0, name.lastIndexOf('.')), ext,
                        java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
        }
        return css.toString();
    }

    /**
     * Runs the command of a ?_CMD=NAME&key=value... request and answers its result as text.
     * In a worker process the command goes to the main process.
     */
    public WebResourceResponse handleCommand(URL url) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        for (String pair : url.getQuery().split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String cmd = params.remove("_CMD"), result = "";
        if (Glb.theApp instanceof WorkerService)
            ((WorkerService) Glb.theApp).SendCommandToMain(cmd, params);
        else
            try {
                Object r = Service.class.getMethod(cmd, HashMap.class).invoke(this, params);
                result = (r == null ? "" : r.toString());
            } catch (Exception e) {
                Throwable err = (e instanceof InvocationTargetException ? e.getCause() : e);
                Glb.DLog("[Service::handleCommand] " + cmd + ": " + err);
                result = String.valueOf(err.getLocalizedMessage());
            }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(result.getBytes("UTF-8")));
    }

    /**
     * Runs script in the page, on the main thread
     */
    public void ExecuteJS(final String js) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebUI.ExecuteJS(js);
            }
        });
    }

    /**
     * Gives the page an event of this type with these values
     */
    void FireEvent(String type, String... values) {
        StringBuilder js = new StringBuilder("new IDEvent(\"" + type + "\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\"");
        for (String v : values)
            js.append(", ").append(JSONObject.quote(v));
        ExecuteJS(js.append(");").toString());
    }

    private static String param(HashMap<String, String> params, String key, String def) {
        String v = params.get(key);
        return (v == null ? def : v);
    }

    private static int intParam(HashMap<String, String> params, String key, int def) {
        return Integer.parseInt(param(params, key, String.valueOf(def)));
    }

    private String dataPath(String relative) {
        return Path + "/Data/" + relative;
    }

    private String relative(String path) {
        return path.substring(dataPath("").length());
    }

    /**
     * CMD=OAUTH: opens URL?WCI=OAUTH&PARAMS outside the app
     */
    public String SVCCMD(HashMap<String, String> params) {
        if ("OAUTH".equals(params.get("CMD"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("URL") + "?WCI=OAUTH&" + params.get("PARAMS")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Glb.theApp.startActivity(intent);
        }
        return "";
    }

    /**
     * Posts the parameters, but URL and the ID_ options, as a form to URL and answers the response text.
     * ID_TIMEOUT: seconds.
     */
    public String HTTPREQ(HashMap<String, String> params, boolean logResponse) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
            if (!e.getKey().equals("URL") && !e.getKey().startsWith("ID_"))
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(params.get("URL")).openConnection();
        int timeout = intParam(params, "ID_TIMEOUT", 0) * 1000;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            String text = new String(Glb.readBytes(in), "UTF-8");
            if (logResponse)
                Glb.DLog("[Service::HTTPREQ] " + text);
            return text;
        }
    }

    /**
     * Starts a synchronization of the database DB with the server URL, on its own thread
     */
    public String SYNC(HashMap<String, String> params) {
        final SyncService s = new SyncService(this);
        s.ServerURL = params.get("URL");
        s.ClientUsername = param(params, "USER", "");
        s.ClientPassword = param(params, "PWD", "");
        s.MaxDocuments = intParam(params, "MAX", 0);
        s.PreCount = "1".equals(params.get("PRECOUNT"));
        s.ResponseFormat = intParam(params, "FORMAT", 0);
        s.ConnectionTimeout = intParam(params, "TIMEOUT", 0);
        s.SetSyncDB(params.get("DB"));
        sync = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                s.SyncToServer();
            }
        }).start();
        return "";
    }

    public String SYNC_PROGRESS(HashMap<String, String> params) {
        return String.valueOf(sync.GetProgress("1".equals(params.get("ABORT"))));
    }

    public String SYNC_TIMES(HashMap<String, String> params) {
        return sync.GetElapsedTimes();
    }

    public String SYNC_ERRORS(HashMap<String, String> params) {
        return sync.GetAllDocsInError();
    }

    /**
     * FTP, or SFTP with SSH=1 (KEY: a private key file); PASSIVE=1/0 for FTP
     */
    public String FTP_CONNECT(HashMap<String, String> params) throws Exception {
        if (ftp == null)
            ftp = new IDFTP();
        ftp.set_UseSSH("1".equals(params.get("SSH")));
        ftp.sshKey = (params.get("KEY") != null ? dataPath(params.get("KEY")) : null);
        if (params.get("PASSIVE") != null)
            ftp.set_PassiveMode("1".equals(params.get("PASSIVE")));
        ftp.Connect(params.get("HOST"), param(params, "USER", ""), param(params, "PWD", ""), intParam(params, "TIMEOUT", 30), intParam(params, "PORT", -1));
        return "";
    }

    public String FTP_DISCONNECT(HashMap<String, String> params) throws Exception {
        ftp.Disconnect();
        return "";
    }

    /**
     * Changes to DIR, when given, and lists the remote directory
     */
    public String FTP_DIR(HashMap<String, String> params) throws Exception {
        if (params.get("DIR") != null)
            ftp.ChangeRemoteDir(params.get("DIR"));
        JSONArray list = new JSONArray();
        for (int i = 0, n = ftp.GetNumFiles(); i < n; i++)
            list.put(new JSONObject().put("name", ftp.GetFileName(i)).put("size", ftp.GetFileSize(i))
                    .put("date", ftp.GetFileDateTime(i).getTime()).put("dir", ftp.GetIsDirectory(i)));
        return list.toString();
    }

    public String FTP_GETFILE(HashMap<String, String> params) throws Exception {
        ftp.GetFile(params.get("REMOTE"), dataPath(params.get("LOCAL")), "1".equals(params.get("ASYNC")));
        return "";
    }

    public String FTP_PUTFILE(HashMap<String, String> params) throws Exception {
        ftp.PutFile(dataPath(params.get("LOCAL")), params.get("REMOTE"), "1".equals(params.get("ASYNC")));
        return "";
    }

    public String FTP_RENAME(HashMap<String, String> params) throws Exception {
        ftp.RenameRemoteFile(params.get("FROM"), params.get("TO"));
        return "";
    }

    public String FTP_DELETE(HashMap<String, String> params) throws Exception {
        ftp.DeleteRemoteFile(params.get("FILE"));
        return "";
    }

    public String FTP_MKDIR(HashMap<String, String> params) throws Exception {
        ftp.CreateRemoteDir(params.get("DIR"));
        return "";
    }

    public String FTP_RMDIR(HashMap<String, String> params) throws Exception {
        ftp.RemoveRemoteDir(params.get("DIR"));
        return "";
    }

    public String FTP_COMMAND(HashMap<String, String> params) throws Exception {
        return ftp.SendCommand(params.get("CMD"));
    }

    /**
     * TYPE=0: ASCII, else binary
     */
    public String FTP_TYPE(HashMap<String, String> params) throws Exception {
        ftp.SetTransferType(intParam(params, "TYPE", 1));
        return "";
    }

    /**
     * Zips the file or folder SRC into DST (IDZip names it when empty), with PWD when given; answers the zip
     */
    public String ZIP(HashMap<String, String> params) throws Exception {
        String dst = param(params, "DST", "");
        return relative(IDZip.Zip(dataPath(params.get("SRC")), dst.isEmpty() ? "" : dataPath(dst), param(params, "PWD", "")));
    }

    /**
     * Unzips SRC into DST, or the zip's own folder; answers the folder
     */
    public String UNZIP(HashMap<String, String> params) throws Exception {
        String dst = param(params, "DST", "");
        return relative(IDZip.Unzip(dataPath(params.get("SRC")), dst.isEmpty() ? "" : dataPath(dst), param(params, "PWD", "")));
    }

    /**
     * Starts the barcode scanner: FORMATS (BarCodeScanner's flags), SHUTTER=1 for a shutter button.
     * AppActivity.onActivityResult hands its result to ViewController.OnBarcodeScanResult.
     */
    public String SCAN(HashMap<String, String> params) {
        Intent intent = new Intent(BarCodeScanner.ACTION_SCAN);
        intent.putExtra("formats", intParam(params, "FORMATS", BarCodeScanner.ANY_CODE));
        intent.putExtra("useShutter", "1".equals(params.get("SHUTTER")));
        ((Activity) Glb.theApp).startActivityForResult(intent, 3);
        return "";
    }

    /**
     * Picks an image with the camera (SOURCE=camera), which writes it to a new file in Data
     * through LocalFileProvider, or from the gallery
     */
    public String PICKIMAGE(HashMap<String, String> params) {
        cameraImage = null;
        if ("camera".equals(params.get("SOURCE"))) {
            cameraImage = "image" + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://com.BravaTec.provider/" + dataPath(cameraImage)));
            ((Activity) Glb.theApp).startActivityForResult(intent, 1);
        } else
            ((Activity) Glb.theApp).startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
        return "";
    }

    /**
     * Copies the picked image into Data and gives the page its path;
     * with no Uri, the camera's photo if it wrote one
     */
    public void imagePickerController(Uri uri) {
        if (uri == null) {
            if (cameraImage != null && new File(dataPath(cameraImage)).length() > 0)
                FireEvent("IMAGEPICK", cameraImage);
            else
                imagePickerControllerDidCancel();
            return;
        }
        try {
            String type = Glb.theApp.getContentResolver().getType(uri);
            String name = "image" + System.currentTimeMillis() + "." + (type != null && type.startsWith("image/") ? type.substring(6) : "jpg");
            try (InputStream in = Glb.theApp.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dataPath(name))) {
                out.write(Glb.readBytes(in));
            }
            FireEvent("IMAGEPICK", name);
        } catch (Exception e) {
            Glb.DLog("[Service::imagePickerController] Can't copy " + uri + ": " + e);
            imagePickerControllerDidCancel();
        }
    }

    public void imagePickerControllerDidCancel() {
        FireEvent("IMAGEPICK");
    }

    public void OnReceiveNotification(String title, String text, String payload) {
        FireEvent("NOTIFICATION", title, text, payload);
    }

    /**
     * The main page could not be loaded: tell the user
     */
    public void didFailLoadWithError(IDWebView view, int errorCode, String description, String failingUrl) {
        Glb.DLog(String.format("[Service::didFailLoadWithError] %s: %d %s", failingUrl, errorCode, description));
        if (!(Glb.theApp instanceof AppActivity))
            return;
        AlertDialog dialog = new AlertDialog.Builder(Glb.theApp).create();
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(description);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    public void webViewDidStartLoad(IDWebView view, String url, Bitmap favicon) {
        Glb.DLog("[Service::webViewDidStartLoad] " + url);
    }

    public void webViewDidFinishLoad(IDWebView view, String url) {
        Glb.DLog("[Service::webViewDidFinishLoad] " + url);
    }
}
