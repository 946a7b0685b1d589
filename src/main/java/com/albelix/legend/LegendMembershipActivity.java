/*
 * Shows a Legend membership card: member name, membership type, number, status, a Code 39 barcode
 * and a banner image. loadRealmData renders from the metadata JSON of the locally stored Legend
 * user. loadDataFRomServer requests the current contact and, on success, calls loadRealmData again
 * rather than reading the response. onCreate and loginDidCompleted both render first and then
 * fetch, so stored data appears before the refresh. Without Legend credentials a flash message
 * offers login, and the login callbacks either reload the card or offer login again.
 */
package com.albelix.legend;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.albelix.config.Config;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCurrentContactRequest;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFRequestQueue;
import com.albelix.views.MFNetworkImageView;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendMembershipActivity extends LegendBaseActivity {

    FlashMessage flashMessage;

    RelativeLayout membershipFrame;
    /**
     * Screen width in pixels, captured in onCreate and used to size the barcode bitmap.
     */
    int width;
    /**
     * Set while a current-contact request is in flight, so a second call to loadDataFRomServer
     * returns without sending another; both callbacks clear it.
     */
    Boolean isLoading = false;
    private AppUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showCartMenu = false;
        setContentView(R.layout.legend_membership_activity);

        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        membershipFrame = (RelativeLayout) findViewById(R.id.legend_membership_frame);

        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());

        updateActionBar();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;

        // When the stored user has no metadata, loadRealmData already starts a fetch, so the
        // following call returns at the isLoading check instead of sending a second request.
        loadRealmData();

        loadDataFRomServer();
    }

    /**
     * Renders the card from the stored user's metadata. Without credentials it shows the login
     * prompt and stops. A stored user without metadata gets the progress wheel and a server fetch
     * instead. With no stored user it only hides the wheel and the flash message.
     */
    private void loadRealmData() {

        if (!this.hasLegendCredential()) {
            showLoginFlashMessage();
            return;
        }

        hideProgressWheel(true);
        flashMessage.hide(true);
        membershipFrame.bringToFront();
        AppUser realmObject = this.getLegendUser();
        if (realmObject != null) {
            user = realmObject;
            if (user.getMetaData() != null) {

                MFNetworkImageView banner = (MFNetworkImageView) findViewById(R.id.legend_membership_banner);
                final ImageView legend_barcode = (ImageView) findViewById(R.id.legend_barcode);

                try {
                    JSONObject jsonUser = new JSONObject(user.getMetaData());
                    TextView barcodeNumber = (TextView) findViewById(R.id.legend_barcode_number);
                    TextView username = (TextView) findViewById(R.id.legend_membership_username);
                    TextView no = (TextView) findViewById(R.id.legend_membership_number);
                    TextView type = (TextView) findViewById(R.id.legend_membership_type);
                    TextView status = (TextView) findViewById(R.id.legend_membership_status);


                    // JSONObject.getString throws when a key is missing, so a missing firstName
                    // leaves the name empty and a missing lastName keeps only the first name. For
                    // example, firstName "Sam" with no lastName shows "Sam". Each membership field
                    // below has its own try, so one missing key does not blank the others, while a
                    // missing membership object skips all four.
                    String firstName = "";
                    try {
                        if (jsonUser.getString("firstName") != null)
                            firstName = jsonUser.getString("firstName");

                        if (jsonUser.getString("lastName") != null)
                            firstName += " " + jsonUser.getString("lastName");
                    } catch (Exception e) {
                    }

                    username.setText(firstName);

                    try {

                        if (jsonUser.getJSONObject("membership") != null) {
                            JSONObject membership = jsonUser.getJSONObject("membership");

                            try {
                                if (membership.getString("name") != null)
                                    type.setText(membership.getString("name"));
                            } catch (Exception e) {
                            }

                            try {
                                if (membership.getString("memberNo") != null)
                                    no.setText("No: " + membership.getString("memberNo"));
                            } catch (Exception e) {
                            }


                            try {
                                if (membership.getString("barcode") != null) {
                                    // The barcode is upper-cased before display and encoding,
                                    // since basic Code 39 has only upper-case letters. The bitmap
                                    // is the screen width minus 150 by 150 pixels, so a
                                    // 1080-pixel-wide screen gives 930 by 150. Encoding errors are
                                    // logged and leave the image unchanged.
                                    String barcode = membership.getString("barcode").toUpperCase();
                                    barcodeNumber.setText(barcode);

                                    try {
                                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                        Bitmap bitmap = barcodeEncoder.encodeBitmap(barcode, BarcodeFormat.CODE_39, width - 150, 150);
                                        legend_barcode.setImageBitmap(bitmap);

                                    } catch (Exception e) {
                                        Log.d("error", e.toString());
                                    }
                                }

                            } catch (Exception e) {
                            }

                            // Status has no try of its own, so a missing status key throws to the
                            // outer catch. Because status is the last field set, no other field is
                            // skipped.
                            if (membership.getString("status") != null)
                                status.setText("Status: " + membership.getString("status"));
                        }
                    } catch (Exception e) {
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The banner URL is the active host followed by the module's banner image path,
                // and it is set even when the metadata JSON failed to parse.
                String url = Preferences.getActiveHost(App.instance()) + this.getLegendModule().getBannerImage();
                banner.setImageUrl(url, MFRequestQueue.getImageLoader());
            } else {
                showProgressWheel();
                loadDataFRomServer();
            }
        }
    }

    /**
     * Fetches the current contact with a GET tagged with the module's provider id. It does nothing
     * without credentials or while a request is already running. Any NullPointerException while
     * building or firing the request is swallowed.
     */
    private void loadDataFRomServer() {
        if (!this.hasLegendCredential())
            return;

        try {
            if (isLoading)
                return;
            isLoading = true;
            LegendCurrentContactRequest legendCurrentContactRequest = new LegendCurrentContactRequest(
                    Config.getInstance().getLegendBaseUrl(), new MFRpcRequest.Listener<MFRpcRequest>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, MFRpcRequest response) {

                    // The card is redrawn from stored data, the request is logged as a success
                    // with status 200, and isLoading is cleared last.
                    loadRealmData();
                    hideProgressWheel(true);

                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);

                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CURRENT_CONTACT_SUCCESS.getValue());
                    eventLog.addHeaderParam("sourceId", null);

                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("success", true);
                    eventLog.addApiParam("httpStatus", 200);

                    eventLog.save();

                    eventLog.submit();

                    isLoading = false;
                }

                @Override
                public void onErrorResponse(MFRpcRequest failedRequest, MFResponseError error) {

                    hideProgressWheel(true);

                    // Error code 1013 with no credential left sends the user to login. Otherwise
                    // an error card appears only when a stored user exists without metadata, which
                    // is when nothing has been rendered yet. If the card was already filled it
                    // stays, and only the event is logged. A retry button is offered for every
                    // code except 1008, and it calls loadDataFRomServer again.
                    if (error.getCode() == 1013 && !hasLegendCredential()) {
                        showLoginFlashMessage();
                        callLogin();
                    } else {
                        AppUser realmObject = getLegendUser();
                        if (realmObject != null && realmObject.getMetaData() == null) {
                            flashMessage.setTitleText(error.getTitle());
                            flashMessage.setSubTitleText(error.getDescription());

                            flashMessage.hideButton();
                            if (error.getCode() != 1008) {
                                flashMessage.setReTryButtonText(getString(R.string.re_try));
                                flashMessage.showButtonIcon();

                                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                    @Override
                                    public void onClicked(FlashMessage view) {
                                        try {
                                            flashMessage.hide(true);
                                            loadDataFRomServer();
                                        } catch (Exception e) {
                                        }
                                        flashMessage.hide(true);
                                    }
                                });
                            }

                            flashMessage.present();
                        }
                    }

                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) failedRequest);
                    eventLog.setApiError(error);

                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CURRENT_CONTACT_FAILURE.getValue());
                    eventLog.addHeaderParam("sourceId", null);

                    eventLog.addApiParam("duration", failedRequest.getExecutionTime());
                    eventLog.addApiParam("url", failedRequest.getUrl());

                    eventLog.save();

                    eventLog.submit();

                    isLoading = false;
                }
            });

            // 0 = GET
            legendCurrentContactRequest.setRequestMethod(0);
            legendCurrentContactRequest.providerId = getModule().getProviderIdAsString();
            legendCurrentContactRequest.fire();
        } catch (NullPointerException exception) {
        }
    }


    /**
     * Presents the login prompt whose button calls callLogin. Any exception while building the
     * prompt or from callLogin is ignored.
     */
    public void showLoginFlashMessage() {
        try {

            flashMessage.setTitleText(getString(R.string.legend_membership_card_login_info));
            flashMessage.setButtonText(getString(R.string.legend_membership_card_login));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage view) {
                    try {
                        callLogin();
                    } catch (Exception e) {
                    }
                }
            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        } catch (Exception ex) {
        }
    }

    /**
     * After a successful login the prompt is hidden, the wheel is shown, and the card is reloaded
     * from storage and then from the server.
     */
    @Override
    public void loginDidCompleted(AppUser appUser) {
        super.loginDidCompleted(appUser);

        flashMessage.hide(false);
        showProgressWheel();

        loadRealmData();

        loadDataFRomServer();
    }


    /**
     * A failed login brings the login prompt back so the user can try again.
     */
    @Override
    public void loginDidFailed() {
        super.loginDidFailed();
        showLoginFlashMessage();
    }
}
