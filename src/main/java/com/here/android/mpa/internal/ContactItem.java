package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.ContactDetail;

/**
 * Gson-mapped contact entry. Its type is not in the JSON entry; the owner sets it from the list
 * the entry came in.
 */
class ContactItem {

    @SerializedName("value")
    private String value;

    @SerializedName("label")
    private String label;

    // Not part of equals or hashCode, since it is written onto stored items on demand.
    private transient String type;

    void setType(String type) {
        this.type = type;
    }

    static ContactDetail toContactDetail(ContactItem item) {
        return new ContactDetail(item.type, item.value, item.label);
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());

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

        ContactItem other = (ContactItem) obj;

        if (label == null) {
            if (!TextUtils.isEmpty(other.label))
                return false;
        } else if (!label.equals(other.label))
            return false;

        if (value == null) {
            if (!TextUtils.isEmpty(other.value))
                return false;
        } else if (!value.equals(other.value))
            return false;

        return true;
    }
}
