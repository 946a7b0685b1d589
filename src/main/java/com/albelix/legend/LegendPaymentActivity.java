/*
 * Runs the checkout step for a Legend cart: it creates the cart, loads the user's saved payment
 * cards, charges the chosen card and then shows a success dialog. Each step is a PendingTask that
 * triggerPendingTask dispatches, and each network success handler sets the next task and calls the
 * dispatcher again. This chains FetchCart, GetPaymentCards and, after payment of a single-item
 * cart, GetSession. The cart, the card list and the pending task are shared fields, so a login
 * prompt or a retry button can rerun whichever step was interrupted. Every request logs a success
 * or failure event with its URL and duration.
 */
package com.albelix.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albelix.config.Config;
import com.albelix.legend.adapter.LegendPaymentCardListAdapter;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.api.LegendGetNewCardUrlRequest;
import com.albelix.legend.api.LegendGetPaymentCards;
import com.albelix.legend.api.LegendGetSingleItem;
import com.albelix.legend.api.LegendPayOrder;
import com.albelix.legend.api.LegendPaymentCardRemoveApi;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.legend.modal.OrderItem;
import com.albelix.legend.modal.PaymentCard;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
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

/**
 * Implements the card list adapter's callbacks for adding and removing cards. Both callbacks go
 * through the same pending-task dispatcher as the network steps, so they also get the login check.
 */
public class LegendPaymentActivity extends LegendBaseActivity implements LegendPaymentCardListAdapter.LegendPaymentInterface {

    /**
     * Stays null until createCart succeeds. updateView hides the price and button group while it
     * is null, which keeps the pay button out of reach before a cart id exists for payOrder.
     */
    private LegendCart cart = null;
    LegendPaymentCardListAdapter adapter;
    /**
     * Holds the server's cards followed by one extra PaymentCard whose id is "-1". It is replaced
     * by a new list on each successful load. payOrder reads the isSelected flags on these entries.
     */
    ArrayList<PaymentCard> list = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Set by payOrder on each pay attempt and read again by the payment callbacks when they log
     * the card id.
     */
    PaymentCard selectedCard;

    /**
     * Intent extra key; onCreate reads reservationId from it.
     */
    public static final String GS_LIST_RESERVATION_ITEM_PARCEL_KEY = "GS_LIST_RESERVATION_ITEM_PARCEL_KEY";
    private String reservationId;
    private FlashMessage flashMessage;
    /**
     * The step the dispatcher runs next. It is left in place after a call, so a retry button, a
     * completed login or a refresh reruns that same step.
     */
    private PendingTask pendingTask = PendingTask.None;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Adapter row index of the card the user asked to delete. A null value means no removal is
     * pending, and the removeCard branch of the dispatcher then does nothing.
     */
    private Integer reqToDeleteCardRow;

    public static final int REQUEST_FOR_PAYMENT = 22;
    /**
     * Request code for the add-card web view; onActivityResult reloads the card list when it comes
     * back.
     */
    public static final int REQUEST_FOR_NEWCARD = 23;


    /**
     * Each value maps to one branch of triggerPendingTask; None is a no-op used to stop a step.
     */
    public enum PendingTask {
        FetchCart,
        addNewcCard,
        GetPaymentCards,
        DoPayment,
        GetSession,
        removeCard,

        None
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_payment_cards_list_activity);
        setTitle(getString(R.string.legend_payment_header));

        // Read once here; a missing extra leaves it null.
        reservationId = getIntent().getStringExtra(GS_LIST_RESERVATION_ITEM_PARCEL_KEY);

        ActionBarUtils.setActionBar(this, true);

        updateActionBar();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the module and this activity, and this activity is also set as its
        // legendPaymentInterface so row actions call back into didClickOnAddNewCard and
        // didClickOnRemoveCard.
        adapter = new LegendPaymentCardListAdapter((LegendModule)module, this);
        adapter.legendPaymentInterface = this;
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        // Pull to refresh reloads only the card list; the cart already fetched is kept.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                pendingTask = PendingTask.GetPaymentCards;

