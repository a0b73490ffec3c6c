package com.ralrinex.org;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of a call to the API: the status and subcode of the failure with the texts that describe
 * it. A server error body is read by its keys, which are the field names.
 */
public class RalrinexError {

    private int statusCode;
    private String statusReason;
    private int subcode;
    private String exception;
    private String description;
    private String message;
    private String other;

    public RalrinexError(int statusCode, String statusReason, int subcode, String exception, String description, String message, String other) {
        this.statusCode = statusCode;
        this.statusReason = statusReason;
        this.subcode = subcode;
        this.exception = exception;
        this.description = description;
        this.message = message;
        this.other = other;
    }

    public RalrinexError(int statusCode, int subcode, String message) {
        this(statusCode, "", subcode, "", "", message, "");
    }

    /**
     * Reads a server's JSON error body. Throws JSONException when the body is not JSON.
     */
    public RalrinexError(String body) throws JSONException {
        JSONObject jsob = new JSONObject(body);
        this.statusCode = jsob.optInt("statusCode");
        this.statusReason = jsob.optString("statusReason");
        this.subcode = jsob.optInt("subcode");
        this.exception = jsob.optString("exception");
        this.description = jsob.optString("description");
        this.message = jsob.optString("message");
        // "other" may hold an object, such as the updated entity of a conflict: it is kept as text.
        this.other = jsob.optString("other");
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public int getSubcode() {
        return subcode;
    }

    public String getException() {
        return exception;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public String getOther() {
        return other;
    }

    @Override
    public String toString() {
        return "RalrinexError [statusCode=" + statusCode + ", statusReason=" + statusReason
                + ", subcode=" + subcode + ", exception=" + exception + ", description="
                + description + ", message=" + message + ", other=" + other + "]";
    }
}
