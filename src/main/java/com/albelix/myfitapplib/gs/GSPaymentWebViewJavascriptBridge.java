package com.albelix.myfitapplib.gs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.albelix.myfitapplib.model.gs.GSPaymentSuccessType;

/**
 * The "NativeBridge" object of the GS payment page: the page's last step calls
 * NativeBridge.paymentResult(status, title, message) with SUCCESS, FAILED or ABORTED. The payment
 * screen then logs the outcome and closes with the status, title and message as its result.
 */
public class GSPaymentWebViewJavascriptBridge {

    private final GSActivityPayment activity;

    public GSPaymentWebViewJavascriptBridge(GSActivityPayment activity) {
        this.activity = activity;
    }

    /** Called by the page's script (on the web view's own thread). */
    @JavascriptInterface
    public void paymentResult(final String status, final String title, final String message) {
        // Script calls arrive on the web view's thread. Logging, setResult and finish touch the
        // activity, so they run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (GSPaymentSuccessType.getFromString(status)) {
                    case SUCCESS:
                        activity.sendPaymentSuccessEvent();
                        break;
                    case FAILED:
                        activity.sendPaymentFailureEvent(title, message);
                        break;
                    // ABORTED and UNKNOWN (a missing or unrecognised status) are both logged as an
                    // abort.
                    default:
                        activity.sendPaymentAbortedEvent(title, message);
                        break;
                }
                Intent result = new Intent();
                // The raw status text is passed on, not the enum, so the caller sees exactly what
                // the page sent.
                result.putExtra("status", status);
                result.putExtra("title", title);
                result.putExtra("message", message);
                // RESULT_OK is used for every outcome; the caller tells them apart by the "status"
                // extra.
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
    }
}
