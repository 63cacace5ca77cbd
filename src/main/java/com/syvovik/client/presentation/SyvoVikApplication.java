/*
 * Abstract Android Application that publishes itself as a static singleton. At startup it loads
 * the AppView library, sets logging and crash reporting by build type, creates shared helpers,
 * installs an uncaught-exception handler on the thread running onCreate and subscribes
 * EventController to EventDispatcher. It also resolves the API base URL from a preference key. It
 * picks the active product from the current tier and falls back to the embedded product id.
 * Subclasses supply the device type and the embedded product id.
 */
package com.syvovik.client.presentation;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvovik.appview.AppViewLibLoader;
import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.business.NetworkInformer;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.crypto.DeviceIdResolver;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto.TierDto;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto.TierDto.ProductDto;
import com.syvovik.client.configuration.SyvoVikConfiguration;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.EventDispatcher;
import com.crashlytics.android.Crashlytics;

public abstract class SyvoVikApplication extends Application {

	// main layout element.
	public static final int ID_MAINLAYOUT = 512;
	public static final String SMARTPHONE = "smartphone";
	public static final String TABLET = "tablet";
	private SharedPreferences prefs;
	/**
	 * Assigned in onCreate, so getInstance() returns null before the application has been created.
	 */
	protected static SyvoVikApplication INSTANCE;
	private static final Logger LOGGER = Logger.getInstance(SyvoVikApplication.class);
    private DeviceIdResolver deviceIdResolver;
    /**
     * Read and set by BaseActivity so that Vungle.init runs once per application instance.
     */
    private boolean vungleInitialized;
    private ListProductsDto.TierDto activeTier;
	
	protected String mAuthPayload;

	public static  SyvoVikApplication getInstance() {
    	return INSTANCE;
    }

    private NetworkInformer networkInformer;

    private SyvoVikConfiguration configuration;
    
    @Override
    public void onCreate() {
        // getDeviceType() is called before INSTANCE is set, so subclass implementations must not
        // rely on getInstance().
        LOGGER.d("onCreate(deviceType=%s)", getDeviceType());

        INSTANCE = this;
        deviceIdResolver = new DeviceIdResolver(INSTANCE);
        
        super.onCreate();

        // Always load AppView library.
        AppViewLibLoader appViewLibLoader = new AppViewLibLoader();
        appViewLibLoader.load();

        // Is this a debug build?
        boolean debug = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (debug) {
        	LOGGER.i("Debug build. Setting log level to verbose. Not enabling Crashlitics");
            Logger.setDefaultLogLevel(Logger.VERBOSE);

        } else {
        	//enabling crashlitics only on production build
            Logger.setBuildType(Logger.BuildType.RELEASE);
            LOGGER.i("Enabling Crashlitics.");
            Crashlytics.start(this);
        	
            // In release builds a resource flag can still force verbose logging; only when it is
            // off does the Tracker get the release build type and logging drop to warnings.
            if (this.getResources().getBoolean(R.bool.enable_verbose_log_level)) {
				Logger.setDefaultLogLevel(Logger.VERBOSE);
			} else {
				Tracker.get().setBuildType(Logger.BuildType.RELEASE);
	            Logger.setDefaultLogLevel(Logger.WARNING);
			}
        }
        networkInformer = new NetworkInformer(this);

        configuration = new SyvoVikConfiguration(this);
        // The previous handler is passed to SyvoVikExceptionHandler, and the new handler is set
        // only for the thread running onCreate, not as the process default.
        Thread.UncaughtExceptionHandler defaultUEHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(
        		new SyvoVikExceptionHandler(defaultUEHandler));
        // Done last, after the configuration and network helpers exist, so events dispatched from
        // now on reach EventController.
        EventDispatcher.getInstance().subscribe(EventController.getInstance());
    }

    
    public DeviceIdResolver getDeviceIdResolver() {
        return deviceIdResolver;
    }
    
    public NetworkInformer getNetworkInformer() {
        return networkInformer; 
    }
    
    public SyvoVikConfiguration getConfiguration() {
        return configuration;
    }

	public String getBaseURL() {

		// Preferences are fetched on the first call and cached in prefs.
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
		}
		String url = prefs.getString("url", null);
		// Example: no stored url, or an empty one, gives R.string.default_url; "staging" maps to
		// the staging host; any other non-empty value, such as a full URL, is returned unchanged.
		if (TextUtils.isEmpty(url)) {
			url = getString(R.string.default_url);
		} else {
			if (url.equals("dev")) {
				url = "http://dev.internal-build.example:8080/api/v2";
			} else if (url.equals("pre")) {
				url = "https://pre.service-host.example/api/v2";
			} else if (url.equals("app")) {
				url = "http://apps.platform.internal-build.example:8080/api/v2";
			} else if (url.equals("staging")) {
				url = "https://staging.service-host.example/api/v2";
			} else if (url.equals("staging2")) {
				url = "https://staging2.service-host.example/api/v2";
			} else if (url.equals("prod")) {
				url = "https://api.service-host.example/api/v2";
			}
		}

		return url;
	}
	
	public abstract String getDeviceType();

	public abstract String getEmbbededProductId();
	
	public boolean isVungleInitialized() {
		return vungleInitialized;
	}

	public void setVungleInitialized(boolean vungleInitialized) {
		this.vungleInitialized = vungleInitialized;
	}
	
	public synchronized String getActiveProductId() {
		String productId;
		ProductDto activeProduct = getActiveProduct();
		// Example: an active product with productId "p1" gives "p1"; no active product, or an
		// empty id, gives getEmbbededProductId().
		if (activeProduct != null && !TextUtils.isEmpty(activeProduct.productId)) {
			productId = activeProduct.productId;
		} else {
			productId = getEmbbededProductId();
		}
		return productId;
	}

	public void setActiveTier(TierDto activeTier) {
		this.activeTier = activeTier;
	}
	

	public TierDto getActiveTier() {
		return activeTier;
	}	
	
	public synchronized ProductDto getActiveProduct() {
		// Needs a tier whose product list is non-empty and whose first entry is non-null; then it
		// returns the first product whose status is "active", ignoring case, or null when there is
		// none.
		if (activeTier != null && activeTier.products != null && activeTier.products.size() > 0
				&& activeTier.products.get(0) != null) {
			for (ProductDto product : activeTier.products) {
				if (product.status.equalsIgnoreCase("active")) {
					return product;
				}
			}
		}
		return null;

	}
	

}
