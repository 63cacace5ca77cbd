/*
 * Runs AppView input and save calls on a single dedicated background thread so callers return at
 * once. Each public method packs its arguments into a fresh Holder, tags a Message with an
 * operation code and queues it. The handler unpacks the Holder and calls the matching AppView
 * method, in the order the messages were queued. SetView is the one call made directly on the
 * caller's thread. Disconnect stops the thread, waits for it, and only then disconnects the
 * AppView.
 */
package com.syvovik.client.presentation.appview;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.syvovik.appview.AppView;
import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.logging.Logger;

public class AsyncAppView {

	private static final Logger LOGGER = Logger.getInstance(AsyncAppView.class);

	/**
	 * Operation codes; each has one case in handleMessage and one sender method, so a new
	 * operation needs all three.
	 */
	private static final int KEYBOARD_UNICODE = 0;
	private static final int KEYBOARD_VK = 1;
	private static final int SAVE_DOCUMENT = 2;
	private static final int PINCH_START = 3;
	private static final int PINCH_CHANGED = 4;
	private static final int PINCH_DONE = 5;
	private static final int PAN_START = 6;
	private static final int PAN_CHANGED = 7;
	private static final int PAN_DONE = 8;
	private static final int TAP = 9;
	private static final int LONG_TAP_START = 10;
	private static final int LONG_TAP_MOVE = 11;
	private static final int LONG_TAP_DONE = 12;

	private AppView appView;
	private Handler handler;
	private HandlerThread handlerThread;
	/**
	 * Built with a null argument and installed as the background thread's uncaught-exception
	 * handler.
	 */
	private SyvoVikExceptionHandler exceptionHandler = new SyvoVikExceptionHandler(null);

	/**
	 * Shared argument bag; each operation fills only what it needs, e.g. PAN_CHANGED uses both
	 * ints and both floats, while SAVE_DOCUMENT uses only flag.
	 */
	private static class Holder {
		int firstInt;
		int secondInt;
		float firstFloat;
		float secondFloat;
		boolean flag;
		boolean secondFlag;
	}

	public AsyncAppView(final AppView appView) {
		this.appView = appView;
		handlerThread = new HandlerThread("AsyncAppViewThread");
		// Installed before start so it covers the thread's whole life.
		handlerThread.setUncaughtExceptionHandler(exceptionHandler);
		handlerThread.start();
		// Bound to the background looper, so handleMessage runs on that thread rather than on the
		// caller's.
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
	            try {
	            	final Holder carrier = (Holder) msg.obj;
	            	switch (msg.what) {
	            	case KEYBOARD_UNICODE: {
	            		appView.KeyboardUnicode(carrier.firstInt);
	            		break;
	            	}
	            	case KEYBOARD_VK: {
	            		appView.KeyboardVK(carrier.firstInt, carrier.flag);
	            		break;
	            	}
	            	case SAVE_DOCUMENT: {
	            		appView.SaveDocument(carrier.flag);
	            		break;
	            	}
	            	case PINCH_START: {
	            		appView.PinchStart(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case PINCH_CHANGED: {
	            		appView.PinchChanged(carrier.firstInt, carrier.secondInt, carrier.firstFloat);
	            		break;
	            	}
	            	case PINCH_DONE: {
	            		appView.PinchDone(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case PAN_START: {
	            		appView.PanStart(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case PAN_CHANGED: {
	            		appView.PanChanged(carrier.firstInt, carrier.secondInt, carrier.firstFloat, carrier.secondFloat);
	            		break;
	            	}
	            	case PAN_DONE: {
	            		appView.PanDone(carrier.firstInt, carrier.secondInt, carrier.firstFloat, carrier.secondFloat);
	            		break;
	            	}
	            	case TAP: {
	            		appView.Tap(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case LONG_TAP_START: {
	            		appView.LongTapStart(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case LONG_TAP_MOVE: {
	            		appView.LongTapMove(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	case LONG_TAP_DONE: {
	            		appView.LongTapDone(carrier.firstInt, carrier.secondInt);
	            		break;
	            	}
	            	}
	            } catch (Exception e) {
	            	// Exceptions from AppView are logged and dropped, so the thread keeps
	            	// processing later messages.
	            	LOGGER.e("Failed to handle message. arg1=%d, arg2=%d, obj=%s ", msg.arg1, msg.arg2, msg.obj);
	            	LOGGER.e("Stack trace: ", e);
	            }
			}
		};
	}

	/**
	 * Not queued: it runs on the caller's thread and is not ordered relative to messages still
	 * pending.
	 */
	public boolean SetView(int left, int top, int width, int height) {
		return appView.SetView(left, top, width, height);
	}

	/**
	 * Returns immediately; the AppView call happens later on the background thread.
	 */
	public void KeyboardUnicode(int unicodeVal) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = KEYBOARD_UNICODE;
		carrier.firstInt = unicodeVal;
		handler.sendMessage(message);
	}

	public void KeyboardVK(int bVK, boolean fUp) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = KEYBOARD_VK;
		carrier.firstInt = bVK;
		carrier.flag = fUp;
		handler.sendMessage(message);
	}

	public void SaveDocument(boolean validateStorageProviderCopy) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = SAVE_DOCUMENT;
		// The flag is forwarded unchanged to AppView.SaveDocument.
		carrier.flag = validateStorageProviderCopy;
		handler.sendMessage(message);
	}

	public void PinchStart(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PINCH_START;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void PinchChanged(int x, int y, float fScale) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PINCH_CHANGED;
		carrier.firstInt = x;
		carrier.secondInt = y;
		// The scale factor travels in firstFloat.
		carrier.firstFloat = fScale;
		handler.sendMessage(message);
	}

	public void PinchDone(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PINCH_DONE;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void PanStart(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PAN_START;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void PanChanged(int x, int y, float fVelocityX, float fVelocityY) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PAN_CHANGED;
		carrier.firstInt = x;
		carrier.secondInt = y;
		// The X and Y velocities travel in firstFloat and secondFloat.
		carrier.firstFloat = fVelocityX;
		carrier.secondFloat = fVelocityY;
		handler.sendMessage(message);
	}

	public void PanDone(int x, int y, float fVelocityX, float fVelocityY) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = PAN_DONE;
		carrier.firstInt = x;
		carrier.secondInt = y;
		carrier.firstFloat = fVelocityX;
		carrier.secondFloat = fVelocityY;
		handler.sendMessage(message);
	}

	public void Tap(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = TAP;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void LongTapStart(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = LONG_TAP_START;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void LongTapMove(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = LONG_TAP_MOVE;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
	}

	public void LongTapDone(int x, int y) {
		final Holder carrier = new Holder();
		final Message message = new Message();
		message.obj = carrier;
		message.what = LONG_TAP_DONE;
		carrier.firstInt = x;
		carrier.secondInt = y;
		handler.sendMessage(message);
    }

	/**
	 * quit drops messages still queued, and join waits for any message being handled, so no queued
	 * call reaches the AppView after its Disconnect; later calls to the sender methods are no
	 * longer delivered.
	 */
	public void Disconnect() {
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and goes on to disconnect without waiting further.
			Thread.currentThread().interrupt();
		}
		appView.Disconnect();
	}
}
