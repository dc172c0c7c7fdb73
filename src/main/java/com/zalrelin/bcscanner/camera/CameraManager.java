package com.zalrelin.bcscanner.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

// Opens the device's camera, shows its preview and hands single preview frames to a Handler.
@SuppressWarnings("deprecation")
public class CameraManager
{
	private Camera camera = null;
	/**
	 * Read once when the camera opens. Frames and the framing rect use it, and it stays set after
	 * closeDriver.
	 */
	private Camera.Size previewSize = null;

	public void openDriver(SurfaceHolder holder) throws IOException
	{
		// A camera that is already open is only pointed at the new holder.
		if (camera == null)
		{
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
		}
		camera.setPreviewDisplay(holder);
		camera.startPreview();
	}

	public void closeDriver()
	{
		// camera is set to null, so a second close and any later frame request do nothing.
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// the next preview frame arrives at the handler as message 'what' (arg1 width, arg2 height, obj the NV21 data)
	public void requestPreviewFrame(final Handler handler, final int what)
	{
		if (camera == null) return;
		// One-shot: each call delivers a single frame, so the receiver must ask again for the
		// next.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera cam)
			{
				handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
			}
		});
	}

	// the viewfinder's frame in preview coordinates: the middle three quarters of the preview
	public Rect getFramingRect()
	{
		if (previewSize == null) return null;
		// A 640x480 preview gives a 480x360 rect at left 80, top 60.
		int width = previewSize.width * 3 / 4, height = previewSize.height * 3 / 4;
		int left = (previewSize.width - width) / 2, top = (previewSize.height - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		// Call only after openDriver: before that, rect is null.
		Rect rect = getFramingRect();
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
