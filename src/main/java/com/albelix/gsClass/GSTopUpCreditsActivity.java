/*
 * Shows the member's cashless balance and loyalty points, and a button for each top-up on offer
 * that opens the payment screen for it. load fires two separate requests, profile and top-up list,
 * under one progress wheel. Only the list's answer hides the wheel, so it stays up until the list
 * arrives or fails, even if the profile came first. Errors from either request go to one flash
 * message, and the first one shown wins. The payment and login screens answer through
 * onActivityResult, which runs load again.
 */
package com.albelix.gsClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.config.Config;
import com.albelix.gsActivity.GSLoginActivity;
import com.albelix.gsClass.api.GSGetProfile;
import com.albelix.gsClass.api.GSGetTopUpListApi;
import com.albelix.gsClass.modal.GSTopUp;
import com.albelix.gsClass.modal.GSUserProfile;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.gs.GSActivityPayment;
import com.albelix.myfitapplib.model.gs.GSPaymentSuccessType;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.Utils;

import java.util.ArrayList;

/**
 * Tops up the member's cashless credit: shows the credit and points (GetProfile) and the top-ups
 * on offer (gettopups); a top-up is paid on the GS payment page. After a paid top-up the screen
 * answers result code 8, which makes the detail screen reload.
 */
public class GSTopUpCreditsActivity extends GSBaseActivity {

    /**
     * Set as this activity's result once any payment comes back as SUCCESS; nothing here clears
     * it, so a later failed payment leaves it set.
     */
    public static final int RESULT_TOPPED_UP = 8;
    /**
     * The screen's single error banner: hidden at the start of each load and presented by
     * showError.
     */
    private FlashMessage flashMessage;

    /**
     * The action bar is set up before its title is set. flashMessage is bound before load runs
     * because load hides it first thing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gs_top_up_credits);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(R.string.gs_top_up_title);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        load();
    }

    private void load() {
        // Hiding the banner lets this round's error be shown, since showError does nothing while
        // the banner is visible.
        flashMessage.hide(false);
        showProgressWheel();
        // Fills the balance line with the cashless balance, formatted in the profile's currency,
        // and the point count; this request never touches the progress wheel.
        GSGetProfile profile = new GSGetProfile(new MFRpcRequest.Listener<GSUserProfile>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GSUserProfile result) {
                ((TextView) findViewById(R.id.cashless_balance)).setText(getString(R.string.gs_top_up_balance,
                        Utils.formatPrice(result.getCurrency(), result.getCashlessBalance()), result.getLoyaltyPoints()));
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                showError(error);
            }
        });
        // Both requests are scoped to the module's provider; providerId() gives null when the
        // activity has no module.
        profile.providerId = providerId();
        profile.fire();

        // On success and on failure the wheel is hidden first, then the buttons or the error are
        // shown.
        GSGetTopUpListApi topUps = new GSGetTopUpListApi(new MFRpcRequest.Listener<ArrayList<GSTopUp>>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, ArrayList<GSTopUp> result) {
                hideProgressWheel(true);
                showTopUps(result);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                hideProgressWheel(true);
                showError(error);
            }
        });
        topUps.providerId = providerId();
        topUps.fire();
    }

    private String providerId() {
        return getModule() != null ? getModule().getProviderIdAsString() : null;
    }

    /**
     * Clears the list before adding, so a reload after payment or login replaces the buttons
     * rather than adding more; an empty answer leaves no buttons.
     */
    private void showTopUps(ArrayList<GSTopUp> topUps) {
        LinearLayout list = (LinearLayout) findViewById(R.id.top_up_list);
        list.removeAllViews();
        // topUp is final so that each click listener keeps its own offer.
        for (final GSTopUp topUp : topUps) {
            Button button = new Button(this);
            button.setText(getString(R.string.gs_top_up_option, topUp.getName(),
                    Utils.formatPrice(topUp.getCurrency(), topUp.getPrice())));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the top-up id and the module's identity provider vary in the payment
                    // URL; the three leading zeros are passed as they stand. The answer returns
                    // under REQUEST_PAYMENT.
                    GSActivityPayment.call(GSTopUpCreditsActivity.this, getString(R.string.gs_top_up_title),
                            Config.getGSPaymentUrl(0, 0, 0, topUp.getId(), getModule().getIdentityProviderId()),
                            getModule(), GSActivityPayment.REQUEST_PAYMENT);
                }
            });
            list.addView(button);
        }
    }

    /** The error in the flash message; a refused login offers the login screen. */
    private void showError(MFResponseError error) {
        // Both requests of one load can fail, so only the first error is presented; a second one
        // is dropped while the banner is up.
        if (flashMessage.getVisibility() == View.VISIBLE) {
            return;
        }
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        // Code 1007 gets a login button only when there is a module to log in to; any other error,
        // or 1007 without a module, gets a retry button that runs load again.
        if (error.getCode() == 1007 && getModule() != null) {
            flashMessage.setButtonText(getString(R.string.gs_activity_login_title));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    GSLoginActivity.call(GSTopUpCreditsActivity.this, getModule(), null);
                }
            });
        } else {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    load();
                }
            });
        }
        flashMessage.present();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A payment answer without data is ignored; with data, the "status" extra decides whether
        // the success result is set.
        if (requestCode == GSActivityPayment.REQUEST_PAYMENT && data != null) {
            GSPaymentSuccessType status = GSPaymentSuccessType.getFromString(data.getStringExtra("status"));
            if (status == GSPaymentSuccessType.SUCCESS) {
                setResult(RESULT_TOPPED_UP);
            }
            String title = data.getStringExtra("title");
            String message = data.getStringExtra("message");
            // A dialog is shown when the payment screen sent a title or a message; either one
            // alone is enough.
            if (title != null || message != null) {
                showDialog(title, message);
            }
            // Reloads whatever the status was, so the balance shown follows the payment.
            load();
        } else if (requestCode == GSLoginActivity.GS_LOGIN_REQUEST_FLAG && hasGSCredential()) {
            // After the login screen, load runs only when a GS credential now exists; otherwise
            // the error banner stays as it was.
            load();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, returning whatever result has been set so far.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
