/*
 * Converts one Android key code, with shift and num-lock state, into a Windows-style code inside a
 * WindowsKey. Navigation and editing keys map to CLibConst constants. Numpad digits become digit
 * codes when num lock is on and navigation keys when it is off. Top-row digits and letters become
 * codes offset from fixed bases. Any other key sets fSuccess to false.
 */
package com.syvovik.client.presentation.appview;

import android.view.KeyEvent;

import com.syvovik.client.clientlib.CLibConst;

/**
 * Converts Android key codes to Windows key codes.
 */
public class AndroidWindowsKeyCodeConverter {

	/**
	 * Conversion result; when fSuccess is false, nWinChar is left at 0 and should be ignored.
	 */
	public static class WindowsKey {
		public boolean fSuccess;
		public int nWinChar;
		public boolean fShift;
	}

	/**
	 * Offset that maps Android digit codes onto WINDOWSCODE_0: KEYCODE_0 is 7, and 7 + 0xFF29 =
	 * 0xFF30, while KEYCODE_9 (16) gives 0xFF39.
	 */
	private static final int nAndroidWindowsDigCodesDiff = 0xFF29;

	// Windows key codes
	public static final int WINDOWSCODE_A = 0xFF41;
	/**
	 * Letters count up from WINDOWSCODE_A, so KEYCODE_A maps to 0xFF41 and KEYCODE_Z, 25 codes
	 * later, maps to 0xFF5A.
	 */
	public static final int WINDOWSCODE_0 = 0xFF30;


	public static WindowsKey ToWindowsKey(int nInKey, boolean fShift, boolean fNumLock) {

		WindowsKey ret = new WindowsKey();
		ret.fSuccess = true;
		ret.fShift = fShift;
		ret.nWinChar = 0;


		if (nInKey == KeyEvent.KEYCODE_TAB) {
			ret.nWinChar = CLibConst.VK_TAB;
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_UP) {
			ret.nWinChar = CLibConst.VK_UP;
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_DOWN) {
			ret.nWinChar = CLibConst.VK_DOWN;
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
			ret.nWinChar = CLibConst.VK_RIGHT;
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_LEFT) {
			ret.nWinChar = CLibConst.VK_LEFT;
		} else if (nInKey == KeyEvent.KEYCODE_DEL) {
			ret.nWinChar = CLibConst.VK_BACK;
			// Backspace is always sent without shift, whatever state was passed in.
			ret.fShift = false;
		} else if (nInKey == KeyEvent.KEYCODE_ENTER) {
			ret.nWinChar = CLibConst.VK_RETURN;
		} else if (nInKey == KeyEvent.KEYCODE_PAGE_UP) {
			ret.nWinChar = CLibConst.VK_PRIOR;
		} else if (nInKey == KeyEvent.KEYCODE_PAGE_DOWN) {
			ret.nWinChar = CLibConst.VK_NEXT;
		} else if (nInKey == KeyEvent.KEYCODE_MOVE_HOME) {
			ret.nWinChar = CLibConst.VK_HOME;
		} else if (nInKey == KeyEvent.KEYCODE_MOVE_END) {
			ret.nWinChar = CLibConst.VK_END;
		} else if (nInKey == KeyEvent.KEYCODE_INSERT) {
			ret.nWinChar = CLibConst.VK_INSERT;
		} else if (nInKey == KeyEvent.KEYCODE_FORWARD_DEL) {
			ret.nWinChar = CLibConst.VK_DELETE;
		} else if (nInKey >= KeyEvent.KEYCODE_NUMPAD_0 && nInKey <= KeyEvent.KEYCODE_NUMPAD_9) {
			if (fNumLock) {
				// Numpad digits produce the same codes as the top-row digits, e.g. NUMPAD_3 gives
				// 0xFF30 + 3 = 0xFF33.
				ret.nWinChar = WINDOWSCODE_0 + (nInKey - KeyEvent.KEYCODE_NUMPAD_0);
			} else {
				switch (nInKey) {
				case KeyEvent.KEYCODE_NUMPAD_0:
					ret.nWinChar = CLibConst.VK_INSERT;
					break;
				case KeyEvent.KEYCODE_NUMPAD_1:
					ret.nWinChar = CLibConst.VK_END;
					break;
				case KeyEvent.KEYCODE_NUMPAD_2:
					ret.nWinChar = CLibConst.VK_DOWN;
					break;
				case KeyEvent.KEYCODE_NUMPAD_3:
					ret.nWinChar = CLibConst.VK_NEXT;
					break;
				case KeyEvent.KEYCODE_NUMPAD_4:
					ret.nWinChar = CLibConst.VK_LEFT;
					break;
				case KeyEvent.KEYCODE_NUMPAD_5:
					// With num lock off, numpad 5 has no navigation meaning, so it is reported as
					// not converted.
					ret.fSuccess = false;
					break;
				case KeyEvent.KEYCODE_NUMPAD_6:
					ret.nWinChar = CLibConst.VK_RIGHT;
					break;
				case KeyEvent.KEYCODE_NUMPAD_7:
					ret.nWinChar = CLibConst.VK_HOME;
					break;
				case KeyEvent.KEYCODE_NUMPAD_8:
					ret.nWinChar = CLibConst.VK_UP;
					break;
				case KeyEvent.KEYCODE_NUMPAD_9:
					ret.nWinChar = CLibConst.VK_PRIOR;
					break;
				default:
					break;
				}
			}

		} else if (nInKey >= KeyEvent.KEYCODE_0 && nInKey <= KeyEvent.KEYCODE_9) {
			ret.nWinChar = nAndroidWindowsDigCodesDiff + nInKey;
		} else if (nInKey >= KeyEvent.KEYCODE_A && nInKey <= KeyEvent.KEYCODE_Z) {
			ret.nWinChar = (nInKey - KeyEvent.KEYCODE_A) + WINDOWSCODE_A;
		} else {
			// Unmapped keys report failure and keep nWinChar at 0.
			ret.fSuccess = false;
		}

		return ret;
	}
}
