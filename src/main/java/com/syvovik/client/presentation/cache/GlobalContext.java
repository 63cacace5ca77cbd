/*
 * Process-wide singleton holding state passed between screens: the app view creator and factory,
 * Box OneCloud data with its request type, an external file path and name, a shared-file URI and
 * type, a share-flow web view URL, and a clipboard item. The isExternalFileFlow, isBoxFlow and
 * isOpenSharedFlow checks report the current flow from whether one field is non-null, so setting
 * or clearing that field switches the flow. reset clears the share, external-file and Box fields
 * but keeps the clipboard item. The clipboard accessors are synchronized, while the other fields
 * have no locking.
 */
package com.syvovik.client.presentation.cache;

import android.util.DisplayMetrics;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.appview.AppViewCreator;
import com.syvovik.appview.AppViewFactory;
import com.syvovik.client.box.BoxIntegration.RequestType;
import com.syvovik.client.business.service.filesystem.FileFactory.ShareLinkType;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.util.DisplayUtil;

public class GlobalContext {

    public static final int ACTION_BOX_FLOW = 269;

    /**
     * URI scheme names exposed to callers as string constants.
     */
    public static final String SYVOVIK_SCHEME = "syvovik";
    public static final String SYVOVIK_SHARED_SCHEME = "syvovik-shared";
    public static final String SYVOVIK_WELCOME_SCHEME = "syvovik-welcome";

    private static final Logger LOGGER = Logger.getInstance(GlobalContext.class);

    /**
     * Created when the class is initialised; getInstance returns this same object every time.
     */
    private static final GlobalContext INSTANCE = new GlobalContext();
    private AppViewCreator appViewCreator;
    private AppViewFactory appViewFactory;
    private OneCloudData oneCloudData;
    private String externalFilePath;
    private String externalFileName;
    private String shareFileUri;
    private String shareFlowWebViewUrl;
    private ShareLinkType shareType;
    private RequestType boxReqType;
    private GenericItem clipboardItem;

    @SuppressWarnings("PMD")
    public static GlobalContext getInstance() {
        return INSTANCE;
    }

    public AppViewCreator getAppViewCreator() {
        // Built on the first call from the display size and connection type at that moment, then
        // returned unchanged on later calls.
        if (appViewCreator == null) {
            // Screen width and height are taken in pixels from the display metrics.
            final DisplayMetrics displayMetrics = DisplayUtil.getVABDisplayMetrics();
            final int screenWidth = displayMetrics.widthPixels;
            final int screenHeight = displayMetrics.heightPixels;
            appViewCreator = new AppViewCreator(screenWidth, screenHeight, SyvoVikApplication.getInstance()
                    .getNetworkInformer().getConnectionType()); // NOSONAR
        }
        return appViewCreator;
    }

    public OneCloudData getOneCloudData() {
        return oneCloudData;
    }

    public void setBoxRequestType(final RequestType requestType) {
        this.boxReqType = requestType;
    }

    /**
     * Returns null after resetBoxFlow or if no request type was ever set.
     */
    public RequestType getBoxRequesType() {
        return boxReqType;
    }

    public void setOneCloudData(OneCloudData oneCloudData) {
        this.oneCloudData = oneCloudData;
    }

    public String getExternalFilePath() {
        return externalFilePath;
    }

    public void setExternalFilePath(String sdcardFilePath) {
        this.externalFilePath = sdcardFilePath;
    }

    public String getExternalFileName() {
        return externalFileName;
    }

    public void setExternalFileName(String sdcardFileName) {
        this.externalFileName = sdcardFileName;
    }

    public String getShareFlowWebViewUrl() {
        return shareFlowWebViewUrl;
    }

    public void setShareFlowWebViewUrl(String shareFlowWebViewUrl) {
        this.shareFlowWebViewUrl = shareFlowWebViewUrl;
    }

    public void setAppViewFactory(AppViewFactory appViewFactory) {
        this.appViewFactory = appViewFactory;
    }

    public AppViewFactory getAppViewFactory() {
        return appViewFactory;
    }

    /**
     * Depends only on the file name; a path set without a name does not count as this flow.
     */
    public boolean isExternalFileFlow() {
        return externalFileName != null;
    }

    /**
     * Returns a boxed Boolean, but it is never null because it wraps a comparison result.
     */
    public Boolean isBoxFlow() {
        return oneCloudData != null;
    }

    /**
     * Depends only on shareFileUri; shareType is not checked here and reset leaves it in place.
     */
    public boolean isOpenSharedFlow() {
        return shareFileUri != null;
    }

    public void setSharedFileUri(String uri) {
        this.shareFileUri = uri;
    }

    public void setSharedType(ShareLinkType sharedType) {
        this.shareType = sharedType;
    }

    public String getShareFileUri() {
        return shareFileUri;
    }

    public ShareLinkType getShareType() {
        return shareType;
    }

    public void resetBoxFlow() {
        // boxReqType is cleared only together with oneCloudData, so a request type set without
        // cloud data survives this call.
        if (oneCloudData != null) {
            LOGGER.d("Abandoning [reset] box flow");
            oneCloudData = null;
            boxReqType = null;
        }
    }

    /**
     * Also leaves shareType and the app view creator and factory untouched.
     */
    public void reset() {
        LOGGER.d("reset()");
        shareFileUri = null;
        externalFilePath = null;
        externalFileName = null;
        shareFlowWebViewUrl = null;
        resetBoxFlow();
        // do not reset clipboardItem here
    }

    /**
     * Both clipboard accessors lock on this instance, so reads and writes from different threads
     * see a consistent item.
     */
    public synchronized GenericItem getClipboardItem() {
        return clipboardItem;
    }

    public synchronized void setClipboardItem(GenericItem clipboardItem) {
        this.clipboardItem = clipboardItem;
    }

}
