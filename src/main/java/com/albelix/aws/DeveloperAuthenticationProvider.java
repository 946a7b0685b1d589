/*
 * Obtains a Cognito developer-authenticated identity id and token by calling the SL API.
 * getIdentityId and getToken both go through getDeveloperToken, which posts an HMAC-signed user id
 * to the /devToken endpoint and stores the returned token and identity id in cognitoCredential.
 * That request is authorized with a public OAuth token from getPublicToken. getPublicToken reuses
 * the token kept in Config while its exp claim is in the future. Otherwise it requests a new one
 * with a client-credentials grant and stores it back. Both helpers make blocking OkHttp calls and
 * record success or failure events through KinesisEventLog.
 */
package com.albelix.aws;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.utils.HmacString;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.Utils;
import com.albelix.views.TriangleView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private static final String TAG = "DeveloperAuthProvider";
    public DeveloperAuthenticationProvider(String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
    }

    @Override
    public String getIdentityId() {
        // The identity id is fetched only while no credential is cached, so later calls reuse it;
        // it stays null if every fetch has failed.
        if(cognitoCredential == null)
            getDeveloperToken();
        return (cognitoCredential != null) ? cognitoCredential.identityId : null;
    }

    /**
     * Only replaced when a fetch yields a token, so a failed fetch leaves the previous pair in
     * place.
     */
    private AmazonCognitoCredential cognitoCredential;
    @Override
    public String getToken() {
        // Unlike getIdentityId, every call makes a fresh network request and overwrites the cached
        // pair when it succeeds.
        getDeveloperToken();
        return (cognitoCredential != null) ? cognitoCredential.token : null;

    }

    /**
     * Get the developer provider name from your Cognito Identity Pool in reverse domain
     * name style. Here is where you define the domain your app uses.
     *
     * @return the developer provider name
     */


    @Override
    public String getProviderName() {
        return "myfitapp";
    }

    /**
     * Fetches a developer token and identity id from the SL API, signing the
     * user identity with an HMAC.
     */
    private void getDeveloperToken() {
        Log.d(TAG, "getDeveloperToken called");
        OkHttpClient client = new OkHttpClient();
        // The transformed value is passed, together with the user id, to whichever HMAC call below
        // runs.
        String esId = new TriangleView().animateWithDuration(Config.getInstance().getEsId());
        String slOauthToken = getPublicToken();
        // When no user is logged in, this literal is both signed and sent as userIdentityId.
        String uniqueId = "unauthenticated";
        boolean isSuccess = false;
        AppUser appUser = Config.getInstance().getCurrentUser();
        String signatureString = null;

        MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        if (appUser != null) {
            // uniqueId is set to the member id so that the userIdentityId sent in the body matches
            // the value that was signed.
            uniqueId = appUser.getMemberId();
            try {
                // Any HMAC exception is swallowed, leaving signatureString null.
                signatureString = HmacString.calculateRFC2104HMAC(appUser.getMemberId(), esId);
            } catch (Exception e) {
            }
        } else {
            try {
                signatureString = HmacString.calculateRFC2104HMAC(uniqueId, esId);
            } catch (Exception e) {
            }
        }
        Request.Builder builder = new Request.Builder();
        builder.url(Config.getInstance().getSlApiUrl() + "/devToken");
        // Without a signature neither field is added, so the body is posted as an empty JSON
        // object.
        if (signatureString != null) {
            try {
                jsonObject.put("signature", signatureString);
                jsonObject.put("userIdentityId", uniqueId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (slOauthToken != null) {
            // The public token is sent as the raw header value; if none could be obtained, the
            // request still goes out without the header.
            builder.addHeader("Authorization", slOauthToken);
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        builder.post(body);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            try {
                JSONObject object = new JSONObject(response.body().string());
                // getString throws when "token" is absent, and the catch below then skips caching.
                // optString returns an empty string for a missing identityId, which still passes
                // the null check.
                String token = object.getString("token");
                String id = object.optString("identityId");
                if (token != null && id != null) {
                    cognitoCredential = new AmazonCognitoCredential(token, id);
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        //kinesis stream log
        KinesisEventLog kinesisEventLog = new KinesisEventLog();
        // The event type reflects whether this call cached a credential; the event is saved and
        // then submitted.
        if (isSuccess == true){
            kinesisEventLog.addHeaderParam(
                    "eventType",
                    KinesisEventLog.ServerLogEventType.FETCH_DEV_TOKEN.getValue());
        }else {
            kinesisEventLog.addHeaderParam(
                    "eventType",
                    KinesisEventLog.ServerLogEventType.FETCH_DEV_TOKEN_FAILURE.getValue());
        }
        kinesisEventLog.save();
        kinesisEventLog.submit();

    }

    /**
     * Returns a usable public token or null, fetching and storing a new one only when the stored
     * token is missing, unreadable or expired.
     */
    private String getPublicToken(){
        String slPublicToken = Config.getSLPublicToken();
        boolean isSLAccesTokenIsValid = false;
        if(slPublicToken !=null ){
            try {
                // The stored token is decoded into JSON and its "exp" claim is compared with the
                // current time in seconds. For example, exp 1000 at time 999 keeps the token,
                // while exp 999 discards it. A decode or parse failure also discards it.
                String decodedString = Utils.decoded(slPublicToken);
                JSONObject jsonObject1 = new JSONObject(decodedString);
                Long exp = jsonObject1.getLong("exp");
                // Milliseconds are divided by 1000 so they compare with exp, which is in seconds.
                Long current_time = (new Date().getTime()) / 1000;
                if(exp > current_time){
                   isSLAccesTokenIsValid = true;
                }else {
                    slPublicToken = null;
                }
            } catch (Exception e) {
                slPublicToken = null;
                e.printStackTrace();
            }
        }
        if(slPublicToken == null){
            OkHttpClient oauthTokenClient = new OkHttpClient();
            // The grant is sent as a multipart form with grant_type and, when known, accountId.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);

            bodyBuilder.addFormDataPart("grant_type", "client_credentials");
            String clientId = Config.getInstance().getSlClientId();
            String clientSecret = Config.getInstance().getSlClientSecret();
            String accountId = Config.getCurrentAccountId();
            if(accountId != null){
                bodyBuilder.addFormDataPart("accountId", accountId);
            }
            RequestBody slBody = bodyBuilder.build();

            Request.Builder tokenBuilder = new Request.Builder();
            tokenBuilder.url(Config.getInstance().getSlPublicAuthUrl());
            // basic authentication
            if(clientId != null || clientSecret != null) {
                String secret = Utils.getThakkolFrom(clientSecret);
                if(secret != null) {
                    String auth = clientId + ":" + secret;
                    // Credentials.basic builds the "Basic …" header value from the client id and
                    // the transformed secret.
                    String basicAuthString = Credentials.basic(clientId,secret);
                    try {
                        byte[] data = (auth).getBytes("UTF-8");
                        auth = Base64.encodeToString(data, Base64.DEFAULT);
                        tokenBuilder.addHeader("Authorization", basicAuthString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            tokenBuilder.post(slBody);
            Request slRequest = tokenBuilder.build();
            try {
                Response response = oauthTokenClient.newCall(slRequest).execute();
                try {
                    String bodyText = response.body().string();
                    JSONObject json = new JSONObject(bodyText);
                    // getString throws when access_token is absent, so a bad response leaves
                    // slPublicToken null and nothing is stored in Config.
                    slPublicToken = json.getString("access_token");
                    if(slPublicToken != null) {
                        isSLAccesTokenIsValid = true;
                        Config.setSLPublicToken(slPublicToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            //kinesis stream log
            KinesisEventLog kinesisEventLog = new KinesisEventLog();
            if (isSLAccesTokenIsValid == true){
                kinesisEventLog.addHeaderParam(
                        "eventType",
                        KinesisEventLog.ServerLogEventType.FETCH_OAUTH_TOKEN.getValue());
            }else {
                kinesisEventLog.addHeaderParam(
                        "eventType",
                        KinesisEventLog.ServerLogEventType.FETCH_OAUTH_TOKEN_FAILURE.getValue());
            }
            kinesisEventLog.save();
        }
            // Null when there was neither a valid stored token nor a successful fetch.
            return  slPublicToken;
    }
}
