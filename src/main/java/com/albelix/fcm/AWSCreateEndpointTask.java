package com.albelix.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.albelix.aws.AWSConfig;
import com.albelix.aws.AwsInterceptor;
import com.albelix.config.Config;
import com.albelix.utils.AppSyncDataProvider;

import java.io.StringReader;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

/**
 * Creates the Amazon SNS platform endpoint of this device's push token (the SNS Query API's
 * CreatePlatformEndpoint, signed with the AWS credentials of the app's Cognito identity) and
 * stores the endpoint's ARN; the app installation is then updated to carry it. The SNS URL and
 * the platform application come from the server config.
 */
public class AWSCreateEndpointTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "AWSCreateEndpointTask";

    /** @param context the caller; the task works with the app's own context. */
    public AWSCreateEndpointTask(Context context) {
    }

    /** @return the ARN of the endpoint of the token, or null when it could not be created. */
    @Override
    protected String doInBackground(String... registrationIds) {
        Config config = Config.getInstance();
        String url = config.getSnsUrl();
        String platformApplicationArn = config.getSnsPlatformApplicationArn();
        // Without an SNS URL or a platform application in the config nothing is sent. The result
        // is null and the stored ARN stays as it was.
        if (url == null || platformApplicationArn == null) {
            return null;
        }
        // Only the first token is used, and at least one must be passed.
        FormBody body = new FormBody.Builder()
                .add("Action", "CreatePlatformEndpoint")
                .add("Version", "2010-03-31")
                .add("PlatformApplicationArn", platformApplicationArn)
                .add("Token", registrationIds[0])
                .build();
        // Each request is signed for the "sns" service in the region the config gives for AppSync.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AwsInterceptor(AWSConfig.getInstance().getCredentialsProvider(), "sns",
                        config.getAppSyncRegion()))
                .build();
        // The response is closed on every path. Any failure, whether HTTP, I/O or XML, ends in
        // null.
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            // The body is read before the status check, so a refused call can log the server's
            // answer.
            String answer = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                Log.d(TAG, "CreatePlatformEndpoint failed: " + response.code() + " " + answer);
                return null;
            }
            return readEndpointArn(answer);
        } catch (Exception e) {
            Log.d(TAG, "CreatePlatformEndpoint failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String endpointArn) {
        if (endpointArn != null) {
            Config.getInstance().setEndPointArnForSNS(endpointArn);
            // The flag is raised before the update is asked for, so updateAppInstallationIfNeeded
            // sees that there is something to send.
            Config.updateNeedToUpdateAppInstallation(true);
            AppSyncDataProvider.updateAppInstallationIfNeeded();
        }
    }

    /** The text of the EndpointArn element of a CreatePlatformEndpoint answer; null when it has none. */
    private static String readEndpointArn(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // The first EndpointArn element anywhere in the answer wins, and its text is trimmed.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "EndpointArn".equals(parser.getName())) {
                return parser.nextText().trim();
            }
        }
        return null;
    }
}
