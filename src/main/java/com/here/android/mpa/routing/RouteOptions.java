/*
 * Mutable settings: transport mode, route type, route count, an optional time and a set of allowed
 * road features. The time is copied on the way in and on the way out, so neither the caller's Date
 * objects nor the stored one is shared.
 */
package com.here.android.mpa.routing;

import java.util.Date;

/**
 * How a route is calculated. By default: by car, fastest, one route, every road feature
 * allowed, carpool lanes not allowed, no time given.
 */
public class RouteOptions {
    public enum TransportMode {
        CAR,
        PEDESTRIAN
    }

    public enum Type {
        FASTEST,
        SHORTEST
    }

    public enum TimeType {
        DEPARTURE
    }

    /**
     * Fields keep their defaults until a setter runs; no setter checks its argument, so null enums
     * are stored as given.
     */
    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    /**
     * Starts at 1, only the main route; any int is stored as given.
     */
    private int routeCount = 1;
    /**
     * Stays null until setTime runs; getTime uses this null to report that no time is set.
     */
    private Date time;
    private TimeType timeType;
    private boolean carpoolAllowed;
    private boolean tollRoadsAllowed = true;
    private boolean highwaysAllowed = true;
    private boolean ferriesAllowed = true;
    private boolean carShuttleTrainsAllowed = true;
    private boolean tunnelsAllowed = true;
    private boolean dirtRoadsAllowed = true;
    private boolean parksAllowed = true;

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(TransportMode transportMode) {
        this.transportMode = transportMode;
    }

    public Type getRouteType() {
        return routeType;
    }

    public void setRouteType(Type routeType) {
        this.routeType = routeType;
    }

    /**
     * Number of routes wanted, the main route included.
     */
    public int getRouteCount() {
        return routeCount;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }

    public void setTime(Date time, TimeType timeType) {
        // Stores a copy, so later changes to the caller's Date do not move the stored time; a null
        // time throws NullPointerException here.
        this.time = new Date(time.getTime());
        // May be null, in which case getTime returns null even though a time is stored.
        this.timeType = timeType;
    }

    /**
     * Copies the stored time into out and returns its type, or returns null, leaving out as it
     * is, when no time is set.
     */
    public TimeType getTime(Date out) {
        if (time == null) {
            return null;
        }
        // Writes into the caller's Date instead of returning the stored one; for example, after
        // setTime(d, DEPARTURE), getTime(out) gives out d's milliseconds and returns DEPARTURE.
        out.setTime(time.getTime());
        return timeType;
    }

    public boolean isCarpoolAllowed() {
        return carpoolAllowed;
    }

    public void setCarpoolAllowed(boolean allowed) {
        carpoolAllowed = allowed;
    }

    public boolean areTollRoadsAllowed() {
        return tollRoadsAllowed;
    }

    public void setTollRoadsAllowed(boolean allowed) {
        tollRoadsAllowed = allowed;
    }

    public boolean areHighwaysAllowed() {
        return highwaysAllowed;
    }

    public void setHighwaysAllowed(boolean allowed) {
        highwaysAllowed = allowed;
    }

    public boolean areFerriesAllowed() {
        return ferriesAllowed;
    }

    public void setFerriesAllowed(boolean allowed) {
        ferriesAllowed = allowed;
    }

    public boolean areCarShuttleTrainsAllowed() {
        return carShuttleTrainsAllowed;
    }

    public void setCarShuttleTrainsAllowed(boolean allowed) {
        carShuttleTrainsAllowed = allowed;
    }

    public boolean areTunnelsAllowed() {
        return tunnelsAllowed;
    }

    public void setTunnelsAllowed(boolean allowed) {
        tunnelsAllowed = allowed;
    }

    public boolean areDirtRoadsAllowed() {
        return dirtRoadsAllowed;
    }

    public void setDirtRoadsAllowed(boolean allowed) {
        dirtRoadsAllowed = allowed;
    }

    public boolean areParksAllowed() {
        return parksAllowed;
    }

    public void setParksAllowed(boolean allowed) {
        parksAllowed = allowed;
    }
}
