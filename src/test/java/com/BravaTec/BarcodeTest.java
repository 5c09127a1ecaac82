/*
 * Tests barcode scanning from a page's SCAN command to the event script the page receives, with
 * the test standing in for the camera, the preview surface and its frames. Each test registers a
 * back-facing camera, then startScan sends the command, checks that the activity started for
 * result with request code 3 resolves to BarCodeScanner, builds that scanner and drives its
 * surface callbacks so capture runs. Frames go in through onPreviewFrame, and the scanner's result
 * is handed back to AppActivity by hand under code 3, after which scripts() collects the queued
 * IDEvent script.
 */
package com.BravaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

// Barcode scanning; the test plays the device: its camera, the preview surface and its frames
public class BarcodeTest extends AppTest {
    /**
     * The same size feeds surfaceChanged and the frame buffer, so each frame's luminance plane
     * matches the preview size the scanner was given.
     */
    private static final int W = 320, H = 240; // a preview size that the camera has

    @Before
    public void addCamera() {
        // Registers camera id 0 as back-facing in the shadow camera before any scan starts, so a
        // camera exists when the scanner opens one.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    // Starts the scan that a page asks for; the scanner with its preview running
    private BarCodeScanner startScan(String formats) throws Exception {
        // The command itself answers empty text; the scan's outcome reaches the page later as a
        // script, not as this answer.
        assertEquals("", command("SCAN&FORMATS=" + formats));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        // Resolving through the package manager checks that the manifest maps the started intent
        // to BarCodeScanner.
        assertEquals(BarCodeScanner.class.getName(), activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class, started.intent).setup().get();
        // Surface callbacks are called by hand; only after created and changed with W by H must
        // Capturing be true.
        scanner.surfaceCreated(scanner.PreviewLayer.getHolder());
        scanner.surfaceChanged(scanner.PreviewLayer.getHolder(), 0, W, H);
        assertTrue(scanner.Capturing);
        return scanner;
    }

    // A preview frame (NV21) whose luminance holds a QR code of text, or nothing
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a W by H luminance plane followed by a half-size chroma plane: 320 by 240
        // gives 76800 plus 38400, 115200 bytes; only luminance is filled and chroma stays zero.
        byte[] data = new byte[W * H * 3 / 2];
        // A null text gives an all-clear matrix, so the frame is plain white with no code in it.
        BitMatrix qr = (text == null ? new BitMatrix(W, H) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                data[y * W + x] = (byte) (qr.get(x, y) ? 0 : 255);
        return data;
    }

    @Test
    public void aScannedQrCodeReachesThePage() throws Exception {
        BarCodeScanner scanner = startScan("1");
        // A decoded frame finishes the scanner with RESULT_OK; its result intent is then passed to
        // AppActivity, which turns the text into a BARCODE event.
        scanner.onPreviewFrame(frame("hello scan"), scanner.CaptureDevice);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        activity.onActivityResult(3, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("new IDEvent(\"BARCODE\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"hello scan\", \"\");\n", scripts());
    }

    @Test
    public void theTorchButtonTogglesTheTorch() throws Exception {
        // Declares a camera flash before the scanner starts, since the torch button is clicked
        // after.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarCodeScanner scanner = startScan("1");
        Camera.Parameters params = scanner.CaptureDevice.getParameters();
        // The shadow parameters list off and torch as supported modes and start with the flash
        // off, so the click has a mode to switch to.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        scanner.CaptureDevice.setParameters(params);
        // The overlay is the second child of the scanner's root layout and the torch its first
        // child; reordering the scanner's views breaks this lookup.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        View torch = overlay.getChildAt(0);
        torch.performClick();
        assertTrue(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scanner.CaptureDevice.getParameters().getFlashMode());
    }

    @Test
    public void framesWithoutACodeOrWithAnotherFormatKeepScanning() throws Exception {
        BarCodeScanner scanner = startScan("1");
        // A frame with no code is no result, so the scanner stays open.
        scanner.onPreviewFrame(frame(null), scanner.CaptureDevice);
        assertFalse(scanner.isFinishing());
        // A second scan limited to EAN-13 ignores a frame that holds only a QR code.
        scanner = startScan(String.valueOf(BarCodeScanner.EAN_13));
        scanner.onPreviewFrame(frame("hello scan"), scanner.CaptureDevice);
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void aPreviewSurfaceDestroyedInTheBackgroundWaitsToBeCreatedAgain() throws Exception {
        BarCodeScanner scanner = startScan("1");
        // With the surface destroyed before pause and resume, no camera is open afterwards; it
        // reopens only once the surface is created again.
        scanner.surfaceDestroyed(scanner.PreviewLayer.getHolder());
        scanner.onPause();
        scanner.onResume();
        assertNull(scanner.CaptureDevice);
        scanner.surfaceCreated(scanner.PreviewLayer.getHolder());
        assertNotNull(scanner.CaptureDevice);
    }

    @Test
    public void aFailedOrCancelledScanTellsThePage() {
        // No scanner runs here: results go straight to AppActivity, a user result's message
        // becomes the event's last argument, and a cancel with no intent sends empty text and
        // message.
        activity.onActivityResult(3, Activity.RESULT_FIRST_USER, new Intent().putExtra("message", "No camera"));
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertEquals("new IDEvent(\"BARCODE\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"\", \"No camera\");\n"
                + "new IDEvent(\"BARCODE\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"\", \"\");\n", scripts());
    }
}
