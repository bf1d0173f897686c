/*
 * Builds a route-calculation request URL from a RoutePlan, runs it as an asynchronous task, and
 * turns the JSON reply into RouteResults for a RouteManager.Listener. calculateRoute stores a plan
 * and the listener, buildUrl chains the append helpers that each add query parameters, and
 * executeRequest starts the task with that URL. A successful body is decoded to a String by
 * toResponse and reaches handleResponse through onResponse. handleResponse parses the body, keeps
 * routes without violation notes, posts the outcome to the listener and reports one route to the
 * usage tracker. On failure, parseErrorResult maps known error bodies to route errors and onResult
 * reports an empty result list.
 */
package com.here.android.mpa.routing;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.internal.AsyncTask2;
import com.here.android.mpa.internal.Engine;
import com.here.android.mpa.internal.LocaleProvider;
import com.here.android.mpa.internal.MapSettings;
import com.here.android.mpa.internal.ResponseException;
import com.here.android.mpa.internal.RouteUsageTracker;
import com.here.android.mpa.internal.ThreadUtils;
import com.here.android.mpa.internal.restrouting.AdditionalDatum;
import com.here.android.mpa.internal.restrouting.Note;
import com.here.android.mpa.internal.restrouting.RoutingRestErrorResult;
import com.here.android.mpa.internal.restrouting.RoutingRestResult;
import com.here.android.mpa.search.ErrorCode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The String type argument matches the single URL that executeRequest passes when starting the
 * task.
 */
class RestRouteTask extends AsyncTask2<Void, String>
{
    /**
     * Labels are the transport tokens written into the mode parameter; appendMode only ever writes
     * CAR or PEDESTRIAN.
     */
    enum TransportType
    {
        CAR("car"),
        PEDESTRIAN("pedestrian"),
        TRUCK("truck"),
        PUBLICTRANSPORTTIMETABLE("publicTransportTimeTable");

        private String label;
        TransportType(String type)
        {
            label = type;
        }
        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Supplies the first token of the mode parameter; appendMode chooses SHORTEST only for
     * RouteOptions.Type.SHORTEST and FASTEST for every other type.
     */
    private enum RouteType
    {
        FASTEST("fastest"), SHORTEST("shortest");
        private String label;
        RouteType(String type)
        {
            label = type;
        }
        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Labels are used in two ways: appendMode sends some of them as features to exclude, and
     * parseViolations compares all of the matched ones, lowercased, against violation note text.
     * HOV_LANE and BLOCKED_ROAD are only matched in replies and are never sent.
     */
    enum RoadFeature
    {
        TOLL_ROAD("tollroad"),
        MOTORWAY("motorway"),
        BOAT_FERRY("boatFerry"),
        RAIL_FERRY("railFerry"),
        PUBLIC_TRANSPORT("publicTransport"),
        TUNNEL("tunnel"),
        DIRT_ROAD("dirtRoad"),
        PARK("park"),
        HOV_LANE("HOVLane"),
        STAIRS("stairs"),
        BLOCKED_ROAD("blockedroad");

        private String label;
        RoadFeature(String type)
        {
            label = type;
        }
        public String getLabel()
        {
            return label;
        }
    }

    // Avoid level.
    private enum AvoidLevel
    {
        STRICT_EXCLUDE("-3"), // Not used for now
        /**
         * Weight written after each excluded feature in the mode string, so a disallowed toll road
         * is sent as "tollroad:-2".
         */
        SOFT_EXCLUDE("-2"),
        AVOID("-1"), // Not used for now
        NORMAL("0"), // Not used for now
        PREFER("1"); // Not used for now

        private String label;
        AvoidLevel(String type)
        {
            label = type;
        }
        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Only VIOLATION is checked; it is compared exactly and case-sensitively with Note.getType().
     */
    enum NoteType
    {
        INFO("info"),
        WARNING("warning"),
        RESTRICTION("restriction"),
        VIOLATION("violation"),
        TRAFFIC("traffic");

        NoteType(String type)
        {
            label = type;
        }
        private String label;
        public String getLabel()
        {
            return label;
        }
    }

