/*
 * Builds the scanner's on-screen view from the owner's camera preview layer with an overlay on top
 * of it. The overlay holds an optional shutter button, a torch toggle shown only when the device
 * has a flash, and a centered reticle bitmap. The constructor calls loadView, which needs Owner
 * already set because it reads the preview layer and overlay settings from it. Button clicks call
 * back into the owner's Camera object, and the reticle's shapes depend on which format bits are
 * set in the owner's Formats mask.
 */
package com.BravaTec;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class BarCodeViewController extends RelativeLayout
{
	/**
	 * Reticle geometry is in bitmap pixels: the bitmap is 500 px square, shapes are inset 60 px
	 * from its edges, and they are drawn with 10 px strokes at 40% opacity.
	 */
	private static final float RETICLE_SIZE = 500.0f;
	private static final float RETICLE_OFFSET = 60.0f;
	private static final float RETICLE_ALPHA = 0.4f;
	private static final float RETICLE_WIDTH = 10.0f;
	
	private BarCodeScanner Owner;

	BarCodeViewController(BarCodeScanner owner)
	{
		super(Glb.theApp, null, 0);
		// Owner must be assigned before loadView runs, because every view built there reads from
		// it.
		Owner=owner;
		loadView();
	}
	
	private void loadView()
	{
		// The preview is added first so that the overlay, added second, is drawn above it.
		addView(Owner.PreviewLayer);
		addView(buildOverlayView());
	}

	// Handle button to capture an image
	private void shutterButtonPressed() 
    {
		// Owner serves as the shutter callback while the raw and JPEG callbacks are null, so no
		// picture data arrives through takePicture. The one-shot preview callback then hands the
		// next preview frame to Owner once.
		Owner.CaptureDevice.takePicture(Owner,null,null);
		Owner.CaptureDevice.setOneShotPreviewCallback(Owner);
    }

	// Handle button to turn torch on/off
	private void flashButtonPressed() 
	{
		Camera.Parameters parameters=Owner.CaptureDevice.getParameters();
		// The mode is toggled only when torch is in the supported list; otherwise the click leaves
		// the camera unchanged.
		if(parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
		{
			// The flip between torch and off is decided by the camera's current mode, not by the
			// button's selected state.
			if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			else
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			// Changes made on the Parameters object take effect only once they are set back on the
			// camera.
			Owner.CaptureDevice.setParameters(parameters);
		}
	}
	
	private RelativeLayout buildOverlayView() 
	{
		// Create the main layer to hold the overlay views
		RelativeLayout overlayView=new RelativeLayout(Owner);
		LinearLayout.LayoutParams layoutParamsControl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		overlayView.setLayoutParams(layoutParamsControl);

		// Compute all buttons size (px on this device)
		float density=Owner.getResources().getDisplayMetrics().density;
		// A button is 40 dp plus 20 px; at density 2.0 that is 80+20 = 100 px square, leaving 80
		// px for the image inside the 10 px padding on each side.
		int ButtonSize=(int)(40.0f*density)+20;
		int Padding=10;
		
		// Add shutter button
		if(Owner.UseShutter)
		{
			ImageView shutterButton=new ImageView(Owner);
	        shutterButton.setPadding(Padding, Padding, Padding, Padding);
	        
			RelativeLayout.LayoutParams layoutParamButton=new RelativeLayout.LayoutParams(ButtonSize,ButtonSize);
			layoutParamButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			shutterButton.setLayoutParams(layoutParamButton);

			shutterButton.setImageResource(R.drawable.camera);

			shutterButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view) 
				{
					shutterButtonPressed();
				}
			});
			overlayView.addView(shutterButton);
		}

		// Add flash light button
		if (Owner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) 
		{
			ImageView flashButton=new ImageView(Owner);
			flashButton.setImageResource(R.drawable.torch);
	        flashButton.setPadding(Padding, Padding, Padding, Padding);
	        
			RelativeLayout.LayoutParams layoutParamButton=new RelativeLayout.LayoutParams(ButtonSize,ButtonSize);
			layoutParamButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			flashButton.setLayoutParams(layoutParamButton);

			flashButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view) 
				{
					// The selected state only changes how the button looks; the torch itself
					// follows whatever flashButtonPressed reads from the camera.
					flashButton.setSelected(!flashButton.isSelected());
					flashButtonPressed();
				}
			});
			overlayView.addView(flashButton);
		}
		
		// Add reticle in the middle of the field
		View reticleView=buildReticleImage();
		RelativeLayout.LayoutParams layoutParamsReticle=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsReticle.addRule(RelativeLayout.CENTER_IN_PARENT);
		reticleView.setLayoutParams(layoutParamsReticle);
		overlayView.addView(reticleView);

		// All done
		return overlayView;
	}
	
	private ImageView buildReticleImage() 
	{
		// Create reticle
		ImageView result=new ImageView(Owner);
		// A new ARGB_8888 bitmap starts fully transparent, so only the drawn shapes cover the
		// preview.
		Bitmap bitmap=Bitmap.createBitmap((int)RETICLE_SIZE,(int)RETICLE_SIZE,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		result.setImageBitmap(bitmap);

		// Draw reticle content
		Paint paint=new Paint();
		// Each format flag is tested with a bitwise AND against the owner's mask. Any set 2D flag
		// turns on the square and any set 1D flag turns on the line, so both shapes may be drawn.
		boolean draw1D=false,draw2D=false;
		// 2D formats
		draw2D|=(Owner.Formats&BarCodeScanner.QR_CODE)>0;
		draw2D|=(Owner.Formats&BarCodeScanner.DATA_MATRIX)>0;
		// 1D formats
		draw1D|=(Owner.Formats&BarCodeScanner.UPC_E)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.UPC_A)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.EAN_8)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.EAN_13)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.CODE_128)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.CODE_39)>0;
		draw1D|=(Owner.Formats&BarCodeScanner.ITF)>0;

		// Draw 1D barcode
		if(draw1D)
		{
			// Alpha 0.4*255 truncates to 102. The line runs from x=65 to x=435 at y=250, which is
			// 5 px shorter on each side than the square.
			paint.setColor(Color.argb((int)(RETICLE_ALPHA*255.0f), 255,0,0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(RETICLE_WIDTH);
			float left=RETICLE_OFFSET+5.0f;
			canvas.drawLine(left,RETICLE_SIZE/2.0f,RETICLE_SIZE-left, RETICLE_SIZE/2.0f, paint);
		}
			
		// Draw 2D barcode
		if(draw2D)
		{
			paint.setColor(Color.argb((int)(RETICLE_ALPHA*255.0f), 0,255,0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(RETICLE_WIDTH);
			// The square runs from (60,60) to (440,440) in the 500 px bitmap.
			canvas.drawRect(RETICLE_OFFSET,RETICLE_OFFSET,RETICLE_SIZE-RETICLE_OFFSET,RETICLE_SIZE-RETICLE_OFFSET,paint);
		}
		
		// All done
		return result;
	}
}
