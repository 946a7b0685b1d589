/*
 * Shows a check-in pass for one location: it requests the pass from the module's server, then the
 * member's details, and renders both with a QR code of the pass id. The pendingTask field drives a
 * two-step chain. It starts at the pass step; the pass callback advances it to the member step and
 * fires that request; the member callback sets it to none and fills the view. Retry buttons re-run
 * triggerPendingTask, so a retry resumes at whichever step failed. The progress wheel shown before
 * the first request stays up until the member details succeed or either request fails.
 */
package com.albelix.checkin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.albelix.checkin.api.CheckInPassApi;
import com.albelix.checkin.api.GetMemberInfo;
import com.albelix.locationFinder.Location;
import com.albelix.module.CheckInModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFStyle;
import com.albelix.utils.ServerLogRequest;

import org.parceler.Parcels;

public class CheckInPassViewActivity extends BaseActivity {
    public static final int ES_CHECK_IN_PASS_REQUEST_FLAG = 113;
    public static final String LOCATION_ID_PARCEL_KEY = "LOCATION_ID_PARCEL_KEY";
    /**
     * Result code set by showLoginDialog before the activity finishes, so the caller's
     * onActivityResult can tell this outcome apart.
     */
    public static final int INTER_FIT_CHECK_IN_PASS_LOGIN_FAIL = 14;

    private static final int PENDING_TASK_NONE = 0;
    private static final int PENDING_TASK_CHECK_IN_PASS = 1;
    private static final int PENDING_TASK_MEMBER_DETAIL = 2;

    private Location location = null;
    private InterFitUser interFitUser = null;
    private CheckInPass checkInPass = null;
    private FlashMessage flashMessage;
    /**
     * Starts at 1, which equals PENDING_TASK_CHECK_IN_PASS, so the first triggerPendingTask call
     * in onCreate loads the pass.
     */
    private int pendingTask = 1;

