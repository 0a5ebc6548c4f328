/*
 * Parses a GeoJSON-style polygon, an outer ring followed by hole rings, and scores a location fix
 * against it. A fix scores a fixed 0.8 when it lies inside the outer ring and outside every hole,
 * and its accuracy circle is smaller than the polygon's area. In every other case it scores 0.0.
 * The area in square meters, outer ring minus holes, is computed when a fix first lands inside the
 * ring. containsPoint runs the ray-casting test for both the ring and the holes.
 */
package com.elnotec.sdk.actions.place;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to verify an action from a polygon geofence.
 */
public final class PolygonBounds extends Bounds {
    List<Vertex> vertices = new ArrayList<>();
    List<List<Vertex>> holes = new ArrayList<>();
    /**
     * Zero until computed; overlapFraction computes it whenever it is not positive and keeps any
     * positive result.
     */
    double area = 0.0;

    public PolygonBounds(JSONObject coordinates) throws JSONException {
        JSONArray rings = coordinates.getJSONArray("coordinates");
        parseRings(rings);
    }

    private void parseRings(JSONArray rings) throws JSONException {
        //ring 0 is the shell
        JSONArray shell = rings.getJSONArray(0);
        // Replaces the empty list set at declaration with the parsed outer ring.
        this.vertices = parseRing(shell);

        //all other rings are holes
        for (int i = 1; i < rings.length(); i++) {
            JSONArray hole = rings.getJSONArray(i);

            List<Vertex> holeCoords = parseRing(hole);
            this.holes.add(holeCoords);
        }
    }

    private List<Vertex> parseRing(JSONArray ring) throws JSONException {
        List<Vertex> vertexList = new ArrayList<>();
        for (int i = 0; i < ring.length(); i++) {
            JSONArray latLon = ring.getJSONArray(i);
            // Each position is [longitude, latitude], while Vertex takes the latitude first.
            Vertex vertex = new Vertex(latLon.getDouble(1), latLon.getDouble(0));
            vertexList.add(vertex);
        }
        return vertexList;
    }

    @Override
    protected final double overlapFraction(Location location) {
        // Only the outer ring is tested here; holes are checked further down.
        boolean inside = containsPoint(location.getLatitude(), location.getLongitude(), vertices);
        if (!inside) {
            return 0.0;
        }

        // E.g. an accuracy of 20 m gives about 1257 square meters.
        double pointCircleArea = Math.PI * Math.pow(location.getAccuracy(), 2);

        if (!(area > 0)) {
            area = sphericalArea(this.vertices);
            for (List<Vertex> hole : holes) {
                area -= sphericalArea(hole);
            }
        }
        // E.g. 1257 against a 10,000 square-meter polygon gives about 0.13, so the fix can score;
        // a 70 m accuracy, about 15,400 square meters, scores 0 against the same polygon.
        double lessThanOne = pointCircleArea / area;
        if (lessThanOne < 1) {
            boolean inHole = false;
            for (List<Vertex> hole : holes) {
                if (containsPoint(location.getLatitude(), location.getLongitude(), hole)) {
                    inHole = true;
                    break;
                }
            }
            if (inHole) {
                return 0.0;
            } else {
                // A fixed score, however much of the accuracy circle actually lies inside.
                return 0.8;
            }
        }

        return 0.0;
    }

    /**
     * Sums one term per edge, closes the ring from the last vertex back to the first, then halves
     * and scales by the squared equatorial Earth radius in meters. The absolute value makes the
     * result independent of winding direction, and rings of two or fewer vertices give 0.
     */
    private static double sphericalArea(List<Vertex> coords) {
        double EARTH_RADIUS = 6378137;
        double area = 0;
        if (coords.size() > 2) {
            for (int i = 0; i < coords.size() - 1; i++) {
                Vertex point1 = coords.get(i);
                Vertex point2 = coords.get(i + 1);

                area += toRadians(point2.longitude -
                        point1.longitude) * (2 + Math.sin(toRadians(point1.
                        latitude)) + Math.sin(toRadians(point2.
                        latitude)));
            }

            Vertex point1 = coords.get(coords.size() - 1);
            Vertex point2 = coords.get(0);

            area = Math.abs(toRadians(point2.longitude -
                    point1.longitude) * (2 + Math.sin(toRadians(point1.
                    latitude)) + Math.sin(toRadians(point2.
                    latitude))) + area) * EARTH_RADIUS * EARTH_RADIUS / 2;
        }

        return area;
    }

    private static double toRadians(double angle) {
        return Math.PI * angle / 180.0;
    }

    final class Vertex {
        double longitude;
        double latitude;

        Vertex(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Ray casting point-in-polygon test.
     */
    private boolean containsPoint(double latitude, double longitude, List<Vertex> vertices) {

        boolean isInside = false;

        PolygonBounds.Vertex point = new PolygonBounds.Vertex(latitude, longitude);;

        int verticesSize = vertices.size();
        boolean wraps = false;
        for (int j = 0; j < verticesSize; j++) {
            // A single edge spanning more than 180 degrees of longitude marks the whole ring as
            // crossing the antimeridian.
            if (Math.abs(vertices.get(j).longitude - vertices.get((j + 1) % verticesSize).longitude) > 180) {
                wraps = true;
            }
        }
        for (int j = 0; j < verticesSize; j++) {
            PolygonBounds.Vertex vertex1 = vertices.get(j);
            PolygonBounds.Vertex vertex2 = null;
            if (j + 1 < verticesSize) {
                vertex2 = vertices.get(j + 1);
            } else {
                // The last vertex pairs with the first to close the ring.
                vertex2 = vertices.get(0);
            }

            double pX = point.longitude;
            double pY = point.latitude;

            double v1X = vertex1.longitude;
            double v1Y = vertex1.latitude;

            double v2X = vertex2.longitude;
            double v2Y = vertex2.latitude;

            // Orders the endpoints so v1 is the southern one, letting the range test below use v1Y
            // as the lower bound.
            if (v1Y > v2Y) {
                v1X = vertex2.longitude;
                v1Y = vertex2.latitude;

                v2X = vertex1.longitude;
                v2Y = vertex1.latitude;
            }

            // Shifts negative longitudes into 0 to 360 when the ring crosses the antimeridian, so
            // its edges compare consistently.
            if (wraps && pX < 0) pX += 360;
            if (wraps && v1X < 0) v1X += 360;
            if (wraps && v2X < 0) v2X += 360;

            // Nudge the point off vertex latitudes to avoid single point discontinuities
            if (pY == v1Y || pY == v2Y) pY = pY + 0.00000001;

            // Edges the point is north of, south of or east of cannot be crossed by a ray running
            // east from it, so they leave isInside unchanged.
            if ((pY > v2Y || pY < v1Y || pX > Math.max(v1X, v2X))) {

            } else {
                // The point is west of the whole edge, so the eastward ray crosses it.
                if (pX < Math.min(v1X, v2X)) {
                    isInside = !isInside;
                } else {
                    // Otherwise the point lies within the edge's longitude span, and comparing the
                    // slope from v1 to the point with the edge's slope decides which side it is
                    // on; vertical lines get Double.MAX_VALUE as their slope.
                    double red = (v1X != pX) ? ((pY - v1Y) / (pX - v1X)) : Double.MAX_VALUE;
                    double blue = (v1X != v2X) ? ((v2Y - v1Y) / (v2X - v1X)) : Double.MAX_VALUE;
                    if (red >= blue) {
                        isInside = !isInside;
                    }
                }
            }

        }

        // An odd number of crossings leaves isInside true.
        return isInside;
    }
}
