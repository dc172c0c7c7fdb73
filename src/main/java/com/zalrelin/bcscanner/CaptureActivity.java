/*
 * Shows the camera preview and feeds preview frames one at a time through a Handler to zxing,
 * asking for the next frame after each miss until one decodes. A decoded frame finishes the
 * activity with RESULT_OK, and the back key finishes it with RESULT_CANCELED. The camera opens
 * only once the preview surface exists: onResume opens it directly if the surface survived,
 * otherwise surfaceCreated does. onPause drops queued frames and closes the camera, and the next
 * onResume builds a fresh CameraManager.
 */
package com.zalrelin.bcscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalrelin.bcscanner.camera.CameraManager;
import com.zalrelin.masterlibrary.R;

import java.io.IOException;

// Previews the camera, decodes its frames with zxing and returns the first barcode found (BARCODE) with JSFUNCTION.
public class CaptureActivity extends Activity implements IDecoderActivity, SurfaceHolder.Callback
{
	/**
	 * The message code used by requestPreviewFrame, by handleMessage and by removeMessages in
	 * onPause; all three must agree.
	 */
	private static final int DECODE = 1;

	private CameraManager cameraManager = null;
	private ViewfinderView viewfinderView = null;
	private Handler handler = null;
	private boolean hasSurface = false;
	private String m_jsfunction = null;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);
		m_jsfunction = getIntent().getStringExtra("JSFUNCTION");
		// Created in onCreate on the main thread, so decode runs there; arg1 and arg2 carry the
		// preview width and height, and obj carries the frame bytes.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				if (message.what == DECODE) decode((byte[])message.obj, message.arg1, message.arg2);
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		cameraManager = new CameraManager();
		SurfaceHolder holder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
		// If the surface outlived the pause, surfaceCreated will not fire again, so the camera
		// must be opened here.
		if (hasSurface) initCamera(holder);
		else holder.addCallback(this);
	}

	@Override
	protected void onPause()
	{
		// Removed before closing, so a frame already queued is not decoded after the pause.
		handler.removeMessages(DECODE);
		cameraManager.closeDriver();
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder)
	{
		try
		{
			cameraManager.openDriver(holder);
			viewfinderView.setCameraManager(cameraManager);
			cameraManager.requestPreviewFrame(handler, DECODE);
		}
		catch (IOException e)
		{
			// Wrapping the IOException lets it escape the lifecycle callback, which ends the
			// activity with a crash.
			throw new RuntimeException(e);
		}
	}

	private void decode(byte[] data, int width, int height)
	{
		Result rawResult = null;
		try
		{
			// Only the framing rectangle is binarised, that is the middle three quarters of the
			// preview.
			rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, width, height))));
		}
		catch (ReaderException e)
		{
			// no barcode in this frame
		}
		finally
		{
			// In the finally block, so every frame starts from a fresh reader whether or not it
			// decoded.
			reader.reset();
		}
		// The preview callback is one-shot, so each miss must request the next frame; a hit ends
		// the loop.
		if (rawResult != null) handleDecode(rawResult, null);
		else cameraManager.requestPreviewFrame(handler, DECODE);
	}

	@Override
	public void handleDecode(final Result rawResult, Bitmap barcode)
	{
		Intent intent = new Intent();
		intent.putExtra("BARCODE", rawResult.getText());
		intent.putExtra("JSFUNCTION", m_jsfunction);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// JSFUNCTION is returned on cancel too, so the caller can route the empty result.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			intent.putExtra("JSFUNCTION", m_jsfunction);
			setResult(RESULT_CANCELED, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public ViewfinderView getViewfinder() {return viewfinderView;}

	@Override
	public Handler getHandler() {return handler;}

	@Override
	public CameraManager getCameraManager() {return cameraManager;}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The flag stops a second openDriver when the camera was already opened for this surface.
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * Cleared so the next onResume waits for surfaceCreated before opening the camera.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {hasSurface = false;}
}
