package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Ramer-Douglas-Peucker in screen space. Projection and the per-range distance scans are spread
 * over one thread per core.
 */
class PolylineSimplifier {

    private static final String logTag = PolylineSimplifier.class.getSimpleName();
    /**
     * Set by each simplify call and read by the ProjectTask workers.
     */
    private static MapViewport projection;

    private static void simplifyRange(
        final double tolerance,
        final PointF[] points,
        final boolean[] keep,
        ExecutorService service,
        int processors
    ) throws InterruptedException, ExecutionException {
        // An explicit stack instead of recursion keeps the call depth flat on long polylines.
        final Stack<Pair<Integer, Integer>> stack = new Stack<>();
        stack.push(new Pair(0, points.length - 1));
        while (!stack.empty()) {
            final Pair<Integer, Integer> range = stack.pop();
            int from = range.first;
            int to = range.second;
            Pair<PointF, PointF> segment = new Pair<>(
                points[from],
                points[to]);

            Collection<Future<?>> processTasks = new LinkedList<Future<?>>();
            // Only interior points are measured, and the endpoints are always kept. For a range
            // like 3..4 it is empty, and nextIndex returns -1 at once.
            RangeMaxFinder maxFinder = new RangeMaxFinder(from + 1, to - 1);
            for (int threadNo = 0; threadNo < processors; threadNo++) {
                processTasks.add(service.submit(new DistanceTask(
                    points,
                    keep,
                    segment,
                    maxFinder)));
            }
            // All workers must finish before the maximum is read.
            for (Future<?> task : processTasks) {
                task.get();
            }
            processTasks.clear();
            Pair<Integer, Double> maximum = maxFinder.findMaxDistance();
            // At or above tolerance (both squared), the farthest point is kept and both halves are
            // processed. Otherwise every interior point is cleared, and fill's exclusive end leaves
            // to kept.
            if (maximum.second >= tolerance) {
                stack.push(new Pair(from, maximum.first));
                stack.push(new Pair(maximum.first, to));
            } else {
                // drop missed points in the range
                Arrays.fill(keep, from + 1, to, false);
            }
        }
    }

    /**
     * Run the Ramer-Douglas-Peucker algorithm to simplify a polyline.
     * <p>
     * Project each point of the polyline on the given view and then run the
     * algorithm to select a simplified set of points based on a provided error
     * tolerance which is how much points may be displaced by the process.
     *
     * @param tolerance the error tolerance; it is squared before use
     * @param view the view used for screen projections
     * @param path the path to simplify
     * @param simplified here the selected points should be added
     *
     * @return number of accepted points
     */
    static int simplify(double tolerance, MapViewport view, GeoPolyline path, List<GeoCoordinate> simplified) {
        projection = view;
        // Fewer than two points: nothing is added and 0 is returned.
        if (path.getNumberOfPoints() < 2) {
            return 0;
        }
        tolerance = tolerance * tolerance;
        int nPoints = path.getNumberOfPoints();
        // The pool is sized to the core count, created per call and shut down in finally.
        int processors = Runtime.getRuntime().availableProcessors();
        ExecutorService service = Executors.newFixedThreadPool(processors);
        Collection<Future<?>> processTasks = new LinkedList<Future<?>>();
        ProjectedPoints projectedPoints = new ProjectedPoints(nPoints);

        // Workers draw indexes from one shared counter, so each point is projected exactly once
        // whatever the thread count.
        for (int threadNo = 0; threadNo < processors; threadNo++) {
            processTasks.add(service.submit(new ProjectTask(path, projectedPoints)));
        }

        try {
            for (Future<?> task : processTasks) {
                task.get();
            }
            boolean[] keep = new boolean[nPoints];
            Arrays.fill(keep, true);
            simplifyRange(tolerance, projectedPoints.points, keep, service, processors);

            int count = 0;
            // Kept points are added in their original order.
            for (int k = 0; k < nPoints; k += 1) {
                if (keep[k]) {
                    simplified.add(path.getPoint(k));
                    count += 1;
                }
            }
            return count;
        } catch (InterruptedException e) {
            Log.wtf(logTag, String.format("Error while doing Douglas Peucker compression. %s", e.getMessage()));
        } catch (ExecutionException e) {
            Log.wtf(logTag, String.format("Error while doing Douglas Peucker compression. %s", e.getMessage()));
        } finally {
            // release the worker threads of this call
            service.shutdown();
        }

        return 0;
    }

