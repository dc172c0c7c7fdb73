package com.zalrelin.bcscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrelin.bcscanner.camera.CameraManager;

// Draws the frame, over the camera preview, in which a barcode is decoded.
public class ViewfinderView extends View
{
	private final Paint paint = new Paint();
	private CameraManager cameraManager = null;

	public ViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	public void setCameraManager(CameraManager manager)
	{
		cameraManager = manager;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn until a CameraManager with an opened preview is set.
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		if (frame == null) return;
		// the frame is in preview coordinates (landscape); scale it to the view
		float sx = getWidth() / (frame.right + (float)frame.left), sy = getHeight() / (frame.bottom + (float)frame.top);
		// right + left is the preview size: a 640x480 preview gives the frame 80,60 to 560,420, so
		// 560+80 = 640 and 420+60 = 480.
		canvas.drawRect(frame.left * sx, frame.top * sy, frame.right * sx, frame.bottom * sy, paint);
	}
}