    /**
     * Requested QR size in pixels; encodeAsBitmap sizes the bitmap from the matrix ZXing returns,
     * not from these constants.
     */
    public static final int WIDTH = 200;
    public static final int HEIGHT = 200;
    /**
     * Fully opaque ARGB colours, used for set and unset QR modules.
     */
    public static final int BLACK = 0xFF000000;
    public static final int WHITE = 0xFFFFFFFF;

    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_pass_activity);
        setTitle(getString(R.string.my_tickets));
        ActionBarUtils.setActionBar(this,true);

        // When this yields no location, loadCheckInPass sends no request and nothing is shown.
        Location location= Parcels.unwrap(getIntent().getParcelableExtra("PARCEL_KEY_Location"));
        this.location = location;
        flashMessage = (FlashMessage)findViewById(R.id.flash_message);
        updateActionBar();

        // Request to get the check-in pass from the server
        triggerPendingTask();
    }

    /**
     * Called only from the member-info success callback, after both responses have arrived; rows
     * whose value is null are hidden by updateViewRow, and the location row is left as laid out
     * when no location was passed.
     */
    private void updateView()
    {
        TextView titleView = (TextView)findViewById(R.id.title_view);
        titleView.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        ViewGroup wrapperView = (ViewGroup)findViewById(R.id.wrapper_view);
        wrapperView.setVisibility(View.VISIBLE);
        ImageView bar_code = (ImageView)findViewById(R.id.bar_code);
        try {
            bar_code.setImageBitmap(encodeAsBitmap(Integer.toString(checkInPass.getCheckInId())));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (checkInPass != null) {
            updateViewRow(R.id.ticket_code, getString(R.string.check_in_pass_section_pass), Integer.toString(checkInPass.getCheckInId()));
            updateViewRow(R.id.valid_until, getString(R.string.check_in_pass_section_valid_until), checkInPass.getValidityToDisplay());
        }

        if (interFitUser != null) {
            updateViewRow(R.id.user_name, getString(R.string.name), interFitUser.getFullName());
            updateViewRow(R.id.member_id, getString(R.string.INTERFIT_MEMBER_ID), Integer.toString(interFitUser.getMemberId()));
            String birthDayToDisplay = interFitUser.getBirthDayToDisplay();
            updateViewRow(R.id.birth_day,getString(R.string.interfit_member_birth_day),birthDayToDisplay);
        }

        if (location != null) {
            updateViewRow(R.id.location_info, getString(R.string.check_in_pass_section_valid_location), location.getFullAddressWithPostCode());
        }
    }

    /**
     * Encodes the text as a QR code and copies the module matrix into a bitmap pixel by pixel; an
     * IllegalArgumentException from the writer yields null, while a WriterException propagates to
     * updateView.
     */
    Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major buffer: module (x, y) lands at y * w + x, e.g. x = 3, y = 2 with w = 200 gives
        // index 403.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        // ARGB_8888 matches the 32-bit colour values written into the buffer; setPixels uses w as
        // the stride because each row is w ints long.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private void updateViewRow(int rowId, String labelValue, String titleValue)
    {
        ViewGroup row = (ViewGroup) findViewById(rowId);
        // A null value hides the whole row instead of showing a label with an empty value.
        if (titleValue == null) {
            row.setVisibility(View.GONE);
            return;
        }
        ((TextView)row.findViewById(R.id.label_view)).setText(labelValue.toUpperCase());
        ((TextView)row.findViewById(R.id.title_view)).setText(titleValue);
    }

    public CheckInModule getModule()
    {
        return (CheckInModule)super.getModule();
    }

    /**
     * Dispatches on pendingTask; with PENDING_TASK_NONE nothing is sent.
     */
    private void triggerPendingTask()
    {
        if (pendingTask == PENDING_TASK_CHECK_IN_PASS) {
            loadCheckInPass();
        } else if (pendingTask == PENDING_TASK_MEMBER_DETAIL) {
            loadMemberDetails();
        }
    }

    private void loadCheckInPass()
    {
        CheckInModule module = getModule();
        // Both a module (for the base URL) and a location (for siteId) are needed; otherwise no
        // request is fired and no wheel appears.
        if (module != null && location != null) {

            showProgressWheel();
            CheckInPassApi checkInPassApi = new CheckInPassApi(module.getBaseUrl(),this.checkInPassApi);
            // Credentials are read from the InterFitUser singleton, so this relies on it already
            // holding a logged-in member.
            checkInPassApi.addParam("authToken",InterFitUser.instance().getAuthToken());
            checkInPassApi.addParam("memberId",InterFitUser.instance().getMemberId());
            checkInPassApi.addParam("siteId",location.getLocationId());
            checkInPassApi.addParam("servletAction","chekinAction");
            checkInPassApi.fire();

        }
    }

    /**
     * Callback for the pass request; it advances pendingTask before firing the member request, so
     * a later retry resumes at the member step.
     */
    MFRpcRequest.Listener checkInPassApi = new MFRpcRequest.Listener<CheckInPass>() {
        public void onSuccessResponse(MFRpcRequest request, CheckInPass checkInPass)
        {
            if (!isActivityDestroyed()) {
                pendingTask = PENDING_TASK_MEMBER_DETAIL;
                triggerPendingTask();
                // The pass is stored after the member request is fired; updateView, which reads
                // it, runs only from that request's success callback.
                CheckInPassViewActivity.this.checkInPass = checkInPass;
            }
        }

        public void onErrorResponse(MFRpcRequest request, MFResponseError error)
        {
            // The wheel is hidden even when the activity is already destroyed; all other UI work
            // is skipped in that case.
            hideProgressWheel(true);
            if (isActivityDestroyed()) {
                return;
            }
            // Error code 1007 goes to the login dialog, which ends the activity, instead of the
            // retry banner.
            if (error.getCode() == 1007) {
                showLoginDialog(error.getTitle(),error.getDescription());
            } else {
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                flashMessage.setReTryButtonText(getString(R.string.re_try));
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    public void onClicked(FlashMessage flashMessage) {
                        CheckInPassViewActivity.this.flashMessage.hide(true);
                        // pendingTask is still PENDING_TASK_CHECK_IN_PASS at this point, so the
                        // retry requests the pass again.
                        triggerPendingTask();
                    }
                });
                flashMessage.present();

            }
        }
    };

    /**
     * Needs only the module, not the location, and does not show the wheel itself; it relies on
     * the one shown by loadCheckInPass.
     */
    private void loadMemberDetails()
    {
        CheckInModule module = getModule();
        if (module != null) {

            GetMemberInfo getMemberInfo = new GetMemberInfo(module.getBaseUrl(), memberInfo);
            getMemberInfo.addParam("authToken",InterFitUser.instance().getAuthToken());
            getMemberInfo.addParam("memberId",InterFitUser.instance().getMemberId());
            getMemberInfo.addParam("servletAction","memberDataAction");
            getMemberInfo.fire();

        }
    }

    MFRpcRequest.Listener memberInfo = new MFRpcRequest.Listener<InterFitUser>() {
        public void onSuccessResponse(MFRpcRequest request, InterFitUser interFitUser)
        {
            if (!isActivityDestroyed()) {
                // Setting none first means a later retry sends nothing; updateView fills the rows
                // before the wheel is removed.
                pendingTask = PENDING_TASK_NONE;
                CheckInPassViewActivity.this.interFitUser = interFitUser;
                updateView();
                hideProgressWheel(true);
            }
        }

        public void onErrorResponse(MFRpcRequest request, MFResponseError error)
        {
            hideProgressWheel(true);
            if (isActivityDestroyed()) {
                return;
            }
            flashMessage.setTitleText(error.getTitle());
            flashMessage.setSubTitleText(error.getDescription());
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                public void onClicked(FlashMessage flashMessage) {
                    CheckInPassViewActivity.this.flashMessage.hide(true);
                    // pendingTask is PENDING_TASK_MEMBER_DETAIL here, so only the member request
                    // is retried and the stored pass is kept.
                    triggerPendingTask();
                }
            });
            flashMessage.present();

        }
    };

    protected void onResume()
    {
        super.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Skipped when the activity is already finishing; otherwise the result code is set first, so
     * it is in place when dismissal calls finish.
     */
    public void showLoginDialog(String title,String message)
    {
        if(!isFinishing())
        {
            setResult(INTER_FIT_CHECK_IN_PASS_LOGIN_FAIL, new Intent());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,null);
            // The OK button has a null listener, so pressing it just dismisses the dialog; any
            // dismissal, that one included, finishes the activity.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
    }

}
