/*
 * Activity that opens camera 0, shows its preview on a SurfaceView and decodes each preview frame
 * with ZXing until a barcode is read. The result goes back to the caller through setResult.
 * onCreate reads the format bitmask and shutter flag from the intent, and surfaceCreated or
 * onResume opens the camera. configCamera then sets the rotation and preview size and starts the
 * preview. onPreviewFrame rotates and crops each frame and decodes it, and any success, failure or
 * cancel ends in scanDone. onPause stops the preview and releases the camera.
 */
package com.BravaTec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

public class BarCodeScanner extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback, Camera.ShutterCallback {
    private BarCodeViewController ViewController;
    public SurfaceView PreviewLayer;
    public boolean Capturing = false;
    public boolean UseShutter = false;
    /**
     * Bitmask built from the format constants below, and onPreviewFrame turns it into ZXing
     * formats.
     */
    public int Formats = ANY_CODE;
    public Camera CaptureDevice;
    private boolean SurfaceCreated = false;
    private int CameraOrientation = 0;
    public static final String ACTION_SCAN = "com.BravaTec.SCAN";
    /**
     * All 16 low bits are set, so every format bit tested below matches.
     */
    public static final int ANY_CODE = 0xFFFF;
    /**
     * Each format has its own bit, and they are combined with OR, so QR_CODE|EAN_13 is 33.
     */
    public static final int QR_CODE = 1;
    public static final int DATA_MATRIX = 2;
    public static final int UPC_E = 4;
    public static final int UPC_A = 8;
    public static final int EAN_8 = 16;
    public static final int EAN_13 = 32;
    public static final int CODE_128 = 64;
    public static final int CODE_39 = 128;
    public static final int ITF = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Formats = getIntent().getIntExtra("formats", ANY_CODE);
        UseShutter = getIntent().getBooleanExtra("useShutter", false);

        PreviewLayer = new SurfaceView(Glb.theApp);

