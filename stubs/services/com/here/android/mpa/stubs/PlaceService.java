/*
 * Stand-in for the vendor's places web service, which cannot be had here. It answers from the
 * places listed in places.json.
 */
package com.here.android.mpa.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Both lookups scan the places in file order and return the first match whole as a 200 reply, or
 * else a 404 error body. Fields are compared as text, so a numeric placeId of 5 matches the id
 * "5".
 */
final class PlaceService {
    private final JsonArray places;

    PlaceService(JsonArray places) {
        this.places = places;
    }

    /** The last path segment is the place id; a ";context=..." suffix is ignored. */
    ServiceStandIn.Reply byId(String path) {
        int semicolon = path.indexOf(';');
        String trimmed = semicolon < 0 ? path : path.substring(0, semicolon);
        String id = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        return find(place -> id.equals(text(place, "placeId")), "No place with id " + id);
    }

    /** Finds the place whose references[source].id equals id. */
    ServiceStandIn.Reply lookup(Map<String, String> query) {
        String source = query.get("source");
        String id = query.get("id");
        if (ServiceStandIn.blank(source) || ServiceStandIn.blank(id))
            return ServiceStandIn.Reply.error(400, "A lookup needs source and id");
        return find(place -> {
            JsonElement references = place.get("references");
            return references instanceof JsonObject
                    && id.equals(text((JsonObject) references, source, "id"));
        }, "No place with " + source + " id " + id);
    }

    private ServiceStandIn.Reply find(Predicate<JsonObject> test, String notFound) {
        for (JsonElement place : places) {
            if (place.isJsonObject() && test.test(place.getAsJsonObject()))
                return ServiceStandIn.Reply.json(200, place);
        }
        return ServiceStandIn.Reply.error(404, notFound);
    }

    private static String text(JsonObject object, String... keys) {
        JsonElement element = object;
        for (String key : keys) {
            if (!element.isJsonObject())
                return null;
            element = element.getAsJsonObject().get(key);
            if (element == null)
                return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
