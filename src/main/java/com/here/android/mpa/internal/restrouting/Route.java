/*
 * One route of the routing answer as Gson reads it: its shape points, a distance summary and
 * notes, with missing lists returned as empty.
 */
package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class Route {
    @SerializedName("shape")
    private List<String> shape;

    @SerializedName("summary")
    private Summary summary;

    @SerializedName("note")
    private List<Note> note;

    /**
     * Shape points, each "lat,lon".
     */
    public List<String> getShape() {
        return shape != null ? shape : Collections.<String>emptyList();
    }

    public Summary getSummary() {
        // Null when the answer has no summary; unlike the lists, it gets no default.
        return summary;
    }

    public List<Note> getNotes() {
        return note != null ? note : Collections.<Note>emptyList();
    }

    public static class Summary {
        /**
         * Stays 0 when the field is absent.
         */
        @SerializedName("distance")
        private int distance;

        /**
         * Meters.
         */
        public int getDistance() {
            return distance;
        }
    }
}
