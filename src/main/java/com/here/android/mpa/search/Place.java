/*
 * Wraps an internal PlaceData and exposes a place's details through read-only getters, each of
 * which forwards straight to the wrapped object. When the class is initialized, its static block
 * hands PlaceData two callbacks: one that reads the wrapped PlaceData out of a Place, and one that
 * builds a new Place around a given PlaceData. The constructor is private and that factory is its
 * only caller, so Place instances come from the internal layer, not from callers of this class.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.internal.FromInternalConverter;
import com.here.android.mpa.internal.ObjectRegistry;
import com.here.android.mpa.internal.PlaceData;

import java.util.List;
import java.util.Map;

/**
 * Details of one place, as returned by a PlaceRequest.
 */
public final class Place {
    static {
        // Runs once, on class initialization; the factory builds a fresh Place on every
        // conversion, so converting the same PlaceData twice yields two distinct wrappers around
        // one shared data object.
        PlaceData.setConverters(new ObjectRegistry<Place, PlaceData>() {
            @Override
            public PlaceData get(Place place) {
                return place.data;
            }
        }, new FromInternalConverter<Place, PlaceData>() {
            @Override
            public Place convert(PlaceData data) {
                return new Place(data);
            }
        });
    }

    /**
     * The only state and never reassigned, so every getter answers with whatever this PlaceData
     * returns at call time.
     */
    private final PlaceData data;

    private Place(PlaceData data) {
        this.data = data;
    }

    public String getPlaceId() {
        return data.getPlaceId();
    }

    public String getView() {
        return data.getView();
    }

    public String getName() {
        return data.getName();
    }

    public Map<String, List<String>> getAlternativeNames() {
        return data.getAlternativeNames();
    }

    public Location getLocation() {
        return data.getLocation();
    }

    public List<Category> getCategories() {
        return data.getCategories();
    }

    public String getIcon() {
        return data.getIcon();
    }

    public List<ContactDetail> getContactDetails() {
        return data.getContactDetails();
    }

    public String getAttribution() {
        return data.getAttribution();
    }

    public SupplierLink getSupplier() {
        return data.getSupplier();
    }

    public Ratings getRatings() {
        return data.getRatings();
    }

    public String getReference(String id) {
        return data.getReference(id);
    }

    public List<String> getReferenceAlternatives(String id) {
        return data.getReferenceAlternatives(id);
    }

    public List<ExtendedAttribute> getExtendedAttributes() {
        return data.getExtendedAttributes();
    }

    /**
     * These four getters each return one page of a single media kind; the page's getAvailable
     * gives the total of that kind.
     */
    public MediaCollectionPage<EditorialMedia> getEditorialMedia() {
        return data.getEditorialMedia();
    }

    public MediaCollectionPage<ImageMedia> getImageMedia() {
        return data.getImageMedia();
    }

    public MediaCollectionPage<RatingMedia> getRatingMedia() {
        return data.getRatingMedia();
    }

    public MediaCollectionPage<ReviewMedia> getReviewMedia() {
        return data.getReviewMedia();
    }

    public Map<String, DiscoveryLink> getRelatedLinks() {
        return data.getRelatedLinks();
    }

    public ReportingLink getReportingLink() {
        return data.getReportingLink();
    }
}
