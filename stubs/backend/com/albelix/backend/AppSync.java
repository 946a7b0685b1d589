package com.albelix.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppSync: GraphQL over HTTP with AWS_IAM auth, POST /appsync/graphql with {"query", "variables"}
 * (the URL the app reads from the server config's "appSyncUrl"). The operation's root field picks
 * the resolver; app installations and conversations are stored here and answered with the fields
 * that the query selects. GraphQL errors come back as AppSync sends them: status 200,
 * {"data": {field: null}, "errors": [{"errorType", "message"}]}.
 */
final class AppSync {

    /** The root field of a query or mutation: the first name inside the outermost braces. */
    private static final Pattern ROOT_FIELD = Pattern.compile("^\\s*(?:query|mutation)\\b[^{]*\\{\\s*(\\w+)");

    private AppSync() {
    }

    /** An error of one resolver, reported in the answer's "errors". */
    private static final class GraphQLError extends Exception {
        final String type;

        GraphQLError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    static void register(final Backend backend) {
        final Map<String, JSONObject> installations = new HashMap<>();
        final Map<String, JSONObject> conversations = new HashMap<>();

        backend.route("POST", "/appsync/graphql", request -> {
            // The signature itself is not checked: the stand-in holds no AWS secret keys.
            String authorization = request.header("Authorization");
            if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")
                    || !authorization.contains("/appsync/aws4_request") || request.header("X-Amz-Date") == null) {
                return Backend.Reply.json(401, errors("UnauthorizedException", "Valid authorization header not provided."));
            }
            JSONObject body = request.json();
            String query = body != null ? body.optString("query", null) : null;
            Matcher root = query != null ? ROOT_FIELD.matcher(query) : null;
            if (root == null || !root.find()) {
                return Backend.Reply.json(400, errors("MalformedHttpRequestException", "The body holds no GraphQL operation."));
            }
            // Only this first root field is answered. A GraphQL operation may select several root
            // fields, which AppSync resolves each. The shorthand form without "query" also gets
            // 400 here, though GraphQL allows it.
            String field = root.group(1);
            JSONObject variables = body.optJSONObject("variables");
            JSONObject input = variables != null ? variables.optJSONObject("input") : null;
            JSONObject data = new JSONObject();
            try {
                JSONObject record;
                switch (field) {
                    case "updateAppInstallation":
                        synchronized (installations) {
                            record = updateAppInstallation(installations, input);
                        }
                        break;
                    case "createConversation":
                        synchronized (conversations) {
                            record = createConversation(conversations, input);
                        }
                        break;
                    default:
                        throw new GraphQLError("FieldUndefined", "Validation error of type FieldUndefined: Field '"
                                + field + "' is undefined");
                }
                data.put(field, select(record, selection(query, root.end())));
            } catch (GraphQLError e) {
                data.put(field, JSONObject.NULL);
                JSONObject answer = errors(e.type, e.getMessage());
                answer.put("data", data);
                return Backend.Reply.json(200, answer);
            }
            return Backend.Reply.json(200, new JSONObject().put("data", data));
        });
    }

    /** Stores the installation's fields under its id (a new one or an update) and answers it. */
    private static JSONObject updateAppInstallation(Map<String, JSONObject> installations, JSONObject input)
            throws GraphQLError, JSONException {
        require(input, "AppInstallationShortInput", "appInstallationId", "deviceName");
        String id = input.getString("appInstallationId");
        JSONObject installation = installations.get(id);
        if (installation == null) {
            installation = new JSONObject().put("__typename", "AppInstallation").put("appInstallationId", id);
            installations.put(id, installation);
        }
        installation.put("deviceName", input.getString("deviceName"));
        if (input.has("activePushARN")) {
            installation.put("activePushARN", input.get("activePushARN"));
        }
        installation.put("updatedAt", System.currentTimeMillis());
        return installation;
    }

    /** Stores a new conversation; an id that exists already fails as AppSync's DynamoDB resolver does. */
    private static JSONObject createConversation(Map<String, JSONObject> conversations, JSONObject input)
            throws GraphQLError, JSONException {
        require(input, "CreateConversationInput", "id", "accountId", "name");
        if (!(input.opt("adminUsers") instanceof JSONArray)) {
            throw new GraphQLError("ValidationError", "CreateConversationInput.adminUsers must be a list");
        }
        String id = input.getString("id");
        if (conversations.containsKey(id)) {
            throw new GraphQLError("DynamoDB:ConditionalCheckFailedException", "The conditional request failed");
        }
        JSONObject conversation = new JSONObject(input.toString()).put("__typename", "Conversation");
        if (!conversation.has("deleted")) {
            conversation.put("deleted", false);
        }
        conversations.put(id, conversation);
        return conversation;
    }

    private static void require(JSONObject input, String type, String... fields) throws GraphQLError {
        if (input == null) {
            throw new GraphQLError("ValidationError", "Variable 'input' has an invalid value: " + type + "! is required");
        }
        for (String field : fields) {
            if (input.optString(field, "").isEmpty()) {
                throw new GraphQLError("ValidationError", "Variable 'input' has an invalid value: " + type + "."
                        + field + " must not be null or empty");
            }
        }
    }

    /** The names in the root field's selection set, which starts at the first '{' after from. */
    private static List<String> selection(String query, int from) {
        int open = query.indexOf('{', from);
        int close = open < 0 ? -1 : query.indexOf('}', open);
        if (close < 0) {
            return new ArrayList<>();
        }
        // The selection is read as a flat list of names up to the first '}'. Unlike AppSync, this
        // does not parse nested selections, arguments, aliases or fragments.
        return Arrays.asList(query.substring(open + 1, close).trim().split("\\s+"));
    }

    /** The selected fields of record; those it does not hold are null. */
    private static JSONObject select(JSONObject record, List<String> names) throws JSONException {
        JSONObject answer = new JSONObject();
        for (String name : names) {
            answer.put(name, record.has(name) ? record.get(name) : JSONObject.NULL);
        }
        return answer;
    }

    private static JSONObject errors(String type, String message) {
        try {
            return new JSONObject().put("errors",
                    new JSONArray().put(new JSONObject().put("errorType", type).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
