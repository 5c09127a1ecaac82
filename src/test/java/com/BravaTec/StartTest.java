/*
 * Checks what launching the activity sets up, using the base class's activity and svc. It covers
 * the web view, which must load the configured start URL, carry the configured GUID and be the
 * main frame's first child, along with the app's folders, the worker manager, and push
 * registration with and without Google Play services. The second test installs a package named for
 * Play services in Robolectric's package manager before starting a fresh activity, so that
 * registration runs.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;

// The app starts and shows the service at its start URL
public class StartTest extends AppTest {
    @Test
    public void launchShowsTheServiceAtItsStartURL() {
        String loaded = shadowOf(svc.WebUI).getLastLoadedUrl();
        System.out.println("Loaded " + loaded);
        assertEquals(activity.getString(R.string.service_url), loaded);
        assertEquals(activity.getString(R.string.service_guid), svc.GUID);
        assertSame(svc.WebUI, ((ViewGroup) activity.findViewById(R.id.main_frame)).getChildAt(0));
        assertTrue(new File(svc.Path).isDirectory());
        assertTrue(new File(activity.getFilesDir(), "Data").isDirectory());
        // Only the databases folder is checked; a database named "x" need not exist.
        assertTrue(activity.getDatabasePath("x").getParentFile().isDirectory());
        assertNotNull(activity.wrkMan);
        // no Google Play services: no registration
        assertEquals("", Glb.getDevNotifID());
        // Without the Play services package, the empty ID must come with this log line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("No valid Google Play Services APK found")));
    }

    @Test
    public void withPlayServicesTheTokenIsStoredInHex() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        AppActivity started = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitUntil(() -> !Glb.getDevNotifID().isEmpty());
        String token = GoogleCloudMessaging.getInstance(started).register("YOUR_GCM_SENDER_ID");
        // The stored ID is the token's bytes in hex. For example, a token "ab" is stored as
        // "6162", and BigInteger reads that back as 0x61 0x62. No sign byte or dropped leading
        // zero upsets this, because the stub's token starts with a package-name letter. It matches
        // only if the app registered with this same sender string.
        assertEquals(token, new String(new BigInteger(Glb.getDevNotifID(), 16).toByteArray()));
    }
}
