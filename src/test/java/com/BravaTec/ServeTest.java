/*
 * Tests how the web view client answers the page's requests. The loopback server counts hits and
 * answers "served" plus the request URI, or 404 when the URI holds "missing". Files under base
 * come from the server once and then from CACHE, custom3.js and custom.css get injected content,
 * "_CMD" requests run service commands, and OAuth or other-domain links open outside the app while
 * load errors show in a dialog.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

// The web app's files and commands
public class ServeTest extends AppTest {
    /**
     * Counts requests that reach the server; cached answers leave it unchanged.
     */
    private int hits = 0;

    @Before
    public void serveApp() throws Exception {
        serve(ex -> {
            hits++;
            String uri = ex.getRequestURI().toString();
            answer(ex, uri.contains("missing") ? 404 : 200, "served " + uri);
        });
    }

    @Test
    public void filesComeFromTheServerOnceThenFromCACHE() throws Exception {
        // The second request for page.html is served from CACHE, so hits stays 1.
        WebResourceResponse r = request(base + "page.html");
        assertEquals("text/html", r.getMimeType());
        assertEquals("served /app/page.html", text(r));
        assertEquals("served /app/page.html", text(request(base + "page.html")));
        assertEquals(1, hits);
        // With FN, the file is cached under CACHE at the FN path, here img/a.txt.
        assertEquals("served /app/?WCI=RD3&WCE=GZ&FN=img/a.txt", text(request(base + "?WCI=RD3&WCE=GZ&FN=img/a.txt")));
        assertTrue(new File(svc.Path, "CACHE/img/a.txt").isFile());
        // A 404 answer reaches the web view as a single space.
        assertEquals(" ", text(request(base + "missing.js")));
    }

    @Test
    public void cacheServesWithoutServerAndOtherRequestsAreLeftToTheWebView() throws Exception {
        // With the server gone a CACHE file is still served; a query string or another host gives
        // null, leaving the load to the web view.
        server.stop(0);
        Files.write(Paths.get(svc.Path, "CACHE", "offline.txt"), "kept".getBytes());
        assertEquals("kept", text(request(base + "offline.txt")));
        assertNull(request(base + "page.html?x=1"));
        assertNull(request("http://elsewhere.test/app/page.html"));
    }

    @Test
    public void custom3AndCustomCssGetTheInjectedScriptsAndFonts() throws Exception {
        // custom3.js gets the two asset scripts in front of the served text.
        String assets = text(Glb.getWebResourceResponseFromAsset("WebDatabase.js")) + text(Glb.getWebResourceResponseFromAsset("WebWorker.js"));
        assertEquals(assets + "served /app/custom3.js", text(request(base + "custom3.js")));
        // A .ttf in the service folder becomes an @font-face rule named after the file, with its
        // bytes as a base64 data URL: bytes 1, 2, 3 give AQID.
        Files.write(Paths.get(svc.Path, "Brand.ttf"), new byte[] {1, 2, 3});
        assertEquals("@font-face { font-family: \"Brand\"; src: url(data:font/ttf;base64,AQID); }\nserved /app/custom.css", text(request(base + "custom.css")));
    }

    @Test
    public void commandsCallTheServiceWithDecodedParametersAndAnswerErrors() throws Exception {
        Files.write(Paths.get(svc.Path, "Data", "a b.txt"), "x".getBytes());
        // Parameters are URL-decoded, so %20 becomes a space; ZIP answers the name of the archive
        // it made.
        assertEquals("a b.zip", command("ZIP&SRC=a%20b.txt"));
        // Errors come back as text: a missing file, and an unknown command whose text names
        // Service.NOPE.
        assertTrue(command("ZIP&SRC=none.txt").endsWith("/Data/none.txt not found"));
        assertTrue(command("NOPE&X=1").contains("Service.NOPE"));
    }

    @Test
    public void oauthOpensOutsideTheApp() throws Exception {
        // An OAUTH request answers a single space and opens its own URL outside the app.
        assertEquals(" ", text(request(base + "login?WCI=OAUTH&client=7")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "login?WCI=OAUTH&client=7", opened.getDataString());
    }

    @Test
    public void otherDomainsOpenOutsideAndLoadErrorsAreShown() {
        WebViewClient client = shadowOf(svc.WebUI).getWebViewClient();
        // Pages under base load in the web view; another domain is taken over and opened outside.
        assertFalse(client.shouldOverrideUrlLoading(svc.WebUI, base + "next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(svc.WebUI, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // A load error for the start page shows its description in a dialog.
        client.onReceivedError(svc.WebUI, -2, "net::ERR_NAME_NOT_RESOLVED", svc.StartURL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
