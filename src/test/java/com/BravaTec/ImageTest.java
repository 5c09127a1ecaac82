/*
 * Tests PICKIMAGE, with the test playing the camera and gallery apps. The command starts the
 * camera under request code 1 or the gallery under code 2; the activity's onActivityResult copies
 * the chosen image into Data as an imageN.jpg file and queues an IMAGEPICK event that names it,
 * while a cancel sends the event with no file name.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Pick an image; the test plays the camera and gallery apps
public class ImageTest extends AppTest {
    /**
     * The event's fixed start; a file name argument, when there is one, follows it before the
     * closing ");".
     */
    private static final String EVENT = "new IDEvent(\"IMAGEPICK\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\"";

    private ShadowActivity.IntentForResult pick(String source) throws Exception {
        assertEquals("", command("PICKIMAGE&SOURCE=" + source));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // The contents of the Data file that the page's IMAGEPICK event names
    private String pickedImage() throws Exception {
        // Finds the IMAGEPICK event whose last argument is "image", digits and ".jpg", and reads
        // that file from Data.
        Matcher event = Pattern.compile(Pattern.quote(EVENT + ", \"") + "(image\\d+\\.jpg)\"\\);").matcher(scripts());
        assertTrue(event.find());
        return dataFile(event.group(1));
    }

    @Test
    public void commandsStartTheCameraOrTheGallery() throws Exception {
        ShadowActivity.IntentForResult camera = pick("camera");
        assertEquals(1, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        ShadowActivity.IntentForResult gallery = pick("gallery");
        assertEquals(2, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
    }

    @Test
    public void thePickedImageIsCopiedIntoData() throws Exception {
        Uri image = Uri.parse("content://gallery.test/images/7");
        // The shadow content resolver serves the bytes for the gallery's content URI, and the
        // result intent carries that URI.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("picture".getBytes()));
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("picture", pickedImage());
    }

    @Test
    public void theCameraWritesItsPhotoIntoData() throws Exception {
        // The camera intent carries EXTRA_OUTPUT, the URI the camera must write to; the test
        // writes its photo there, and the result then comes with a null intent.
        try (OutputStream out = activity.getContentResolver().openOutputStream(pick("camera").intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("photo".getBytes());
        }
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("photo", pickedImage());
    }

    @Test
    public void aCancelOrACameraThatWroteNothingIsACancel() throws Exception {
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        pick("camera");
        // RESULT_OK with nothing written to the output counts as a cancel, so both cases give the
        // bare event.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(EVENT + ");\n" + EVENT + ");\n", scripts());
    }
}
