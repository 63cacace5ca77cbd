package com.syvovik.client.presentation.billing;

import com.syvovik.client.R;

/**
 * Billing dialog of the phone layout.
 */
public class PhoneBillingDialog extends BillingDialog {

    @Override
    protected int getLayoutResId() {
        return R.layout.billing_dialog_layout;
    }
}