        //Create our Preview view and set it as the content of our activity.
        ViewController = new BarCodeViewController(this);
        setContentView(ViewController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera was released in onPause, so when the surface still exists on resume the
        // camera is reopened and configured here. A new surface instead goes through
        // surfaceCreated and surfaceChanged.
        if (SurfaceCreated) {
            initCamera();
            configCamera(PreviewLayer.getHolder().getSurfaceFrame().width(), PreviewLayer.getHolder().getSurfaceFrame().height());
        }
        else {
            PreviewLayer.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
        releaseCamera();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // This only opens the camera. The preview starts when surfaceChanged calls configCamera.
        SurfaceCreated = true;
        initCamera();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //View rescaled or rotate from portrait to landscape
        configCamera (width, height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        SurfaceCreated = false;
    }

    /**
     * Open the camera and set up video preview
     */
    private void initCamera() {
        try {
            if (CaptureDevice == null) {
                // Camera id 0 is opened, and configCamera later reads its info using
                // CAMERA_FACING_BACK, whose value is also 0.
                CaptureDevice = Camera.open(0);
                if (CaptureDevice == null)
                    throw new Exception("Unable to obtain video capture device");
            }
            Camera.Parameters parameters = CaptureDevice.getParameters();
            //Enable continuous focus mode
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                CaptureDevice.setParameters(parameters);
            }
            CaptureDevice.setPreviewDisplay(PreviewLayer.getHolder());
        }
        catch (Exception e) {
            // Any setup error ends the activity with a failure result.
            scanFailed(e.getLocalizedMessage());
        }
    }

    /**
     * Release all the camera resources
     */
    private void releaseCamera() {
        if (CaptureDevice != null) {
            CaptureDevice.release();
            CaptureDevice = null;
        }
    }

    /**
     * Start the video preview
     */
    private void startPreview() {
        CaptureDevice.startPreview();
        Capturing = true;
        if (!UseShutter) {
            // With UseShutter set, no preview callback is installed, so onPreviewFrame receives no
            // frames.
            CaptureDevice.setPreviewCallback(this);
        }
    }

    /**
     * Stop the video preview. Useful to display a new orientation or if an error happens
     */
    private void stopPreview() {
        if (CaptureDevice != null) {
            // The callback is cleared before the preview stops so that no frame arrives during
            // teardown.
            CaptureDevice.setPreviewCallback(null);
            Capturing = false;
            CaptureDevice.stopPreview();
        }
    }

    private void configCamera(int width, int height) {
        //Handle changes to the layout of our Surface view
        //If we have a camera, then perform some sizing...
        if (CaptureDevice != null) {
            try {
                //Stop the preview to allow us to change some parameters
                stopPreview();
                //Set the orientation of the camera feed before displaying its preview
                setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, CaptureDevice);
                //Use the camera metrics to choose the preview size
                Camera.Parameters parameters = CaptureDevice.getParameters();
                Point cameraResolution = getCameraResolution(parameters, new Point(width, height));
                int x = cameraResolution.x;
                int y = cameraResolution.y;
                // The size is picked in screen orientation and swapped when the camera is turned
                // 90 or 270 degrees. For example, a 1080x1920 portrait surface matches "1920x1080"
                // as (1080,1920), and at orientation 90 it is set as 1920x1080.
                if (CameraOrientation % 180 == 0)
                    parameters.setPreviewSize(x, y);
                else
                    parameters.setPreviewSize(y, x);
                CaptureDevice.setParameters(parameters);
                //Start the preview again
                startPreview();
            } catch (Exception e) {
                scanFailed(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Rotates the camera preview to match the display rotation.
     * @param cameraId
     * @param camera
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((AppActivity)Glb.theApp).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // For a front camera, sensor 270 and display 90 give 0. For a back camera, sensor 90 and
        // display 0 give (90-0+360)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            CameraOrientation = (info.orientation + degrees) % 360;
            // This reverses the rotation so the mirrored front-camera image turns the right way.
            CameraOrientation = (360 - CameraOrientation) % 360;  // compensate the mirror
        }
        else { // back-facing
            CameraOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(CameraOrientation);
    }

    private void scanDone() {
        // The camera is released later, in onPause.
        stopPreview();
        finish();
    }

    private void scanSucceeded(String text) {
        // Results are RESULT_OK with "text", RESULT_FIRST_USER with "message", or RESULT_CANCELED
        // with no data.
        setResult(RESULT_OK, new Intent().putExtra ("text", text));
        scanDone();
    }

    private void scanFailed(String message) {
        setResult(RESULT_FIRST_USER, new Intent().putExtra ("message", message));
        scanDone();
    }

    public void scanCancelled() {
        setResult(RESULT_CANCELED);
        scanDone();
    }

    /**
     * Called before the picture is taken
     */
    public void onShutter() {
    }


    /**
     * Tries to decode a barcode from a preview frame.
     * @param data
     * @param camera
     */
    public void onPreviewFrame (byte [] data, Camera camera) {
        try {
            // The format list is rebuilt from the bitmask for every frame.
            Vector<BarcodeFormat> decodeHints = new Vector<BarcodeFormat>();
            if ((Formats & QR_CODE) > 0) {
                decodeHints.add(BarcodeFormat.QR_CODE);
            }
            if ((Formats & DATA_MATRIX) > 0) {
                decodeHints.add(BarcodeFormat.DATA_MATRIX);
            }
            if ((Formats & UPC_E) > 0) {
                decodeHints.add(BarcodeFormat.UPC_E);
            }
            if ((Formats & UPC_A) > 0) {
                decodeHints.add(BarcodeFormat.UPC_A);
            }
            if ((Formats & EAN_8) > 0) {
                decodeHints.add(BarcodeFormat.EAN_8);
            }
            if ((Formats & EAN_13) > 0) {
                decodeHints.add(BarcodeFormat.EAN_13);
            }
            if ((Formats & CODE_128) > 0) {
                decodeHints.add(BarcodeFormat.CODE_128);
            }
            if ((Formats & CODE_39) > 0) {
                decodeHints.add(BarcodeFormat.CODE_39);
            }
            if ((Formats & ITF) > 0) {
                decodeHints.add(BarcodeFormat.ITF);
            }

            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(1);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeHints);

            Camera.Parameters parameters = camera.getParameters();

            //Rotate and copy the luminance plane
            int w = parameters.getPreviewSize().width;
            int h = parameters.getPreviewSize().height;
            // The luminance plane is turned 90 degrees clockwise, so pixel (x,y) moves to row x,
            // column h-1-y. With w=4 and h=2, data[0] goes to index 1. Only the first w*h bytes
            // are filled, and the rest of rotatedData stays zero.
            if (CameraOrientation % 180 > 0) {
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        rotatedData[x * h + h - y - 1] = data[x + y * w];
                    }
                }
                data = rotatedData;
                //Swap height and width for rotated frame
                int tmp = w;
                w = h;
                h = tmp;
            }
            LuminanceSource source = getLuminanceSourceFromSample(data, w, h);

            Binarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap bitmap = new BinaryBitmap(binarizer);
            MultiFormatReader reader = new MultiFormatReader();
            // A frame without a readable code throws a ReaderException, which is ignored below, so
            // scanning continues with the next frame.
            Result result = reader.decode (bitmap, hints);
            // Handle successful decode
            String text = result.getText();
            scanSucceeded (text);
        } catch (ReaderException e) {
            // Handle decode failures: nothing here
        } catch (IllegalArgumentException iae) {
            // Ignored, so that the scan goes on with the next frame
        } catch (Exception e) {
            // Any other error ends the scan with a failure result.
            scanFailed("Unknown exception decoding barcode");
        }
    }