    // Distance unit
    private enum DistanceUnit
    {
        /**
         * appendMetricSystem only ever sends METRIC, so distances are requested in metric units
         * whatever the device locale.
         */
        IMPERIAL("imperial"),
        METRIC("metric");
        DistanceUnit(String type)
        {
            label = type;
        }
        private String label;
        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Assigned in calculateRoute; every completion path and cancelRequest dereference it, so
     * calculateRoute must run before the task can report anything.
     */
    private RouteManager.Listener listener;
    /**
     * Built from the caller's plan in calculateRoute and read later for the URL, for each Route
     * made from the reply, and for the transport mode in reportRoute.
     */
    private RoutePlan routePlan;

    /**
     * Fields are set before executeRequest because the background callbacks read them. Progress 0
     * is reported synchronously on the calling thread. The return value is always NONE; real
     * failures arrive later through the listener.
     */
    public RouteManager.Error calculateRoute(RoutePlan routePlan, RouteManager.Listener
            listener) {
        this.routePlan = new RoutePlan(routePlan);
        this.listener = listener;

        Map<String, String> patchParameters = new HashMap<>();
        patchParameters.put("gen", "1");
        this.listener.onProgress(0);
        String url = buildUrl("route.api.here.com", "7.2", this.routePlan, patchParameters);
        executeRequest(url);
        return RouteManager.Error.NONE;
    }

    /**
     * Uri.Builder appends parameters in call order, so the query string follows the order of these
     * calls. For example, two waypoints give
     * "...calculateroute.json?waypoint0=geo!52.5,13.4&waypoint1=geo!48.1,11.6&..." followed by the
     * fixed attribute lists, mode and credentials.
     */
    protected String buildUrl(String host, String version, RoutePlan routePlan, Map<String, String> patchParameters) {
        RouteOptions routeOptions = routePlan.getRouteOptions();
        RouteOptions.TransportMode transportMode = routeOptions.getTransportMode();
        Uri.Builder uriBuilder = buildBaseUri(host, version);
        appendWaypoints(uriBuilder, routePlan);
        appendAlternatives(uriBuilder, routeOptions);
        appendDeparture(uriBuilder, routeOptions);
        appendRouteAttributes(uriBuilder, transportMode);
        appendManeuverAttributes(uriBuilder, transportMode);
        appendLinkAttributes(uriBuilder, transportMode);
        appendLegAttributes(uriBuilder);
        appendLanguage(uriBuilder);
        appendMode(uriBuilder, routeOptions);
        appendMetricSystem(uriBuilder);
        appendJsonAttributes(uriBuilder);
        appendCredentials(uriBuilder);
        return uriBuilder.build().toString();
    }

    private Uri.Builder buildBaseUri(String host, String version) {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append("https://");
        baseUrl.append(host);
        baseUrl.append("/");
        baseUrl.append("routing");
        baseUrl.append("/");
        baseUrl.append(version);
        baseUrl.append("/");
        baseUrl.append("calculateroute.json");
        return Uri.parse(baseUrl.toString()).buildUpon();
    }

    /**
     * Parameters are numbered from 0 in plan order. A coordinate at latitude 52.5 and longitude
     * 13.4 becomes waypoint0=geo!52.5,13.4, because StringBuilder formats doubles with a dot
     * whatever the locale. A plan with no waypoints adds nothing here.
     */
    private void appendWaypoints(Uri.Builder uriBuilder, RoutePlan routePlan) {
        int waypointCount = routePlan.getWaypointCount();
        for (int i = 0; i < waypointCount; i++)
        {
            GeoCoordinate coord = routePlan.getWaypointAt(i);
            StringBuilder waypointBuilder = new StringBuilder();
            waypointBuilder.append("geo!");
            waypointBuilder.append(coord.getLatitude());
            waypointBuilder.append(",");
            waypointBuilder.append(coord.getLongitude());
            uriBuilder.appendQueryParameter("waypoint" + i, waypointBuilder.toString());
        }
    }

    /**
     * Reads the primary language from the shared map settings and converts it to a language tag
     * before sending it.
     */
    private void appendLanguage(Uri.Builder uriBuilder)
    {
        String lang = MapSettings.getDefaultInstance().get("PRIMARY-LANGUAGE");
        lang = LocaleProvider.toLanguageTag(lang);
        uriBuilder.appendQueryParameter("language", lang);
    }

    /**
     * The route count includes the main route, so a count of 3 sends alternatives=2. A count of 1
     * or less omits the parameter, and the server's default applies.
     */
    private void appendAlternatives(Uri.Builder uriBuilder, RouteOptions routeOptions) {
        int numOfRoute = routeOptions.getRouteCount();
        if (numOfRoute > 1) {
            uriBuilder.appendQueryParameter("alternatives", String.valueOf(numOfRoute - 1));
        }
    }

