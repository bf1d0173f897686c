/*
 * Holds the id, title and href of one places link as Gson fills them. Three static converters each
 * keep only the fields their public type takes: SupplierLink gets the id and title, DiscoveryLink
 * the title and href, and ReportingLink the href alone. Equality and hashing cover all three
 * fields.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.DiscoveryLink;
import com.here.android.mpa.search.ReportingLink;
import com.here.android.mpa.search.SupplierLink;

/**
 * Gson-mapped link of the places service, converted to whichever public link type its use calls
 * for. Each converter gives null for a null link.
 */
class LinkData {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("href")
    private String href;

    static SupplierLink toSupplierLink(LinkData linkData) {
        return linkData != null ? new SupplierLink(linkData.id, linkData.title) : null;
    }

    static DiscoveryLink toDiscoveryLink(LinkData linkData) {
        return linkData != null ? new DiscoveryLink(linkData.title, linkData.href) : null;
    }

    static ReportingLink toReportingLink(LinkData linkData) {
        return linkData != null ? new ReportingLink(linkData.href) : null;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the fixed order href, id, title, with a null field counting as 0.
        final int prime = 31;

        int result = 1;

        result = prime * result + ((href == null) ? 0 : href.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());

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

        LinkData other = (LinkData) obj;

        // A null field here matches a null or empty field in the other link, so from this side
        // null and "" compare equal; a non-null field needs an exact string match.
        if (href == null) {
            if (!TextUtils.isEmpty(other.href))
                return false;
        } else if (!href.equals(other.href))
            return false;

        if (id == null) {
            if (!TextUtils.isEmpty(other.id))
                return false;
        } else if (!id.equals(other.id))
            return false;

        if (title == null) {
            if (!TextUtils.isEmpty(other.title))
                return false;
        } else if (!title.equals(other.title))
            return false;

        return true;
    }
}