    private LuminanceSource getLuminanceSourceFromSample(byte[] imgBytes, int width, int height) {
        // This takes a centred square of 90% of the shorter side. For 1920x1080 that is dim 972,
        // left 474 and top 54.
        int dim = Math.min(width,height) * 9/10;
        int left = (width-dim)/2;
        int top = (height-dim)/2;
        return new PlanarYUVLuminanceSource(imgBytes, width, height, left, top, dim, dim, false);
    }

    private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        // The value is a comma-separated list such as "1920x1080,1280x720", and the single-size
        // key is used as a fallback.
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null)
            previewSizeValueString = parameters.get("preview-size-value");

        Point cameraResolution = null;
        if (previewSizeValueString != null)
            cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);

        if (cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8, as the screen may not be.
            cameraResolution = new Point(
                    (screenResolution.x >> 3) << 3,
                    (screenResolution.y >> 3) << 3);
        }
        return cameraResolution;
    }

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        // The size with the smallest |dx|+|dy| is picked, and an exact match stops the search. For
        // a portrait screen each "AxB" is read as height x width. For a (1280,720) screen,
        // "1280x720" scores 0 and "1920x1080" scores 1000. Entries that don't parse are skipped.
        for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition >= 0) {
                try {
                    int newX;
                    int newY;
                    if (screenResolution.x > screenResolution.y) {
                        newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                        newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                    }
                    else {
                        newY = Integer.parseInt(previewSize.substring(0, dimPosition));
                        newX = Integer.parseInt(previewSize.substring(dimPosition + 1));
                    }
                    int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
                    if (newDiff == 0) {
                        bestX = newX;
                        bestY = newY;
                        break;
                    } else if (newDiff < diff) {
                        bestX = newX;
                        bestY = newY;
                        diff = newDiff;
                    }
                } catch (NumberFormatException nfe) {
                    // continue
                }
            }
        }
        // This returns null when no entry parsed to positive sizes, so the caller falls back to
        // the screen size.
        return (bestX > 0 && bestY > 0) ? new Point(bestX, bestY) : null;
    }

}
