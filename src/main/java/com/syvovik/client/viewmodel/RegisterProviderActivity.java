/*
 * Lets the user pick a storage provider to log in with, or to create an account with. onCreate
 * wires the static controls. Each onResume rebuilds the row of provider icons from the registry
 * and tags each icon with its provider. It also remembers the last provider that can create
 * accounts. If the Box flow is active, onResume connects straight to the provider named "box".
 * Clicking a tagged icon starts a login. The back arrow and the back key close the screen, and
 * first restart the Box flow's step one when the screen was not opened from step one.
 */
package com.syvovik.client.viewmodel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.FontManager;
import com.syvovik.client.ProviderLoginHelper;
import com.syvovik.client.R;
import com.syvovik.logic.filesystem.model.StorageProvider;

import java.util.List;

import imaging.ImageLoader;
import core.AppContext;

/**
 * Activity to select a storage provider. Shows a list of icons for known
 * providers, along with a back arrow.
 */
public class RegisterProviderActivity extends BaseActivity implements View.OnClickListener {
   private ImageView arrowLeft;
   TextView getDropboxText = null;
   View getDropboxLine = null;
   /**
    * Defaults to true so that a launch without the "open_from_step_one" extra behaves like a
    * launch from step one, and leaves the Box flow alone on exit.
    */
   private boolean openedFromStepOne = true; // whether the activity was opened from step one
   private StorageProvider createAccountProvider = null;

   @Override
   public void onCreate(final Bundle pSavedInstanceState) {
      super.onCreate(pSavedInstanceState);
      this.overridePendingTransition(R.anim.act_create_enter, R.anim.act_create_leave);

      this.openedFromStepOne = getIntent().getBooleanExtra("open_from_step_one", true);
      this.arrowLeft = (ImageView) findViewById(R.id.reg_arrow_left);

      findViewById(R.id.buttonCreateDropbox).setOnClickListener(new CreateDropboxClickListener(RegisterProviderActivity.this));

      final TextView textView1 = (TextView) findViewById(R.id.textView1);
      textView1.setTypeface(FontManager.getTextTypeface());
      // The arrow is optional in the layout; without it, only the back key leaves the screen.
      if (this.arrowLeft != null) {
         this.arrowLeft.setOnClickListener(this);
      }

      this.getDropboxText = (TextView) findViewById(R.id.getDropboxText);
      this.getDropboxLine = findViewById(R.id.getDropboxLine);
      if (this.getDropboxText != null) {
         this.getDropboxText.setOnTouchListener(new DropboxTouchListener(RegisterProviderActivity.this));
      }
   }

   @Override
   public final boolean shouldRunOnResume() {
      return true;
   }

   @Override
   public void onResume() {
      super.onResume();
      getDropboxText = null;
      getDropboxLine = null;
      // Reset before the loop below so a stale provider from an earlier resume is not kept. If
      // several providers can create accounts, the last one in registry order wins. If none can,
      // startCreateAccount does nothing.
      this.createAccountProvider = null;

      final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout2);
      // Clearing first keeps repeated resumes from stacking duplicate icons in the container.
      layout.removeAllViews();

      final List<StorageProvider> providers =
            AppContext.getInstance().getStorageProviderRegistry().getProviders();
      for (int i = 0; i < providers.size(); i++) {
         final ImageView imageView = new ImageView(RegisterProviderActivity.this);
         final StorageProvider provider = providers.get(i);
         // The tag is how onClick tells a provider icon from the back arrow, which has no tag.
         imageView.setTag(provider);
         imageView.setOnClickListener(this);
         if (provider.canCreateAccount()) {
            this.createAccountProvider = provider;
         }
         ImageLoader.getInstance().loadStyledImage(provider.getId(), getResources().getInteger(R.integer.icon_size_storageprovider), "default", RegisterProviderActivity.this, imageView,
               new ProviderIconLoadCallback(RegisterProviderActivity.this, provider, imageView, layout));
      }

      // When the registry has no provider named "box", the flow is switched off, so later resumes
      // do not try again.
      if(BoxFlowManager.isActive()) {
         StorageProvider boxProvider = findBoxProvider();

         BoxLoginCallback boxLoginCallback = new BoxLoginCallback(this);
         if(boxProvider != null) {
            new ProviderLoginHelper().connect(boxProvider, this, new BoxFlowCallback(this), boxLoginCallback);
         } else {
            RegisterProviderActivity.log.d("Box provider not available. Abandoning Box flow");
            BoxFlowManager.setActive(false);
         }
      }
   }

   /**
    * Linear scan that returns the first provider whose name equals "box" ignoring case, for
    * example "Box" or "BOX", or null when none match.
    */
   private static StorageProvider findBoxProvider() {
      for (StorageProvider sp : AppContext.getInstance().getStorageProviderRegistry().getProviders()) {
         if (sp.getName().equalsIgnoreCase("box")) {
            return sp;
         }
      }
      return null;
   }

   /**
    * newCreateAccount is true only when called from startCreateAccount; icon clicks always pass
    * false.
    */
   private void startLogin(final StorageProvider provider, final boolean newCreateAccount) {
      ProviderLoginHelper loginHelper = new ProviderLoginHelper();
      ProviderLoginCallback providerHandler = new ProviderLoginCallback(this);
      loginHelper.login(provider, this, newCreateAccount, providerHandler);
   }

   public final void startCreateAccount() {
      if (this.createAccountProvider != null) {
         startLogin(this.createAccountProvider, true);
      }
   }

   @Override
   public void onClick(final View w) {
      final int id = w.getId();
      final StorageProvider provider = (StorageProvider) w.getTag();

      if (provider != null) {
         startLogin(provider, false);
      } else {
         switch (id) {
            case R.id.reg_arrow_left:
               // Leaving a screen that was reached from a later step resets the Box flow and
               // reopens step one before this activity closes.
               if(!this.openedFromStepOne) {
                  BoxFlowManager.reset();
                  BoxFlowManager.showStepOne(this);
               }
               finish();
               break;
            default:
               break;
         }
      }
   }

   @Override
   public void onBackPressed() {
      if (!this.openedFromStepOne) {
         BoxFlowManager.reset();
         BoxFlowManager.showStepOne(this);
      }
      finish();
      super.onBackPressed();
   }

   @Override
   public void finish() {
      super.finish();
      // Set after super.finish so that the closing transition uses these animations rather than
      // the defaults.
      overridePendingTransition(R.anim.act_finish_enter, R.anim.act_finish_leave);
   }

   @Override
   protected final int getLayoutId() {
      return R.layout.create_account2;
   }
}
