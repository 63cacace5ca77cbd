/*
 * Callback interface through which the app view reports events to its host: save progress and
 * results, restrictions, session disconnects, mode changes, clipboard text and sync, video frames,
 * URL opening, print and save-as requests. Each event has its own method, and the interface fixes
 * no call order.
 */
package com.syvovik.appview.callbacks;

import com.syvovik.appview.AnnotationEditor;
import com.syvovik.appview.AppMode;
import com.syvovik.appview.DocMode;
import com.syvovik.appview.WinMode;

public interface AppViewCallbackReceiver {
	void OnSaveResourceChanged(String res_id);
	void OnSaveStarted();
	void OnSaveDone(String file_name);
	void OnSaveFinished();
	void OnOpenRestrictions(String perms);
	void OnConvertToPdf();
	void OnShowKeyboard();
	void OnSessionDisconnected(long reason, String err_msg);
	void OnAnnotationMode(AnnotationEditor editor);
	void OnNewVideoFrame(long f_id, long caps, long width, long height, long len, long payload, long stride, long sts, long rotate, long flip);
	void OnModeChanged(DocMode old_mode, AppMode cur_mode, WinMode old_win_mode);
	void OnTextCliboardChanged(String text);
	void OnGROWLNotification(String info);
	void OnOpenURL(String url);
	void OnSaveAs();
	void OnPrint();
	void OnClipbardSyncStarted();
	void OnClipboardSyncFinished();
}
