/*
 * Gson maps id and title from JSON, and toCategory copies both unchanged into a Category, nulls
 * included. In equals, a null field matches a null or empty field in the other object. hashCode
 * combines id and then title with multiplier 31, with null counting as 0.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.Category;

/**
 * Gson-mapped place category.
 */
class CategoryData {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    static Category toCategory(CategoryData categoryData) {
        // categoryData must not be null.
        return new Category(categoryData.id, categoryData.title);
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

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

        CategoryData other = (CategoryData) obj;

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
