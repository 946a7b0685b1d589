/*
 * Shows the current Legend cart in a pull-to-refresh list and lets the user remove items, open an
 * item's details, and pay for or confirm the order. loadFromServer stores the fetched cart in the
 * shared cart field, fills the adapter or shows an empty or error flash message, then calls
 * updateEvents to set up the pay button. A successful remove, a completed login and the retry
 * button each call loadFromServer again. Removing, checking out and confirming all read
 * cart.getId() or cart.getTotalPrice(), so they expect a cart to have been loaded. After each
 * server call, success or failure, a KinesisEventLog record is built from the request's timing and
 * URL, then saved and submitted.
 */
package com.albelix.legend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.albelix.config.Config;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.legend.adapter.LegendCartListAdapter;
import com.albelix.legend.api.ConfirmOrderApi;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.api.LegendRemoveCartItemRequest;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.OrderItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.parceler.Parcels;

public class LegendCartListActivity extends LegendBaseActivity implements LegendCartListAdapter.LegendCartListInterface {

    public static final int REQUEST_FOR_CART = 32;
    RecyclerView recyclerView;
    LegendCartListAdapter adapter;
    ArrayList<OrderItem> list = new ArrayList<>();

    /**
     * Intent extra key; onCreate stores its string value in reservationId.
     */
    public static final String GS_LIST_RESERVATION_ITEM_PARCEL_KEY = "GS_LIST_RESERVATION_ITEM_PARCEL_KEY";
    private String reservationId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    /**
     * Holds the last cart returned by LegendCreateCart and stays null until a fetch returns one. A
     * failed fetch does not reset it, so removing and checking out keep using the cart loaded
     * before. updateEvents hides the pay button while it is null.
     */
    private LegendCart cart = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legend_cart_list_activity);
        setTitle(getString((R.string.legend_cart_header)));
        this.reservationId = this.getIntent().getStringExtra(GS_LIST_RESERVATION_ITEM_PARCEL_KEY);

        ActionBarUtils.setActionBar(this, true);
        updateActionBar();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports remove and detail taps through legendCartListInterface, which is set
        // to this activity on the next line, so they reach didClickOnRemove and didClickOnDetail.
        adapter = new LegendCartListAdapter((LegendModule) module, this);
        adapter.legendCartListInterface = this;
        recyclerView.setAdapter(adapter);

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer();
            }
        });
        // post queues the call on the view's message queue, so the spinner is switched on after
        // the current setup code has run. It stays on until a fetch callback turns it off.
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        updateRefreshColor(swipeRefreshLayout);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button payButton = (Button) findViewById(R.id.pay_button);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // didClickCheckoutButton never reads its View argument, so null is passed.
                didClickCheckoutButton(null);
            }
        });

        // Starts the first fetch, which is covered by the spinner posted above.
        loadFromServer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 23 the cart is fetched again only when GSBus reports that the bookings
        // list needs updating. Otherwise the current rows are kept.
        if(requestCode==23){
            if(GSBus.getInstance().isNeedToUpdateBookingsList()) {
                swipeRefreshLayout.setRefreshing(true);
                loadFromServer();
            }
        }

        // Request code 22 is the payment screen started by didClickCheckoutButton. A RESULT_OK
        // from it is passed on to this activity's caller and the cart screen closes. Any other
        // result leaves the cart open.
        if (requestCode == 22) {
            if (resultCode == RESULT_OK) {
                Intent output = new Intent();
                setResult(RESULT_OK, output);
                finish();
            }
        }
    }

    private void loadFromServer(){
        // Fetches the cart for this module's provider from the Legend base URL. The request is
        // only built here. It is sent by fire() at the end of the method, after providerId has
        // been set.
        LegendCreateCart legendCreateCart = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(), new MFRpcRequest.Listener<LegendCart>(){
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, LegendCart object) {
                cart = object;
                // A null cart, or one with no items, counts as empty. In that case setData is not
                // called, so the adapter keeps its earlier rows and the empty-cart flash message
                // is shown over them.
                if(cart!=null && cart.getItems().size()>0) {
                    adapter.setData(cart.getItems());
                    swipeRefreshLayout.setRefreshing(false);
                }else{
                    flashMessage.setTitleText(getString(R.string.your_cart_is_empty));
                    // The same flashMessage view is reused for error and login messages. Clearing
                    // the subtitle and hiding the button here removes anything those messages left
                    // behind.
                    flashMessage.setSubTitleText("");
                    flashMessage.hideButton();
                    flashMessage.setIcon(R.drawable.empty_cart);
                    flashMessage.present();
                }

                // Runs on both the empty and the filled path, so the pay button always matches the
                // cart that was just received.
                updateEvents();

                // Log Server Event
               KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
               eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_FETCH_CART_SUCCESS.getValue());
               eventLog.addHeaderParam("sourceId", null);
               // cartId and price are logged only when a cart came back. sourceId is logged as
               // null on every fetch.
               if(cart != null) {
                   eventLog.addHeaderParam("cartId", cart.getId());
                   // At most four decimals are kept, so 12.345678 is logged as 12.3457.
                   // Double.valueOf parses the formatted text, so it is formatted with US
                   // symbols to keep a '.' decimal separator.
                   DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
                   eventLog.addHeaderParam("price", Double.valueOf(df.format(cart.getTotalPrice())));
               }
               eventLog.addApiParam("duration",rpcRequest.getExecutionTime());
               eventLog.addApiParam("url", rpcRequest.getUrl());
               eventLog.addApiParam("success", true);
               // The success status is always logged as 200. It is not read from the response.
               eventLog.addApiParam("httpStatus", 200);
               eventLog.save();
               eventLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                // Clears the rows on any fetch error. The cart field is left unchanged, so
                // updateEvents below still bases the pay button on the last cart that loaded.
                adapter.setData(null);
                updateEvents();

                // 1013: login required
                if(error.getCode() == 1013) {
                    showLoginFlashMessage();
                }else {
                    // Only the non-login branch stops the spinner here. On a login error, the
                    // spinner is stopped once login completes or fails.
                    swipeRefreshLayout.setRefreshing(false);
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());

                    // Every error code except 1005 gets a retry button that turns the spinner back
                    // on, fetches again and hides the message. For 1005 the title and description
                    // are shown without setting a retry action.
                    if (error.getCode() != 1005) {
                        flashMessage.setReTryButtonText("Try again");
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage flashMessageView) {
                                swipeRefreshLayout.setRefreshing(true);
                                loadFromServer();
                                flashMessage.hide(true);
                            }
                        });
                    }

                    flashMessage.present();
                }

                // Log Server Event
                KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
                eventLog.setApiError(error);
                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_FETCH_CART_FAILURE.getValue());
                eventLog.addHeaderParam("sourceId", null);
                eventLog.addApiParam("duration",rpcRequest.getExecutionTime());
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.save();
                eventLog.submit();
            }
        });

        // providerId has to be set before fire(). The remove and confirm requests below are also
        // sent with the module's provider id.
        legendCreateCart.providerId = getModule().getProviderIdAsString();
        legendCreateCart.fire();
    }

    /**
     * Sets up the pay button from cart. It is hidden when there is no cart or the cart has no
     * items. Otherwise it is visible, with the pay text when the total is above zero and the
     * checkout text when it is not. For example, a total of 12.5 shows the pay text and a total of
     * 0 shows the checkout text, matching the two branches of didClickCheckoutButton.
     */
    private void updateEvents() {
        Button payButton = (Button) findViewById(R.id.pay_button);

        if(cart==null){
            payButton.setVisibility(View.INVISIBLE);
            return;
        }

        if(cart != null) {
            if (cart.getTotalPrice() > 0) {
                payButton.setText(getString(R.string.legend_pay_text));
            } else {
                payButton.setText(getString(R.string.legend_checkout_text));
            }
            if(cart.getItems().size() == 0){
                payButton.setVisibility(View.INVISIBLE);
            }else{
                payButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loginDidCompleted(AppUser appUser) {
        super.loginDidCompleted(appUser);
        invalidateOptionsMenu();

        flashMessage.hide(true);
        hideProgressWheel(true);

        loadFromServer();
    }

    @Override
    public void loginDidFailed() {
        super.loginDidFailed();

        hideProgressWheel(true);
        swipeRefreshLayout.setRefreshing(false);
        showLoginFlashMessage();
    }

    @Override
    public void didClickOnRemove(final OrderItem orderItem) {
        showProgressWheel();
        final LegendRemoveCartItemRequest legendRemoveCartItemRequest = new LegendRemoveCartItemRequest(Config.getInstance().getLegendBaseUrl(), cart.getId(), orderItem.getId(), new MFRpcRequest.Listener<LegendRemoveCartItemRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, LegendRemoveCartItemRequest object) {
                // Dropping the row here updates the list at once. The following loadFromServer
                // then replaces the rows with the cart the server returns.
                adapter.removeItem(orderItem);
                loadFromServer();

                // Flags the bookings list for refresh and sets RESULT_OK right away, so the caller
                // gets RESULT_OK even if the user leaves with back instead of paying.
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                Intent output = new Intent();
                setResult(RESULT_OK, output);

                hideProgressWheel(true);
                // Informational dialog. Its OK button only dismisses it.
                new AlertDialog.Builder(LegendCartListActivity.this)
                        .setTitle(R.string.legend_remove_order_item_success_title)
                        .setMessage(R.string.legend_remove_order_item_success_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                // Log Server Event
                KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_CART_SUCCESS.getValue());
                eventLog.addHeaderParam("cartId", cart.getId());
                // For remove events, sourceId is the id of the removed order item.
                eventLog.addHeaderParam("sourceId", orderItem.getId());
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.addApiParam("duration",rpcRequest.getExecutionTime());
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.addApiParam("success", true);
                eventLog.addApiParam("httpStatus", 200);
                eventLog.save();
                eventLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                // On code 1013 the progress wheel is hidden by showLoginFlashMessage. Any other
                // error hides it here and shows the server's title and description in a dialog.
                if(error.getCode() == 1013) {
                    showLoginFlashMessage();
                }else {
                    hideProgressWheel(true);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LegendCartListActivity.this);
                    alertDialog.setTitle(error.getTitle());
                    alertDialog.setMessage(error.getDescription());
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }

                // Log Server Event
                KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
                eventLog.setApiError(error);
                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_CART_ERROR.getValue());
                eventLog.addHeaderParam("cartId", cart.getId());
                eventLog.addHeaderParam("sourceId", orderItem.getId());
                eventLog.addApiParam("duration",rpcRequest.getExecutionTime());
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.save();
                eventLog.submit();
            }
        });
        legendRemoveCartItemRequest.providerId = getModule().getProviderIdAsString();
        legendRemoveCartItemRequest.fire();
    }

    @Override
    public void didClickOnDetail(OrderItem orderItem) {
        Intent intent = new Intent(this, LegendActivityScheduleDetails.class);
        // Parcels.wrap is passed the module's runtime class, so the wrapper for that concrete
        // class is used rather than the declared field type.
        Parcelable wrappedModuleParcelable = Parcels.wrap(this.module.getClass(),this.module);
        intent.putExtra("Module_PARCEL_KEY", wrappedModuleParcelable);

        if(orderItem.getItemType() != null && orderItem.getItemType().equals("FacilityUse")) {
            intent.putExtra("detail_view_article_id", orderItem.getReservationId());
            intent.putExtra("from", LegendActivityScheduleDetails.CalledFrom.CAET_LIST);
            intent.putExtra("LE_DETAIL_TYPE_PARCEL_KEY", LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
        }else {
            intent.putExtra("detail_view_article_id", orderItem.getItemId());
            intent.putExtra("LE_DETAIL_TYPE_PARCEL_KEY", LegendActivityScheduleDetails.BookableItemType.CLASS);
        }
        startActivity(intent);
    }

    /**
     * Picks payment or direct confirmation from the cart total. A total above zero opens
     * LegendPaymentActivity with request code 22, whose result onActivityResult handles. A total
     * of zero or less confirms the order here. It reads cart without a null check. updateEvents
     * hides the pay button while cart is null.
     */
    public void didClickCheckoutButton(View view) {
        if(cart.getTotalPrice() > 0) {
            Intent intent = new Intent(this,LegendPaymentActivity.class);
            updateCommonExtras(intent);
            startActivityForResult(intent, 22);
        }else{

            // On API level 19 or lower, a free cart is not confirmed and the tap has no effect.
            if(android.os.Build.VERSION.SDK_INT <= 19)return;
            confirmOrder();
        }
    }

    /**
     * Sends ConfirmOrderApi for the loaded cart with orderStatus set to "Active". On success it
     * flags the bookings list for refresh. A dialog that cannot be cancelled then waits for OK,
     * which returns RESULT_OK to the caller and closes this screen.
     */
    private void confirmOrder() {
        showProgressWheel();
        ConfirmOrderApi confirmOrderApi = new ConfirmOrderApi(Config.getInstance().getLegendBaseUrl(), cart.getId(), new MFRpcRequest.Listener<ConfirmOrderApi>() {
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, ConfirmOrderApi object) {
                hideProgressWheel(true);

                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);

                new AlertDialog.Builder(LegendCartListActivity.this)
                        .setTitle(getString(R.string.legend_place_order_success_title))
                        .setMessage(getString(R.string.legend_place_order_success_message))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent output = new Intent();
                                setResult(RESULT_OK, output);
                                finish();
                            }
                        }).setCancelable(false)
                        .show();

                // Log Server Event
                KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_SUCCESS.getValue());
                if(cart != null) {
                    eventLog.addHeaderParam("sourceId", cart.getId());
                    DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
                    eventLog.addHeaderParam("price", Double.valueOf(df.format(cart.getTotalPrice())));
                    eventLog.addHeaderParam("cartItemsCount", cart.getItems().size());
                }
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.addApiParam("duration",rpcRequest.getExecutionTime());
                eventLog.addApiParam("success", true);
                eventLog.addApiParam("httpStatus", 200);
                eventLog.save();
                eventLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                hideProgressWheel(true);

                // On code 1013 the login prompt is shown, and the error dialog below still opens
                // on top of it.
                if(error.getCode() == 1013) {
                    showLoginFlashMessage();
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(LegendCartListActivity.this);
                alertDialog.setTitle(error.getTitle());
                alertDialog.setMessage(error.getDescription());
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();

                // Log Server Event
                KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) rpcRequest);
                eventLog.setApiError(error);
                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_FAILURE.getValue());
                if(cart != null) {
                    eventLog.addHeaderParam("sourceId", cart.getId());
                    DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
                    eventLog.addHeaderParam("price", Double.valueOf(df.format(cart.getTotalPrice())));
                    eventLog.addHeaderParam("cartItemsCount", cart.getItems().size());
                }
                eventLog.addApiParam("duration", rpcRequest.getExecutionTime());
                eventLog.addApiParam("url", rpcRequest.getUrl());
                eventLog.save();
                eventLog.submit();
            }
        });

        // Request parameters and providerId must be in place before fire() sends the request.
        confirmOrderApi.addParam("orderStatus", "Active");
        confirmOrderApi.providerId = getModule().getProviderIdAsString();
        confirmOrderApi.fire();
    }

    /**
     * Replaces whatever the flash message shows with a login prompt whose button calls callLogin.
     * It also flags the bookings list for refresh. Any exception thrown while the message is being
     * set up or shown is caught and ignored, so a failure here leaves the screen as it was.
     */
    public void showLoginFlashMessage(){
        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
        hideProgressWheel(false);
        flashMessage.hide(false);
        try {
            flashMessage.setTitleText(getString(R.string.legend_cart_not_logged_in_error_description));
            flashMessage.setButtonText(getString(R.string.gs_activity_login_title));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessageView) {
                    try {
                        // An exception from callLogin is dropped, and the code below still runs.
                        callLogin();
                    } catch (Exception e) {
                    }
                    // On API level 19 or lower the prompt stays visible after the login call. On
                    // higher levels it is hidden.
                    if(android.os.Build.VERSION.SDK_INT <= 19)return;
                    flashMessage.hide(true);
                    return;
                }
            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        }catch (Exception e){
        }
    }
}
