/*
 * Holds one reference id plus alternative references. Each alternative is itself a ReferenceItem,
 * and only its id is read. equals and hashCode use just the id and the alternative ids, in order.
 * For equality, a null id matches an empty one.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class ReferenceItem {

    @SerializedName("id")
    private String id;

    @SerializedName("alternatives")
    private List<ReferenceItem> alternatives;

    public ReferenceItem() {
        this.alternatives = new ArrayList<>();
    }

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    /**
     * Copies each alternative's raw id, so null ids stay null, and nested alternatives are not
     * read.
     */
    public List<String> getAlternativeIds() {
        List<String> result = new ArrayList<>();

        if (alternatives != null) {
            for (ReferenceItem item : alternatives) {
                result.add(item.id);
            }
        }

        return result;
    }

    /**
     * Folds the id, then each alternative id, in list order; null and empty ids both add 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((id == null) ? 0 : id.hashCode());

        if (alternatives != null) {
            for (ReferenceItem item : alternatives) {
                result = prime * result + ((item.id == null) ? 0 : item.id.hashCode());
            }
        }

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

        ReferenceItem other = (ReferenceItem) obj;

        if (id == null) {
            if (!TextUtils.isEmpty(other.id))
                return false;
        } else if (!id.equals(StringUtils.nullToEmpty(other.id)))
            return false;

        // A null list matches another item only when that item has no alternatives.
        if (alternatives == null) {
            if (!other.getAlternativeIds().isEmpty())
                return false;
        } else {
            // Sizes must match, then ids are compared pairwise in order, so ["a","b"] and
            // ["b","a"] differ; TextUtils.equals treats two nulls as equal.
            if (alternatives.size() != other.getAlternativeIds().size())
                return false;

            for (int i = 0; i < alternatives.size(); ++i) {
                if (!TextUtils.equals(alternatives.get(i).id, other.getAlternativeIds().get(i)))
                    return false;
            }
        }

        return true;
    }
}
