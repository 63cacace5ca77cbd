package com.syvovik.client.business.images;

import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.syvovik.client.presentation.util.DisplayUtil;

/**
 * A class providing access to the image bank. It is capable of retrieving 
 * scaled registration and file icon images from the CDN server.
 * <br/><br/>The class maintains a single in memory cache available for all the 
 * clients retrieving images from it.
 * 
 */
public class ImageBank {
    
    private static final String BASE_URL = "http://static-cdn1.example/images/";
    
    private static final String BASE_URL_STORAGEPROVIDER = "http://static-cdn1.example/images/registration/registration_";
    
    /**
     * One shared instance, so all callers share one ImageService and its cache.
     */
    private static final ImageBank INSTANCE = new ImageBank();
    
    private ImageService imageService = new ImageService();
    
    private DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics();
    
    
    public void getImage(String strUri, ImageView imageView, ImageRequestRunnable req) {
        imageService.getImage(strUri, imageView, req);
    }
    
    public void getFileIcon(String strType, int nSize, ImageView imageView, 
            ImageRequestRunnable req) { 
        // nSize is in density-independent units and is scaled to pixels, then truncated. For
        // example, 32 at density 1.5 gives 48, so the URL names 48x48.
        getImage(makeImageURI(strType, (int)(nSize * displayMetrics.density)),
                imageView, req);
    }
    
    /**
     * Retrieve an image representing the Storage Provider brand for registration.
     * 
     */
    public void getFileIconStorageProvider(String strType, int nSize, String strState,
            ImageView imageView, ImageRequestRunnable req) { 
        // Unlike getFileIcon, nSize is used as given, with no density scaling.
        getImage(makeImageURIStorageProvider(strType, nSize, strState), imageView, req);
    }
    
    private String makeImageURI(String strType, int nSize) {
        // The type is lower-cased for both the folder and the file name. For example, "PDF" at 48
        // gives "pdf/pdf_48x48.png" under BASE_URL.
        return BASE_URL + strType.toLowerCase() + "/" + strType.toLowerCase()+ "_" + nSize + "x" + nSize + ".png";
    }
    
    private String makeImageURIStorageProvider(String strType, int nSize, String strState) {
        StringBuilder uri = new StringBuilder();
        // Only a state equal to "selected", ignoring case, adds "selected_". Any other value,
        // including null, leaves it out.
        uri.append(BASE_URL_STORAGEPROVIDER).append(strType.toLowerCase()).append("_")
                .append("selected".equalsIgnoreCase(strState) ? "selected_" : "")
                .append(nSize).append("x").append(nSize).append(".png");
        return uri.toString();
    }
    
    
    public void clear() {
        imageService.clear();
    }
    
    public static ImageBank getInstance() {
        return INSTANCE;
    }
}
