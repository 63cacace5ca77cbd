package com.syvovik.logic.clientlib;

/**
 * Numeric codes for the native client library's input and clipboard messages, grouped by the field
 * named in each trailing comment. Constants are sorted by name, not by value, so check for value
 * clashes within a field before adding one.
 */
public final class CLibConst {
    /**
     * Gesture phase values 0, 1 and 2 are phase events, and 2 through 7 are gesture actions. Value
     * 2 is shared by ATU_GESTURE_ACTIVE_MAX and ATU_GESTURE_PHASE_EVENT_DONE, both documented for
     * the same field, so the value alone cannot tell them apart.
     */
    public static final int ATU_GESTURE_ACTIVE_MAX = 2; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_ACTIVE_NORMAL = 3; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_CASCADE = 6; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_NEXT_APP = 4; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_PHASE_EVENT_CAHNGE = 1; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_PHASE_EVENT_DONE = 2; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_PHASE_EVENT_START = 0; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_PREV_APP = 5; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    public static final int ATU_GESTURE_TILE = 7; //!< InputInfo2TLV - Values for #ATU_TLV_GesturePhase type
    /**
     * Gesture type codes are not contiguous. They run 0 to 4, then ATU_GESTURE_TYPE_PINCH is 8 and
     * 5 to 7 are unused, so they cannot index a dense array.
     */
    public static final int ATU_GESTURE_TYPE_DOUBLE_TAP = 1; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    public static final int ATU_GESTURE_TYPE_LONG_TAP = 3; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    public static final int ATU_GESTURE_TYPE_PAN = 4; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    public static final int ATU_GESTURE_TYPE_PINCH = 8; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    public static final int ATU_GESTURE_TYPE_TAP = 0; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    public static final int ATU_GESTURE_TYPE_TRIPLE_TAP = 2; //!< InputInfo2TLV - Values for #ATU_TLV_GestureType type
    /**
     * Keyboard and mouse codes share the ATU_TLV_InputInfo value field. Depending on the input
     * kind, 0 and 1 mean key down and up, or mouse move and left down.
     */
    public static final int ATU_KB_DOWN = 0; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (keyboard)
    public static final int ATU_KB_UP = 1; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (keyboard)
    /**
     * Mouse button codes run in threes of down, up and double: left is 1 to 3, right 4 to 6 and
     * middle 7 to 9. Wheel codes are 10 down, 11 up, 14 left and 15 right; 12 and 13 are not
     * defined.
     */
    public static final int ATU_MOUSE_LEFT_DB = 3; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_LEFT_DOWN = 1; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_LEFT_UP = 2; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_MIDDLE_DB = 9; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_MIDDLE_DOWN = 7; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_MIDDLE_UP = 8; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_MOVE = 0; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_RIGHT_DB = 6; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_RIGHT_DOWN = 4; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_RIGHT_UP = 5; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_WHEEL_DOWN = 10; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_WHEEL_LEFT = 14; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_WHEEL_RIGHT = 15; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    public static final int ATU_MOUSE_WHEEL_UP = 11; //!< InputInfoTLV - Values for #ATU_TLV_InputInfo value field (mouse)
    /**
     * Each key code is 0xff00 plus one byte, and that byte matches the Windows virtual-key code of
     * the same name. For example, VK_RETURN 0xff0d carries 0x0d and VK_F1 0xff70 carries 0x70.
     * Upper- and lower-case hex spell the same prefix.
     */
    public static final int VK_BACK = 0xff08; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    /**
     * Only VK_CONTROL and VK_SHIFT are documented for the plain flags field; the other key codes
     * name the mouse flags field.
     */
    public static final int VK_CONTROL = 0xff11; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo flags field
    public static final int VK_DELETE = 0xff2e; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_DOWN = 0xff28; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_END = 0xff23; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_ESCAPE = 0xff1b; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_F1 = 0xff70; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_HOME = 0xff24; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_INSERT = 0xff2d; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_LEFT = 0xff25; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_MENU = 0xff12; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_NEXT = 0xff22; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_1 = 0xFFBA; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_2 = 0xFFBF; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_3 = 0xFFC0; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_4 = 0xFFDB; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_5 = 0xFFDC; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_6 = 0xFFDD; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_7 = 0xFFDE; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_COMMA = 0xFFBC; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_MINUS = 0xFFBD; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_PERIOD = 0xFFBE; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_OEM_PLUS = 0xFFBB; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_PRIOR = 0xff21; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_RETURN = 0xff0d; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_RIGHT = 0xff27; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_SHIFT = 0xff10; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo flags field
    public static final int VK_SPACE = 0xff20; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_TAB = 0xff09; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    public static final int VK_UP = 0xff26; //!< InputInfoTLV - Virtual key values for #ATU_TLV_InputInfo mouse flags field
    /**
     * Clipboard types run from 0 to 7 without gaps. Unknown is 0 and Empty is 1, so a zero value
     * reads as Unknown, not Empty.
     */
    public static final int eClipboardType_EMail = 7; //!< Clipboard Package
    public static final int eClipboardType_Empty = 1; //!< Clipboard Package
    public static final int eClipboardType_HTML = 4; //!< Clipboard Package
    public static final int eClipboardType_Image = 5; //!< Clipboard Package
    public static final int eClipboardType_RTF = 3; //!< Clipboard Package
    public static final int eClipboardType_Text = 2; //!< Clipboard Package
    public static final int eClipboardType_URL = 6; //!< Clipboard Package
    public static final int eClipboardType_Unknown = 0; //!< Clipboard Package
}
