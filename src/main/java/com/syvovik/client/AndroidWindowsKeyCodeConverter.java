/*
 * Translates an Android key code into a Windows-style key code, returning a small holder that also
 * carries a success flag and the shift state to send. Letters and digits are mapped by fixed
 * offsets. Other keys go through a chain of single-value checks. Numeric-keypad keys depend on the
 * NumLock state passed in. Keys that are not handled come back with fSuccess false and nWinChar 0.
 */
package com.syvovik.client;

import android.view.KeyEvent;

public class AndroidWindowsKeyCodeConverter {
	
	/**
	 * Result holder: fShift starts as the caller's shift state, and nWinChar stays 0 whenever
	 * fSuccess is false.
	 */
	public static class WindowsKey {
		public boolean fSuccess;
		public boolean fShift;
		public int nWinChar;
	}
	
	// Windows key codes are sent as the virtual-key code plus 0xff00.
	private static final int WINDOWSCODE_0 = 0xff30;
	private static final int WINDOWSCODE_A = 0xff41;

	
	// Offsets from Android key codes to the corresponding Windows codes:
	private static final int nAndroidWindowsCharCodesDiff = WINDOWSCODE_A - KeyEvent.KEYCODE_A; // KeyEvent.KEYCODE_A==29, KeyEvent.KEYCODE_Z==54
	/**
	 * Example: KEYCODE_5 is 12, so 12 + (0xff30 - 7) gives 0xff35; letters work the same way, so
	 * KEYCODE_C (31) + (0xff41 - 29) gives 0xff43.
	 */
	private static final int nAndroidWindowsDigCodesDiff = WINDOWSCODE_0 - KeyEvent.KEYCODE_0; // KeyEvent.KEYCODE_0==7

