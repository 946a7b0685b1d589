/*
 * Shows the detail page for one event. The Event comes either as a parcel in the intent or, when
 * only an id is passed, from an EventTypeDetailRequest. updateView fills the featured image, the
 * title and a "Times" button that opens the schedule list. It also loads an HTML body built from a
 * raw template into a WebView. eventOb, eventId and myWebView are shared across the callbacks, so
 * rendering happens only after eventOb has been set. Opening the page, a failed load and presses
 * of the schedule button are each logged through the Kinesis event logger.
 */
package com.albelix.eventTypeList;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MFWebViewClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.albelix.aws.SLApiClient;
import com.albelix.mfClass.MFActivityScheduleList;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.ServerLogRequest;
import com.albelix.utils.Utils;
import com.albelix.views.MFNetworkImageView;

import java.io.InputStream;

import org.parceler.Parcels;

public class EventTypeDetailActivity extends EventTypeBaseActivity {
    /**
     * Stays null until the intent parcel or a server load supplies it. Menu handling, rendering
     * and logging all branch on it.
     */
    private Event eventOb = null;
    private FlashMessage flashMessage;

    /**
     * Id taken from the intent. It drives the server load and is the fallback "sourceId" in logs
     * when no event id is available.
     */
    private String eventId;

    /**
     * Assigned only inside updateView. It stays null if rendering never reaches that point, which
     * is why the lifecycle methods catch NullPointerException around it.
     */
    WebView myWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_type_detail_activity);
        updateActionBar();
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle("");


        setLogEventType(ServerLogRequest.EventType.NEWS_ARTICLE_VIEW);

        // Holds the parcelled Event when the caller passed one under this key.
        eventOb = (Event) Parcels.unwrap(getIntent().getParcelableExtra("News_PARCEL_KEY"));
        try {
            eventId = getIntent().getStringExtra("detail_view_article_id");
        }
        catch( NullPointerException e){

        }

        // The parcelled event's id is preferred for meta1; otherwise the id from the intent extra
        // is used.
        getSourceInfo().setMeta1(String.valueOf(eventOb == null ? eventId : eventOb.getId()));

        // Three cases. With only an id, the event is fetched from the server. With a parcel, the
        // page is rendered at once and the open is logged without API params. With neither,
        // nothing is rendered.
        if(eventOb == null && eventId != null){
            loadFromServer();
        }else{
            if(eventOb != null){
                updateView();
                sendNewsDetailOpenEvent(null);
            }
        }
        isSubscribedClub();
        getMFModule();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_detail_menu, menu);

        // At creation, the share item is hidden when no event is loaded yet.
        if (eventOb == null) {
            menu.findItem(R.id.share_button).setVisible(false);


        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs after creation and again after invalidateOptionsMenu, and hides share once an
        // event is present. Together with onCreateOptionsMenu, the item ends up hidden in both
        // states.
        if (eventOb != null) {
            menu.findItem(R.id.share_button).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.share_button:
                // Returning true marks the press as handled, so the base class never sees it.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateView() {
        MFNetworkImageView featuredImage = (MFNetworkImageView) findViewById(R.id.featured_image);
        if (eventOb == null) {
            showErrorMessage(getString(R.string.default_error_title_no_data), null);
            featuredImage.setVisibility(View.GONE);
            return;
        }

        if (featuredImage != null) {
            // The image view is shown only when the event has an image URL; otherwise it is
            // collapsed.
            if (eventOb.getImage() != null) {
                featuredImage.setVisibility(View.VISIBLE);
                featuredImage.setImageUrl(eventOb.getImage(), MFRequestQueue.getImageLoader());
            } else {
                featuredImage.setVisibility(View.GONE);
            }
        }
        try {
            // A NullPointerException anywhere in this block, such as from a missing view, stops
            // rendering at that point and is swallowed by the catch at the end.
            TextView titleView = (TextView) findViewById(android.support.v4.R.id.title);
            titleView.setText(eventOb.getName());

            myWebView = (WebView) findViewById(android.support.design.R.id.content);

            String timesLabel = "Times";
            // Capitalises the first letter and lowercases the rest: "Times" becomes "T" + "imes" =
            // "Times".
            String buttonText = timesLabel.substring(0, 1).toUpperCase() + timesLabel.substring(1).toLowerCase();
            Button seeScheduleButton = (Button) findViewById(R.id.seeScheduleButton);
            if (buttonText != null) {
                seeScheduleButton.setText(buttonText);
            }

            // An event source of "NONE" hides the schedule button, and so does a null one.
            if(eventOb.getEventSource() != null && !eventOb.getEventSource().equals("NONE")) {
                seeScheduleButton.setVisibility(View.VISIBLE);
            }else
                seeScheduleButton.setVisibility(View.GONE);

            // The press is logged as TIMES_BUTTON_PRESSED before the schedule list opens. The list
            // receives the favourite flag and the event type URL.
            seeScheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), MFActivityScheduleList.class);
                    intent.putExtra("isFromEventTypeDetail", true);
                    boolean isShowFavourite=eventOb.getShowFavourite();
                    intent.putExtra("isShowFavourite", isShowFavourite);
                    intent.putExtra("eventTypeUrl", eventOb.getEventTypeUrl());
                    KinesisEventLog logger = getEventLogger();
                    logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_EVENT_TYPE_TIMES_BUTTON_PRESSED.getValue());
                    if (eventOb != null && eventOb.getId() != null) {
                        logger.addHeaderParam("sourceId", eventOb.getId());
                        addDetail(eventOb, logger, null, null);
                    } else {
                        logger.addHeaderParam("sourceId", eventId);
                    }
                    logger.save();
                    logger.submit();
                    startActivity(intent);
                }
            });

            // JavaScript is enabled for the body. Links that Utils recognises as deep links are
            // opened in the app; all other URLs fall through to MFWebViewClient.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.setWebViewClient(new MFWebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if (Utils.isADeepLink(url)) {
                        openDeepLink(url);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(webView, url);
                }
            });

            // The raw template has "[CSS_FILE]" and "[BODY]" placeholders. A missing value is
            // replaced with an empty string. A description whose text is literally "null" is also
            // treated as missing.
            InputStream htmlString = getResources().openRawResource(R.raw.news_detal);
            String str = Utils.convertStreamToString(htmlString);


            if (eventOb.getCssPath() != null) {
                str = str.replace("[CSS_FILE]", eventOb.getCssPath());
            } else {
                str = str.replace("[CSS_FILE]", "");
            }
            if (eventOb.getLongDescription() != null && !eventOb.getLongDescription().toString().equals("null")) {
                str = str.replace("[BODY]", eventOb.getLongDescription());
            } else {
                str = str.replace("[BODY]", "");
            }

            // Using the active host as base URL lets relative links and the CSS path in the body
            // resolve against it.
            myWebView.loadDataWithBaseURL(Preferences.getActiveHost(App.instance()), str, "text/html", "utf8", null);
        }catch ( NullPointerException e){
        }

    }
    /**
     * Logs a successful detail view. Only a server load passes a request, and then "success" =
     * true and "httpStatus" = 200 are added as API params.
     */
    private void sendNewsDetailOpenEvent(SLApiClient request) {
        KinesisEventLog serverLog = getEventLogger();
        serverLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_EVENT_DETAIL_SUCESS.getValue());

        if (eventOb != null && eventOb.getId() != null) {
            serverLog.addHeaderParam("sourceId", eventOb.getId());
            addDetail(eventOb, serverLog, null, null);
        } else {
            serverLog.addHeaderParam("sourceId", eventId);
        }
        // pass API request params
        if (request != null) {
            serverLog.addApiParam("success", true);
            serverLog.addApiParam("httpStatus", 200);
        }

        serverLog.save();
        serverLog.submit();

    }

    /**
     * Shows the progress wheel and fetches the event by eventId. Both callbacks switch to the UI
     * thread because they touch views.
     */
    private void loadFromServer(){
        showProgressWheel();
        EventTypeDetailRequest request = new EventTypeDetailRequest(new SLApiClient.ResultListener<EventTypeDetailRequest>() {
            @Override
            public void onSuccessResponse(final SLApiClient request, final EventTypeDetailRequest response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressWheel(true);
                        // The fetched event replaces eventOb before rendering.
                        // invalidateOptionsMenu then makes onPrepareOptionsMenu run again with the
                        // event set.
                        eventOb = response.news;
                        updateView();
                        invalidateOptionsMenu();
                        sendNewsDetailOpenEvent(request);
                    }
                });
            }
            @Override
            public void onErrorResponse(SLApiClient request, final MFResponseError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressWheel(true);
                        // The failure shows the server's title and description, and is logged with
                        // the API error and the detail-failure event type.
                        showErrorMessage(error.getTitle(), error.getDescription());
                        KinesisEventLog logger = getEventLogger();
                        logger.setApiError(error);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_DETAIL_FAILURE.getValue());

                        if (eventOb != null && eventOb.getId() != null) {
                            logger.addHeaderParam("sourceId", eventOb.getId());
                            addDetail(eventOb, logger, null, null);
                        } else {
                            logger.addHeaderParam("sourceId", eventId);
                        }
                        logger.save();
                        logger.submit();
                    }
                });
            }
        }, eventId);
        request.fire();
    }

    /**
     * The subtitle is optional; a null one leaves the flash message's subtitle untouched.
     */
    private void showErrorMessage(String title, String subtitle) {
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        flashMessage.setTitleText(title);
        if (subtitle != null) {
            flashMessage.setSubTitleText(subtitle);
        }

        flashMessage.present();
    }

    @Override
    protected void onDestroy() {
        try{
            // The WebView is destroyed before the activity's own teardown. If it was never
            // created, the NullPointerException is caught.
            myWebView.destroy();
        }catch ( NullPointerException e){
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Resumes the WebView's own processing along with the activity, when the WebView
            // exists.
            myWebView.onResume();
        }
        catch(NullPointerException e){

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try{
            // Pauses the WebView's own processing along with the activity, when the WebView
            // exists.
            myWebView.onPause();
        }catch ( NullPointerException e){

        }
    }

}
