/*
 * Holds one place record as Gson fills it from the JSON keys named in @SerializedName, and turns
 * the raw fields into the public search types through the static converters of each data class.
 * setConverters installs the Place mappings that fromPlace and toPlace use, and it must run before
 * either is called. equals also goes through fromPlace when it compares against a Place. Getters
 * for strings, lists and maps return empty values instead of null. The media getters return null
 * when the record has no media block.
 */
package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.here.android.mpa.search.Category;
import com.here.android.mpa.search.ContactDetail;
import com.here.android.mpa.search.DiscoveryLink;
import com.here.android.mpa.search.EditorialMedia;
import com.here.android.mpa.search.ExtendedAttribute;
import com.here.android.mpa.search.ImageMedia;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.Media;
import com.here.android.mpa.search.MediaCollectionPage;
import com.here.android.mpa.search.Place;
import com.here.android.mpa.search.RatingMedia;
import com.here.android.mpa.search.Ratings;
import com.here.android.mpa.search.ReportingLink;
import com.here.android.mpa.search.ReviewMedia;
import com.here.android.mpa.search.SupplierLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlaceData {
    static {
        // Runs once, when the class is first loaded, so Place is registered before any conversion
        // goes through this class.
        ClassRegistry.register(Place.class);
    }

    private static ObjectRegistry<Place, PlaceData> placeToInternal;
    private static FromInternalConverter<Place, PlaceData> internalToPlace;

    /**
     * Both fields start null, and fromPlace and toPlace dereference them without checks, so
     * calling either before this throws NullPointerException.
     */
    public static void setConverters(ObjectRegistry<Place, PlaceData> placeToInternalParam, FromInternalConverter<Place, PlaceData> internalToPlaceParam) {
        placeToInternal = placeToInternalParam;
        internalToPlace = internalToPlaceParam;
    }

    /**
     * Returns whatever the registry holds for this Place; equals depends on it to compare a Place
     * with a PlaceData.
     */
    static PlaceData fromPlace(Place place) {
        return placeToInternal.get(place);
    }

    /**
     * A null argument yields null without touching the converter.
     */
    static Place toPlace(PlaceData placeData) {
        if (placeData == null)
            return null;
        return internalToPlace.convert(placeData);
    }

    @SerializedName("placeId")
    private String placeId;

    @SerializedName("view")
    private String view;

    @SerializedName("name")
    private String name;

    @SerializedName("alternativeNames")
    private List<AlternativeName> alternativeNames;

    @SerializedName("location")
    private LocationData location;

    @SerializedName("categories")
    private List<CategoryData> categories;

    @SerializedName("icon")
    private String icon;

    @SerializedName("contacts")
    private ContactsData contacts;

    @SerializedName("attribution")
    private String attribution;

    @SerializedName("supplier")
    private LinkData supplier;

    @SerializedName("references")
    private Map<String, ReferenceItem> references;

    @SerializedName("extended")
    private Map<String, ExtendedData> extended;

    @SerializedName("media")
    private MediaData media;

    @SerializedName("related")
    private Map<String, LinkData> related;

    @SerializedName("report")
    private LinkData report;

    @SerializedName("via")
    private LinkData via;

    /**
     * Gson builds objects through a no-argument constructor when one exists, so map and list keys
     * absent from the JSON keep these empty values; LinkedTreeMap iterates in insertion order.
     */
    public PlaceData() {
        alternativeNames = new ArrayList<>();
        references = new LinkedTreeMap<>();
        extended = new LinkedTreeMap<>();
        related = new LinkedTreeMap<>();
    }

    /**
     * Like the other plain string getters, this reports a null field as an empty string.
     */
    public final String getPlaceId() {
        return StringUtils.nullToEmpty(placeId);
    }

    public final String getView() {
        return StringUtils.nullToEmpty(view);
    }

    public final String getName() {
        return StringUtils.nullToEmpty(name);
    }

    /**
     * Groups names by language and keeps their order within each language; for example (en,"A"),
     * (de,"B"), (en,"C") give {en:[A,C], de:[B]}.
     */
    public final Map<String, List<String>> getAlternativeNames() {
        Map<String, List<String>> alternativesResult = new LinkedTreeMap<>();

        if (alternativeNames != null) {
            for (AlternativeName alternativeItem : alternativeNames) {
                List<String> alternativesForLanguage = alternativesResult.get(alternativeItem.getLanguage());

                if (alternativesForLanguage == null)
                    alternativesForLanguage = new ArrayList<>();

                alternativesForLanguage.add(alternativeItem.getName());

                // Needed for the first name of a language, whose new list is not yet in the map;
                // for later names it stores the same list again.
                alternativesResult.put(alternativeItem.getLanguage(), alternativesForLanguage);
            }
        }

        return alternativesResult;
    }

    public final Location getLocation() {
        return LocationData.toLocation(location);
    }

    /**
     * Converts each category in stored order; a missing list gives an empty result.
     */
    public final List<Category> getCategories() {
        List<Category> result = new ArrayList<>();

        if (categories != null) {
            for (CategoryData categoryData : categories) {
                result.add(CategoryData.toCategory(categoryData));
            }
        }

        return result;
    }

    public final String getIcon() {
        return StringUtils.nullToEmpty(icon);
    }

    /**
     * Output order is emails, then faxes, then phones, then websites.
     */
    public final List<ContactDetail> getContactDetails() {
        List<ContactDetail> result = new ArrayList<>();

        if (contacts != null) {
            for (ContactItem item : contacts.getEmails()) {
                // The type is written into the stored item before conversion, so the converted
                // detail carries it; the stored items are changed on every call.
                item.setType("email");
                result.add(ContactItem.toContactDetail(item));
            }

            for (ContactItem item : contacts.getFaxes()) {
                item.setType("fax");
                result.add(ContactItem.toContactDetail(item));

            }

            for (ContactItem item : contacts.getPhones()) {
                item.setType("phone");
                result.add(ContactItem.toContactDetail(item));
            }

            for (ContactItem item : contacts.getWebsites()) {
                item.setType("website");
                result.add(ContactItem.toContactDetail(item));
            }
        }

        return result;
    }

    public final String getAttribution() {
        return StringUtils.nullToEmpty(attribution);
    }

    public final SupplierLink getSupplier() {
        return LinkData.toSupplierLink(supplier);
    }

    /**
     * Returns a zero-count, zero-average Ratings when there is no media, no ratings collection or
     * no qualifying item; otherwise the first qualifying item wins and later ones are ignored.
     */
    public Ratings getRatings() {
        // Built through the converter, so RatingsData converters must already be set even when no
        // rating exists.
        Ratings ratings = RatingsData.toRatings(new RatingsData(0, 0.0));

        if (media != null) {
            MediaCollection mediaCollection = media.getRatings();

            if (mediaCollection != null) {
                for (Media item : mediaCollection.getItems()) {
                    if (item instanceof RatingMedia) {
                        RatingMedia ratingData = (RatingMedia) item;
                        SupplierLink itemSupplier = item.getSupplier();

                        // only ratings supplied by "here" are reported
                        if (itemSupplier != null &&
                            itemSupplier.getId().matches("here")) {
                            // String.matches needs the whole id to match, so an id such as
                            // "here-x" does not qualify.
                            return RatingsData.toRatings(new RatingsData(ratingData.getCount(), ratingData.getAverage()));
                        }
                    }
                }
            }
        }

        return ratings;
    }

    /**
     * Returns an empty string for an unknown key; a known key with a null id also gives an empty
     * string via ReferenceItem.getId.
     */
    public final String getReference(String id) {
        if (references != null && references.containsKey(id)) {
            return references.get(id).getId();
        } else {
            return "";
        }
    }

    /**
     * Returns a fresh list; it can hold null entries, because ReferenceItem.getAlternativeIds
     * copies raw ids.
     */
    public final List<String> getReferenceAlternatives(String id) {
        if (references != null && references.containsKey(id)) {
            return references.get(id).getAlternativeIds();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Yields attributes in the map's insertion order.
     */
    public final List<ExtendedAttribute> getExtendedAttributes() {
        List<ExtendedAttribute> result = new ArrayList<>();

        if (extended != null) {
            for (Map.Entry<String, ExtendedData> entry : extended.entrySet()) {
                String extendedTag = entry.getKey();
                ExtendedData extendedItem = entry.getValue();
                // The map key is copied into each stored item before conversion, including items
                // that are then skipped.
                extendedItem.setKey(extendedTag);

                // contentEquals needs an exact, case-sensitive match on these two keys.
                if (extendedTag.contentEquals("transitLines") ||
                    extendedTag.contentEquals("departures")) {

                    // do not parse transit line and departure items
                } else {
                    result.add(ExtendedData.toExtendedAttribute(extendedItem));
                }
            }
        }

        return result;
    }

    /**
     * Each media getter passes the matching collection from the media block to MediaPageFactory
     * and casts the resulting page to its element type.
     */
    public final MediaCollectionPage<EditorialMedia> getEditorialMedia() {
        return media != null ?
                (MediaCollectionPage<EditorialMedia>) MediaPageFactory.toMediaCollectionPage(media.getEditorials()) :
                null;
    }

    public final MediaCollectionPage<ImageMedia> getImageMedia() {
        return media != null ?
                (MediaCollectionPage<ImageMedia>) MediaPageFactory.toMediaCollectionPage(media.getImages()) :
                null;
    }

    public final MediaCollectionPage<RatingMedia> getRatingMedia() {
        return media != null ?
                (MediaCollectionPage<RatingMedia>) MediaPageFactory.toMediaCollectionPage(media.getRatings()) :
                null;
    }

    public final MediaCollectionPage<ReviewMedia> getReviewMedia() {
        return media != null ?
                (MediaCollectionPage<ReviewMedia>) MediaPageFactory.toMediaCollectionPage(media.getReviews()) :
                null;
    }

    /**
     * Keeps the key order of the related map and converts each link separately.
     */
    public final Map<String, DiscoveryLink> getRelatedLinks() {
        Map<String, DiscoveryLink> result = new LinkedTreeMap<>();

        if (related != null) {
            for (Map.Entry<String, LinkData> entry : related.entrySet()) {
                result.put(entry.getKey(), LinkData.toDiscoveryLink(entry.getValue()));
            }
        }

        return result;
    }

    public final ReportingLink getReportingLink() {
        return LinkData.toReportingLink(report);
    }

    /**
     * Covers every field, via included. The empty string hashes to 0, the same as a null field, so
     * strings that equals treats as equal also hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((alternativeNames == null) ? 0 : alternativeNames.hashCode());
        result = prime * result + ((attribution == null) ? 0 : attribution.hashCode());
        result = prime * result + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result + ((contacts == null) ? 0 : contacts.hashCode());
        result = prime * result + ((extended == null) ? 0 : extended.hashCode());
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((media == null) ? 0 : media.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((placeId == null) ? 0 : placeId.hashCode());
        result = prime * result + ((related == null) ? 0 : related.hashCode());
        result = prime * result + ((report == null) ? 0 : report.hashCode());
        result = prime * result + ((supplier == null) ? 0 : supplier.hashCode());
        result = prime * result + ((via == null) ? 0 : via.hashCode());
        result = prime * result + ((view == null) ? 0 : view.hashCode());

        return result;
    }

    /**
     * Compares field by field and returns false at the first mismatch.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        PlaceData other;

        // Exact class checks, not instanceof; a Place argument is compared through its registered
        // internal data.
        if (getClass() == obj.getClass()) {
            other = (PlaceData) obj;
        } else if (Place.class == obj.getClass()) {
            other = fromPlace((Place) obj);
        } else {
            return false;
        }

        if (alternativeNames == null) {
            if (other.alternativeNames != null)
                return false;
        } else if (!alternativeNames.equals(other.alternativeNames))
            return false;

        // For string fields, null and empty match each other. Collections and objects must both be
        // null to match.
        if (attribution == null) {
            if (!TextUtils.isEmpty(other.attribution))
                return false;
        } else if (!attribution.equals(StringUtils.nullToEmpty(other.attribution)))
            return false;

        if (categories == null) {
            if (other.categories != null)
                return false;
        } else if (!categories.equals(other.categories))
            return false;

        if (contacts == null) {
            if (other.contacts != null)
                return false;
        } else if (!contacts.equals(other.contacts))
            return false;

        if (extended == null) {
            if (other.extended != null)
                return false;
        } else if (!extended.equals(other.extended))
            return false;

        if (icon == null) {
            if (!TextUtils.isEmpty(other.icon))
                return false;
        } else if (!icon.equals(StringUtils.nullToEmpty(other.icon)))
            return false;

        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;

        if (media == null) {
            if (other.media != null)
                return false;
        } else if (!media.equals(other.media))
            return false;

        if (name == null) {
            if (!TextUtils.isEmpty(other.name))
                return false;
        } else if (!name.equals(StringUtils.nullToEmpty(other.name)))
            return false;

        if (placeId == null) {
            if (!TextUtils.isEmpty(other.placeId))
                return false;
        } else if (!placeId.equals(StringUtils.nullToEmpty(other.placeId)))
            return false;

        if (related == null) {
            if (other.related != null)
                return false;
        } else if (!related.equals(other.related))
            return false;

        if (report == null) {
            if (other.report != null)
                return false;
        } else if (!report.equals(other.report))
            return false;

        if (supplier == null) {
            if (other.supplier != null)
                return false;
        } else if (!supplier.equals(other.supplier))
            return false;

        if (via == null) {
            if (other.via != null)
                return false;
        } else if (!via.equals(other.via))
            return false;

        if (view == null) {
            if (!TextUtils.isEmpty(other.view))
                return false;
        } else if (!view.equals(StringUtils.nullToEmpty(other.view)))
            return false;

        return true;
    }
}
