package com.zalrelin.bcscanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.zalrelin.bcscanner.camera.CameraManager;

public interface IDecoderActivity {
	
  public void handleDecode(final Result rawResult, Bitmap barcode);
	
  public ViewfinderView getViewfinder();
  
  public Handler getHandler();
  
  public CameraManager getCameraManager();
    
}