                triggerPendingTask();

            }
        });

        // Posted so the indicator is turned on after the layout is attached. It stays on until a
        // cart or card request succeeds or fails and clears it.
        swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
        );


        updateRefreshColor(swipeRefreshLayout);

        flashMessage = (FlashMessage) this.findViewById(R.id.flash_message);

        Button payButton = (Button) this.findViewById(R.id.pay_button);
        // Every tap goes through the dispatcher, so a user without credentials is sent to login
        // first and the payment is retried after login completes.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingTask = PendingTask.DoPayment;
                triggerPendingTask();
            }
        });

        // lock portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Starts the chain: cart, then cards. Nothing else loads until the cart request returns.
        pendingTask = PendingTask.FetchCart;
        triggerPendingTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads cards whatever the result code is, because the web view gives no signal of
        // whether a card was really saved. Code execution then continues into the switch, where
        // this request code takes the default branch.
        if (requestCode == REQUEST_FOR_NEWCARD) {
            swipeRefreshLayout.setRefreshing(true);
            pendingTask = PendingTask.GetPaymentCards;
            triggerPendingTask();
        }
        // Results for request codes 25 and 26 log a share or calendar event respectively and close
        // this screen.
        switch (requestCode) {

            case 25:
                sendSuccessShareEvent();
                finish();
                break;
            case 26:
                sendSuccessCalenderEvent();

                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Central dispatcher for the pending step. Without a Legend credential it shows the login
     * banner and opens login instead, and it leaves pendingTask untouched so loginDidCompleted can
     * resume the same step.
     */
    private void triggerPendingTask() {
        if (!hasLegendCredential()) {
            showLoginFlashMessage();
            callLogin();
            return;
        }

        switch (pendingTask) {
            case FetchCart:
                createCart();
                break;

            case addNewcCard:
                addNewCard();
                break;

            case GetPaymentCards:
                loadPaymentCardsServer();
                break;

            case DoPayment:
                payOrder();
                break;

            // GetSession is set only after a successful single-item payment; it fetches that
            // item's details for the options dialog.
            case GetSession:
                showProgressWheel();
                getScheduleItem();
                break;

            case removeCard:
                // Guards against a removal request whose row was already cleared.
                if (reqToDeleteCardRow!=null){
                    showProgressWheel();
                    removeCard();
                }
                break;
            case None:
                break;
        }

    }


    /**
     * Creates or fetches the cart for this provider. On success it stores the cart and chains to
     * loading payment cards. On failure it stops both spinners and shows the error in the flash
     * banner.
     */
    private void createCart() {
        LegendCreateCart cartFetchRequest = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(),
                new MFRpcRequest.Listener<LegendCart>() {
                    @Override
                    public void onSuccessResponse(MFRpcRequest request, LegendCart result) {
                        // Stored before the next step runs, because loadPaymentCardsServer's
                        // logging and updateView both read the cart. The options menu is rebuilt
                        // so it reflects the new cart.
                        cart = result;
                        // move to next step
                        pendingTask = PendingTask.GetPaymentCards;
                        triggerPendingTask();
                        invalidateOptionsMenu();

                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_FETCH_CART_SUCCESS.getValue());
                        eventLog.addHeaderParam("sourceId", null);

                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("duration", request.getExecutionTime());
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("success", true);
                        eventLog.addApiParam("httpStatus", 200);

                        eventLog.save();
                        eventLog.submit();
                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {
                        hideProgressWheel(true);
                        swipeRefreshLayout.setRefreshing(false);
                        // Error code 1013 opens login; the banner below is still filled and shown
                        // in that case.
                        if (error.getCode() == 1013) {
                            callLogin();
                        }
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        // Code 1005 gets the banner without a retry button. Any other code gets a
                        // "Try again" button that reruns pendingTask, which is still FetchCart at
                        // this point.
                        if (error.getCode() != 1005) {
                            flashMessage.setReTryButtonText("Try again");
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage message) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    flashMessage.hide(true);
                                    triggerPendingTask();
                                }
                            });
                        }
                        flashMessage.present();

                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) errorRequest);

                        eventLog.setApiError(error);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_FETCH_CART_FAILURE.getValue());
                        eventLog.addHeaderParam("sourceId", null);


                        eventLog.addApiParam("duration", errorRequest.getExecutionTime());
                        eventLog.addApiParam("url", errorRequest.getUrl());

                        eventLog.save();
                        eventLog.submit();
                    }
                }

        );
        // The provider id must be set before fire(); the same pattern is used for every request in
        // this class.
        cartFetchRequest.providerId = getModule().getProviderIdAsString();
        cartFetchRequest.fire();
    }


    /**
     * Loads the saved cards, updates the info text, appends the "-1" row and redraws through
     * updateView. On error it still shows the "-1" row so the list is never blank.
     */
    private void loadPaymentCardsServer() {
        LegendModule moduleObj = (LegendModule) getModule();
        LegendGetPaymentCards getPaymentsCards = new LegendGetPaymentCards(Config.getInstance().getLegendBaseUrl(),
                new MFRpcRequest.Listener<ArrayList<PaymentCard>>() {
                    @Override
                    public void onSuccessResponse(MFRpcRequest request, ArrayList<PaymentCard> result) {
                        list = result;
                        TextView textView = findViewById(R.id.info_text);
                        // The info text is chosen from the server's count before the "-1" row is
                        // appended.
                        if (list.size() == 0) {
                            textView.setText(getString(R.string.payment_page_info_no_card_text));
                        } else {
                            textView.setText(getString(R.string.payment_page_info_header));
                        }
                        // A lone saved card is preselected so the user can pay without tapping it.
                        // For example, a result of [A] becomes [A (selected), "-1" row], two rows
                        // in total.
                        if (list.size() == 1) {
                            list.get(0).isSelected = true;
                        }
                        // Appended after the count checks above, so it never affects the no-card
                        // text or the preselection.
                        PaymentCard paymentCardObj = new PaymentCard();
                        paymentCardObj.setId("-1");
                        list.add(paymentCardObj);
                        if (list.size() > 0) {
                            swipeRefreshLayout.setRefreshing(false);
                            updateView();
                        }
                        ViewGroup viewGroup = findViewById(R.id.title_card_view);
                        viewGroup.setVisibility(View.VISIBLE);

                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_GET_PAYMENT_CARD_SSUCCESS.getValue());
                        // cart can still be null when cards are loaded by a pull-to-refresh before
                        // the cart request succeeds, so the cart fields are added only when it is
                        // present.
                        if (cart!=null) {
                            eventLog.addHeaderParam("sourceId", cart.getId());
                            // Rounds the total to at most four decimals with a dot separator so
                            // Double.valueOf can parse it under any device locale; for example
                            // 12.345678 becomes "12.3457" and then 12.3457.
                            eventLog.addHeaderParam("price", Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(cart.getTotalPrice())));
                        }
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("duration", request.getExecutionTime());
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("success", true);
                        eventLog.addApiParam("httpStatus", 200);

                        eventLog.save();
                        eventLog.submit();

                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {
                        // The list is reset to just the "-1" row and pushed to the adapter, so
                        // previously shown cards disappear on error.
                        list.clear();
                        PaymentCard paymentCardObj = new PaymentCard();
                        paymentCardObj.setId("-1");
                        list.add(paymentCardObj);
                        adapter.setData(list);
                        updateView();
                        int code = error.getCode();
                        swipeRefreshLayout.setRefreshing(false);
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());

                        // Unlike createCart, the banner is presented only for codes other than
                        // 1005. For 1005 only the list and spinner are updated.
                        if (error.getCode() != 1005) {
                            flashMessage.setReTryButtonText("Try again");
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage message) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    flashMessage.hide(true);
                                    triggerPendingTask();
                                }
                            });
                            flashMessage.present();
                        }

                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) errorRequest);

                        eventLog.setApiError(error);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_GET_PAYMENT_CARDS_FAILURE.getValue());
                        if (cart!=null) {
                            eventLog.addHeaderParam("sourceId", cart.getId());
                            eventLog.addHeaderParam("price", Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(cart.getTotalPrice())));
                        }

                        eventLog.addApiParam("duration", errorRequest.getExecutionTime());
                        eventLog.addApiParam("url", errorRequest.getUrl());

                        eventLog.save();
                        eventLog.submit();
                    }
                }

        );
        getPaymentsCards.providerId = getModule().getProviderIdAsString();
        getPaymentsCards.fire();
    }


    /**
     * Finds the selected card, checks that it has a CVV and sends the payment for the full cart
     * total. Missing selection or CVV only shows a toast. The request object is built in both of
     * those cases but never fired.
     */
    private void payOrder() {
        selectedCard = null;

        // The loop does not break, so if several cards are flagged as selected, the last flagged
        // one in the list is used.
        for (PaymentCard card : list) {
            if (card.isSelected) {
                selectedCard = card;

            }
        }

        // Dereferences cart directly. This relies on the pay button being reachable only after
        // updateView has seen a non-null cart.
        LegendPayOrder request = new LegendPayOrder(Config.getInstance().getLegendBaseUrl(), cart.getId(),
                new MFRpcRequest.Listener<LegendPayOrder>() {
                    @Override
                    public void onSuccessResponse(MFRpcRequest request, LegendPayOrder response) {
                        // Flags the bookings list for refresh elsewhere and sets RESULT_OK now, so
                        // the caller sees success however this screen is later closed.
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                        hideProgressWheel(true);
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        // A single-item cart fetches that item's details to offer share and
                        // calendar options. Larger carts go straight to the plain confirmation
                        // dialog, which closes the screen.
                        if (cart.getItems().size() == 1) {
                            pendingTask = PendingTask.GetSession;
                            triggerPendingTask();
                        }else{
                            showConfirmOrderPopUp();
                        }
                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_PAYMENT_SUCCESS.getValue());
                        eventLog.addHeaderParam("cardId", selectedCard.getId());
                        if (cart!=null) {
                            eventLog.addHeaderParam("sourceId", cart.getId());
                            eventLog.addHeaderParam("price", Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(cart.getTotalPrice())));
                            eventLog.addHeaderParam("cartItemsCount", cart.getItems().size());
                        }

                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("duration", request.getExecutionTime());
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("success", true);
                        eventLog.addApiParam("httpStatus", 200);

                        eventLog.save();
                        eventLog.submit();
                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {

                        hideProgressWheel(true);
                        // Error code 1013 sends the user to login. Any other error is shown in a
                        // dialog whose OK button only dismisses it. The failure is logged in both
                        // cases.
                        if (error.getCode() == 1013) {
                            callLogin();
                        } else {
                            new AlertDialog.Builder(LegendPaymentActivity.this)
                                    .setTitle(error.getTitle())
                                    .setMessage(error.getDescription())
                                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) errorRequest);

                        eventLog.setApiError(error);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_PAYMENT_FAILURE.getValue());
                        if (cart!=null) {
                            eventLog.addHeaderParam("sourceId", cart.getId());
                            eventLog.addHeaderParam("price", Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(cart.getTotalPrice())));
                            eventLog.addHeaderParam("cartItemsCount", cart.getItems().size());
                        }
                        eventLog.addHeaderParam("cardId", selectedCard.getId());


                        eventLog.addApiParam("duration", errorRequest.getExecutionTime());
                        eventLog.addApiParam("url", errorRequest.getUrl());

                        eventLog.save();
                        eventLog.submit();
                    }
                });

        request.providerId = getModule().getProviderIdAsString();
        String cvv = null;
        if (selectedCard != null) {

            // An empty CVV string is treated the same as a missing one.
            if (selectedCard.getCvvCode() != null && selectedCard.getCvvCode().length() > 0) {

                cvv = selectedCard.getCvvCode();
            }
            request.addParam("identifier", selectedCard.getId());

            // Only with a CVV are the security code, amount and progress wheel applied and the
            // request fired. Without one, the user gets the CVV toast and no network call is made.
            if (cvv != null) {

                request.addParam("securityCode", cvv);
                showProgressWheel();
                request.setRequestMethod(1);
                // The amount uses the same four-decimal, dot-separated rounding as the logs, so a
                // total of 20.0 is sent as 20.0.
                request.addParam("amount", Double.valueOf(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(cart.getTotalPrice())));
                request.providerId = getModule().getProviderIdAsString();
                request.fire();
                // Hides the soft keyboard from whichever view holds focus after the request is
                // sent.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.legend_please_enter_cvv_number_message), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else {
            Toast toast = Toast.makeText(this, getString(R.string.legend_please_select_card_message), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


    }

    /**
     * Pushes list to the adapter and sets the visibility of the header, the price and the pay
     * button from the current cart and list. It is called after every card load or load failure.
     */
    private void updateView() {
        adapter.setData(this.list);
        ViewGroup viewGroup = findViewById(R.id.title_card_view);
        ViewGroup bttonViewGroup = findViewById(R.id.button_group);
        Button payButton = findViewById(R.id.pay_button);
        // INVISIBLE rather than GONE keeps the layout space reserved while there is no cart.
        if (cart != null) {

            viewGroup.setVisibility(View.VISIBLE);
            bttonViewGroup.setVisibility(View.VISIBLE);
            TextView totalPrice = findViewById(R.id.total_price);
            totalPrice.setText(cart.getTotalPriceToDisplay());
        } else {

            viewGroup.setVisibility(View.INVISIBLE);
            bttonViewGroup.setVisibility(View.INVISIBLE);
        }

        // The pay button is disabled and drawn at half opacity when the list's single row has id
        // "-1". Otherwise it is enabled at full opacity.
        if (list.size() == 1 && list.get(0).getId() == "-1") {
            payButton.setEnabled(false);
            payButton.setAlpha(0.5f);

        } else {
            payButton.setEnabled(true);
            payButton.setAlpha(1.0f);
        }

    }


    /**
     * Asks the server for a hosted add-card page and opens it in the app's web view. Returning
     * from that page triggers a card reload through onActivityResult.
     */
    public void addNewCard() {
        LegendGetNewCardUrlRequest addCardUrlRequest = new LegendGetNewCardUrlRequest(Config.getInstance().getLegendBaseUrl(),
                new MFRpcRequest.Listener<String>() {
                    @Override
                    public void onSuccessResponse(MFRpcRequest request, String url) {
                        hideProgressWheel(true);
                        // The web view opens only for a non-null, non-empty URL. Otherwise the
                        // call is only logged, and the user sees nothing.
                        if (url != null) {
                            if (!url.isEmpty()) {
                                if (url.length() > 0) {
                                    Intent intent = new Intent(LegendPaymentActivity.this, ActivityWebView.class);
                                    WebModule moduleObj = new WebModule();
                                    moduleObj.setName("Add New card");
                                    moduleObj.setWebViewUrl(url);
                                    // The page URL and the title travel to ActivityWebView as a
                                    // Parceler-wrapped WebModule under the "Module_PARCEL_KEY"
                                    // extra.
                                    intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, moduleObj));
                                    startActivityForResult(intent, REQUEST_FOR_NEWCARD);
                                }
                            }
                        }
                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_GET_ADD_NEW_CARD_URL_SUCCESS.getValue());
                        eventLog.addHeaderParam("sourceId", null);

                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("duration", request.getExecutionTime());
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.addApiParam("success", true);
                        eventLog.addApiParam("httpStatus", 200);

                        eventLog.save();
                        eventLog.submit();
                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {
                        hideProgressWheel(true);

                        if (error.getCode() == 1013) {
                            callLogin();
                        } else {
                            new AlertDialog.Builder(LegendPaymentActivity.this)
                                    .setTitle(error.getTitle())
                                    .setMessage(error.getDescription())
                                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                        KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) errorRequest);

                        eventLog.setApiError(error);
                        eventLog.addHeaderParam("eventType",
                                KinesisEventLog.ServerLogEventType.LEGEND_GET_ADD_NEW_CARD_URL_FAILURE.getValue());
                        eventLog.addHeaderParam("sourceId", null);


                        eventLog.addApiParam("duration", errorRequest.getExecutionTime());
                        eventLog.addApiParam("url", errorRequest.getUrl());

                        eventLog.save();
                        eventLog.submit();
                    }
                });

        // Sends the redirect URL, clears the request's root key and sets request method 1 before
        // firing.
        addCardUrlRequest.addParam("redirectUrl", "mfa://closeview");
        addCardUrlRequest.rootKey = null;
        addCardUrlRequest.setRequestMethod(1);
        addCardUrlRequest.providerId = getModule().getProviderIdAsString();
        addCardUrlRequest.fire();
    }

    /**
     * Deletes the card at reqToDeleteCardRow on the server and, on success, removes it from the
     * list and animates the row out. An index at or beyond the list size cancels the step.
     */
    public void removeCard() {
        // The bounds check runs before list.get so a stale row index from the adapter cannot
        // throw. Only the upper bound is tested.
        if (reqToDeleteCardRow < list.size() && list.get(reqToDeleteCardRow) != null) {
            // The card is captured as a final object so the callback removes that exact card even
            // if the list is replaced while the request is in flight.
            final PaymentCard card = list.get(reqToDeleteCardRow);
            LegendPaymentCardRemoveApi paymentCardRemoveApi = new LegendPaymentCardRemoveApi(Config.getInstance().getLegendBaseUrl(),
                    card.getId(), new MFRpcRequest.Listener<MFRpcRequest>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, MFRpcRequest response) {
                    hideProgressWheel(true);
                    list.remove(card);
                    // Notifies the removal at the original row, then marks the rows from there on
                    // as changed so their positions refresh.
                    adapter.notifyItemRemoved(reqToDeleteCardRow);
                    adapter.notifyItemRangeChanged(reqToDeleteCardRow, list.size());


                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                    eventLog.addHeaderParam("eventType",
                            KinesisEventLog.ServerLogEventType.LEGEND_PAYMENT_CARD_REMOVAL_SUCCESS.getValue());
                    eventLog.addHeaderParam("sourceId", null);

                    eventLog.addBodyParam("cardId", card.getId());

                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("success", true);
                    eventLog.addApiParam("httpStatus", 200);

                    eventLog.save();
                    eventLog.submit();

                    // Cleared only on success. After an error the index stays set, and the error
                    // log below reads it again.
                    reqToDeleteCardRow = null;
                }

                @Override
                public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {
                    hideProgressWheel(true);

                    if (error.getCode() == 1013) {
                        callLogin();
                    } else {
                        new AlertDialog.Builder(LegendPaymentActivity.this).setTitle(error.getTitle())
                                .setMessage(error.getDescription())
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) errorRequest);

                    eventLog.setApiError(error);
                    eventLog.addHeaderParam("eventType",
                            KinesisEventLog.ServerLogEventType.LEGEND_PAYMENT_CARD_REMOVAL_FAILURE.getValue());
                    eventLog.addBodyParam("cardId", list.get(reqToDeleteCardRow).getId());
                    eventLog.addHeaderParam("sourceId", null);


                    eventLog.addApiParam("duration", errorRequest.getExecutionTime());
                    eventLog.addApiParam("url", errorRequest.getUrl());

                    eventLog.save();
                    eventLog.submit();
                }
            });
            paymentCardRemoveApi.providerId = getModule().getProviderIdAsString();
            paymentCardRemoveApi.fire();
        } else {
            // Resets the step and hides the progress wheel that the dispatcher showed before
            // calling here.
            pendingTask = PendingTask.None;
            hideProgressWheel(false);
        }
    }

    @Override
    public void didClickOnAddNewCard() {
        // Adding a card goes through the dispatcher so an unauthenticated user is sent to login
        // first.
        pendingTask = PendingTask.addNewcCard;
        triggerPendingTask();
    }

    @Override
    public void didClickOnRemoveCard(int row) {
        pendingTask = PendingTask.removeCard;
        // The row is stored before dispatch because removeCard reads it from the field rather than
        // as an argument.
        reqToDeleteCardRow = row;
        triggerPendingTask();
    }

    /**
     * After a successful login, the banner is hidden, the menu is rebuilt and the interrupted step
     * runs again from pendingTask.
     */
    @Override
    public void loginDidCompleted(AppUser user) {
        super.loginDidCompleted(user);
        flashMessage.hide(true);
        invalidateOptionsMenu();
        triggerPendingTask();
    }

    /**
     * Stops both spinners and leaves the login banner up so the user can try logging in again.
     */
    @Override
    public void loginDidFailed() {
        super.loginDidFailed();
        hideProgressWheel(true);
        swipeRefreshLayout.setRefreshing(false);
        showLoginFlashMessage();
    }


    /**
     * Confirms the payment with wording chosen by item count. Both the OK button and cancelling
     * the dialog call finish, so the screen closes however the dialog is dismissed.
     */
    private void showConfirmOrderPopUp() {

        String message;
        String title = getString(R.string.legend_place_payment_success_title);
        if (cart.getItems().size() > 1) {
            message = getString(R.string.legend_place_payment_multiple_items_success_message);
        }else{
            message = getString(R.string.legend_place_payment_single_item_success_message);

        }


        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();

    }

    /**
     * Fetches schedule details for the first cart item so the success dialog can choose between
     * the activity-slot and generic deep link paths. If the cart is null or empty, or the fetch
     * fails, it falls back to showConfirmOrderPopUp.
     */
    private void getScheduleItem() {
        LegendCart mCart = cart;
        if (mCart!=null && mCart.getItems().size()>0) {
            // Only the first item is used; this path runs only when payOrder saw exactly one item
            // in the cart.
            String itemId = ((OrderItem) mCart.getItems().get(0)).getItemId();

            LegendGetSingleItem listItemsReq = new LegendGetSingleItem(Config.getInstance().getLegendBaseUrl(), itemId, new MFRpcRequest.Listener<LegendScheduleItem>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, LegendScheduleItem response) {
                    // Stored in the inherited scheduleItem field, which the share and calendar
                    // buttons read.
                    scheduleItem = response;
                    showSuccessWithOptionsPopUp(R.string.legend_place_payment_success_title,R.string.legend_place_payment_single_item_success_message);
                    hideProgressWheel(true);
                }

                @Override
                public void onErrorResponse(MFRpcRequest errorRequest, MFResponseError error) {
                    hideProgressWheel(true);
                    showConfirmOrderPopUp();
                }
            });
            listItemsReq.providerId = getModule().getProviderIdAsString();
            listItemsReq.fire();
            // The wheel is shown after fire(); both callbacks hide it.
            showProgressWheel();
        }else{
            showConfirmOrderPopUp();

        }
    }


    /**
     * Shows a dialog offering share, close or add-to-calendar. It is not cancelable, so one of the
     * three buttons must be pressed. Then it restacks the buttons vertically and aligns them
     * right.
     */
    @Override
    public void showSuccessWithOptionsPopUp(int titleId, int messageId) {

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(titleId))
                .setMessage(getString(messageId))
                .setNeutralButton(R.string.activity_booking_share_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Activity-type items use the activity-slot deep link path; anything else,
                        // including a null scheduleItem, uses the generic path.
                        if (scheduleItem!=null && scheduleItem.getBookableItemType()== LegendActivityScheduleDetails.BookableItemType.ACTIVITY){
                            getShareUrl("share", "/legend/createActivitySlotDeepLink");
                        }else{
                            getShareUrl("share", "/legend/createDeepLink");
                        }

                    }
                })
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.legend_add_to_calender, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (scheduleItem.getBookableItemType()== LegendActivityScheduleDetails.BookableItemType.ACTIVITY) {
                            getShareUrl("add_to_calendar", "/legend/createActivitySlotDeepLink");
                        }
                        else {
                            getShareUrl("add_to_calendar", "/legend/createDeepLink");
                        }

                    }
                }).setCancelable(false).create();
        // The dialog must be shown before getButton, because its buttons do not exist until the
        // dialog has been created.
        dialog.show();
        // Each button is restyled in its own try block. If its parent is not a LinearLayout, or
        // its layout params are of another type, the cast throws and only that button keeps its
        // default placement.
        try {
            android.widget.Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout parent = (LinearLayout) buttonPositive.getParent();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            parent.setOrientation(LinearLayout.VERTICAL);
            buttonPositive.setLayoutParams(params);
        }catch (Exception e){
            //do nothing
        }

        try{
            android.widget.Button buttonNegitive = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout parent = (LinearLayout) buttonNegitive.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonNegitive.getLayoutParams();
            parent.setOrientation(LinearLayout.VERTICAL);
            params.gravity = Gravity.RIGHT;
            buttonNegitive.setLayoutParams(params);
        }catch (Exception e){
            //do nothing
        }

        try {
            android.widget.Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout parent = (LinearLayout) buttonNeutral.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonNeutral.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            parent.setOrientation(LinearLayout.VERTICAL);
            buttonNeutral.setLayoutParams(params);
        }catch (Exception e){
            //do nothing
        }
    }

    /**
     * Turns the flash banner into a login prompt: title only, a login button without an icon, and
     * a click handler that starts login. Any exception while building it is swallowed and the
     * banner is not shown.
     */
    public void showLoginFlashMessage() {
        try {
            flashMessage.setTitleText(getString(R.string.legend_payment_not_logged_in_error_title));
            flashMessage.removeSubTitle();
            flashMessage.setButtonText(getString(R.string.gs_activity_login_title));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    // A failure to start login is swallowed so the banner can still be hidden
                    // below.
                    try {
                        callLogin();

                    } catch (Exception e) {
                        //do nothing
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        flashMessage.hide(true);
                    }
                }
            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        } catch (Exception e) {
            //do nothing
        }
    }
}
