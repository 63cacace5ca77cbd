package com.syvovik.client.presentation.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syvovik.billing.InAppBilling;
import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.billing.util.Purchase;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ListProductsTask;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.widget.BaseAnimationDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog offering the products for purchase, two per page. A product button asks the store's
 * in-app billing to buy it; a paid purchase goes to the server for validation through
 * ServerValidationHandler, which consumes it and closes the dialog. Subclasses give the layout,
 * which has a ViewPager R.id.billing_view_pager and a TextView R.id.billing_message_text_view.
 */
public abstract class BillingDialog extends BaseAnimationDialog<Object> implements
        ProductPagerAdapter.OnProductClickListener {

    private ServerValidationHandler serverValidationHandler;

    private List<ProductPagerAdapter.PageHolder> pages = new ArrayList<ProductPagerAdapter.PageHolder>();

    private ProductPagerAdapter pagerAdapter;

    private TextView messageTextView;

    protected abstract int getLayoutResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverValidationHandler = new ServerValidationHandler(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called for the dim effect; the dialog itself is built here.
        super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getActivity(), getLayoutResId(), null);
        messageTextView = (TextView) view.findViewById(R.id.billing_message_text_view);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.billing_view_pager);
        pagerAdapter = new ProductPagerAdapter(getActivity(), pages, this);
        viewPager.setAdapter(pagerAdapter);

        loadProducts();

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /** Lists the products that can be bought and shows them two per page. */
    private void loadProducts() {
        ListProductsTask listProductsTask = new ListProductsTask(ProductsRequests.FilterType.FOR_PURCHASE, false);
        listProductsTask.setResponseHandler(new GenericResponseHandler<ListProductsDto>((BaseActivity) getActivity()) {
            @Override
            public void onSuccess(ListProductsDto result) {
                hideLoadingDialogWithControlsEnabled();
                showProducts(result);
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                hideLoadingDialogWithControlsEnabled();
                showErrorMessage(errorCause.getUserMessage(), true);
            }
        });
        showLoadingDialogWithControlsDisabled(R.string.loading);
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(listProductsTask);
    }

    /**
     * The store's price list is not available, so the tier name stands where the store price
     * would be.
     */
    private void showProducts(ListProductsDto result) {
        List<String[]> products = new ArrayList<String[]>();
        if (result.tiers != null) {
            for (ListProductsDto.TierDto tier : result.tiers) {
                if (tier.products != null) {
                    for (ListProductsDto.TierDto.ProductDto product : tier.products) {
                        products.add(new String[] { tier.name, product.name, product.storeProductId, product.productId });
                    }
                }
            }
        }

        pages.clear();
        for (int i = 0; i < products.size(); i += 2) {
            ProductPagerAdapter.PageHolder page = new ProductPagerAdapter.PageHolder();
            String[] left = products.get(i);
            page.leftProductPrice = left[0];
            page.leftProductName = left[1];
            page.leftStoreProductId = left[2];
            page.leftCoudOnProductId = left[3];
            if (i + 1 < products.size()) {
                String[] right = products.get(i + 1);
                page.rightProductPrice = right[0];
                page.rightProductName = right[1];
                page.rightStoreProductId = right[2];
                page.rightCoudOnProductId = right[3];
            }
            pages.add(page);
        }
        pagerAdapter.notifyDataSetChanged();

        if (pages.isEmpty()) {
            messageTextView.setText(R.string.no_products_available);
        }
    }

    @Override
    public void onProductClick(String storeProductId, String syvoVikProductId) {
        LOGGER.d("onProductClick(storeProductId=%s, syvoVikProductId=%s)", storeProductId, syvoVikProductId);
        Purchase purchase = InAppBilling.purchase(getActivity(), storeProductId, syvoVikProductId);
        if (purchase == null) {
            messageTextView.setText(R.string.purchase_not_completed);
        } else {
            Message msg = serverValidationHandler.obtainMessage(ServerValidationHandler.VALIDATE_PURCHASE, purchase);
            serverValidationHandler.sendMessage(msg);
        }
    }

    /** Called once the server has validated the purchase. */
    public void consumeValidatedProduct(Purchase purchase) {
        LOGGER.d("consumeValidatedProduct(%s)", purchase);
        InAppBilling.consume(getActivity(), purchase);
    }

    /** Shows the message and disables the product buttons. */
    public void showLoadingDialogWithControlsDisabled(int messageStringId) {
        messageTextView.setText(messageStringId);
        pagerAdapter.setButtonsEnabled(false);
    }

    public void hideLoadingDialogWithControlsEnabled() {
        messageTextView.setText("");
        pagerAdapter.setButtonsEnabled(true);
    }

    /**
     * Shows the message in an error dialog of the activity. With closeBillingDialog, this dialog
     * is closed when the error dialog is confirmed.
     */
    public void showErrorMessage(String message, final boolean closeBillingDialog) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.showErrorDialog(message, new Runnable() {
            @Override
            public void run() {
                if (closeBillingDialog && isAdded()) {
                    dismiss();
                }
            }
        });
    }
}