    /**
     * Calculate the perpendicular distance between a point and a straight line through two points.
     *
     * @param p the point
     * @param points the start and end point of the segment
     *
     * @return the perpendicular distance
     *
     */
    private static double perpendicularDistance(PointF p, Pair<PointF, PointF> points) {
        // Line through the segment's ends, e.g. (0,0) to (4,0) with point (2,3): |0·2 − 4·3 + 0 −
        // 0| / 4 = 3. Equal endpoints give a zero divisor, so the result is Infinity, or NaN for a
        // point on them.
        return Math.abs(
            (points.second.y - points.first.y) * p.x -
                (points.second.x - points.first.x) * p.y +
                points.second.x * points.first.y -
                points.second.y * points.first.x
        ) /
            Math.sqrt(
                Math.pow(points.second.y - points.first.y, 2) +
                    Math.pow(points.second.x - points.first.x, 2)
            );
    }

    private static class ProjectedPoints {

        PointF[] points;
        int size;
        int next = 0;

        ProjectedPoints(int s) {
            size = s;
            points = new PointF[s];
        }

        /**
         * Synchronized so each index is handed out once; -1 means done.
         */
        synchronized int nextIndex() {
            if (next >= size) {
                return -1;
            } else {
                return next++;
            }
        }
    }

    private static class RangeMaxFinder {

        double[] distances;
        int start;
        int end;
        int next;

        RangeMaxFinder(int s, int e) {
            start = s;
            end = e;
            // Sized to end + 1 so indexes match the points array. Slots below start stay 0.
            distances = new double[e + 1];
            next = s;
        }

        synchronized int nextIndex() {
            if (next > end) {
                return -1;
            } else {
                return next++;
            }
        }

        /**
         * Looks only inside the range; an empty range yields (start, -1.0), below any tolerance.
         */
        Pair<Integer, Double> findMaxDistance() {
            int maxI = start;
            double maxD = -1;
            for (int i = start; i < distances.length; i++) {
                if (distances[i] > maxD) {
                    maxI = i;
                    maxD = distances[i];
                }
            }

            return new Pair(maxI, maxD);
        }
    }

    private static class ProjectTask implements Runnable {

        GeoPolyline polyline;
        ProjectedPoints counter;

        ProjectTask(GeoPolyline p, ProjectedPoints c) {
            polyline = p;
            counter = c;
        }

        public void run() {
            int i;
            while ((i = counter.nextIndex()) >= 0) {
                // Each slot is written by one thread. The callers' Future.get makes the writes
                // visible.
                counter.points[i] = projection.projectToView(polyline.getPoint(i));
            }
        }
    }

    private static class DistanceTask implements Runnable {

        PointF[] points;
        boolean[] keep;
        Pair<PointF, PointF> segment;
        RangeMaxFinder range;

        DistanceTask(
            PointF[] p,
            boolean[] k,
            Pair<PointF, PointF> s,
            RangeMaxFinder r
        ) {
            points = p;
            keep = k;
            segment = s;
            range = r;
        }

        public void run() {
            int i;
            while ((i = range.nextIndex()) >= 0) {
                // Squared, as the tolerance is. A dropped point keeps distance 0.
                if (keep[i]) {
                    range.distances[i] = Math.pow(perpendicularDistance(points[i], segment), 2);
                }
            }
        }
    }
}
