package com.callanor.harvest.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON error the Nest API sends when it refuses a write, such as
 * {"error": "Too many requests", "type": "...", "message": "blocked", "instance": "..."}.
 */
public class NestExceptionModel {
    private final String message;

    public NestExceptionModel(String json) throws JSONException {
        message = new JSONObject(json).getString("message");
    }

    /**
     * The error's message, such as "blocked".
     */
    public String getMessage() {
        return message;
    }
}