    /**
     * getTime fills the supplied Date and returns which kind of time it is. Only a departure time
     * is sent; any other time type adds no parameter.
     */
    private void appendDeparture(Uri.Builder uriBuilder, RouteOptions routeOptions) {
        Date departureTime = new Date();
        if (routeOptions.getTime(departureTime) == RouteOptions.TimeType.DEPARTURE){
            uriBuilder.appendQueryParameter("departure", RoutingDateFormat.format(departureTime));
        }
    }

    /**
     * Sends the same fixed route attribute list for every transport mode.
     */
    private void appendRouteAttributes(Uri.Builder uriBuilder,
                               RouteOptions.TransportMode transportMode)
    {
        uriBuilder.appendQueryParameter("routeattributes", "sh,bb,lg,no,gr,sc");
    }

    /**
     * Sends the same fixed maneuver attribute list for every transport mode.
     */
    private void appendManeuverAttributes(Uri.Builder uriBuilder,
                               RouteOptions.TransportMode transportMode)
    {
        uriBuilder.appendQueryParameter("maneuverattributes", "po,ti,li,pt,bt,rn,nr,ru,nu,sp,ac,di,fj,ix");
    }

    /**
     * Sends the same fixed link attribute list for every transport mode.
     */
    private void appendLinkAttributes(Uri.Builder uriBuilder,
                               RouteOptions.TransportMode transportMode)
    {
        uriBuilder.appendQueryParameter("linkAttributes", "sh,le,sl,ds,fl,rn,ro,rt,rd,ma");
    }

    /**
     * Fixed leg attribute list, independent of the plan.
     */
    private void appendLegAttributes(Uri.Builder uriBuilder)
    {
        uriBuilder.appendQueryParameter("legAttributes", "mn,li,le");
    }

    /**
     * Assembles one semicolon-separated value: route type, transport, a traffic setting, and then
     * an optional section that excludes features. For example, with the fastest car route,
     * carpooling allowed, and toll roads and ferries disallowed, the value starts
     * "fastest;carHOV;traffic:" and ends ";tollroad:-2,boatFerry:-2".
     */
    private void appendMode(Uri.Builder uriBuilder, RouteOptions routeOptions)
    {

        StringBuilder mode = new StringBuilder(routeOptions.getRouteType() == RouteOptions.Type.SHORTEST ?
                RouteType.SHORTEST.getLabel() : RouteType.FASTEST.getLabel());

        // Every mode other than PEDESTRIAN, including truck, is sent as a car request.
        if (routeOptions.getTransportMode() == RouteOptions.TransportMode.PEDESTRIAN)
        {
            mode.append(";").append(TransportType.PEDESTRIAN.getLabel());
        }
        else
        {
            StringBuilder carMode = new StringBuilder(TransportType.CAR.getLabel());
            if (routeOptions.isCarpoolAllowed()) {
                // Allowing carpooling turns the token into "carHOV".
                carMode.append("HOV");
            }
            mode.append(";").append(carMode.toString());
        }

        // The traffic part is always the lowercased string of the DISABLED penalty mode, whatever
        // the plan says.
        String trafficMode = Route.TrafficPenaltyMode.DISABLED.toString().toLowerCase(Locale.US);
        mode.append(";").append("traffic").append(":").append(trafficMode);

        // The first excluded feature is prefixed with ";" to open a new mode section, and each
        // later one with ",". All exclusions therefore form one comma-separated section, and
        // nothing is appended when every feature is allowed.
        StringBuilder restrictionsBuilder = new StringBuilder();
        String avoidance = AvoidLevel.SOFT_EXCLUDE.getLabel();
        if (!routeOptions.areTollRoadsAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.TOLL_ROAD.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areHighwaysAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.MOTORWAY.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areFerriesAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.BOAT_FERRY.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areCarShuttleTrainsAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.RAIL_FERRY.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areTunnelsAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.TUNNEL.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areDirtRoadsAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.DIRT_ROAD.getLabel()).append(":").append(avoidance);
        }
        if (!routeOptions.areParksAllowed()) {
            String prefix = ";";
            if (restrictionsBuilder.length() > 0) {
                prefix = ",";
            }
            restrictionsBuilder.append(prefix).append(RoadFeature.PARK.getLabel()).append(":").append(avoidance);
        }
        mode.append(restrictionsBuilder);
        uriBuilder.appendQueryParameter("mode", mode.toString());
    }

