/*
 * Tests push and local notifications as the system hands them to the receiver through ordered
 * broadcasts. While the activity is in front the page gets a NOTIFICATION event script; in the
 * background a system notification is posted instead, with title, text, badge, icons and sound,
 * and tapping it delivers the event to the running or a new activity. A push carries the service's
 * guid, and pushes for other services and image paths leaving the service folder are refused.
 */
package com.BravaTec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Push and local notifications, as the system hands them to the receiver
public class NotificationTest extends AppTest {
    /**
     * The script expected for push(): title Hi, text Text and its JSON payload.
     */
    private static final String EVENT = "new IDEvent(\"NOTIFICATION\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"Hi\", \"Text\", \"{\\\"p\\\":1}\");\n";
    /**
     * Relative to the working folder: the project's own notification icon, used as a real PNG
     * image.
     */
    private static final Path ICON = Paths.get("src/main/res/drawable/notification_icon.png");

    private Intent push(String guid) {
        // Uses the GCM receive action with the extras the receiver reads.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("guid", guid).putExtra("title", "Hi").putExtra("message", "Text").putExtra("payload", "{\"p\":1}");
    }

    private void receive(Intent intent) {
        // The ordered broadcast reaches the receiver only once the main looper runs.
        activity.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() throws InterruptedException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits rather than checking at once, since the notification can be posted after the
        // receiver returns.
        waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void inFrontThePageGetsPushAndLocalNotifications() {
        receive(push(svc.GUID));
        // The same extras under RECEIVE_NOTIFICATION, the local route, give the same event.
        receive(push(svc.GUID).setAction(GcmBroadcastReceiver.RECEIVE_NOTIFICATION));
        assertEquals(EVENT + EVENT, scripts());
    }

    @Test
    public void inTheBackgroundASystemNotificationIsPosted() throws Exception {
        app.pause().stop();
        // "$SHELL/icon.png" names the file copied into CACHE; the sound comes as a data URL.
        Files.copy(ICON, Paths.get(svc.Path, "CACHE", "icon.png"));
        receive(push(svc.GUID).putExtra("badge", "3").putExtra("image", "$SHELL/icon.png").putExtra("sound", "data:audio/mpeg;base64,ZGluZw=="));
        Notification n = posted();
        assertEquals("Hi", shadowOf(n).getContentTitle());
        assertEquals("Text", shadowOf(n).getContentText());
        // The badge extra "3" becomes the notification's number 3.
        assertEquals(3, n.number);
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The sound's content is written to notificationSound.mp3 in the cache folder and shared
        // through the app's provider URI, which the next line reads back.
        assertEquals("content://com.BravaTec.provider/" + activity.getCacheDir() + "/notificationSound.mp3", n.sound.toString());
        assertEquals("ding", new String(Glb.readBytes(activity.getContentResolver().openInputStream(n.sound)), UTF_8));
        // In the background the page gets no script.
        assertEquals("", scripts());
    }

    @Test
    public void anImageFromTheNetworkIsFetchedAfterTheReceiverReturns() throws Exception {
        CountDownLatch returned = new CountDownLatch(1);
        serve(ex -> {
            try {
                // The server holds its answer until the latch opens after receive returns,
                // answering 500 if 5 seconds pass; a large icon therefore shows the image was
                // fetched after the receiver returned.
                ex.sendResponseHeaders(returned.await(5, TimeUnit.SECONDS) ? 200 : 500, 0);
                Files.copy(ICON, ex.getResponseBody());
            } catch (InterruptedException e) {
            }
            // Closes the exchange even when the wait is interrupted.
            ex.close();
        });
        app.pause().stop();
        receive(push(svc.GUID).putExtra("image", base + "icon.png"));
        returned.countDown();
        assertNotNull(posted().getLargeIcon());
    }

    @Test
    public void aTapHandsTheNotificationToARunningOrNewActivity() throws Exception {
        app.pause().stop();
        receive(push(svc.GUID));
        // The tap's intent is the one saved in the notification's PendingIntent.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        app.restart().start().resume().newIntent(tap);
        assertEquals(EVENT, scripts());
        // A new activity started from the tap intent gets the event too; svc is reassigned so
        // scripts() reads that activity's queue.
        svc = Robolectric.buildActivity(AppActivity.class, tap).setup().get().viewController.mainSvc;
        assertEquals(EVENT, scripts());
    }

    @Test
    public void otherServicesAndFilesOutsideTheServiceAreRefused() throws Exception {
        // A push for another guid gives no script.
        receive(push("OTHER-GUID"));
        assertEquals("", scripts());
        app.pause().stop();
        Files.copy(ICON, Paths.get(svc.Path, "..", "outside.png"));
        // An image path climbing out of the service folder gives no large icon, while the
        // notification is still posted.
        receive(push(svc.GUID).putExtra("image", "../../outside.png"));
        assertNull(posted().getLargeIcon());
    }
}
