/*
 * Exercises web workers started from the main page's JavaScript bridge, with the activity and one
 * WorkerService sharing a single Robolectric process. Before each test the Worker1 service is
 * created and its binder registered, so that binding to Worker1 reaches it. step runs exactly one
 * main-looper task with Glb.theApp set to the context of the process that task belongs to. This
 * lets a test interleave the two sides in the order their messages are queued.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// Web workers. One process here: the test binds the worker service and sets Glb.theApp as each process has it.
public class WorkerTest extends AppTest {
    private static final String SCRIPT = "http://localhost:8765/app/w.js";
    private WorkerService worker;
    private IDWebView workerUI;
    private AndroidShell shell;

    @Before
    public void bindWorkerService() {
        worker = Robolectric.buildService(WorkerService.Worker1.class).create().get();
        workerUI = worker.viewController.mainSvc.WebUI;
        // Set after the service is built, so main-process code sees the activity whatever creation
        // left there.
        Glb.theApp = activity;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, WorkerService.Worker1.class), worker.onBind(null));
        shell = (AndroidShell) shadowOf(svc.WebUI).getJavascriptInterface(AndroidShell.interfaceName);
    }

    // Runs the next message in the process of app
    private void step(Context app) {
        Glb.theApp = app;
        // Runs a single task so that each queued message runs under the context chosen for it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Glb.theApp = activity;
    }

    private int startWorker() {
        int id = shell.StartWorker(SCRIPT);
        step(activity); // connected: IDWebWorker registers
        step(worker); // message 1
        return id;
    }

    @Test
    public void startLoadsTheScriptWithWorkerHtml() throws Exception {
        assertEquals(1, startWorker());
        assertEquals(SCRIPT, shadowOf(workerUI).getLastLoadedUrl());
        Glb.theApp = worker;
        // The worker's client answers a request for the script URL with the Worker.html asset. The
        // asset is read with the worker as Glb.theApp.
        assertEquals(text(Glb.getWebResourceResponseFromAsset("Worker.html")), text(shadowOf(workerUI).getWebViewClient().shouldInterceptRequest(workerUI, SCRIPT)));
    }

    @Test
    public void messagesReachTheWorkerPageAlsoWhenSentBeforeBinding() {
        int id = shell.StartWorker(SCRIPT);
        shell.SendMessageToWorker(id, "{\"n\":1}");
        step(activity);
        step(worker);
        // A message sent before binding is held and delivered only after the connection steps.
        step(worker); // message 3
        shell.SendMessageToWorker(id, "{\"n\":2}");
        step(worker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notifyonmessage({\"n\":1})", workerUI.GetPendingJS());
        assertEquals("notifyonmessage({\"n\":2})", workerUI.GetPendingJS());
    }

    @Test
    public void workerMessagesReachTheMainPage() {
        int id = startWorker();
        Glb.theApp = worker;
        ((AndroidShell) shadowOf(workerUI).getJavascriptInterface(AndroidShell.interfaceName)).SendMessageToMain("{\"it's\":2}");
        step(activity);
        // The single quote is escaped as \' inside the script, and the worker's id is appended.
        assertEquals("notifyonmessage({\"it\\'s\":2}, " + id + ")\n", scripts());
    }

    @Test
    public void workerCommandsRunInTheMainProcess() throws Exception {
        startWorker();
        new File(svc.Path, "Data/f.txt").createNewFile();
        Glb.theApp = worker;
        // A command from the worker answers "" at once. The zip appears only after the main
        // process runs its task.
        assertEquals("", text(shadowOf(workerUI).getWebViewClient().shouldInterceptRequest(workerUI, SCRIPT + "?_CMD=ZIP&SRC=f.txt")));
        assertFalse(new File(svc.Path, "Data/f.zip").exists());
        step(activity);
        assertTrue(new File(svc.Path, "Data/f.zip").exists());
    }

    @Test
    public void stopAndTerminateFreeTheWorkers() {
        int id = startWorker();
        assertTrue(shell.StopWorker(id));
        assertFalse(shell.StopWorker(id));
        int second = startWorker();
        svc.WebUI.setUrl(svc.StartURL);
        // After the main view's URL is set again, the running worker is expected to be freed
        // already.
        assertFalse(shell.StopWorker(second));
    }

    @Test
    public void thePoolRunsOut() {
        assertEquals(1, shell.StartWorker(SCRIPT));
        assertEquals(2, shell.StartWorker(SCRIPT));
        assertEquals(3, shell.StartWorker(SCRIPT));
        // The pool has three workers; with all three taken, the next start gives 0.
        assertEquals(0, shell.StartWorker(SCRIPT));
    }
}
