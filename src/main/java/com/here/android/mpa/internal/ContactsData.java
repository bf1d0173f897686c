/*
 * Gson-filled holder of four contact lists under the keys email, fax, phone and website. The
 * getters substitute a fresh empty list when a field is null, so callers can iterate without null
 * checks; items added to that substitute are not kept. equals and hashCode use the raw fields, so
 * an absent list and a present empty list differ here, although the getters return equal empty
 * lists for both. List equality in turn relies on ContactItem.equals.
 */
package com.here.android.mpa.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped contact block of a place, one list per contact type.
 */
class ContactsData {

    @SerializedName("email")
    private List<ContactItem> email;

    @SerializedName("fax")
    private List<ContactItem> fax;

    @SerializedName("phone")
    private List<ContactItem> phone;

    @SerializedName("website")
    private List<ContactItem> website;

    /**
     * The four getters return a new empty list when the type is absent.
     */
    public List<ContactItem> getEmails() {
        // A list that is present is returned itself, not copied, so changes made through it reach
        // this object.
        return email != null ? email : new ArrayList<ContactItem>();
    }

    public List<ContactItem> getFaxes() {
        return fax != null ? fax : new ArrayList<ContactItem>();
    }

    public List<ContactItem> getPhones() {
        return phone != null ? phone : new ArrayList<ContactItem>();
    }

    public List<ContactItem> getWebsites() {
        return website != null ? website : new ArrayList<ContactItem>();
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        // List hash codes depend on element order, so the same items in a different order usually
        // hash differently and compare unequal.
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((fax == null) ? 0 : fax.hashCode());
        result = prime * result + ((phone == null) ? 0 : phone.hashCode());
        result = prime * result + ((website == null) ? 0 : website.hashCode());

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

        ContactsData other = (ContactsData) obj;

        // Unlike in the item classes, null here matches only null, not an empty list.
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;

        if (fax == null) {
            if (other.fax != null)
                return false;
        } else if (!fax.equals(other.fax))
            return false;

        if (phone == null) {
            if (other.phone != null)
                return false;
        } else if (!phone.equals(other.phone))
            return false;

        if (website == null) {
            if (other.website != null)
                return false;
        } else if (!website.equals(other.website))
            return false;

        return true;
    }
}
