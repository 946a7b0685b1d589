/*
 * Serves only the CreatePlatformEndpoint action of the SNS Query API, where Amazon SNS serves many
 * actions, and lets any unexpired credentials issued by SL's Cognito route through, with no IAM
 * permission check as Amazon SNS makes.
 */
package com.albelix.backend;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notifications: the device registration of the app's own backend (GET /push/register.php,
 * sent by UserModal) and Amazon SNS (POST /sns, the Query API's CreatePlatformEndpoint, signed with
 * AWS credentials that the Cognito stand-in issued, see SL.caller). Seed and state in push.json:
 * platformApplications (the SNS platform application of each app), devices (registered devices
 * with their installation ids and push tokens), endpoints (created SNS endpoints).
 */
final class Push {

    /** The registration parameters kept with a device. */
    private static final String[] DEVICE_FIELDS = {"appname", "appver", "loc", "devname", "devmodel", "devver",
            "devtoken", "clubsonlist", "defclub", "pushscope", "clubssubscribed", "pushalert", "pushbadge",
            "pushsound", "pushsupported"};

    private Push() {
    }

    static void register(final Backend backend) {
        final JSONObject push = backend.seed("push");

        // UserModal: GET /push/register.php?task=registerAndroid&appid=...&id=<device uuid>&devtoken=...
        backend.route("GET", "/push/register.php", request -> {
            synchronized (push) {
                if (!"registerAndroid".equals(request.param("task"))) {
                    return registerError(400, "Unknown task " + request.param("task"));
                }
                String appId = request.param("appid");
                if (backend.find("config", "apps", "appid", appId) == null) {
                    return registerError(404, "No app " + appId);
                }
                String deviceId = request.param("id");
                if (deviceId == null || deviceId.isEmpty()) {
                    return registerError(400, "The device id is required");
                }
                JSONArray devices = push.getJSONArray("devices");
                JSONObject device = null;
                int lastInstallationId = 0;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject known = devices.getJSONObject(i);
                    lastInstallationId = Math.max(lastInstallationId, known.getInt("appInstallationId"));
                    if (known.getString("id").equals(deviceId) && known.getString("appid").equals(appId)) {
                        device = known;
                    }
                }
                if (device == null) {
                    device = new JSONObject().put("id", deviceId).put("appid", appId)
                            .put("appInstallationId", lastInstallationId + 1);
                    devices.put(device);
                }
                for (String field : DEVICE_FIELDS) {
                    device.put(field, request.param(field) != null ? request.param(field) : JSONObject.NULL);
                }
                return Backend.Reply.json(200, new JSONObject().put("success", true)
                        .put("appInstallationId", device.getInt("appInstallationId")));
            }
        });

        // AWSCreateEndpointTask: POST /sns, form body Action=CreatePlatformEndpoint&PlatformApplicationArn=...&Token=...
        backend.route("POST", "/sns", request -> {
            JSONObject caller = SL.caller(backend, request);
            synchronized (push) {
                if (caller == null) {
                    return snsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
                }
                if (!"CreatePlatformEndpoint".equals(request.param("Action"))) {
                    return snsError(400, "InvalidAction", "The action " + request.param("Action") + " is not valid for this endpoint.");
                }
                String applicationArn = request.param("PlatformApplicationArn");
                String token = request.param("Token");
                if (token == null || token.isEmpty()) {
                    return snsError(400, "InvalidParameter", "Invalid parameter: Token");
                }
                if (backend.find("push", "platformApplications", "arn", applicationArn) == null) {
                    return snsError(404, "NotFound", "PlatformApplication does not exist");
                }
                // Idempotent as in SNS: the same token of the same application keeps its endpoint.
                JSONArray endpoints = push.getJSONArray("endpoints");
                // The Attributes and CustomUserData parameters are never read, and a found
                // endpoint is returned whichever identity calls; Amazon SNS stores those values,
                // answers a repeated token with other attributes with an InvalidParameter error,
                // and matches only endpoints the requester's account owns.
                JSONObject endpoint = null;
                for (int i = 0; i < endpoints.length() && endpoint == null; i++) {
                    JSONObject known = endpoints.getJSONObject(i);
                    if (known.getString("platformApplicationArn").equals(applicationArn) && known.getString("token").equals(token)) {
                        endpoint = known;
                    }
                }
                if (endpoint == null) {
                    endpoint = new JSONObject()
                            .put("arn", applicationArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID())
                            .put("platformApplicationArn", applicationArn).put("token", token)
                            .put("identityId", caller.getString("identityId")).put("enabled", true);
                    endpoints.put(endpoint);
                }
                return new Backend.Reply(200, "text/xml",
                        "<CreatePlatformEndpointResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                                + "<CreatePlatformEndpointResult><EndpointArn>" + endpoint.getString("arn")
                                + "</EndpointArn></CreatePlatformEndpointResult>"
                                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                                + "</CreatePlatformEndpointResponse>");
            }
        });
    }

    private static Backend.Reply registerError(int status, String message) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("success", false).put("message", message));
    }

    /** An SNS Query API error document. */
    private static Backend.Reply snsError(int status, String code, String message) {
        return new Backend.Reply(status, "text/xml",
                "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                        + code + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID()
                        + "</RequestId></ErrorResponse>");
    }
}