	/**
	 * Builds a fresh holder on each call; fNumLock is read only for the keypad digit keys.
	 */
	public static WindowsKey ToWindowsKey(int nInKey,boolean fShift,boolean fNumLock){
		WindowsKey ret = new WindowsKey();
		ret.fSuccess = true; // Until proven otherwise
		ret.fShift = fShift;
		ret.nWinChar = 0;
		
		// The range checks rely on KEYCODE_A to KEYCODE_Z and KEYCODE_0 to KEYCODE_9 being
		// contiguous, so each key maps with a single addition.
		if ((nInKey >= KeyEvent.KEYCODE_A)&&(nInKey <= KeyEvent.KEYCODE_Z)) {
			ret.nWinChar = nInKey + nAndroidWindowsCharCodesDiff;
		}
		else if ((nInKey >= KeyEvent.KEYCODE_0)&&(nInKey <= KeyEvent.KEYCODE_9)) {
			ret.nWinChar = nInKey + nAndroidWindowsDigCodesDiff;
		}
		else if (nInKey==KeyEvent.KEYCODE_DEL) {
			ret.nWinChar = 0xff08; // VK_BACK
			// Backspace is the only mapping that clears the shift flag, whatever the caller
			// passed.
			ret.fShift = false;
		}
		else if (nInKey==KeyEvent.KEYCODE_ENTER) {
			ret.nWinChar = 0xff0d; // VK_RETURN
		}
		else if (nInKey==KeyEvent.KEYCODE_TAB) {
			ret.nWinChar = 0xff09; // VK_TAB
		}
		else if (nInKey==KeyEvent.KEYCODE_SPACE) {
			ret.nWinChar = 0xff20; // VK_SPACE
		}
		else if (nInKey==KeyEvent.KEYCODE_EQUALS) {
			ret.nWinChar = 0xffbb; // VK_OEM_PLUS
		}
		else if (nInKey==KeyEvent.KEYCODE_COMMA) {
			ret.nWinChar = 0xffbc; // VK_OEM_COMMA
		}
		else if (nInKey==KeyEvent.KEYCODE_MINUS) {
			ret.nWinChar = 0xffbd; // VK_OEM_MINUS
		}
		else if (nInKey==KeyEvent.KEYCODE_PERIOD) {
			ret.nWinChar = 0xffbe; // VK_OEM_PERIOD
		}
		else if (nInKey==KeyEvent.KEYCODE_SEMICOLON) {
			ret.nWinChar = 0xffba; // VK_OEM_1
		}
		else if (nInKey==KeyEvent.KEYCODE_SLASH) {
			ret.nWinChar = 0xffbf; // VK_OEM_2
		}
		else if (nInKey==KeyEvent.KEYCODE_GRAVE) {
			ret.nWinChar = 0xffc0; // VK_OEM_3
		}
		else if (nInKey==KeyEvent.KEYCODE_LEFT_BRACKET) {
			ret.nWinChar = 0xffdb; // VK_OEM_4
		}
		else if (nInKey==KeyEvent.KEYCODE_BACKSLASH) {
			ret.nWinChar = 0xffdc; // VK_OEM_5
		}
		else if (nInKey==KeyEvent.KEYCODE_RIGHT_BRACKET) {
			ret.nWinChar = 0xffdd; // VK_OEM_6
		}
		else if (nInKey==KeyEvent.KEYCODE_APOSTROPHE) {
			ret.nWinChar = 0xffde; // VK_OEM_7
		}
		else if (nInKey==KeyEvent.KEYCODE_DPAD_UP) {
			ret.nWinChar = 0xff26; // VK_UP
		}
		else if (nInKey==KeyEvent.KEYCODE_DPAD_DOWN) {
			ret.nWinChar = 0xff28; // VK_DOWN
		}
		else if (nInKey==KeyEvent.KEYCODE_DPAD_RIGHT) {
			ret.nWinChar = 0xff27; // VK_RIGHT
		}
		else if (nInKey==KeyEvent.KEYCODE_DPAD_LEFT) {
			ret.nWinChar = 0xff25; // VK_LEFT
		}
		else if (nInKey==KeyEvent.KEYCODE_PAGE_UP) {
			ret.nWinChar = 0xff21; // VK_PRIOR
		}
		else if (nInKey==KeyEvent.KEYCODE_PAGE_DOWN) {
			ret.nWinChar = 0xff22; // VK_NEXT
		}
		else if (nInKey==KeyEvent.KEYCODE_MOVE_HOME) {
			ret.nWinChar = 0xff24; // VK_HOME
		}
		else if (nInKey==KeyEvent.KEYCODE_MOVE_END) {
			ret.nWinChar = 0xff23; // VK_END
		}
		else if (nInKey==KeyEvent.KEYCODE_INSERT) {
			ret.nWinChar = 0xff2d; // VK_INSERT
		}
		else if (nInKey==KeyEvent.KEYCODE_FORWARD_DEL) {
			ret.nWinChar = 0xff2e; // VK_DELETE
		}
		else if ((nInKey >= KeyEvent.KEYCODE_NUMPAD_0)&&(nInKey <= KeyEvent.KEYCODE_NUMPAD_9)) {
			// With NumLock on, keypad keys give the same codes as the top-row digits, e.g.
			// NUMPAD_3 becomes WINDOWSCODE_0 + 3 = 0xff33.
			if (fNumLock) {
				ret.nWinChar = WINDOWSCODE_0 + nInKey-KeyEvent.KEYCODE_NUMPAD_0;
			}
			else {
				// With NumLock off, keypad keys act as navigation keys following the keypad
				// layout, such as 8 for up and 2 for down.
				switch (nInKey) {
				case KeyEvent.KEYCODE_NUMPAD_0:
					ret.nWinChar = 0xff2d; // VK_INSERT
					break;
				case KeyEvent.KEYCODE_NUMPAD_1:
					ret.nWinChar = 0xff23; // VK_END
					break;
				case KeyEvent.KEYCODE_NUMPAD_2:
					ret.nWinChar = 0xff28; // VK_DOWN
					break;
				case KeyEvent.KEYCODE_NUMPAD_3:
					ret.nWinChar = 0xff22; // VK_NEXT
					break;
				case KeyEvent.KEYCODE_NUMPAD_4:
					ret.nWinChar = 0xff25; // VK_LEFT
					break;
				case KeyEvent.KEYCODE_NUMPAD_5:
					// The centre key has no navigation meaning here, so it fails and nWinChar
					// stays 0.
					ret.fSuccess = false;
					break;
				case KeyEvent.KEYCODE_NUMPAD_6:
					ret.nWinChar = 0xff27; // VK_RIGHT
					break;
				case KeyEvent.KEYCODE_NUMPAD_7:
					ret.nWinChar = 0xff24; // VK_HOME
					break;
                case KeyEvent.KEYCODE_NUMPAD_8:
                    ret.nWinChar = 0xff26; // VK_UP
                    break;
				case KeyEvent.KEYCODE_NUMPAD_9:
					ret.nWinChar = 0xff21; // VK_PRIOR
					break;
				}
			}
		}
		else {
			// Any key not matched above fails, and nWinChar is left at 0.
			ret.fSuccess = false;
		}
		return ret;
	}
	
}
