/*
 * Maps the location block of a place: a position list and a nested address object holding one text
 * field. toLocation turns it into a public Location, and equality and hashing cover both the
 * position and the address, with Address comparing its text.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.Location;

import java.util.List;

/**
 * Gson-mapped place location: a [latitude, longitude] position and a display address.
 */
class LocationData {

    /**
     * The JSON array order is latitude first, then longitude.
     */
    @SerializedName("position")
    private List<Double> position;

    @SerializedName("address")
    private Address address;

    /**
     * A missing position gives a null coordinate, a missing address an empty text.
     */
    static Location toLocation(LocationData locationData) {
        if (locationData == null)
            return null;

        GeoCoordinate coordinate = null;
        if (locationData.position != null) {
            // Index 0 is taken as latitude and index 1 as longitude, so the list must hold at
            // least two entries, or get throws IndexOutOfBoundsException; for example [52.5, 13.4]
            // gives latitude 52.5 and longitude 13.4.
            coordinate = new GeoCoordinate(locationData.position.get(0), locationData.position.get(1));
        }

        // The Location gets a null text when the address block is absent, and the address's own
        // text, which may itself be null, otherwise.
        String text = locationData.address != null ? locationData.address.text : null;

        return new Location(coordinate, text);
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        LocationData other = (LocationData) obj;

        // Addresses are compared through Address.equals, which looks only at their text.
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;

        if (position == null) {
            if (other.position != null)
                return false;
        } else if (!position.equals(other.position))
            return false;

        return true;
    }

    static class Address {

        @SerializedName("text")
        private String text;

        @Override
        public int hashCode() {
            return (text == null) ? 0 : text.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null)
                return false;

            if (getClass() != obj.getClass())
                return false;

            Address other = (Address) obj;

            // A null text here matches a null or empty text in the other address; a non-null text
            // needs an exact match.
            if (text == null) {
                if (!TextUtils.isEmpty(other.text))
                    return false;
            } else if (!text.equals(other.text))
                return false;

            return true;
        }
    }
}
