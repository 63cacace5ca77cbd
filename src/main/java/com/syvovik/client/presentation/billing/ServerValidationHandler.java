/*
 * Queues store purchases that arrive as VALIDATE_PURCHASE messages and checks them with the
 * backend one at a time, driving a BillingDialog's loading and error display. handleMessage
 * appends each purchase and starts the chain only when no validation is in progress.
 * validatePurchaseWithServer works on the queue head. On success it removes the head, has the
 * dialog consume it, and calls itself for the next purchase. Error code -3 is retried after a
 * doubling delay, and other errors show a message. Once the queue is empty it runs a
 * ListProductsTask and dismisses the dialog whether that task succeeds or fails.
 */
package com.syvovik.client.presentation.billing;

import android.os.Handler;
import android.os.Message;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.billing.util.Purchase;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ListProductsTask;
import com.syvovik.client.business.task.ValidatePurchaseTask;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Class handles the server validation with retries.
 */
public class ServerValidationHandler extends Handler {

    /**
     * The only message code handleMessage acts on; other codes are ignored.
     */
    static final int VALIDATE_PURCHASE = 100;

    public static final Logger LOGGER = Logger.getInstance(ServerValidationHandler.class);

    /**
     * The base delay of 2000 ms is doubled before each retry, so the first three retries wait
     * 4000, 8000 and 16000 ms.
     */
    private static final long EXPONENTIAL_BACK_OFF_RATE_MILLIS = TimeUnit.SECONDS.toMillis(2);
    private static final int EXPONENTIAL_BACK_OFF_MULTIPLIER = 2;

    /**
     * Checked in handleMessage so a new purchase does not start a second chain while one is
     * running.
     */
    private boolean validationInProgress;
    private long lastExponentialBackOff = EXPONENTIAL_BACK_OFF_RATE_MILLIS;
    private static final int MAX_SERVER_VALIDATION_FAILED_RETRIES = 3;
    /**
     * Counts consecutive -3 failures; reset to 0 after a successful validation.
     */
    private int numberOfServerValidationFailedRetries;

    /**
     * Held weakly so this handler does not keep a dismissed dialog alive.
     */
    private WeakReference<BillingDialog> weakDialog;
    /**
     * FIFO queue whose head is the purchase being validated.
     */
    private Queue<Purchase> pendingPurchasesForValidation = new LinkedList<Purchase>();

    public ServerValidationHandler(BillingDialog billingDialog) {
        weakDialog = new WeakReference<BillingDialog>(billingDialog);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == VALIDATE_PURCHASE) {
            final BillingDialog billingActivity = weakDialog.get();
            // With no dialog the message is dropped and the purchase is never queued.
            if (billingActivity == null) {
                LOGGER.d("Not validating because activity is null.");
            } else {
                // Queued before the in-progress check, so a purchase arriving mid-chain is reached
                // later by the recursion in onSuccess.
                pendingPurchasesForValidation.add((Purchase) msg.obj);
                if (!validationInProgress) {
                    LOGGER.v("Trying to validate (%s) with server.", msg.obj);
                    validatePurchaseWithServer(billingActivity);
                }
            }
        }
    }

    private void validatePurchaseWithServer(final BillingDialog billingDialog) {

        // peek rather than poll, so the purchase stays at the head across retries.
        final Purchase purchase = pendingPurchasesForValidation.peek();
        if (purchase != null) {

            validationInProgress = true;
            billingDialog.showLoadingDialogWithControlsDisabled(R.string.validation_purchase);

            // call backend for verification
            String storeProductId = purchase.getSku();
            String token = purchase.getToken();
            String packageName = purchase.getPackageName();
            String syvoVikProductId = purchase.getSyvoVikProductId();

            ValidatePurchaseTask validatePurchaseTask = new ValidatePurchaseTask(packageName,
                    storeProductId, syvoVikProductId, token);

            validatePurchaseTask
                    .setResponseHandler(new GenericResponseHandler<StatusDto>((BaseActivity) billingDialog.getActivity()) {

                        @Override
                        public void onSuccess(StatusDto result) {
                            // consume item
                            numberOfServerValidationFailedRetries = 0;
                            // The head is removed only after the server accepts it.
                            pendingPurchasesForValidation.poll();
                            billingDialog.consumeValidatedProduct(purchase);
                            // Moves to the next queued purchase, or to the product-list branch
                            // below when the queue is empty.
                            validatePurchaseWithServer(billingDialog);
                        }

                        @Override
                        public void onError(SyvoVikException errorCause) {
                            // -3: server validation failed
                            if (errorCause.getErrorCode() == -3) {

                                // retry validation in 3 times with exponential back off timeout
                                if (numberOfServerValidationFailedRetries < MAX_SERVER_VALIDATION_FAILED_RETRIES) {
                                    // The check passes for counter values 0, 1 and 2, so three
                                    // retries run and the fourth -3 failure takes the else branch.
                                    numberOfServerValidationFailedRetries++;
                                    lastExponentialBackOff *= EXPONENTIAL_BACK_OFF_MULTIPLIER;

                                    LOGGER.w("Server validation failed (%s).\nRetrying after %d ms.", errorCause,
                                            lastExponentialBackOff);

                                    // Runs on this handler's looper; the delayed call peeks the
                                    // same head again.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            validatePurchaseWithServer(billingDialog);
                                        }
                                    }, lastExponentialBackOff);
                                } else {
                                    // Drops every pending purchase, not just the one that kept
                                    // failing.
                                    pendingPurchasesForValidation.clear();
                                    billingDialog.showErrorMessage(errorCause.getUserMessage(), true);
                                }
                            } else {
                                billingDialog.showErrorMessage(errorCause.getUserMessage(), true);
                            }
                            // Runs after every error, including one with a retry scheduled; that
                            // retry shows the loading dialog again when it starts.
                            billingDialog.hideLoadingDialogWithControlsEnabled();
                        }
                    });

            BackgroundTaskExecutor.getInstance().executeBackgroundTask(validatePurchaseTask);
        } else {

            ListProductsTask listProductsTask = new ListProductsTask(ProductsRequests.FilterType.ACTIVE, true);

            listProductsTask.setResponseHandler(new GenericResponseHandler<ListProductsDto>((BaseActivity) billingDialog
                    .getActivity()) {

                @Override
                public void onSuccess(ListProductsDto result) {
                    // Reads the weak reference again, shadowing the parameter, so dismiss is
                    // called only on a dialog that is still reachable.
                    BillingDialog billingDialog = weakDialog.get();
                    if (billingDialog != null) {
                        billingDialog.dismiss();
                    }
                }

                @Override
                public void onError(SyvoVikException errorCause) {
                    // Also dismissed on failure, so the dialog closes whatever the list request
                    // returns.
                    BillingDialog billingDialog = weakDialog.get();
                    if (billingDialog != null) {
                        billingDialog.dismiss();
                    }
                }
            });

            BackgroundTaskExecutor.getInstance().executeBackgroundTask(listProductsTask);
        }
    }
}
