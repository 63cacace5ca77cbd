/*
 * Records analytics events through FlurryAgent and holds the event names, parameter keys and enum
 * values that callers send. Callers fetch a per-thread Tracker with get(), stage parameters with
 * add(), then send them with logEventWithParams or logTimedEventWithParams. Those two methods
 * merge in a static set of default parameters and the current time, then clear the staged map. The
 * static setters keep the user id and both session ids in volatile fields and in the shared
 * default map, so later events carry the new values. Session start and end calls wrap Flurry's own
 * session calls, using a key chosen by device type.
 */
package com.syvovik.client.business.analytics;

import android.content.Context;

import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Tracker {

	/**
	 * Parameters merged into every logged event, seeded by the static block and updated by the
	 * static setters. It is shared by all Tracker instances, so a change made on one thread shows
	 * up in events logged from every thread.
	 */
	private static final HashMap<String, String> DEFAULT_PARAMS = new HashMap<String, String>();

	public enum SendaCopy {
		Yes, No
	}

	public static final String ACCESS = "Access";
	public static final String RESULT = "Result";
	public static final String REMEMBER_ME = "Remember Me";
	public static final String TYPE = "Type";

	public enum PurchaseParam {
		BUTTON, PURCHASE_PRODUCT_ID
	}

	public enum Access {
		Settings, Registration, Login, FirstTime
	}

	public enum RememberMe {
		Yes, No
	}

	public enum Type {
		NewInstall, Retry
	}

	public enum Result {
		Success, Failure, Start, Slide, End, Failure_at_Dialog, Failure_at_Creation, Password_Request, Share, Cancel
	}

	public static final String IS_OWNER = "Is owner";
	public static final String NOTE_LENGTH = "Note length";
	public static final String ACTION = "Action";
	public static final String TRIGGER = "Trigger";
	public static final String NOTE_TYPE = "Note Type";
	public static final String ERROR_CAUSE = "Error cause";

	public static final String CREATE_NEW_FILE = "Create New File";
	public static final String RECENT_FILES = "Recent Files";
	public static final String SHORTCUTS = "Shortcuts";

	public static final String OPEN_DOC_VIA_EMAIL_EVENT = "Open Doc via Email";
	public static final String TOS = "Terms Of Service";
	public static final String TOS_RESULT = "Terms Of Service Result";
	public static final String ACQUISITION_TUTORIAL = "Acquisition : Tutorial";
	public static final String ACQUISITION_ADD_STORAGE_PROVIDER = "Acquisition : Add Storage Provider";
	public static final String ACQUISITION_ADD_STORAGE_PROVIDER_RESULT = "Acquisition : Add Storage Provider Result";
	public static final String ACQUISITION_CREATE_A_NEW_STORAGE_PROVIDER = "Acquisition : Create a New Storage Provider";
	public static final String ACQUISITION_REGISTRATION = "Acquisition By Registration";
	public static final String ACQUISITION_REGISTRATION_RESULT = "Acquisition By Registration Result";
	public static final String APPVIEW_KEYBOARD_UP = "App View Keyboard Usage";
	public static final String APP_START = "App Start";
	public static final String APP_FIRST_RUN = "App First launch";
	public static final String ACQUISITION_ADMOB_USER = "Acquisition By AdMob";
	public static final String ACQUISITION_FIKSU_USER = "Acquisition By FIKSU";
	public static final String SEND_DOC_VIA_EMAIL_EVENT = "Send Doc via Email";
	public static final String ENTER_HELP_EVENT = "Enter Help Dialog";
	public static final String CLIENT_DEVICE_TYPE = "Client Device Type";
	public static final String CHANGE_VIEW_TYPE_EVENT = "Change View Type";
	public static final String CHANGE_DIR = "Change dir";
	public static final String TOUCH_ACTION_BUTTON_EVENT = "Touch Action Button";
	public static final String TOUCH_NAV_BAR_HOME_EVENT = "Touch Nav Bar Home";
	public static final String TOUCH_NAV_BAR_BACK_EVENT = "Touch Nav Bar Back";
	public static final String TOUCH_NAV_BAR_RIGHT_EVENT = "Touch Nav Bar Right";
	public static final String TOUCH_NAV_BAR_EVENT = "Touch Nav Bar";
	public static final String SEND_LINK_VIA_EMAIL_EVENT = "Send Link via Email";
	public static final String PRINT_JOB_DONE = "Print - Job done";
	public static final String PRINT_JOB_FAILED = "Print - Job failed";
	public static final String PRINT_DIALOG_CLOSED = "Print - Print dialog closed";
	public static final String PRINT_DIALOG_DISPLAYED = "Print - Print dialog displayed";
	public static final String GOOGLE_PRINT_DIALOG_DISPLAYED = "Print - Google Print dialog displayed";
	public static final String GOOGLE_PRINT_DIALOG_CLOSED = "Print - Google Print dialog closed";
	public static final String PRINT_PLATFORM_ERROR = "Print - Platform error";
	public static final String PRINT_DOWNLOAD_ERROR = "Print - Download error";
	public static final String PRINT_BUTTON_PRESSED = "Print - Print button pressed";
	public static final String PRINT_CONTINUE_BUTTON_PRESSED = "Print - Continue button pressed";
	public static final String PRINT_CANCEL_BUTTON_PRESSED = "Print - Cancel button pressed";
	public static final String PRINT_DOCUMENT_PREPARE_DOWNLOAD_STARTED = "Print - Document preparation: Download started";
	public static final String ENTER_SIGN_UP_FOR_DROPBOX_EVENT = "Enter Sign Up for Dropbox";
	public static final String ENTER_WEBVIEW_EVENT = "Enter WebView Event";
	public static final String ENTER_VIDEO_STREAM_EVENT = "Enter Video Stream";
	public static final String FILE_URI = "File Uri";
	public static final String FILE_ID = "File id";

	public static final String PURCHASE_STARTED_EVENT = "Purchase Started";
	public static final String PURCHASE_CANCELLED_EVENT = "Purchase Cancelled";
	public static final String PURCHASE_COMPLETE_EVENT = "Purchase Complete";
	public static final String TIME_AFTER_PURCHASE_CANCELED_EVENT = "Time After Purchase Cancelled";
	public static final String OPEN_PLAY_STORE_FOR_RATING_EVENT = "Open Play Store For Rating";
	public static final String SUPPORT_LOVE_IT_EVENT = "Support - Love it";
	public static final String SUPPORT_HATE_IT_EVENT = "Support - Hate it";
	public static final String SUPPORT_ASK_QUESTION = "Support - Ask a Question";
	public static final String SUPPORT_SEND_FEEDBACK = "Support - Send Feedback";
	public static final String FILE_SHARE = "File.Share";
	public static final String FILESPACE_COMMENT_CONTEXTMENU = "Filespace.comment.contextmenu";
	public static final String FILESPACE_COMMENT_CONTEXTMENU_DELETECONFIRMATION = "Filespace.comment.contextmenu.DeleteConfirmation";
	public static final String FILESPACE_COMMENT_CONTEXTMENU_EDITCONFIRMATION = "Filespace.comment.contextmenu.EditConfirmation";
	public static final String FILESPACE_COMMENT_CONTEXTMENU_ACTION = "Filespace.comment.contextmenu.Action";
	public static final String FILESPACE_CONTEXTMENU_UNSHARE = "FileSpace.ContextMenu.Unshare";
	public static final String FILESPACE_CLOSEFILESPACE = "FileSpace.CloseFilespace";
	public static final String FILESPACE_UNSHAREDIALOG = "FileSpace.UnshareDialog";
	public static final String FILESPACE_UNSHAREDIALOG_RESULT = "FileSpace.UnshareDialog.Result";
	public static final String FILESPACE_UNSHAREDIALOG_CANCELBUTTON = "FileSpace.UnshareDialog.CancelButton";
	public static final String FILESPACE_UNSHAREDIALOG_REMOVEBUTTON = "FileSpace.UnshareDialog.RemoveButton";
	public static final String FILESPACE_UNSHAREDIALOG_REMOVEBUTTON_RESULT = "FileSpace.UnshareDialog.RemoveButton.Result";
	public static final String ACCOUNT_PROFILE_OPEN = "Account Profile - Open";
	public static final String ACCOUNT_PROFILE_LEAVE = "Account Profile - Leave";
	public static final String ACCOUNT_PROFILE_PROVIDER_AUTHORIZED = "Account Profile - Provider Authorized";
	public static final String ACCOUNT_PROFILE_PROVIDER_SELECTED = "Account Profile - Provider Selected";
	public static final String ACCOUNT_PROFILE_UPDATED_SUCCESSFULLY = "Account Profile - Updated Successfully";
	public static final String ACCOUNT_PROFILE_UPDATED_FIELDS = "Account Profile - Updated fields";
	public static final String ACCOUNT_PROFILE_UPDATED_ERROR = "Account Profile - Update Error";
	public static final String IN_FILE_EDITING = "In-File Editing";
	public static final String VAB_SESSION = "VAB Session";
	public static final String VAB_ID = "VAB Session - VAB Id";
	public static final String PATH = "VAB Session - Path";
	public static final String ENGAGEMENT_LOGIN = "Log In";
	public static final String FILESPACE_DISPLAY = "FileSpace.Display";
	public static final String FILESPACE_DIDSCROLL = "FileSpace.Did-Scroll";
	public static final String FILESPACE_LOADMORE = "FileSpace.Loadmore";
	public static final String FILESPACE_NEWCOMMENT_TOGGLE = "FileSpace.NewComment.Toggle";
	public static final String FILESPACE_NEWCOMMENT_POSTBUTTON = "FileSpace.NewComment.PostButton";
	public static final String FILESPACE_NOTE_TEXTENTRY_FOCUS = "FileSpace.NewComment.TextEntry.Focus";
	public static final String FILESPACE_NOTE_TEXTENTRY_KEYBOARD_DISMISS = "FileSpace.NewComment.TextEntry.KeyboardDismiss";
	public static final String FILESPACE_CONTEXTUALMENU_DRAWER = "FileSpace.Contextualmenu.Drawer";
	public static final String CONTEXTUAL_FILE_OPERATION = "Contextual File Operation - Tap and Hold in Directory View";
	public static final String RENAME_ACTION = "Rename- tap&hold in Dir view";
	public static final String CUT_ACTION = "Cut- tap&hold in Dir view";
	public static final String DUPLICATE_ACTION = "Duplicate- tap&hold in Dir view";
	public static final String COPY_ACTION = "Copy- tap&hold in Dir view";
	public static final String PASTE_ACTION = "Paste tap&hold in Dir view";
	public static final String DELETE_ACTION = "Delete- tap&hold in Dir view";
	public static final String EMAIL_ACTION = "Email- tap&hold in Dir view";
	public static final String TAP_HOLD_DISMISS_ACTION = "tap&hold dismissed";
	public static final String ADD_FOLDER_ACTION = "Add a Folder- tap&hold in Dir view";
	public static final String FILE_UNSHARE = "File.Unshare";
	public static final String FILE_UNSHAREDIALOG = "File.UnshareDialog";
	public static final String SHARED_FILE_OPENED_FIRST_TIME = "Shared file opened for the first time";
	public static final String OWNER_REMOVED_EDITOR = "Owner removed an editor";
	public static final String EDITORE_LEFT_FILE = "Editor left a shared file";
	public static final String OWNER_REMOVED_OR_EDITOR_LEFT = "Owner Removed or Editor Left";
	public static final String EXTERNAL_FILE_OPENED = "External File Opened";
	public static final String SEND_A_COPY = "Send a Copy";
	public static final String SHAREDIALOG_CANCELBUTTON = "ShareDialog.CancelButton";
	public static final String SHAREDIALOG_SHAREBUTTON = "ShareDialog.ShareButton";
	public static final String SHAREDIALOG_SHAREBUTTON_RESULT = "ShareDialog.ShareButton.Result";
	public static final String SHAREDIALOG_NUMBEROFRECIPIENT = "ShareDialog.No.Of.Recipient";
	public static final String SHAREDIALOG_WRITECOMMENT = "ShareDialog.WriteComment";
	public static final String SHAREDIALOG_ONLYSENDCOPY = "ShareDialog.OnlySendCopy";
	public static final String SHAREDIALOG_OPEN = "ShareDialog.Open";
	public static final String SHAREDIALOG_ADDRECIPIENT_OPENCONTACT = "ShareDialog.AddRecipient.OpenContact";
	public static final String SHAREDIALOG_ADDRECIPIENT_MANUAL = "ShareDialog.AddRecipient.Manual";
	public static final String SHAREDIALOG_HELP = "ShareDialog.Help";
	public static final String SHAREDIALOG_HELP_LEARNMORE = "ShareDialog.Help.LearnMore";;
	// ------------------------------------------------------------------
	// keys

	private static final int FLURRY_MAX_PARAMS = 10;
	/**
	 * Of the keys from here to SYSTEM_TIME, six are placed in DEFAULT_PARAMS and go with every
	 * event: product, device, user id, both session ids and local time. They use six of the ten
	 * slots counted against FLURRY_MAX_PARAMS.
	 */
	public static final String PRODUCT_ID = "Product ID";
	public final static String USER_SESSION_ID = "User Session ID";
	public static final String LOGIN_SESSION_ID = "Login Session ID";
	public static final String ANDROID_DEVICE_ID = "Android unique device ID";
	public static final String PLATFORM_UNIQUE_ID = "User Id";
	public static final String APP_RESIGN = "App Resign";
	public static final String SYSTEM_TIME = "Local Time";

	public static final String EXIT = "Exit";

	/**
	 * Parameters staged by add() for the next event sent from this instance; the map is emptied
	 * after each send.
	 */
	private Map<String, String> userParams = new HashMap<String, String>();;

	/**
	 * Assigned by setBuildType, which the constructor calls, and passed to
	 * FlurryAgent.onStartSession.
	 */
	private String flurryKey;
	/**
	 * These three fields mirror the matching entries in DEFAULT_PARAMS; volatile plus the
	 * synchronized accessors keep reads current across threads. Before the setters run, the id
	 * reads as 0 and the session ids as null.
	 */
	private static volatile int userPlatformId;
	private static volatile String userSessionId;
	private static volatile String trackingSessionId;
	/**
	 * Built during class initialisation before LOGGER, androidUniqueId and productId are assigned,
	 * so the constructor path must not use those fields.
	 */
	private static final Tracker INSTANCE = new Tracker();
	/**
	 * One context object shared by every Tracker, whatever thread obtained it, so sharedFrom
	 * written through one instance is seen through all of them.
	 */
	private static final TrackerContext context = new TrackerContext();
	private static final Logger LOGGER = Logger.getInstance(Tracker.class);

	/**
	 * Resolved once when the class loads, which requires the application instance and its device
	 * id resolver to exist by then.
	 */
	private static String androidUniqueId = SyvoVikApplication.getInstance().getDeviceIdResolver().getDeviceId();

	private static String productId = SyvoVikApplication.getInstance().getActiveProductId();
	/**
	 * Per-thread Tracker instances; the weak keys let an entry go once its thread is no longer
	 * referenced elsewhere.
	 */
	private static WeakHashMap<Thread, Tracker> trackers = new WeakHashMap<Thread, Tracker>();

	static {
		// Runs after the field initialisers above, so productId and androidUniqueId are already
		// set. The user id is stored as "0" and both session ids as null until the setters run.
		DEFAULT_PARAMS.put(PRODUCT_ID, productId);
		DEFAULT_PARAMS.put(ANDROID_DEVICE_ID, androidUniqueId);
		DEFAULT_PARAMS.put(PLATFORM_UNIQUE_ID, String.valueOf(getUserId()));
		DEFAULT_PARAMS.put(LOGIN_SESSION_ID, getLoginUserSessionId());
		DEFAULT_PARAMS.put(USER_SESSION_ID, getTrackingSessionId());
		// Captured once at class load; each logged event replaces it with the time of the event.
		DEFAULT_PARAMS.put(SYSTEM_TIME, String.valueOf(System.currentTimeMillis()));

	}

	/**
	 * Always selects the debug variant of the Flurry key for the current device type.
	 */
	private Tracker() {
		setBuildType(Logger.BuildType.DEBUG);
	}

	/**
	 * Returns the Tracker bound to the calling thread, creating and registering one on first use.
	 * It is synchronized because WeakHashMap is not thread-safe, and the lock also keeps the
	 * containsKey and get pair consistent. Two callers on the same thread share staged parameters,
	 * so an unfinished add() chain is picked up by the next event sent on that thread.
	 */
	public synchronized static Tracker get() {
		Thread t = Thread.currentThread();
		if (trackers.containsKey(t)) {
			return trackers.get(t);
		} else {
			Tracker newTracker = new Tracker();
			trackers.put(t, newTracker);
			return newTracker;
		}
	}

	/**
	 * Returns 0 until setUserId has been called.
	 */
	public synchronized static int getUserId() {
		return userPlatformId;
	}
	
	public synchronized static String getLoginUserSessionId(){
		return userSessionId;
	}
	
	public synchronized static String getTrackingSessionId(){
		return trackingSessionId;
	}

	/**
	 * Logs the id, then updates both the field and the default map so the next event sends it. For
	 * example, setUserId(42) makes later events carry "User Id" = "42".
	 */
	public synchronized static void setUserId(int uniqueId) {
		LOGGER.d("uniqueId : " + uniqueId);
		userPlatformId = uniqueId;
		DEFAULT_PARAMS.put(PLATFORM_UNIQUE_ID, String.valueOf(uniqueId));
	}
	
	/**
	 * HashMap accepts null, so passing null leaves the entry present with a null value.
	 */
	public synchronized static void setLoginUserSessionId(String userSessionId) {
		Tracker.userSessionId = userSessionId;
		DEFAULT_PARAMS.put(LOGIN_SESSION_ID, userSessionId);
	}
	
	/**
	 * Replaces the value sent under USER_SESSION_ID from the next logged event on, on every
	 * thread.
	 */
	public synchronized static void setUserTrackingSessionId(String trackingSessionId) {
		Tracker.trackingSessionId = trackingSessionId;
		DEFAULT_PARAMS.put(USER_SESSION_ID, trackingSessionId);
	}

	/**
	 * Picks one of four key strings. A device type of "smartphone", in any letter case, selects a
	 * phone key and any other type selects a tablet key; the build type then chooses debug or
	 * release within that pair. A null device type throws here, because equalsIgnoreCase is called
	 * on it.
	 */
	public void setBuildType(Logger.BuildType debugMode) {

		String deviceType = SyvoVikApplication.getInstance().getDeviceType();
		if (deviceType.equalsIgnoreCase("smartphone")) {
			if (debugMode == Logger.BuildType.DEBUG) {
				flurryKey = "FLURRY_PHONE_DEBUG_KEY";
			} else {
				flurryKey = "FLURRY_PHONE_RELEASE_KEY";
			}
		} else {
			if (debugMode == Logger.BuildType.DEBUG) {
				flurryKey = "FLURRY_TABLET_DEBUG_KEY";
			} else {
				flurryKey = "FLURRY_TABLET_RELEASE_KEY";
			}
		}

	}

	/**
	 * Stages one parameter and returns this for chaining, e.g. Tracker.get().add(ACTION,
	 * value).logEventWithParams(event). A repeated key keeps the last value, and a key matching a
	 * default parameter is overwritten when the event is sent.
	 */
	public Tracker add(String key, String value) {
		userParams.put(key, value);
		return this;
	}

	/**
	 * Starts a Flurry session with the chosen key and sets the Flurry user id to the embedded
	 * product id and device id joined by an underscore. It then records a page view. The context
	 * must be non-null, since its class name is logged first.
	 */
	public void onStartSession(Context context) {
		LOGGER.v("onStartSession(context=%s)", context.getClass().getSimpleName());
		FlurryAgent.onStartSession(context, flurryKey);
		FlurryAgent.setUserId(String.format("%s_%s",SyvoVikApplication.getInstance().getEmbbededProductId(),SyvoVikApplication.getInstance().getDeviceIdResolver().getDeviceId()));
		FlurryAgent.onPageView();
	}

	/**
	 * Ends the Flurry session for the given context, which must be non-null because its class name
	 * is logged first.
	 */
	public void onEndSession(Context basePage) {
		LOGGER.v("onEndSession(context=%s)", basePage.getClass().getSimpleName());
		FlurryAgent.onEndSession(basePage);
	}

	public void logEventWithParams(String eventId) {
		// Defaults go in after the staged values, so a staged key with the same name as a default
		// is replaced.
		userParams.putAll(DEFAULT_PARAMS);
		// Overrides the class-load time held in the defaults with the time of this event, in
		// milliseconds since the epoch.
		userParams.put(SYSTEM_TIME, String.valueOf(System.currentTimeMillis()));
		// With six defaults, five distinct staged keys make eleven entries and trigger the
		// warning; the event is still passed to Flurry with all eleven.
		if (userParams.size() > FLURRY_MAX_PARAMS) {
			LOGGER.w("Number of Flurry params was exceeded. They will all be dropped.");
		}
		LOGGER.v("logEventWithParams(eventId=%s, params=%s)", eventId, userParams);
		FlurryAgent.logEvent(eventId, userParams);
		// Clears the staged map so the next event on this instance starts with no parameters.
		userParams.clear();
	}

	/**
	 * Uses the same merge, time stamp and warning as logEventWithParams but flags the event as
	 * timed. Close it with endTimedEvent using the same eventId.
	 */
	public void logTimedEventWithParams(String eventId) {
		userParams.putAll(DEFAULT_PARAMS);
		userParams.put(SYSTEM_TIME, String.valueOf(System.currentTimeMillis()));
		if (userParams.size() > FLURRY_MAX_PARAMS) {
			LOGGER.w("Number of Flurry params was exceeded. They will all be dropped.");
		}
		LOGGER.v("logTimedEventWithParams(eventId=%s, params=%s)", eventId, userParams);
		FlurryAgent.logEvent(eventId, userParams, true);
		// Clears staged parameters just as an untimed send does.
		userParams.clear();
	}

	/**
	 * Logs the error details before handing them to onErrorInternal, which reports them to Flurry
	 * without logging.
	 */
	public void onError(String errorId, String message, String errorClass) {
		LOGGER.v("onError(eventId=%s, errorMessage=%s, errorClass=%s)", errorId, message, errorClass);
		onErrorInternal(errorId, message, errorClass);
	}

	public void onErrorInternal(String errorId, String message, String errorClass) {
		FlurryAgent.onError(errorId, message, errorClass);
	}

	/**
	 * Closes a timed event begun by logTimedEventWithParams with the same id.
	 */
	public void endTimedEvent(String eventId) {
		LOGGER.v("endTimedEvent(eventId=%s)", eventId);
		FlurryAgent.endTimedEvent(eventId);
	}

	/**
	 * Returns the shared static context, the same object for every instance.
	 */
	public TrackerContext getContext() {
		return context;
	}

	/**
	 * Holds a single mutable field that callers set and read across screens; nothing in this class
	 * writes to it.
	 */
	public static class TrackerContext {
		public SharedFrom sharedFrom;
	}

	public enum Result_ActionBtn {
		Copy, Cut, Paste, Rename, Delete, Email_Link, Email_File, New_Folder, Cancel, Share, Kick, Leave
	}

	public enum SharedFrom {
		FileStreaming, Workspace, Filespace, SharedFolder
	}

	public enum Answer {
		Yes, No
	}

	public enum Exit {
		X, Pinch, LastSlide
	}

	public enum ExitFilespace {
		TaponFileIcon, BackButton, NavigationBarFilespaceButton, HardwareBackButton
	}

	public enum NoteType {
		Private, Shared
	}

	public enum Action {
		Edit, Delete, Dismiss
	}

	public enum Trigger {
		Recent_File, Shared_Folder, File_Browser, File_Streamer
	}

	public static final String ORIGIN = "Origin";

	//-----PRINT
	public enum PrintParam {
		/**
		 * Each constant carries its key text in message; for example, ERROR_CODE holds
		 * "errorCode".
		 */
		LOCATION("location"), DOCUMENT_TYPE("Document Type"), FILE_EXTENSION("File Extension"), ERROR_CODE(
				"errorCode"), ERROR_MESSAGE("errorMessage");
		public final String message;

		PrintParam(final String message) {
			this.message = message;
		}
	}

	

}
