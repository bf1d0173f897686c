package com.here.android.mpa.routing;

import com.google.gson.Gson;

/**
 * Turns the web services' JSON answers into their mapping classes.
 */
public class RestJsonParser {
    private static final RestJsonParser INSTANCE = new RestJsonParser();

    private final Gson gson = new Gson();

    public static RestJsonParser getInstance() {
        return INSTANCE;
    }

    public <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
