package com.syvovik.client.presentation.appview;

import android.view.KeyEvent;

/**
 * Converts Android key codes to Windows key codes.
 */
public class AndroidWindowsKeyCodeConverter {

	public static class WindowsKey {
		public boolean fSuccess;
		public int nWinChar;
		public boolean fShift;
	}

	private static final int nAndroidWindowsDigCodesDiff = 0xFF29;

	// Windows key codes
	public static final int WINDOWSCODE_A = 0xFF41;
	public static final int WINDOWSCODE_0 = 0xFF30;


	public static WindowsKey ToWindowsKey(int nInKey, boolean fShift, boolean fNumLock) {

		WindowsKey ret = new WindowsKey();
		ret.fSuccess = true;
		ret.fShift = fShift;
		ret.nWinChar = 0;


		if (nInKey == KeyEvent.KEYCODE_TAB) {
			ret.nWinChar = 0xFF09; // 0xff09 = VK_TAB
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_UP) {
			ret.nWinChar = 0xFF26; // 0xff26 = VK_UP
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_DOWN) {
			ret.nWinChar = 0xFF28; // 0xff28 = VK_DOWN
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
			ret.nWinChar = 0xFF27; // 0xff27 = VK_RIGHT
		} else if (nInKey == KeyEvent.KEYCODE_DPAD_LEFT) {
			ret.nWinChar = 0xFF25; // 0xff25 = VK_LEFT
		} else if (nInKey == KeyEvent.KEYCODE_DEL) {
			ret.nWinChar = 0xFF08; // 0xff08 = VK_BACK
			ret.fShift = false;
		} else if (nInKey == KeyEvent.KEYCODE_ENTER) {
			ret.nWinChar = 0xFF0D; // 0xff0d = VK_RETURN
		} else if (nInKey == KeyEvent.KEYCODE_PAGE_UP) {
			ret.nWinChar = 0xFF21; // 0xff21 = VK_PRIOR
		} else if (nInKey == KeyEvent.KEYCODE_PAGE_DOWN) {
			ret.nWinChar = 0xFF22; // 0xff22 = VK_NEXT
		} else if (nInKey == KeyEvent.KEYCODE_MOVE_HOME) {
			ret.nWinChar = 0xFF24; // 0xff24 = VK_HOME
		} else if (nInKey == KeyEvent.KEYCODE_MOVE_END) {
			ret.nWinChar = 0xFF23; // 0xff23 = VK_END
		} else if (nInKey == KeyEvent.KEYCODE_INSERT) {
			ret.nWinChar = 0xFF2D; // 0xff2d = VK_INSERT
		} else if (nInKey == KeyEvent.KEYCODE_FORWARD_DEL) {
			ret.nWinChar = 0xFF2E; // 0xff2e = VK_DELETE
		} else if (nInKey >= KeyEvent.KEYCODE_NUMPAD_0 && nInKey <= KeyEvent.KEYCODE_NUMPAD_9) {
			if (fNumLock) {
				ret.nWinChar = WINDOWSCODE_0 + (nInKey - KeyEvent.KEYCODE_NUMPAD_0);
			} else {
				switch (nInKey) {
				case KeyEvent.KEYCODE_NUMPAD_0:
					ret.nWinChar = 0xFF2D; // 0xff2d = VK_INSERT
					break;
				case KeyEvent.KEYCODE_NUMPAD_1:
					ret.nWinChar = 0xFF23; // 0xff23 = VK_END
					break;
				case KeyEvent.KEYCODE_NUMPAD_2:
					ret.nWinChar = 0xFF28; // 0xff28 = VK_DOWN
					break;
				case KeyEvent.KEYCODE_NUMPAD_3:
					ret.nWinChar = 0xFF22; // 0xff22 = VK_NEXT
					break;
				case KeyEvent.KEYCODE_NUMPAD_4:
					ret.nWinChar = 0xFF25; // 0xff25 = VK_LEFT
					break;
				case KeyEvent.KEYCODE_NUMPAD_5:
					ret.fSuccess = false;
					break;
				case KeyEvent.KEYCODE_NUMPAD_6:
					ret.nWinChar = 0xFF27; // 0xff27 = VK_RIGHT
					break;
				case KeyEvent.KEYCODE_NUMPAD_7:
					ret.nWinChar = 0xFF24; // 0xff24 = VK_HOME
					break;
				case KeyEvent.KEYCODE_NUMPAD_8:
					ret.nWinChar = 0xFF26; // 0xff26 = VK_UP
					break;
				case KeyEvent.KEYCODE_NUMPAD_9:
					ret.nWinChar = 0xFF21; // 0xff21 = VK_PRIOR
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
			ret.fSuccess = false;
		}

		return ret;
	}
}
