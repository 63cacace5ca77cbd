/*
 * A process-wide singleton that owns the request and manager objects, listens for user-session and
 * Pubnub events, and bridges the app clipboard with Android's ClipboardManager. Navigation history
 * is loaded under the "nav_tree" key at construction and written back only through
 * persistNavHistory. The Pubnub manager exists only between onPubnubDataReceived and
 * onUserSessionDestroyed. setClipboardManager must run before getUserClipboard or
 * setUserClipboard, since both dereference the manager.
 */
package com.syvovik.client.business;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.syvovik.client.business.pubnub.Pubnub;
import com.syvovik.client.business.pubnub.PubnubDataListener;
import com.syvovik.client.business.pubnub.PubnubManager;
import com.syvovik.client.business.service.application.ApplicationsManager;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.NavigationHistory;
import com.syvovik.client.business.service.storageprovider.StorageProviderManager;
import com.syvovik.client.business.service.user.UserRequests;
import com.syvovik.client.business.service.user.UserSessionListener;
import com.syvovik.client.business.webclient.model.dto.PubnubDto;
import com.syvovik.client.clientlib.CLibConst;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

public final class SyvoVikLogic implements UserSessionListener, PubnubDataListener {

    private static final Logger LOGGER = Logger.getInstance(SyvoVikLogic.class);

    public static final int INTERNAL_SERVER_ERROR = -2;

    public static final int VERSION_NOT_SUPPORTED = 1007;

    public static int ERROR__INTERNET_ERRROR = 69002;

    public static int ERROR__CANNOT_OPEN_RENDERER = 69008;

    public static int ERROR_ACCOUNT_NAME_ALREADY_EXISTS = 1071;

    public static int ERROR__PALTFORM__SESSION_EXPIRED = 1002;

    public static int ERROR__PALTFORM__SESSION_DESTROYED = 12345;

    public static final int LOG_CODE__USER_CREATED_ACCOUNT = 9005;

    public static int INFO__FILE_OPENING_DURATION_CODE = 9020;

    private ProductsRequests productsRequests = new ProductsRequests();

    /**
     * Receives this object in two argument positions; the class implements both
     * UserSessionListener and PubnubDataListener.
     */
    private UserRequests userRequests = new UserRequests(this, this);

    private StorageProviderManager providerManager = new StorageProviderManager();

    private ApplicationsManager applicationsManager = new ApplicationsManager();

    private FileSystemRequests fileSystemRequests = new FileSystemRequests();

    /**
     * Null until Pubnub data arrives and null again after the session is destroyed, so callers of
     * getPubnubManager must handle null.
     */
    private PubnubManager pubnubManager;

    private NavigationHistory navigationHistory;

    /**
     * A shared, mutable instance: getUserClipboard returns this same object after overwriting its
     * fields.
     */
    private UserClipboard userClipboard;

    /**
     * This is built during class initialization, so SyvoVikApplication.getInstance() and its
     * configuration must be ready before the first getInstance call.
     */
    private static final SyvoVikLogic INSTANCE = new SyvoVikLogic();

    private ClipboardManager clipboardManager;
    public void setClipboardManager(ClipboardManager _clipboardManager)
    {
        clipboardManager = _clipboardManager;
    }
    
    public static SyvoVikLogic getInstance() {
        return INSTANCE;
    }

    private SyvoVikLogic() {
        
        // The field initializers above run before this body. A null result from the stored
        // configuration falls back to an empty history.
        navigationHistory = SyvoVikApplication.getInstance()
                .getConfiguration().getPersistedObject("nav_tree");
        if (navigationHistory == null) {
            navigationHistory = new NavigationHistory();
        }
        userClipboard = new UserClipboard();
    }
    
    public ProductsRequests getProductsRequests() {
        return productsRequests;
    }

    public UserRequests getUserRequests() {
        return userRequests;
    }

    public StorageProviderManager getProviderManager() {
        return providerManager;
    }

    public ApplicationsManager getApplicationsManager() {
        return applicationsManager;
    }

