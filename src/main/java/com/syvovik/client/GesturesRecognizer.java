package com.syvovik.client;

import android.graphics.PointF;
import android.os.Vibrator;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

//TODO: add velocity in onFling events. see if we can use EdgeEffectCompat
// rotation event
// scale with one button (up/down)
class GesturesRecognizer {
	/**
	 * Turns raw touch events into tap, long-press, drag and pinch callbacks. mState holds the
	 * single current gesture, and lifting any finger returns it to IDLE.
	 */
	SyvoVikGestureListener mListener;
	Vibrator mVibrator;
	float mLastDragVelocityX;
	float mLastDragVelocityY;

	/**
	 * Times are in milliseconds and compared against MotionEvent event times. Distances are in
	 * pixels.
	 */
	final private float minUpdateInterval = 100; // minimal time between two drag Move events
	final private float minDragDistStart = 15;	// minimal drag size to infer that drag gesture has started
	final private int minLongPressTime = 300; // time needed to "press" for long press gesture
	final private int maxDoubleTapTime = 250; // maximum time allowed between two taps that consist a Double-Tap gesture
	final private float minDoubleTapDistance = 5;
	
	long mLastEventTime; // time of the last handled event
	int mLastTapX;
	int mLastTapY;


	static final int IDLE = 0; // nothing happen

	static final int START = 1; // finger is down

	static final int DRAG = 5; // moving while finger down
	static final int LONG_PRESS = 6; // finger is down for X seconds
	static final int LONG_PRESS_DRAG = 7; // moving with finger down on long
											// press state
	static final int PINCH = 8; // two fingers on screen

	static final int SINGLE_TAP = 2; // finger down and then up

	static final int DOUBLE_TAP = 3; // two taps or - 1 tap followed be one more finger
	// down
	// or - 1 tap followed by another finger down and move
	
	static final int TRIPLE_TAP = 4; // three taps or - 2 taps followed be one
										// more finger down
	// or - 2 taps followed by another finger down and move

	int mState; // the recognizer state

	Timer mTimer;  // Timer for events like long-press
	
	PointF mLastPt; // last point. by default it's the down position, but it might be updated in dragging
	
	float mStartDist; // start two fingers distance (Pinch)
	float mLastScale; // last Gesture scale


	public GesturesRecognizer(SyvoVikGestureListener listener, Vibrator vib) {
		super();
		mState = IDLE;
		mListener = listener;
		mTimer = new Timer();
		mLastPt = new PointF();
		mStartDist = 1.0f;
		mVibrator = vib;
	}
	
