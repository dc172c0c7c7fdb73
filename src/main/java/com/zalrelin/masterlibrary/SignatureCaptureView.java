/*
 * Compound view for drawing a signature with a finger. Touch events on the SignatureContainer
 * layout become line segments drawn into the off-screen bitmap of an inner Drawer view, which
 * paints that bitmap on screen. The outer class holds the previous and current touch points that
 * Drawer.drawPoint reads, and forwards touch events to an optional OnCanvasChanged listener.
 * Signatures leave as a 279x80 PNG, raw or Base64. They come in as image bytes that stay pending
 * until the Drawer has a size.
 */
package com.zalrelin.masterlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

public class SignatureCaptureView extends LinearLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	private Context ctx = null;
	private LinearLayout compoundView = null;
	private LinearLayout sigbox = null;
	private Drawer sketchpad = null;
	
    float x_mm=0f, y_mm=0f, x_md=0f, y_md=0f;
    boolean moving=false;
    private OnCanvasChanged onCanvasChanged = null;
    public void setOnCanvasChanged( OnCanvasChanged listener ) { onCanvasChanged = listener; }
    
    private GestureDetectorCompat mDetector;
    
	public interface OnCanvasChanged {
		public void onCanvasChange( MotionEvent event );
	}
	  
	public void OnCanvasChange( MotionEvent event ) {
		if( onCanvasChanged != null ) onCanvasChanged.onCanvasChange( event );
	}
	
	public SignatureCaptureView( Context context, AttributeSet attrs ) {
		super(context, attrs );
		LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		compoundView = (LinearLayout)inflater.inflate( R.layout.signature_capture_view, this );
		
		// Edit mode (layout preview) only inflates the layout; sketchpad and mDetector stay null
		// there.
		if( !this.isInEditMode() ) {
		    try {
		    	String NS = "http://schemas.android.com/apk/res/android";
		    	final int width = attrs.getAttributeIntValue(NS, "layout_width", LayoutParams.MATCH_PARENT );
		    	final int height = attrs.getAttributeIntValue(NS, "layout_height", LayoutParams.MATCH_PARENT);
				LayoutParams params = new LayoutParams( width, height, 0);

				this.setLayoutParams(params);
		    } 
		    catch( Exception e ) { throw new RuntimeException( e ); }
		    
			ctx = context;
			sigbox = (LinearLayout)findViewById( R.id.SignatureContainer );
			sigbox.setOnTouchListener(this);
			
			// Drawer does not use the width and height passed here; its bitmap is created in
			// onSizeChanged once layout gives it a size.
			sketchpad = new Drawer( ctx, sigbox.getWidth(), sigbox.getHeight(), this );
			sigbox.addView( sketchpad );
			mDetector = new GestureDetectorCompat(context, this);
		
		}
	}
	
		
	public boolean isBlank() { return sketchpad.isBlank(); }
	public void setPendingBitmap( byte[] pendingBitmap ) { sketchpad.setPendingBitmap( pendingBitmap );  }
	public byte[] getSignature() { return getSignatureBytes(); }
	public String getSignatureEncoded() { 
		byte[] signaturePng = getSignatureBytes();
		// NO_WRAP gives one Base64 line with no line breaks; the result is null when the pad has
		// no bitmap.
		return ( signaturePng != null ) ? Base64.encodeToString( signaturePng , Base64.NO_WRAP ) : null;
	}
	
	private byte[] getSignatureBytes() { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = null;
			if( sketchpad.getBitmap() != null ) {
	      		// Always scaled to 279x80 with filtering, whatever the pad's size. PNG is
	      		// lossless, so the quality value 100 has no effect.
	      		Bitmap bm = Bitmap.createScaledBitmap( sketchpad.getBitmap(), 279, 80, true );
				if( bm != null ) {

					try {
						bm.compress( Bitmap.CompressFormat.PNG, 100, baos );
						b = baos.toByteArray();
						baos.flush();
						baos.close();
					} catch( Exception e ) { throw new RuntimeException( e ); }
				}
			}
		return b; 
	}
	
	public void loadSignature( byte[] bmData ) {
		try {
			// Width 0 means the drawer has not been laid out, so the bytes are kept and
			// onSizeChanged calls back here through loadPending. Otherwise the decoded image is
			// stretched to the pad's size. Any exception, such as from null bmData, comes out as a
			// RuntimeException.
			if( sketchpad.getWidth() > 0 ) {
				Bitmap bm = Bitmap.createScaledBitmap( BitmapFactory.decodeByteArray( bmData, 0, bmData.length ), sketchpad.getWidth(), sketchpad.getHeight(), true );	
				if( bm != null ) sketchpad.loadBitmap( bm );
			}
			else setPendingBitmap( bmData );
		} 
		catch( Exception e ) { throw new RuntimeException( e ); }  
	}
	
	public void clearSignature() { 
		sketchpad.clearCanvas();  
	}
    
    public class Drawer extends View {
    	private Bitmap  mBitmap;
    	private Canvas  mCanvas;
    	private int bmWidth = 0, bmHeight = 0;
    	/**
    	 * True until a stroke or a loaded image reaches the bitmap; clearCanvas sets it back.
    	 */
    	private boolean mBlank = true;
    	private byte[] mPendingBitmap = null;
    	private SignatureCaptureView signatureView = null;
    	private Paint mBitmapPaint;
    	
    	public Drawer( Context context, int width, int height, SignatureCaptureView sig ) {
    		super( context );
    		signatureView = sig;
    		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    		mBitmapPaint.setColor( Color.BLACK);
    		mBitmapPaint.setStrokeWidth( 8 );
       		float weight = 0;
			LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, weight);
    		this.setLayoutParams( params );
    	}
    	
    	public Bitmap getBitmap() { return mBitmap; }
    	public boolean isBlank() { return mBlank; }
    	public void setPendingBitmap( byte[] b ) { mPendingBitmap = b; }
    	public void loadBitmap( Bitmap bm ) { 
    		// Copied as a mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable
    		// bitmap; later strokes go onto the loaded image.
    		mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
    		mCanvas = new Canvas(mBitmap);
    		mBlank = false;
    		draw( mCanvas );
    	}
    	private void loadPending() { 
    		signatureView.loadSignature( mPendingBitmap );
    		mPendingBitmap = null;
    	}
    	
    	public void clearCanvas() {
    		mBitmap = Bitmap.createBitmap( bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
    		mBitmap.eraseColor( Color.WHITE );
        	mCanvas = new Canvas( mBitmap );
        	mBlank = true;
    	}
    	
    	@Override 
        protected void onSizeChanged( int xNew, int yNew, int xOld, int yOld ) {
            // Each size change replaces the bitmap with a blank white one, dropping what was
            // drawn. A pending image is loaded only after the new canvas exists, so it replaces
            // that blank bitmap.
            mBitmap = Bitmap.createBitmap( xNew, yNew, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor( Color.WHITE );
            mCanvas = new Canvas( mBitmap ); 
            bmWidth = xNew; 
            bmHeight = yNew;
            if( mPendingBitmap != null ) loadPending();
        }

    	@SuppressLint("DrawAllocation") 
        @Override 
  
        protected void onDraw( Canvas canvas ) {
        	Paint p = new Paint();
        	p.setColor( Color.parseColor( "#7CFC00" ) );
            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint );
    		invalidate();
        }
    	
    	public void drawPoint() {
    		// Draws a segment from the previous touch point (x_md, y_md) to the current one (x_mm,
    		// y_mm), in black with stroke width 8.
    		mCanvas.drawLine( x_md, y_md, x_mm, y_mm, mBitmapPaint );
    		mBlank = false;
    	}
		
    }

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds the gesture detector, whose callbacks below all do nothing or return false.
		mDetector.onTouchEvent(event);
    	return super.onTouchEvent( event );
	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		boolean ret = false;
			switch( event.getAction() ) {
				// ACTION_DOWN has no break, so it notifies the listener and then runs the move
				// branch; the listener hears a down event twice. That branch draws a segment only
				// when x_md is above 0, then makes the current point the previous one. For
				// example, a down at (10,20) after a reset only stores (10,20), and a move to
				// (15,25) then draws (10,20) to (15,25).
				case MotionEvent.ACTION_DOWN:
					OnCanvasChange( event );
				    case MotionEvent.ACTION_MOVE:
						moving = true;
							x_mm = event.getX();
							y_mm = event.getY();
							if( x_md > 0 ) sketchpad.drawPoint();
							x_md = x_mm;
							y_md = y_mm;
						v.invalidate();
						OnCanvasChange( event );
						ret = true;
						break;
				    case MotionEvent.ACTION_UP:
						// Resetting the points to 0 makes the next down start a fresh stroke
						// rather than join this one.
						moving = false;
						x_mm = 0;
						y_mm = 0;
						x_md = 0;
						y_md = 0;
					v.invalidate();
						OnCanvasChange( event );
						ret = true;
						break;

			}
		// Returning true for down, move and up keeps the touch stream coming; other actions return
		// false.
		return ret;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
