package com.albelix.backend;

/**
 * Customer Clever, the rewards page of the CUSTOMER_CLEVER module (its customerCleverUrl), under
 * /customerclever: GET with the member's firstname, lastname, membership_number and location (the
 * app fills them into the module's URL) shows the member's rewards page with those values; a
 * request that lacks one gets 400.
 */
final class CustomerClever {

    private static final String[] FIELDS = {"firstname", "lastname", "membership_number", "location"};

    private CustomerClever() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/customerclever", request -> {
            StringBuilder values = new StringBuilder();
            for (String field : FIELDS) {
                String value = request.param(field);
                if (value == null || value.isEmpty()) {
                    return new Backend.Reply(400, "text/html; charset=UTF-8",
                            "<html><body><h1>Member details missing</h1><p>No " + field + " was given.</p></body></html>");
                }
                values.append("<li>").append(field).append(": ").append(value).append("</li>");
            }
            return new Backend.Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>Rewards</title></head><body><h1>Rewards of " + request.param("firstname") + " "
                    + request.param("lastname") + "</h1><ul>" + values + "</ul></body></html>");
        });
    }
}
