package com.BravaTec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts AppActivity as the host does; runs pages' requests and commands through its web view;
 * serves the web app from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<AppActivity> app;
    protected AppActivity activity;
    protected Service svc;
    protected HttpServer server;
    protected String base; // the web app's folder on the loopback server

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        svc = activity.viewController.mainSvc;
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Points the service at a loopback server that answers with handler */
    protected void serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/app/";
        svc.StartURL = base + "index.html";
    }

    protected static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** What the web view gets for a request of its page */
    protected WebResourceResponse request(String url) {
        return shadowOf(svc.WebUI).getWebViewClient().shouldInterceptRequest(svc.WebUI, url);
    }

    /** The text of a file in the service's Data folder */
    protected String dataFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(svc.Path, "Data", path)), UTF_8);
    }

    protected static String text(WebResourceResponse r) throws Exception {
        return new String(Glb.readBytes(r.getData()), UTF_8);
    }

    /** Runs a page's command (NAME&key=value...) and answers its text */
    protected String command(String query) throws Exception {
        return text(request(svc.StartURL + "?_CMD=" + query));
    }

    /** The scripts given to the page since the last call (its page has not loaded: they wait in the queue) */
    protected String scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (String js; !(js = svc.WebUI.GetPendingJS()).isEmpty(); )
            sb.append(js).append('\n');
        return sb.toString();
    }

    /** Waits, running the main thread, until done holds */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the page to get a script that holds part; answers the scripts given */
    protected String waitForScript(String part) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        waitUntil(() -> all.append(scripts()).indexOf(part) >= 0);
        return all.toString();
    }
}
