/*
 * Shows a web page in a WebView and lets that page use the device camera. onCreate sets up the
 * WebView with JavaScript on, caching off and zoom off, then calls prepareUser. startAction fills
 * the module's URL template from the user's fields, logs an event and loads the page. When the
 * page asks for media, MyWebChromeClient stores the request in mPermissionRequest and either
 * grants video capture at once or asks for the CAMERA runtime permission through EasyPermissions.
 * The stored request is later granted or denied from cameraTask or the rationale callbacks, and a
 * denied CAMERA permission closes the activity.
 */
package com.albelix.customerClever;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.albelix.modal.AppUser;
import com.albelix.module.CustomerCleverModule;
import com.albelix.myfitapplib.CustomWebView;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.ServerLogRequest;

import io.reactivex.annotations.NonNull;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CustomerCleverWebViewActivity extends BaseUserPrivateActivity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2001;
    private static final String TAG = "CustomerCleverWebView";
    protected ProgressBar progressBar;
    protected CustomWebView myWebView;
    /**
     * The latest web permission request, kept so the later permission callbacks can grant or deny
     * it; it is null until the page first asks.
     */
    private PermissionRequest mPermissionRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_clever_webview);
        ActionBarUtils.setActionBar(this, true);
        setTitle(getModule().getName());

        updateActionBar();
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        progressBar = (ProgressBar) findViewById(R.id.prgrass_bar);

        myWebView = (CustomWebView) findViewById(R.id.webview);


        WebSettings webviewSettings = myWebView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);

        myWebView.setWebChromeClient(new MyWebChromeClient());

        // Clearing the cache and history here, together with LOAD_NO_CACHE below, makes each load
        // fetch the page from the network rather than reuse stored content.
        myWebView.clearCache(true);
        myWebView.clearHistory();
        webviewSettings.setSupportZoom(false);
        webviewSettings.setBuiltInZoomControls(false);
        webviewSettings.setDisplayZoomControls(false);
        webviewSettings.setAllowFileAccess(true);
        webviewSettings.setAppCacheEnabled(false);

        webviewSettings.setLoadWithOverviewMode(true);

        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        myWebView.setScrollbarFadingEnabled(false);

        Log.d(TAG, "checkCameraHardware");
        // The camera hardware check is only logged; nothing else here depends on it.
        Log.d(TAG, Boolean.toString(checkCameraHardware(this)));
        prepareUser();

    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.d(TAG, "onPermissionRequest");
            // The handling is posted to the UI thread, where cameraTask may open the runtime
            // permission dialog.
            CustomerCleverWebViewActivity.this.runOnUiThread(new Runnable() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void run() {
                    Log.d(TAG, request.getOrigin().toString());
                    mPermissionRequest = request;
                    // The loop stops at the first video capture entry: other resources hit
                    // continue, and the break after the switch ends the loop once video is
                    // handled. For resources [AUDIO_CAPTURE, VIDEO_CAPTURE], audio is skipped,
                    // video is granted or cameraTask starts, and the check below does not deny.
                    for (String permission : request.getResources()) {
                        Log.d(TAG, permission);
                        switch (permission) {
                            case "android.webkit.resource.VIDEO_CAPTURE":
                                if (hasCameraPermission()) {
                                    Log.d(TAG, "GRANTED");
                                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                                } else {
                                    // Without CAMERA, the web request stays pending in
                                    // mPermissionRequest until cameraTask or a rationale callback
                                    // grants or denies it.
                                    cameraTask();
                                }
                                break;
                            default:
                                Log.d(TAG, "DENIED");
                                continue;
                        }
                        break;
                    }
                    // Only the camera is granted; a request that does not ask for it is denied
                    // once, as a whole.
                    if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.deny();
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden at 98 or more, not only at 100, and this client never makes it
            // visible again.
            if (newProgress >= 98) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            Log.d(TAG, "onProgressChanged");
            Log.d(TAG, Integer.toString(newProgress));

        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the reference is cleared so the
        // activity no longer holds it.
        myWebView.destroy();
        myWebView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    /**
     * EasyPermissions calls this again once request code 2001 ends with CAMERA granted, so the
     * grant branch then completes the stored web request. Without CAMERA, it asks for the
     * permission and shows the rationale string.
     */
    @AfterPermissionGranted(MY_PERMISSIONS_REQUEST_READ_CONTACTS)
    public void cameraTask() {
        if (hasCameraPermission()) {
            if (mPermissionRequest != null) {
                mPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.customer_clever_camera_permission), MY_PERMISSIONS_REQUEST_READ_CONTACTS,
                    Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and the method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @android.support.annotation.NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // If the user chose never to be asked again, the settings dialog is the only remaining way
        // to enable CAMERA; in either case the activity then closes.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
        finish();
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void startAction(AppUser user) {
        // Fills the four placeholders from the user's fields; for example, a template ending in
        // ?fn=[firstname] with the first name Ann becomes ?fn=Ann. String.replace throws
        // NullPointerException on a null replacement, and needToUpdateUser checks these same four
        // fields.
        String url = ((CustomerCleverModule) getModule()).getCustomerCleverUrl().replace("[firstname]", user.getFirstName()).
                replace("[lastname]", user.getLastName()).
                replace("[membership_number]", user.getAccessId()).
                replace("[location]", user.getLocationId());

        Log.d(TAG, url);

        // The success event carries the final URL and is saved, then submitted, before the page
        // starts loading.
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.CUSTOMER_CLEVER_WEB_SUCCESS.getValue());
        eventLogger.addBodyParam("customerCleverUrl", url);
        eventLogger.save();
        eventLogger.submit();

        myWebView.loadUrl(url);
    }

    @Override
    public boolean needToUpdateUser(AppUser user) {
        // True when any of the four values substituted into the URL is missing.
        return user.getFirstName() == null || user.getLastName() == null || user.getAccessId() == null || user.getLocationId() == null;
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
        // The pending web request is granted only if CAMERA is already held; otherwise the system
        // dialog follows, and its result arrives through onRequestPermissionsResult.
        if (hasCameraPermission()) {
            if (mPermissionRequest != null) {
                mPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }
        }
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
        // When the rationale is declined, the pending web request is denied so the page still gets
        // an answer.
        if (mPermissionRequest != null) {
            mPermissionRequest.deny();
        }
    }
}
