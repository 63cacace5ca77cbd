/*
 * Hosts an OpenGL ES 2 view that draws through a native renderer and forwards touch and key input
 * to native code. Touches go to a GesturesRecognizer and also record a position, where a crosshair
 * bitmap is drawn while the recognizer is in state 6 or 7. Key events are converted to Windows key
 * codes and sent to NativeInterface.Keyboard as a 0 call followed by a 1 call. onMeasure reports
 * the usable area to native code, taking the extended keyboard height off when the view is shorter
 * than the video.
 */
package com.syvovik.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.syvovik.client.AndroidWindowsKeyCodeConverter.WindowsKey;

class VideoGLSurfaceView extends GLSurfaceView
{
	private GLSurfaceView.Renderer mRenderer;
	private GesturesRecognizer mGestureRecognizer;
	private SyvoVikGestureListener mListener;
	private int mVideoWidth;
	private int mVideoHeight;
	private Bitmap mMarkerBitmap;
	private int mExtendedKeyboardHeight;

	public VideoGLSurfaceView(Context context, int videoWidth, int videoHeight, int extendedKeyboardHeight) 
	{
		super(context);
		// This must come before setRenderer, which GLSurfaceView requires for the client version
		// to take effect.
		setEGLContextClientVersion(2);
		mExtendedKeyboardHeight = extendedKeyboardHeight;
		mRenderer = NativeInterface.GetNativeRenderer( context );
		setRenderer( mRenderer );
		mListener = new SyvoVikGestureListener(context);
		mMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_inapp_crosshairs);
		mGestureRecognizer = new GesturesRecognizer( mListener, (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE) );
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
		
		// Native code is only updated when the spec fits within the video size; otherwise it keeps
		// the last area it was given.
		if((widthSpecSize<=mVideoWidth)&&(heightSpecSize<=mVideoHeight))
		{
			// Example with a 1280x800 video and keyboard height 100: a 1280x800 spec passes the
			// full area, while a 1280x600 spec passes 1280x500.
			if(heightSpecSize==mVideoHeight)
			{
				NativeInterface.SetView( getContext(), 0, 0, widthSpecSize, heightSpecSize );	
			}
			else
			{
				NativeInterface.SetView( getContext(), 0, 0, widthSpecSize, heightSpecSize-mExtendedKeyboardHeight );	
			}
		}
		
		// The measured size is always the video size, whatever the spec allows.
		setMeasuredDimension(mVideoWidth, mVideoHeight);
	}

	float mX;
	float mY;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
        // Remember the touch position for the crosshair marker.
        mX = event.getX();
        mY = event.getY();
        // invalidate makes dispatchDraw run again, so the marker follows the finger.
        invalidate();
        
		return mGestureRecognizer.onTouch(event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount,
			KeyEvent event) {
		if ( event.getAction() == KeyEvent.ACTION_MULTIPLE )
		{
			// The characters of a multi-character event are mapped back to key events; getEvents
			// returns null when the map cannot produce them, hence the check.
			KeyEvent[] subEvents = event.getKeyCharacterMap().getEvents(event.getCharacters().toCharArray());
			if ( subEvents != null )
			for ( KeyEvent subEvent : subEvents )
			{
				// Only up sub-events are used, so each character is sent once.
				if ( subEvent.getAction() == KeyEvent.ACTION_UP )
				{
					WindowsKey wk = AndroidWindowsKeyCodeConverter.ToWindowsKey( subEvent.getKeyCode(), subEvent.isShiftPressed(), event.isNumLockOn() );
					
					if ( wk.fSuccess )
					{
						NativeInterface.Keyboard( getContext(), 0, wk.nWinChar );
						NativeInterface.Keyboard( getContext(), 1, wk.nWinChar );
					}
				}
			}
			// After the characters, 65312 is sent as a 0 then 1 pair; other actions are consumed
			// without sending anything.
			NativeInterface.Keyboard( getContext(), 0, 65312 );
			NativeInterface.Keyboard( getContext(), 1, 65312 );
			return true;
		}
		else
			return true;
	}

	/**
	 * Left shift on its own sends nothing, and every key is consumed. The getContext() casts
	 * require a SyvoVikActivity host.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode!=KeyEvent.KEYCODE_SHIFT_LEFT	)
		{
			WindowsKey wk = AndroidWindowsKeyCodeConverter.ToWindowsKey(keyCode, event.isShiftPressed(), event.isNumLockOn());
			
			if(wk.fSuccess)
			{
				// If any of the four shift sources is active, 65296 is sent with 0 before the key,
				// and the same test after the key sends it with 1, so the pair wraps the key.
				if (wk.fShift||((SyvoVikActivity)getContext()).isShift()||((SyvoVikActivity)getContext()).isShiftLocked()||event.isCapsLockOn())
				{
					NativeInterface.Keyboard(getContext(), 0,  65296);
				}
				
				if (((SyvoVikActivity) getContext()).isCtrl()||((SyvoVikActivity)getContext()).isCtrlLocked()||event.isCtrlPressed())
				{
					NativeInterface.Keyboard(getContext(), 0,  65297);
				}
				
				if (((SyvoVikActivity) getContext()).isAlt()||((SyvoVikActivity)getContext()).isAltLocked()||event.isAltPressed())
				{
					NativeInterface.Keyboard(getContext(), 0, 65298 );
				}

				NativeInterface.Keyboard( getContext(), 0, wk.nWinChar );
				NativeInterface.Keyboard( getContext(), 1, wk.nWinChar );
				
				if (wk.fShift||((SyvoVikActivity)getContext()).isShift()||((SyvoVikActivity)getContext()).isShiftLocked()||event.isCapsLockOn())
				{
					// One-shot shift is cleared only after its 1 call is sent; the locked state is
					// read but not changed here.
					NativeInterface.Keyboard(getContext(), 1, 65296);
					((SyvoVikActivity)getContext()).setShift(false);
				}
				
				if (((SyvoVikActivity) getContext()).isCtrl()||((SyvoVikActivity)getContext()).isCtrlLocked()||event.isCtrlPressed())
				{
					NativeInterface.Keyboard(getContext(), 1,  65297);
					((SyvoVikActivity)getContext()).setCtrl(false);
				}
				
				if (((SyvoVikActivity) getContext()).isAlt()||((SyvoVikActivity)getContext()).isAltLocked()||event.isAltPressed())
				{
					NativeInterface.Keyboard(getContext(), 1, 65298 );
					((SyvoVikActivity)getContext()).setAlt(false);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		// The marker is drawn after super so that it lies over the view's content.
		super.dispatchDraw(canvas);
		
		Paint paint = new Paint();
		
    	int mState = mGestureRecognizer.getState();
    	// mX and mY keep the last touch even outside these states.
    	if ((mState == 6) ||
    		(mState == 7))
    	{
    		// The bitmap's top-left corner is placed 70 pixels left of and above the touch point.
    		canvas.drawBitmap(mMarkerBitmap, mX-70, mY-70, paint);
    	}
	}

}
