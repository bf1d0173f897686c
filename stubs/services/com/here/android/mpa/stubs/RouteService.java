/*
 * Stand-in for the vendor's routing web service, which cannot be had here. Routes run straight
 * between the waypoints (alternatives detour sideways), and road features come from the areas
 * in roads.json.
 */
package com.here.android.mpa.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Distance is the haversine sum over the shape, and travel time is that distance over a fixed
 * speed per mode, so 1390 m by car takes 100 s. Crossing a disconnected area fails the whole
 * request. A feature excluded in the mode only adds a violation note, and the route still passes
 * through it.
 */
final class RouteService {
    /**
     * Speeds are in metres per second. A mode that is missing from the map, or not given at all,
     * uses the car speed.
     */
    private static final double CAR_SPEED = 13.9;
    private static final Map<String, Double> SPEEDS = Map.of(
            "car", CAR_SPEED, "carHOV", CAR_SPEED, "truck", 11.1, "pedestrian", 1.4,
            "bicycle", 4.2, "publicTransport", 8.3, "publicTransportTimeTable", 8.3);

    record Area(String feature, double north, double south, double west, double east) {
    }

    record Note(String type, String text) {
    }

    record Summary(long distance, long travelTime) {
    }

    record Route(List<String> shape, Summary summary, List<Note> note) {
    }

    record Failure(String type, String subtype, String details, List<Map<String, String>> additionalData) {
    }

    private final List<Area> areas = new ArrayList<>();

    RouteService(JsonArray roads) {
        Gson gson = new Gson();
        roads.forEach(road -> areas.add(gson.fromJson(road, Area.class)));
    }

    ServiceStandIn.Reply answer(Map<String, String> query) {
        List<double[]> waypoints = new ArrayList<>();
        for (int i = 0; query.containsKey("waypoint" + i); i++) {
            double[] point = point(query.get("waypoint" + i));
            if (point == null)
                return failure("InvalidInputData", "waypoint" + i + " is not geo!lat,lon", List.of());
            waypoints.add(point);
        }
        if (waypoints.size() < 2)
            return failure("InvalidInputData", "At least two waypoints are needed", List.of());
        String alternatives = query.getOrDefault("alternatives", "0");
        // Only one digit is accepted, so at most nine alternatives are built besides the main
        // route.
        if (!alternatives.matches("\\d"))
            return failure("InvalidInputData", "alternatives must be 0..9", List.of());
        String[] mode = query.getOrDefault("mode", "fastest;car").split(";");
        double speed = SPEEDS.getOrDefault(mode.length > 1 ? mode[1] : "car", CAR_SPEED);
        Set<String> excluded = excluded(mode);

        List<Route> routes = new ArrayList<>();
        for (int k = 0; k <= Integer.parseInt(alternatives); k++) {
            List<double[]> shape = shape(waypoints, k);
            List<String> points = new ArrayList<>();
            List<Note> notes = new ArrayList<>();
            double metres = 0;
            for (int i = 0; i < shape.size(); i++) {
                points.add(shape.get(i)[0] + "," + shape.get(i)[1]);
                if (i > 0)
                    metres += haversine(shape.get(i - 1), shape.get(i));
            }
            for (String feature : crossed(shape)) {
                if (feature.equals("disconnected"))
                    return failure("NoRouteFound", "The road graph is disconnected between the waypoints",
                            List.of(Map.of("key", "error_code", "value", "NGEO_ERROR_GRAPH_DISCONNECTED")));
                if (excluded.contains(feature))
                    notes.add(new Note("violation", feature));
            }
            long distance = Math.round(metres);
            routes.add(new Route(points, new Summary(distance, Math.round(distance / speed)), notes));
        }
        return ServiceStandIn.Reply.json(200, Map.of("response", Map.of("route", routes)));
    }

    /** Alternative k goes through a point k * 0.01 degrees sideways of each segment's middle. */
    private static List<double[]> shape(List<double[]> waypoints, int k) {
        List<double[]> shape = new ArrayList<>(List.of(waypoints.get(0)));
        for (int i = 1; i < waypoints.size(); i++) {
            double[] a = waypoints.get(i - 1), b = waypoints.get(i);
            if (k > 0) {
                double dLat = b[0] - a[0], dLon = b[1] - a[1];
                double length = Math.hypot(dLat, dLon);
                // A zero-length segment has no direction, so its detour point goes north instead.
                double sideLat = length == 0 ? 1 : -dLon / length, sideLon = length == 0 ? 0 : dLat / length;
                shape.add(new double[] {round((a[0] + b[0]) / 2 + k * 0.01 * sideLat),
                        round((a[1] + b[1]) / 2 + k * 0.01 * sideLon)});
            }
            shape.add(b);
        }
        return shape;
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e7) / 1e7;
    }

    /** Features of the areas the shape crosses, in the order first crossed. */
    private Set<String> crossed(List<double[]> shape) {
        Set<String> features = new LinkedHashSet<>();
        for (int i = 1; i < shape.size(); i++) {
            for (Area area : areas) {
                if (crosses(shape.get(i - 1), shape.get(i), area))
                    features.add(area.feature());
            }
        }
        return features;
    }

    /** Liang-Barsky clipping of segment a-b against the area, in the lat/lon plane. */
    private static boolean crosses(double[] a, double[] b, Area area) {
        double dLat = b[0] - a[0], dLon = b[1] - a[1];
        double[] p = {-dLon, dLon, -dLat, dLat};
        double[] q = {a[1] - area.west(), area.east() - a[1], a[0] - area.south(), area.north() - a[0]};
        double enter = 0, leave = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0 && q[i] < 0)
                return false;
            if (p[i] < 0)
                enter = Math.max(enter, q[i] / p[i]);
            if (p[i] > 0)
                leave = Math.min(leave, q[i] / p[i]);
        }
        return enter <= leave;
    }

    /** Features listed in the mode with a negative level, e.g. tollroad:-2. */
    private static Set<String> excluded(String[] mode) {
        Set<String> features = new LinkedHashSet<>();
        for (int i = 2; i < mode.length; i++) {
            for (String item : mode[i].split(",")) {
                String[] pair = item.split(":");
                if (pair.length == 2 && pair[1].matches("-\\d+"))
                    features.add(pair[0]);
            }
        }
        return features;
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Parses "geo!lat,lon" (the prefix is optional). */
    private static double[] point(String waypoint) {
        String[] parts = waypoint.substring(waypoint.lastIndexOf('!') + 1).split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static ServiceStandIn.Reply failure(String subtype, String details, List<Map<String, String>> data) {
        return ServiceStandIn.Reply.json(400, new Failure("ApplicationError", subtype, details, data));
    }
}
