/*
 * Gson fills name and language from the JSON keys named in the annotations. The getters turn a
 * missing value into an empty string. In equals, a null field here matches either a null or an
 * empty field in the other object.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * One alternative name of a place and the language it is in.
 */
class AlternativeName {

    @SerializedName("name")
    private String name;

    @SerializedName("language")
    private String language;

    public String getName() {
        return StringUtils.nullToEmpty(name);
    }

    public String getLanguage() {
        return StringUtils.nullToEmpty(language);
    }

    @Override
    public int hashCode() {
        // Multiplier-31 combination over language and then name, with null counting as 0.
        final int prime = 31;

        int result = 1;

        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());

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

        AlternativeName other = (AlternativeName) obj;

        // A null language here accepts a null or empty one in other; any other value must be equal
        // exactly.
        if (language == null) {
            if (!TextUtils.isEmpty(other.language))
                return false;
        } else if (!language.equals(other.language))
            return false;

        if (name == null) {
            if (!TextUtils.isEmpty(other.name))
                return false;
        } else if (!name.equals(other.name))
            return false;

        return true;
    }
}