    private void appendMetricSystem(Uri.Builder uriBuilder)
    {
        uriBuilder.appendQueryParameter("metricSystem", DistanceUnit.METRIC.getLabel());
    }

    private void appendJsonAttributes(Uri.Builder uriBuilder) {
        uriBuilder.appendQueryParameter("jsonAttributes", String.valueOf(41));
    }

    /**
     * Both values come from the Engine singleton. TextUtils.isEmpty treats null and "" alike, so a
     * missing value leaves its parameter out of the URL instead of sending it empty.
     */
    private void appendCredentials(Uri.Builder uriBuilder) {
        String appId = Engine.getInstance().getAppId();
        String appCode = Engine.getInstance().getAppCode();
        if (!TextUtils.isEmpty(appId)){
            uriBuilder.appendQueryParameter("app_id", appId);
        }
        if (!TextUtils.isEmpty(appCode)){
            uriBuilder.appendQueryParameter("app_code", appCode);
        }
    }


    /**
     * Starts the task on the shared thread-pool executor with the URL as its only argument. The
     * lint suppression covers executeOnExecutor, which needs a newer platform API level.
     */
    @SuppressLint("NewApi")
    protected void executeRequest(String url) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Groups several request error codes into each route error; for example, FORBIDDEN,
     * UNAUTHORIZED, NOT_ACCEPTABLE and INVALID_CREDENTIALS all become INVALID_CREDENTIALS. Any
     * code not listed becomes UNKNOWN, and a null argument makes the switch throw
     * NullPointerException.
     */
    protected RouteManager.Error mapErrorCode(ErrorCode errorCode) {
        // Default to "NONE"
        RouteManager.Error mappedErrorCode = RouteManager.Error.NONE;
        switch (errorCode) {
            case NONE:
                mappedErrorCode = RouteManager.Error.NONE;
                break;
            case NETWORK_COMMUNICATION:
                mappedErrorCode = RouteManager.Error.NO_CONNECTIVITY;
                break;
            case BAD_REQUEST:
            case RESOURCE_GONE:
            case INVALID_OPERATION:
                mappedErrorCode = RouteManager.Error.INVALID_OPERATION;
                break;
            case INVALID_PARAMETER:
                mappedErrorCode = RouteManager.Error.INVALID_PARAMETERS;
                break;
            case FORBIDDEN:
            case UNAUTHORIZED:
            case NOT_ACCEPTABLE:
            case INVALID_CREDENTIALS:
                mappedErrorCode = RouteManager.Error.INVALID_CREDENTIALS;
                break;
            case CANCEL:
            case CANCELLED:
                mappedErrorCode = RouteManager.Error.ROUTING_CANCELLED;
                break;
            case OUT_OF_MEMORY:
                mappedErrorCode = RouteManager.Error.OUT_OF_MEMORY;
                break;
            default:
                mappedErrorCode = RouteManager.Error.UNKNOWN;
                break;
        }
        return mappedErrorCode;
    }

    /**
     * Hands the raw body on as a String for onResponse; the JSON is parsed later in
     * handleResponse.
     */
    @Override
    protected Object toResponse(byte[] response) throws ResponseException {
      return bytesToString(response);
    }

    /**
     * Decodes with the platform default charset instead of a charset taken from the response.
     */
    protected String bytesToString(byte[] bytes) throws ResponseException {
      return new String(bytes, Charset.defaultCharset());
    }

    @Override
    protected void onResponse(Object resp) {
        // Since we're the one decoding the json, it's safe to assume the response is a String!
        handleResponse((String) resp);
    }

    /**
     * Holds the most recent body given to handleResponse; handleResponse parses this field rather
     * than its argument.
     */
    private String responseBody;

