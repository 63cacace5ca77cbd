/*
 * Groups the integer codes passed to and from the native client library: mouse button and wheel
 * actions, key down and up, touch gesture types and phases, window-arrangement gestures, key codes
 * and clipboard content types. The codes are plain ints, not enums, and several groups reuse the
 * same numbers, so a value's meaning comes only from the call or field it is used with; a
 * mismatched group is not caught at compile time.
 */
package com.syvovik.client.clientlib;

/**
 * List of the user interaction key and mouse types supported by the client library
 */
public final class CLibConst {

    /**
     * Mouse codes run in down, up, double-click triples per button: left 1 to 3, right 4 to 6,
     * middle 7 to 9.
     */
    public static final int ATU_MOUSE_MOVE = 0;
    public static final int ATU_MOUSE_LEFT_DOWN = 1;
    public static final int ATU_MOUSE_LEFT_UP = 2;
    public static final int ATU_MOUSE_LEFT_DB = 3;

    public static final int ATU_MOUSE_RIGHT_DOWN = 4;
    public static final int ATU_MOUSE_RIGHT_UP = 5;
    public static final int ATU_MOUSE_RIGHT_DB = 6;

    public static final int ATU_MOUSE_MIDDLE_DOWN = 7;
    public static final int ATU_MOUSE_MIDDLE_UP = 8;
    public static final int ATU_MOUSE_MIDDLE_DB = 9;

    /**
     * Wheel codes skip 12 and 13, so horizontal wheel directions are 14 and 15.
     */
    public static final int ATU_MOUSE_WHEEL_DOWN = 10;
    public static final int ATU_MOUSE_WHEEL_UP = 11;
    public static final int ATU_MOUSE_WHEEL_LEFT = 14;
    public static final int ATU_MOUSE_WHEEL_RIGHT = 15;

    /**
     * These reuse 0 and 1 from the mouse codes, so a key event must be told apart from a mouse
     * event by how it is sent.
     */
    public static final int ATU_KB_DOWN = 0;
    public static final int ATU_KB_UP = 1;


    /**
     * Gesture type codes are not consecutive: 5 to 7 are left out and pinch is 8.
     */
    public static final int ATU_GESTURE_TYPE_TAP = 0;
    public static final int ATU_GESTURE_TYPE_DOUBLE_TAP = 1;
    public static final int ATU_GESTURE_TYPE_TRIPLE_TAP = 2;
    public static final int ATU_GESTURE_TYPE_LONG_TAP = 3;
    public static final int ATU_GESTURE_TYPE_PAN = 4;
    public static final int ATU_GESTURE_TYPE_PINCH = 8;

    /**
     * A gesture reports a start, any number of changes, then done.
     */
    public static final int ATU_GESTURE_PHASE_EVENT_START = 0;
    public static final int ATU_GESTURE_PHASE_EVENT_CAHNGE = 1;
    public static final int ATU_GESTURE_PHASE_EVENT_DONE = 2;

    /**
     * These values overlap gesture type codes (2 equals triple tap, 3 equals long tap) and
     * continue at 4 to 7 with the app-switching and arrangement gestures.
     */
    public static final int ATU_GESTURE_ACTIVE_MAX = 2;
    public static final int ATU_GESTURE_ACTIVE_NORMAL = 3;
    
    public static final int ATU_GESTURE_NEXT_APP = 4;
    public static final int ATU_GESTURE_PREV_APP = 5;
    public static final int ATU_GESTURE_CASCADE = 6;
    public static final int ATU_GESTURE_TILE = 7;
    
    /**
     * Each key code is its Windows virtual-key value with 0xFF placed in the high byte, for
     * example Windows 0x0010 for shift becomes 0xFF10, and Windows 0x0025 for left becomes 0xFF25.
     */
    public static final int VK_SHIFT = 0xFF10; //WIN 0x0010;
    public static final int VK_CONTROL = 0xFF11; //WIN 0x0011;
    public static final int VK_MENU = 0xFF12; //WIN 0x0012;
    public static final int VK_BACK = 0xFF08; //WIN 0x0008;
    public static final int VK_TAB = 0xFF09; //WIN 0x0009;
    public static final int VK_RETURN = 0xFF0D; //WIN 0x000D;
    public static final int VK_ESCAPE = 0xFF1B; //WIN 0x001B;
    public static final int VK_SPACE = 0xFF20; //WIN 0x0020;
    public static final int VK_HOME = 0xFF24; //WIN 0x0024;
    public static final int VK_END = 0xFF23; //WIN 0x0023;
    public static final int VK_PRIOR = 0xFF21; //WIN 0x0021;  // PAGE UP
    public static final int VK_NEXT = 0xFF22; //WIN 0x0022; // PAGE DOWN
    public static final int VK_INSERT = 0xFF2D; //WIN 0x002D;
    public static final int VK_DELETE = 0xFF2E; //WIN 0x002E;
    public static final int VK_LEFT = 0xFF25; //WIN 0x0025;
    public static final int VK_RIGHT = 0xFF27; //WIN 0x0027;
    public static final int VK_UP = 0xFF26; //WIN 0x0026;
    public static final int VK_DOWN = 0xFF28; //WIN 0x0028;
    /**
     * Only F1 is defined here.
     */
    public static final int VK_F1 = 0xFF70; //WIN 0x0070;
    

    /**
     * Punctuation keys use the same 0xFF high byte as the keys above.
     */
    public static final int VK_OEM_1 = 0xFFBA; //WIN 0x00BA;
    public static final int VK_OEM_PLUS = 0xFFBB; //"+" WIN 0x00BB;
    public static final int VK_OEM_COMMA = 0xFFBC; //"," WIN 0x00BC;
    public static final int VK_OEM_MINUS = 0xFFBD; //"-" WIN 0x00BD;
    public static final int VK_OEM_PERIOD = 0xFFBE; //"." WIN 0x00BE;
    public static final int VK_OEM_2 = 0xFFBF; //"/?" WIN 0x00BF;
    public static final int VK_OEM_3 = 0xFFC0; //~
    public static final int VK_OEM_4 = 0xFFDB; //"{"
    public static final int VK_OEM_5 = 0xFFDC;
    public static final int VK_OEM_6 = 0xFFDD; //"}"
    public static final int VK_OEM_7 = 0xFFDE; //"'"

    /**
     * Clipboard content types are numbered 0 to 7 without gaps, with 0 for an unrecognized type
     * and 1 for an empty clipboard.
     */
    public static final int eClipboardType_Unknown = 0;
    public static final int eClipboardType_Empty = 1;
    public static final int eClipboardType_Text = 2;
    public static final int eClipboardType_RTF = 3;
    public static final int eClipboardType_HTML = 4;
    public static final int eClipboardType_Image = 5;
    public static final int eClipboardType_URL = 6;
    public static final int eClipboardType_EMail = 7;
}
