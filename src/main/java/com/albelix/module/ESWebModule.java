/*
 * Holds the extra URLs and texts of a web module that needs a login: auth, register and
 * reset-password URLs, a register message template, a title and a page URL for users who are not
 * signed in. readIO lets WebModule read its keys first and then passes each optional key through
 * the matching setter; a missing key leaves the field null. With bean serialisation, Parceler
 * moves each field through its public getter and setter, so every field needs both.
 */
package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A web module behind an ES login: the page URL may hold "[TOKEN]", the auth URL "[UID]" and
 * "[PWD]". Bean-serialised like WebModule.
 */
@Parcel(Parcel.Serialization.BEAN)
public class ESWebModule extends WebModule {

    private String authUrl;
    private String registerUrl;
    private String resetPwUrl;
    private String registerMessageTemplate;
    private String title;
    private String webViewAnonymousUrl;

    /**
     * Bean serialisation creates the instance through this constructor and then calls the setters.
     */
    public ESWebModule() {

    }

    public ESWebModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    /**
     * This method is not final, and the JSON constructor calls it, so an override runs during
     * construction, before any subclass field initialisers.
     */
    @Override
    public void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        // Each key sits in its own try, so a missing key only skips its setter, and the keys after
        // it are still read.
        try {
            setAuthUrl(jsonObject.getString("authUrl"));
        } catch (JSONException ex) {

        }

        try {
            setRegisterUrl(jsonObject.getString("registerUrl"));
        } catch (JSONException ex) {

        }

        try {
            setResetPwUrl(jsonObject.getString("resetPwUrl"));
        } catch (JSONException ex) {

        }

        try {
            setRegisterMessageTemplate(jsonObject.getString("registerMessageTemplate"));
        } catch (JSONException ex) {

        }

        try {
            setTitle(jsonObject.getString("title"));
        } catch (JSONException ex) {

        }

        try {
            setWebViewAnonymousUrl(jsonObject.getString("webViewAnonymousUrl"));
        } catch (JSONException ex) {

        }
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getResetPwUrl() {
        return resetPwUrl;
    }

    public void setResetPwUrl(String resetPwUrl) {
        this.resetPwUrl = resetPwUrl;
    }

    public String getRegisterMessageTemplate() {
        return registerMessageTemplate;
    }

    public void setRegisterMessageTemplate(String registerMessageTemplate) {
        this.registerMessageTemplate = registerMessageTemplate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The page shown when no ES user is stored; null means the login screen opens instead.
     */
    public String getWebViewAnonymousUrl() {
        return webViewAnonymousUrl;
    }

    public void setWebViewAnonymousUrl(String webViewAnonymousUrl) {
        this.webViewAnonymousUrl = webViewAnonymousUrl;
    }
}
