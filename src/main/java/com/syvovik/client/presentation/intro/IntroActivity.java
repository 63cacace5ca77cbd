package com.syvovik.client.presentation.intro;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.R;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;

import java.util.UUID;

/**
 * Activity to handle the login flow.
 */
public class IntroActivity extends PhoneBaseActivity {

    private static final String CONTENT = "content";
    
    public static final String GOTO_PROVIDER_REGISTER = "open_provider_register";
    
    private IntroBasePage currentPage;

    // action bar title view.
    protected TextView titleView;
    
    private boolean avoidLogin;
    
    
    @Override
    protected boolean isNotificationAllowed() {
        return false;
    }
    

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);
       
        if (savedInstanceState != null) {
            currentPage = 
                (IntroBasePage) getFragmentManager().getFragment(savedInstanceState, CONTENT);
        }
        
        if (getIntent() != null && getIntent().getBooleanExtra(GOTO_PROVIDER_REGISTER, false)) {
            // starting the activity in order to complete the registration process for a new storage provider
            
            currentPage = new InitialStorageProviderPage(); 
            gotoCurrentPage();
                        
        } else {
            // showing the restored page or the default initial screen
            
            boolean tryOpenLoginPage = false;
            if (currentPage == null) {
                currentPage = new WelcomePage();
                tryOpenLoginPage = true;
            }
            gotoCurrentPage();
            
            if (tryOpenLoginPage
                    && !TextUtils.isEmpty(PhoneApplication.getInstance()
                            .getConfiguration().getCredentials().getUsername())) {
                // automatically opening the login page when a username is stored
                gotoLoginPage();
            }
        }

    }

    private boolean gotoCurrentPage(){
        LOGGER.d("goToCurrentPage() " + currentPage.getClass().getSimpleName());
        
        return getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, currentPage,
                        currentPage.getClass().getSimpleName()).commit() > -1;
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        LOGGER.d("Persisting fragment: " + currentPage.getClass().getSimpleName());
        getFragmentManager().putFragment(
                        outState,
                        CONTENT,
                        getFragmentManager().findFragmentById(R.id.content_frame));
    }
    
    /**
     * Set the title for the activity.
     * 
     * @param title
     *      The new title.
     */
    public void setTitle( String title ){
        titleView.setText(title);
    }

    
/** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        if (!getIntent().getBooleanExtra(GOTO_PROVIDER_REGISTER, false)
                && GlobalContext.getInstance().isBoxFlow()) {
            handleBoxFlow();

        }
    }


    /**
     * Handles the login/signup procedures for the flow coming from Box.
     */
    private void handleBoxFlow() {
        LOGGER.d("handleBoxFlow()");

        Credentials userCredentials = PhoneApplication.getInstance().getConfiguration()
                .getCredentials();
        boolean existingAccount = !TextUtils.isEmpty(userCredentials.getUsername());
        
        if (!existingAccount ) {
            gotoSignupPage();
        } else {
            gotoLoginPage();
        }                
    }


    /**
     * Sets the flag returned by {@link #isAvoidLogin()}.
     * 
     * @param avoidLogin
     *      The new flag value.
     */
    public void setAvoidLogin(boolean avoidLogin) {
        this.avoidLogin = avoidLogin;
    }

    /**
     * Goto or remain on the {@link LoginPage}.
     */
    public void gotoLoginPage() {
        LOGGER.d("gotoLoginPage()");

        Bundle bundle = new Bundle();
        bundle.putBoolean("auto_flag",
                GlobalContext.getInstance().isBoxFlow()
                        || PhoneApplication.getInstance().getConfiguration().getCheckRemember());

        switchContent(LoginPage.class, bundle);
    }
    

    /**
     * Goto the {@link SignupPage}.
     */
    public void gotoSignupPage() {
        LOGGER.d("gotoSignupPage()");
        
        boolean isBoxFlow = GlobalContext.getInstance().isBoxFlow();

        if (isBoxFlow) {
            // when called from the Box app, we automatically register using Box username and
            // random password
            try {
                OneCloudData cloudData = GlobalContext.getInstance().getOneCloudData();

                Bundle bundle = new Bundle();
                bundle.putString("username", cloudData.getUsername());
                
                // password built from the hex characters of a random uuid
                bundle.putString("password", UUID.randomUUID().toString().replace("-", "") + "x");
                bundle.putBoolean("auto_flag", true);

                PhoneApplication.getInstance().getConfiguration().setCheckRemember(true);

                switchContent(SignupPage.class, bundle);
            } catch (NoSuchMethodException e) {
                LOGGER.e("Failed to retrieve the username data from box extras. "
                        + "Aborting the automatic registration operation for Box flow.");
                GlobalContext.getInstance().reset();
            }
        } else {
            switchContent(SignupPage.class);
        }
    }

 /** {@inheritDoc} */   
    @Override
    public boolean redirectToLoginIfNoInternet() {
        return false;
    }

    /**
     * Switch the current fragment with the given class, passing bundle as arguments.
     * 
     * @param clz
     *            The class type of the new fragment to show.
     * @param data
     *            parameters for the newly loaded fragment
     */
    public void switchContent(Class<? extends IntroBasePage> clz, Bundle data) {
        LOGGER.d("switchContent()");
        LOGGER.d("["
                + (currentPage == null ? "_"
                        : (currentPage.getClass().getSimpleName() + " -> " + clz
                                .getSimpleName())) + "]");
        
        boolean shouldPopFromBackStack = false;
        try {
            IntroBasePage fragment = (IntroBasePage) getFragmentManager().findFragmentByTag(
                    clz.getSimpleName());

            if (fragment == null) {
                LOGGER.d("Creating fragment: " + clz.getSimpleName());
                fragment = clz.newInstance();
            } else {
                LOGGER.d("Fragment " + clz.getSimpleName()
                        + " already in memory. Creation skipped.");
                
                shouldPopFromBackStack = true;
            }

            fragment.onDataChanged(data);
            
            if ( !currentPage.equals(fragment) ) {
                currentPage = fragment;
                if (!shouldPopFromBackStack) {
                    addFragmentToBackStack(fragment);
                } else {
                    boolean popSuccess = getFragmentManager().popBackStackImmediate(
                            clz.getSimpleName(), 0);
                    
                    if (!popSuccess) {
                        LOGGER.d("Fragment " + clz.getSimpleName()
                                + " not present in backstack. Adding it to the backstack.");
                        
                        addFragmentToBackStack(fragment);
                    } else {
                        LOGGER.d("Fragment " + clz.getSimpleName() + " popped successfully.");
                    }
                }
            }
        } catch (InstantiationException e) {
            LOGGER.e("Instantiation error", e);
        } catch (IllegalAccessException e) {
            LOGGER.e("Illegal access error", e);
        }
    }

    /**
     * Adds the given fragment to the backstack
     * 
     * @param fragment
     *            The fragment that is about to replace the current one
     */
    private void addFragmentToBackStack(Fragment fragment) {
        LOGGER.d("addFragmentToBackStack(fragment=%s)" +
                fragment.getClass().getSimpleName());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.replace(R.id.content_frame, fragment,
                fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }
    
    /**
     * Switch the current fragment with the given class.
     * 
     * @param clz
     *            The class type of the new fragment to show.
     */
    public void switchContent(Class<? extends IntroBasePage> clz) {
        switchContent(clz, null);
    }

    public boolean isAvoidLogin() {
        return avoidLogin;
    }
}