    /**
     * Returns GRAPH_DISCONNECTED with the server's details when the error JSON carries that
     * specific error_code, and ROUTE_CORRUPTED when parsing or iterating throws. It returns null
     * when the body parses but has no recognised error. Each error result pairs ErrorCode.NONE
     * with the route error so that onResult uses the route error.
     */
    @Override
    protected TaskResult parseErrorResult(byte[] body) throws ResponseException {
        // Grab the error string
        String errorString = new String(body, Charset.defaultCharset());
        // Writes the raw error body to the log before any parsing.
        log("RESPONSE", errorString);
        // Attempt to parse the error string as json
        if (errorString != null) {
            RoutingRestErrorResult result = null;
            try
            {

                // A null additional-data list makes the loop throw inside the try, which lands in
                // the ROUTE_CORRUPTED branch.
                result = RestJsonParser.getInstance().parse(errorString, RoutingRestErrorResult.class);
                for (AdditionalDatum data : result.getAdditionalData())
                {
                    // Key and value must both match exactly; compareTo returning 0 is
                    // case-sensitive equality.
                    if (data.getKey().compareTo("error_code") == 0
                            && data.getValue().compareTo("NGEO_ERROR_GRAPH_DISCONNECTED") == 0)
                    {
                        return new TaskResult(ErrorCode.NONE, RouteManager.Error.GRAPH_DISCONNECTED, result.getDetails());
                    }
                }
            }
            catch(Exception e)
            {
                return new TaskResult(ErrorCode.NONE, RouteManager.Error.ROUTE_CORRUPTED, null);
            }
        }

        // Don't know how to parse this error
        return null;
    }

