package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Links into the app and the activity's lifecycle
public class LifecycleTest extends AppTest {
    private Intent link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checks the manifest sends the link to AppActivity before the test delivers it.
        assertEquals(AppActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void aStartsvcLinkBringsTheServiceBack() {
        // A view is stacked over the web view; after a full background round trip the link must
        // bring the web view back as the last child, with no dialog.
        ViewGroup frame = activity.findViewById(R.id.main_frame);
        frame.addView(new View(activity));
        app.pause().stop().restart().start().resume().newIntent(link("bravatec://STARTSVC?GUID=" + svc.GUID));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertSame(svc.WebUI, frame.getChildAt(frame.getChildCount() - 1));
    }

    @Test
    public void aLinkForAnotherServiceOrHostIsInvalid() {
        app.newIntent(link("bravatec://STARTSVC?GUID=00000000-0000-0000-0000-000000000000"));
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Clearing the latest dialog between cases makes each assertion see only that link's own
        // dialog.
        ShadowAlertDialog.reset();
        app.newIntent(link("bravatec://OTHER?GUID=" + svc.GUID));
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        app.newIntent(link("bravatec://STARTSVC"));
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backRunsThePageOnBackButton() {
        activity.onBackPressed();
        // Back sends the page a script that calls OnBackButton only if the page defines it.
        assertEquals("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()\n", scripts());
    }

    @Test
    public void inTheBackgroundTheWebViewIsPaused() {
        // Pause and stop pause the web view without resuming it; restart resumes it.
        app.pause().stop();
        assertTrue(shadowOf(svc.WebUI).wasOnPauseCalled());
        assertFalse(shadowOf(svc.WebUI).wasOnResumeCalled());
        app.restart();
        assertTrue(shadowOf(svc.WebUI).wasOnResumeCalled());
    }

    @Test
    public void destroyStopsWorkersAndReleasesTheWebView() {
        // Hands every bindService call a Messenger binder on the main looper, so starting a worker
        // can bind its service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        int worker = activity.wrkMan.StartWorker("http://localhost:8765/app/w.js").workerID;
        app.pause().stop().destroy();
        // StopWorker answers false since destroy has already stopped the worker.
        assertFalse(activity.wrkMan.StopWorker(worker));
        assertTrue(shadowOf(svc.WebUI).wasDestroyCalled());
        assertNull(svc.WebUI.getParent());
        assertNull(activity.viewController.mainSvc);
    }
}
