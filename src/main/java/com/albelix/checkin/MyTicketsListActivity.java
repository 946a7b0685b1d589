/*
 * Shows the member's check-in passes in a pull-to-refresh list. When opened with a location, it
 * first gets a new pass for that site and stores it on the server. triggerPendingTask dispatches
 * every step. The success callbacks of the member-info, new-pass and save-pass requests update
 * interFitUser, newPass or pendingTask and call it again, so the steps run in order: login check,
 * member info, new pass, save pass, pass list. reloadData then either narrows the list to the
 * freshly issued pass plus a button row, or sorts all passes and inserts a history header between
 * current and past ones. Errors go to a flash message whose retry re-enters the same dispatcher.
 */
package com.albelix.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.albelix.checkin.api.CheckInPassApi;
import com.albelix.checkin.api.GetMemberInfo;
import com.albelix.checkin.api.GetMyPasses;
import com.albelix.checkin.api.SavePass;
import com.albelix.locationFinder.Location;
import com.albelix.module.CheckInModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.LogManager;
import com.albelix.utils.ServerLogRequest;
import com.albelix.utils.SourceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.parceler.Parcels;

/**
 * Implements LoadMoreClickListener so taps on the adapter's button row reach onClick here.
 */
public class MyTicketsListActivity extends BaseActivity  implements PassesListAdapter.LoadMoreClickListener{
    private RecyclerView recyclerView = null;
    PassesListAdapter adapter = null;
    /**
     * Rows handed to the adapter; reloadData may replace this reference with the list received
     * from the server, so this field and the adapter then hold the same list.
     */
    ArrayList<CheckInPass> rows = new ArrayList<>();
    /**
     * Starts at MY_PASSES so a plain open lists passes; getNewPass switches it to SAVE_PASS and a
     * successful savePass switches it back.
     */
    PendingTask pendingTask = PendingTask.MY_PASSES;
    /**
     * Member details from loadUserFromServer; while null, triggerPendingTask fetches them before
     * any other step, and the adapter hides its member rows.
     */
    InterFitUser interFitUser = null;
    /**
     * Site taken from the intent; a non-null value with no newPass makes triggerPendingTask
     * request a new pass, and reloadData clears it once that pass is shown.
     */
    Location location = null;
    /**
     * Pass returned by getNewPass; while set, savePass sends it and reloadData filters the server
     * list down to it.
     */
    CheckInPass newPass = null;
    FlashMessage flashMessage = null;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_pass_list_activity);
        setTitle(getString(R.string.my_tickets));
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        Parcelable parcelable = getIntent().getParcelableExtra("PARCEL_KEY_Location");
        // A non-null location here is what makes the first triggerPendingTask issue a new pass for
        // that site instead of only listing passes.
        location = Parcels.unwrap(parcelable);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and only gets data through setData from reloadData or
        // showLocalPass.
        adapter = new PassesListAdapter(this, new ArrayList<CheckInPass>());
        adapter.setOnLoadMoreClickListener(this);
        recyclerView.setAdapter(adapter);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        swipeRefreshLayout =(SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // Pull-to-refresh re-runs whichever step is pending rather than always reloading the list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                triggerPendingTask();
            }
        });
        triggerPendingTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 112 is handled here: a result of 4 retries the pending step, and any other
        // result closes this screen.
        if (requestCode == 112) {
            if (resultCode != 4) {
                finish();
            } else {
                triggerPendingTask();
            }
        }
    }

    /**
     * Builds the displayed rows from the server list. With a freshly saved pass it keeps only
     * passes whose entry code matches it, appends an empty pass, shows the success banner and
     * clears newPass and location so the next trigger lists everything; otherwise it sorts the
     * list and inserts the history header.
     */
    private void reloadData(ArrayList<CheckInPass> rows) {
        this.rows.clear();
        if(newPass!=null){
            for(CheckInPass pass:rows){
                if(pass.getEntryPassCode().equals(newPass.getEntryPassCode())){
                    this.rows.add(pass);
                }

            }
        }else{

            //descending
            Collections.sort(rows, new Comparator<CheckInPass>() {

                @Override
                public int compare(CheckInPass lhs, CheckInPass rhs) {
                    // Swapping the operands sorts by newest validity first, so still-valid passes
                    // lead the list.
                    return rhs.getValidity().compareTo(lhs.getValidity());
                }
            });
            //find the index
            int index = 0;
            // Counts passes whose validity is not before now; after the descending sort these are
            // the leading ones, so the count is the header position. Example: validities tomorrow,
            // yesterday and last week give index 1, so the header sits between the first and
            // second pass.
            for(CheckInPass pass : rows){

                if(pass.getValidity().compareTo(new Date()) == -1)
                {

                }else{
                    index++;
                }
            }

            // The header is a CheckInPass carrying the sentinel id, which the adapter draws as its
            // section cell; with no passes it is the only row.
            rows.add(index,new CheckInPass(PassesListAdapter.CHECK_IN_HISTORY_SECTION_ID));


            // From here this.rows is the server's list itself, so a later clear empties that list
            // too.
            this.rows = rows;



        }
        // If findViewById finds no banner, the caught NullPointerException lets the list update
        // anyway.
        View alert = findViewById(R.id.success_banner);
        if(newPass != null){
            // An empty pass, with null validity and code, becomes the adapter's button row for the
            // full history.
            this.rows.add(new CheckInPass());
            try {
                alert.setVisibility(View.VISIBLE);
            }catch (NullPointerException e1){}
            // Clearing both makes the next triggerPendingTask take the MY_PASSES branch and fetch
            // the full list.
            location = null;
            newPass = null;
        }else{
            try {
                alert.setVisibility(View.GONE);
            }catch (NullPointerException e2){}
        }

        adapter.setData(this.rows, interFitUser);
    }

    /**
     * Fallback when saving fails: shows only the new pass, stamped with the current site and issue
     * time. newPass, location and the SAVE_PASS state stay set, so the next trigger, such as
     * pull-to-refresh, tries savePass again.
     */
    private void showLocalPass() {
        this.rows.clear();
        newPass.setLocation(this.location);
        newPass.setTimeIssued(new Date());
        this.rows.add(newPass);
        adapter.setData(this.rows, interFitUser);
    }

    /**
     * The order of checks matters: a missing auth token opens login, missing member info is loaded
     * first, a location without a pass requests one, and otherwise pendingTask chooses save or
     * list. Example: a first open with a location and a logged-in member runs loadUserFromServer,
     * getNewPass, savePass and getAllPasses in turn, each started from here.
     */
    private void triggerPendingTask() {
        if (InterFitUser.instance().getAuthToken() == null) {
            InterFitLoginActivity.call(this, getModule());
            stopLoading();
            return;
        }
        if (this.interFitUser == null) {
            loadUserFromServer();
            return;
        }
        if(location != null && newPass == null){
            getNewPass();
        }else if (this.pendingTask == PendingTask.SAVE_PASS) {
            savePass();
            return;
        }else if (this.pendingTask == PendingTask.MY_PASSES) {
            getAllPasses();
            return;
        }

    }

    private void stopLoading() {
        // The caught NullPointerException keeps a missing view from breaking the callback that
        // called this.
        try {
            swipeRefreshLayout.setRefreshing(false);
            hideProgressWheel(true);
        }catch (NullPointerException e){}
    }

    private void loadUserFromServer() {
        CheckInModule checkInModule = (CheckInModule) getModule();
        // Without a module, no request is sent and the loading state is left as it is.
        if (checkInModule != null) {
            showProgressWheel();
            GetMemberInfo request = new GetMemberInfo(checkInModule.getBaseUrl(), new MFRpcRequest.Listener<InterFitUser>() {
                public void onSuccessResponse(MFRpcRequest request, InterFitUser data) {
                    interFitUser = data;
                    pendingTask = PendingTask.MY_PASSES;
                    // The response can arrive after the screen has closed, so the next step runs
                    // only while the activity is alive.
                    if (!isActivityDestroyed()) {
                        triggerPendingTask();
                    }
                }

                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    didFailedInterfitApi(request.getUrl(), error);
                    if (!isActivityDestroyed()) {
                        stopLoading();
                        // Error code 1007 sends the member to login; other errors go to the flash
                        // message.
                        if (error.getCode() == 1007) {
                            openLoginActivity();
                        } else {
                            showErrorOnFlashMessage(error);
                        }
                    }
                }
            });
            request.addParam("authToken", InterFitUser.instance().getAuthToken());
            request.addParam("memberId", InterFitUser.instance().getMemberId());
            request.addParam("servletAction", "memberDataAction");
            request.fire();
        }
    }

    /**
     * Asks the server for a new pass at the current site. On success the pass is stored, and
     * SAVE_PASS plus the now non-null newPass make the re-trigger call savePass.
     */
    private void getNewPass() {
        CheckInModule checkInModule = (CheckInModule) getModule();
        if (checkInModule != null) {
            CheckInPassApi request = new CheckInPassApi(checkInModule.getBaseUrl(), new MFRpcRequest.Listener<CheckInPass>() {

                @Override
                public void onSuccessResponse(MFRpcRequest request, CheckInPass data) {
                    newPass = data;
                    pendingTask = PendingTask.SAVE_PASS;
                    triggerPendingTask();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    didFailedInterfitApi(request.getUrl(), error);
                    showErrorOnFlashMessage(error);
                    stopLoading();
                }
            });
            request.addParam("authToken", InterFitUser.instance().getAuthToken());
            request.addParam("memberId", InterFitUser.instance().getMemberId());
            request.addParam("siteId", this.location.getLocationId());
            request.addParam("servletAction", "chekinAction");
            request.fire();
        }
    }

    /**
     * Stores the new pass with a POST carrying member, provider, check-in id, code, site and
     * validity. It needs newPass and location to be non-null, and both are set before SAVE_PASS is
     * reached.
     */
    private void savePass() {
        SavePass request = new SavePass(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object data) {
                // Back to MY_PASSES; since newPass is still set, the re-trigger lists passes and
                // reloadData narrows them to this one.
                pendingTask = PendingTask.MY_PASSES;
                triggerPendingTask();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                Toast toast = Toast.makeText(MyTicketsListActivity.this, getString(R.string.faild_to_save_pass), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                showLocalPass();
                stopLoading();
            }
        });
        // POST
        request.setRequestMethod(1);
        request.addParam("externalId", InterFitUser.instance().getMemberId());
        if(getModule()!=null){
            request.addParam("providerId", getModule().getIdentityProviderId());
        }

        request.addParam("checkInId", newPass.getCheckInId());
        request.addParam("entryPassCode", newPass.getEntryPassCode());
        request.addParam("locationId", this.location.getLocationId());
        request.addParam("validUntil", newPass.getValidityTimeForApi());
        request.fire();
    }

    /**
     * Fetches every pass for the member; providerId is added only when a module exists, and the
     * result goes to reloadData.
     */
    private void getAllPasses() {
        GetMyPasses request = new GetMyPasses(new MFRpcRequest.Listener<ArrayList<CheckInPass>>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, ArrayList<CheckInPass> data) {
                stopLoading();
                reloadData(data);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                showErrorOnFlashMessage(error);
                stopLoading();
            }
        });
        request.addParam("externalId", InterFitUser.instance().getMemberId());
        if(getModule()!=null){
            request.addParam("providerId", getModule().getIdentityProviderId());
        }
        request.fire();
    }

    private void openLoginActivity() {
        InterFitLoginActivity.call(this, getModule());
    }

    /**
     * Code 1008 gets no retry button; any other error offers a retry that hides the message and
     * re-runs the pending step.
     */
    private void showErrorOnFlashMessage(MFResponseError error) {
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        if (error.getCode() != 1008) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    MyTicketsListActivity.this.flashMessage.hide(true);
                    triggerPendingTask();
                    showProgressWheel();
                }
            });
        } else {
            flashMessage.hideButton();
        }
        flashMessage.present();
    }

    @Override
    public void onClick(View view) {
        showProgressWheel();
        triggerPendingTask();
    }

    /**
     * Logs a failed call with its URL and a message that is prefixed by the HTTP status when one
     * is present and non-zero. For example, status 500 with description Timeout gives "500 -
     * Timeout".
     */
    private void didFailedInterfitApi(String url, MFResponseError error) {
        String errorMessage = String.valueOf(error.getDescription());
        if (!(error.getHttpStatusCode() == null || error.getHttpStatusCode().intValue() == 0)) {
            errorMessage = error.getHttpStatusCode() + " - " + errorMessage;
        }
        SourceInfo sourceInfo2 = new SourceInfo(Integer.valueOf(6), this.sourceInfo.getSourceId());
        sourceInfo2.setMeta1(url);
        sourceInfo2.setMeta2(errorMessage);
        LogManager.logEvent(sourceInfo2, ServerLogRequest.EventType.INTRATECH_CHECKIN_FAILURE, getModule());
    }

    /**
     * Next step for triggerPendingTask; it branches on SAVE_PASS and MY_PASSES.
     */
    enum PendingTask {
        MY_PASSES,
        GET_PASS,
        GET_USER,
        SAVE_PASS,
        NONE
    }
}