    /**
     * A null body gives an empty result list with error NONE. An unparseable body gives an empty
     * list with ROUTE_CORRUPTED. Otherwise routes without violations are returned with NONE. If
     * every route has a violation, every route is returned with its parsed violations and
     * VIOLATES_OPTIONS.
     */
    protected void handleResponse(String response)
    {
        List<RouteResult> results = new ArrayList<RouteResult>();
        // A separate list is handed to the posted callback; results is still read on this thread
        // afterwards to choose the route to report.
        List<RouteResult> resultsClone = new ArrayList<RouteResult>();

        RouteManager.Error finalError = RouteManager.Error.NONE;
        this.responseBody = response;
        if (this.responseBody != null) {
            RoutingRestResult result = null;
            try {
                // Parse the routing response
                result = RestJsonParser.getInstance().parse(this.responseBody, RoutingRestResult.class);
            } catch (Exception e) {
                // result stays null here, so the filtering and fallback blocks below are skipped
                // and the listener gets an empty list.
                finalError = RouteManager.Error.ROUTE_CORRUPTED;
                e.printStackTrace();
            }

            //Remove invalid routes from response
            List<com.here.android.mpa.internal.restrouting.Route> validRoutes =
                    new ArrayList<com.here.android.mpa.internal.restrouting.Route>();
            if(result != null && result.getResponse() != null) {
                for (com.here.android.mpa.internal.restrouting.Route restRoute : result.getResponse().getRoutes()) {
                    boolean valid = true;
                    // One note of type "violation" is enough to drop the whole route from the
                    // clean set.
                    for (Note note : restRoute.getNotes()) {
                        if (note.getType().contentEquals(NoteType.VIOLATION.getLabel())) {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        validRoutes.add(restRoute);
                    }
                }
            }

            // Example: route A has no notes and route B has a toll-road violation; only A is
            // returned, with NONE. If only B came back, B is returned with AVOID_TOLL_ROADS and
            // VIOLATES_OPTIONS.
            if(validRoutes.size() > 0){
                for (com.here.android.mpa.internal.restrouting.Route restRoute : validRoutes) {
                    Route route = new Route(routePlan, restRoute);
                    EnumSet<RouteResult.ViolatedOption> violatedOptions = EnumSet.noneOf(RouteResult.ViolatedOption.class);
                    RouteResult r = new RouteResult(route, violatedOptions);
                    results.add(r);
                }
            } else if (result != null && result.getResponse() != null) {
                finalError = RouteManager.Error.VIOLATES_OPTIONS;
                for (com.here.android.mpa.internal.restrouting.Route restRoute : result.getResponse().getRoutes()) {
                    Route route = new Route(routePlan, restRoute);
                    EnumSet<RouteResult.ViolatedOption> violatedOptions = parseViolations(restRoute);
                    RouteResult r = new RouteResult(route, violatedOptions);
                    results.add(r);
                }
            }
        }
        for(RouteResult result : results) {
            resultsClone.add(result);
        }
        // Copied into a final local so that the anonymous Runnable can capture it.
        final RouteManager.Error reportedError = finalError;
        // Progress 100 and the final outcome are delivered through ThreadUtils.post, not directly
        // on this thread. The callback can therefore run after reportRoute below.
        ThreadUtils.post(new Runnable() {

            @Override
            public void run() {
                listener.onProgress(100);
                listener.onCalculateRouteFinished(
                        reportedError,
                        resultsClone);
            }
        });

        Route routeToBeSent = null;

        // Only a fully clean calculation reports a route. In that case every result has an empty
        // violation set, so the first result's route is chosen; violating or failed calculations
        // report null.
        if(finalError == RouteManager.Error.NONE && !results.isEmpty()) {
            for (RouteResult result: results) {
                EnumSet<RouteResult.ViolatedOption> violatedOptions = result.getViolatedOptions();
                if (violatedOptions == null || violatedOptions.isEmpty()) {
                    routeToBeSent = result.getRoute();
                    break;
                }
            }
        }

        reportRoute(routeToBeSent);
    }

    /**
     * Error path. The request error code is mapped first, and a non-NONE route error set by
     * parseErrorResult then takes precedence; for example, a disconnected-graph body reports
     * GRAPH_DISCONNECTED. The listener is called directly, not through ThreadUtils.post, and the
     * tracker gets a null route.
     */
    @Override
    protected void onResult(TaskResult result) {
        RouteManager.Error error = mapErrorCode(result.getErrorCode());
        if(result.getRouteError() != null && result.getRouteError() != RouteManager.Error.NONE) {
            error = result.getRouteError();
        }
        listener.onProgress(100);
        listener.onCalculateRouteFinished(error, new ArrayList<RouteResult>());
        reportRoute(null);
    }

    /**
     * Falls back to CAR when the plan has no options. A null route records a calculation that
     * produced no usable route.
     */
    private void reportRoute(Route route) {
        RouteOptions.TransportMode transportMode = RouteOptions.TransportMode.CAR;

        if(routePlan.getRouteOptions() != null) {
            transportMode = routePlan.getRouteOptions().getTransportMode();
        }
        RouteUsageTracker.getInstance().onRouteCalculated(transportMode, route);
    }

    /**
     * cancel(true) also asks for the running work to be interrupted. The listener hears
     * ROUTING_CANCELLED, directly on the calling thread, only when cancel reports success. When
     * cancel reports failure, nothing is sent and false is returned.
     */
    public boolean cancelRequest() {
        boolean cancelled = cancel(true);

        if (cancelled) {
            listener.onCalculateRouteFinished(RouteManager.Error.ROUTING_CANCELLED,
                    new ArrayList<RouteResult>());
        }

        return cancelled;
    }

    /**
     * Removes spaces from each violation note's text and lowercases it, then compares it with
     * lowercased feature labels. For example, "Toll Road" becomes "tollroad" and maps to
     * AVOID_TOLL_ROADS, and "HOV Lane" becomes "hovlane" and maps to CARPOOL. Texts that match no
     * label are ignored, and repeated violations collapse in the EnumSet.
     */
    private static EnumSet<RouteResult.ViolatedOption> parseViolations(com.here.android.mpa.internal.restrouting.Route route) {
        EnumSet<RouteResult.ViolatedOption> violatedOptions = EnumSet.noneOf(RouteResult.ViolatedOption.class);
        for(Note note : route.getNotes()) {
            if (note.getType().contentEquals(NoteType.VIOLATION.getLabel())) {
                String text = note.getText();
                text = text.replace(" ", "");
                // Both sides are lowercased with the same default locale, so the comparison stays
                // consistent on one device.
                text = text.toLowerCase(Locale.getDefault());
                if (text.contentEquals(RoadFeature.TOLL_ROAD.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_TOLL_ROADS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.MOTORWAY.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_HIGHWAYS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.BOAT_FERRY.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_FERRIES);
                    continue;
                }
                if (text.contentEquals(RoadFeature.RAIL_FERRY.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_CAR_SHUTTLE_TRAINS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.TUNNEL.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_TUNNELS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.DIRT_ROAD.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_DIRT_ROADS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.PARK.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.AVOID_PARKS);
                    continue;
                }
                if (text.contentEquals(RoadFeature.HOV_LANE.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.CARPOOL);
                    continue;
                }
                if (text.contentEquals(RoadFeature.BLOCKED_ROAD.getLabel().toLowerCase(Locale.getDefault()))) {
                    violatedOptions.add(RouteResult.ViolatedOption.BLOCKED_ROADS);
                }
            }
        }
        return violatedOptions;
    }
}