    /**
     * Throws IllegalStateException when either the applications manager or the provider manager is
     * null.
     */
    public FileSystemRequests getFileSystemTasks() {
        if (applicationsManager == null || providerManager == null) {
            throw new IllegalStateException("ApplicationsManager or StorageProviderManager not initialized!");
        }
        return fileSystemRequests;
    }

    public PubnubManager getPubnubManager() {
        return pubnubManager;
    }

    public void persistNavHistory() {
        SyvoVikApplication.getInstance().getConfiguration()
                .persistObject(navigationHistory, "nav_tree");
    }

    @Override
    public void onPubnubDataReceived(PubnubDto dto, String privateChannel, String broadcastChannel) {

        // Builds the client from the DTO's keys and SSL flag, then binds a new manager to the
        // private and broadcast channels, replacing any earlier one.
        Pubnub pubnub = new Pubnub(dto.getPublishKey(), dto.getSubscribeKey(), dto.getSecretKey(),
                dto.getCipherKey(), dto.isUsingSSL());
        LOGGER.v("onPubnubDataReceived(PubnubDto, unicastChannelId,  broadcastChannelId) ");
        pubnubManager = new PubnubManager(pubnub, privateChannel, broadcastChannel);

    }

    public NavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    /**
     * Drops cached applications and providers; the null checks keep each step independent.
     */
    public void onAccountUnavailable() {
        if (applicationsManager != null) {
            applicationsManager.invalidateApplications();
        }
        if (providerManager != null) {
            providerManager.invalidateProviders();
        }
    }

    @Override
    public void onUserSessionCreated() {
        LOGGER.d("onUserSessionCreated()");
    }

    @Override
    public void onUserSessionDestroyed() {
        LOGGER.d("onUserSessionDestroyed()");

        // Unsubscribes before the reference is dropped, since afterwards nothing can reach the
        // manager to do it.
        if (pubnubManager != null) {
            LOGGER.d("Unscribing from Pubnub.");
            pubnubManager.unsubscribe();
        }

        if (userClipboard != null) {
            userClipboard.reset();
        }
        pubnubManager = null;
    }

    /**
     * Prefers the system clipboard: when it holds a clip, the first item is coerced to text,
     * encoded with the platform default charset and used in place of the stored bytes. Non-null
     * data then sets the type: zero bytes with a non-empty stored type gives Empty, and anything
     * else gives Text. Null data keeps the stored type. For example, a 5-byte clip yields Text.
     */
    public UserClipboard getUserClipboard() {
        byte[] clipboardData = userClipboard.getData();
        if (clipboardManager.getPrimaryClip() != null)
        {
            // getItemAt(0) assumes the clip has at least one item; coerceToText also turns URI or
            // intent items into text.
            clipboardData = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(SyvoVikApplication.getInstance()).toString().getBytes();
        }
        int clipboardType = userClipboard.getType();       
        if (clipboardData != null) {
            if ((clipboardData.length == 0) && (clipboardType != CLibConst.eClipboardType_Empty)) {
                clipboardType = CLibConst.eClipboardType_Empty;
            } else {
                clipboardType = CLibConst.eClipboardType_Text;
            }
        }
        // Writes back into the shared instance, so earlier holders of it see the new values.
        userClipboard.data = clipboardData;
        userClipboard.type = clipboardType;
        return userClipboard;
    }

    /**
     * Mirrors the bytes as plain text into the system clipboard, decoded with the platform default
     * charset. It then keeps the raw bytes and the caller-given type; data must be non-null.
     */
    public void setUserClipboard(int type, byte[] data) {
        ClipData clip = ClipData.newPlainText("SyvoVik clipboard", new String(data));
        clipboardManager.setPrimaryClip(clip);
        userClipboard.data = data;
        userClipboard.type = type;
    }

    /**
     * Clears and persists at once, so the stored "nav_tree" is emptied too.
     */
    public void clearUserNavigationCache() {
        LOGGER.d("clearUserNavigationCache()");
        navigationHistory.clearHistory();
        persistNavHistory();
    }

    /**
     * Severity names as lower-case strings.
     */
    public static class LogSeverity {
        public static final String Info = "info";
        public static final String Warning = "warning";
        public static final String Error = "error";
    }

}