	// always reports the event as consumed
	public synchronized boolean onTouch(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN: // first finger down only
		
			// A cancelled Timer cannot schedule again, so each cancel is followed by a fresh
			// Timer.
			synchronized (this.mTimer) {
				this.mTimer.cancel();
				this.mTimer = new Timer();
			}
				
			// A gesture starts only from IDLE. Any other state keeps its gesture, although the
			// pending long-press timer is still cancelled.
			if (mState == IDLE) {
				mLastPt.set(event.getX(), event.getY());
				mState = START;
				
				// The Start event happen instantly so we won't fire it here
				
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the timer thread, so the listener callback arrives off the
						// UI thread. It fires only if the state is still START after 300 ms,
						// meaning there was no up, drag or second finger.
						synchronized (GesturesRecognizer.this) {
							if (mState == START) {
								mVibrator.vibrate(50);
								mState = LONG_PRESS;
							
								mListener.OnSingleFingerLongTapStart((int)mLastPt.x, (int)mLastPt.y);
							}							
						}
					}

				}, minLongPressTime);
			} 
			break;
			
		case MotionEvent.ACTION_UP: 
		// POINTER_UP also ends the gesture, so lifting either finger of a pinch ends it.
		case MotionEvent.ACTION_POINTER_UP:
		
			// stop timer
			synchronized (mTimer) {
				mTimer.cancel();
				mTimer = new Timer();
			}			
			if (mState == START) {
				// If more than 250 ms have passed since the last handled event, or the tap is
				// within 5 px of the last one, the stored tap position is replaced. Otherwise the
				// earlier tap position is reported. Example: a tap at (100,100), then one 200 ms
				// later at (120,100): the distance is 20, so (100,100) is reported again.
				if (event.getEventTime() - mLastEventTime > maxDoubleTapTime  ||
						Distance(event.getX(), event.getY(), mLastTapX, mLastTapY) < minDoubleTapDistance){
					mLastTapX = (int)event.getX();
					mLastTapY = (int)event.getY();

				}
					
				mListener.OnSingleFingerTap(mLastTapX, mLastTapY);
				// mLastEventTime is shared with the drag and pinch throttling, so the 250 ms
				// window counts from the last handled event of any kind.
				mLastEventTime = event.getEventTime();
				mState = IDLE;
			} else if (mState == LONG_PRESS) {
				mListener.OnSingleFingerLongTapEnd((int)event.getX(), (int)event.getY());
				mState = IDLE;
			} else if (mState == LONG_PRESS_DRAG) {
				mListener.OnSingleFingerLongTapAndDragEnd((int)event.getX(), (int)event.getY());
				mState = IDLE;
			} else if (mState == DRAG) {
				mListener.OnSingleFingerMoveEnd((int)event.getX(), (int)event.getY(), mLastDragVelocityX, mLastDragVelocityY); 
				mState = IDLE;
			} else if (mState == PINCH) {
				mListener.OnPinchEnd((int)event.getX(), (int)event.getY());
				mState = IDLE;
			}
			 
			break;
		

		// Moves are measured from mLastPt. That is the down point in START and the last reported
		// point in DRAG, so drag moves under 15 px from the last report are also dropped.
		case MotionEvent.ACTION_MOVE:
			// Filter out short moves below the drag start distance
				if (Distance(event.getX(), event.getY(), mLastPt.x, mLastPt.y) < minDragDistStart) {
				break;
			}
			// dragging. fire the event when necessary
			if (mState == START) {
				mState = DRAG;
				mListener.OnSingleFingerMoveStart((int)event.getX(), (int)event.getY());
				mLastPt.set(event.getX(), event.getY());
				mLastEventTime = event.getEventTime();
			} else if (mState == DRAG) {
				long lTimeDiff = event.getEventTime() - this.mLastEventTime;
				// At most one drag report per 100 ms.
				if (lTimeDiff < minUpdateInterval) {
					break; // too fast -> don't report it 
				}
				mLastEventTime = event.getEventTime();
				
				// Velocity in px per second, from the distance since the last report: 30 px over
				// 150 ms gives 200 px/s.
				float fXDist = (event.getX() - mLastPt.x);
				float fYDist = (event.getY() - mLastPt.y);
				
				// calculate velocity
				mLastDragVelocityX = (fXDist / (float)lTimeDiff) * 1000.f;
				mLastDragVelocityY = (fYDist / (float)lTimeDiff) * 1000.f;

				
				mLastPt.set(event.getX(), event.getY());

				mListener.OnSingleFingerMoveMove((int)event.getX(), (int)event.getY(), mLastDragVelocityX, mLastDragVelocityY);

			} else if (mState == PINCH) {
				
				long lTimeDiff = event.getEventTime() - this.mLastEventTime;
				if (lTimeDiff < minUpdateInterval) {
					break; // too fast -> don't report it 
				}
				mLastEventTime = event.getEventTime();		
				
				// Scale is the current finger gap over the gap at pinch start: 100 px growing to
				// 150 px gives 1.5.
				float fCurrentDist = TwoFingersDistance(event);

				// scale relative to the distance at pinch start
				float fScale = fCurrentDist / this.mStartDist;

				PointF ptMid = new PointF();
				TwoFingersMidPoint(ptMid, event);

				mListener.OnPinchMove((int)ptMid.x, (int)ptMid.y, fScale);

				this.mLastScale = fScale;
			
			} else if (mState == LONG_PRESS || mState == LONG_PRESS_DRAG) {
				// The first move after a long press fires DragStart without throttling. Later
				// moves are limited to one per 100 ms.
				if (mState == LONG_PRESS) {
					mListener.OnSingleFingerLongTapAndDragStart((int)event.getX(), (int)event.getY());
					mLastEventTime = event.getEventTime();
				} else {
					long lTimeDiff = event.getEventTime() - this.mLastEventTime;
					if (lTimeDiff < minUpdateInterval) {
						break; // too fast -> don't report it 
					}
					mLastEventTime = event.getEventTime();
					mListener.OnSingleFingerLongTapAndDragMove((int)event.getX(), (int)event.getY());
				}
				mState = LONG_PRESS_DRAG;
			}
		
	
			break;
	
		case MotionEvent.ACTION_POINTER_DOWN: // second finger down
	
		
			// stop timer
			synchronized (mTimer) {
				mTimer.cancel();
				mTimer = new Timer();
			}	
			
			
			// A pinch starts only from START. A second finger during a drag or long press is
			// ignored.
			if (mState == START) {
				// gesture started
				mState = PINCH;
				mStartDist = TwoFingersDistance(event);
				mLastScale = 1.0f; // by definition
				mLastEventTime = event.getEventTime();
				PointF ptMid = new PointF();
				TwoFingersMidPoint(ptMid, event);
				mListener.OnPinchStart((int)ptMid.x, (int)ptMid.y);
				
			}
			
			break;
		}

		return true;
	}
	
	public int getState() {
		return this.mState;
	}

	/**
	 * Returns 0 when fewer than two pointers are down.
	 */
	private float TwoFingersDistance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0.0f;
		}
		return Distance(event.getX(0), event.getY(0),event.getX(1), event.getY(1));
	}
	
	private float Distance(float fX1, float fY1, float fX2, float fY2){
		float x = fX1 - fX2;
		float y = fY1 - fY2;
		return FloatMath.sqrt(x * x + y * y);
	}

	
	/**
	 * Leaves point unchanged when fewer than two pointers are down.
	 */
	private void TwoFingersMidPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
