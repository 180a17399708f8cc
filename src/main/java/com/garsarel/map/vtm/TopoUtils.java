/*
 * Geometry helpers over EfbLatLngPoint that convert points to VTM GeoPoint and delegate to its
 * bearing, spherical distance, destination and point-in-polygon routines. Point-to-segment
 * distance finds the nearest point in plain lat/lng coordinates and then measures the spherical
 * distance to it, and the polyline version takes the minimum over all segments.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbLatLngPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.utils.GeoPointUtils;

public class TopoUtils {

    /**
     * 2D cross product in raw degrees with lat as x and lng as y: for sP(0,0), eP(0,1), P(1,0) it
     * gives 1*1-0*0=1, and collinear points give 0.
     */
    public static double leftSideOfLineSegment(EfbLatLngPoint sP, EfbLatLngPoint eP, EfbLatLngPoint P) {
        return (P.lat - sP.lat) * (eP.lng - sP.lng) - (P.lng - sP.lng) * (eP.lat - sP.lat);
    }

    /**
     * Plain difference of two bearings from sP with no wrapping, so a bearing of 350 to eP and 10
     * to P gives -340.
     */
    public static double angleOfLineSegment(EfbLatLngPoint sP, EfbLatLngPoint eP, EfbLatLngPoint P) {
        final double a1=angleOfNorth(sP,eP);
        final double a2=angleOfNorth(sP,P);
        return a2-a1;
    }

    public static double angleOfNorth(EfbLatLngPoint sP, EfbLatLngPoint eP) {
        GeoPoint geoPointA = new GeoPoint(sP.lat, sP.lng);
        GeoPoint geoPointB = new GeoPoint(eP.lat, eP.lng);
        return geoPointA.bearingTo(geoPointB);
    }

    /**
     * Copies each vertex in order into a GeoPoint array, since GeoPointUtils.contains takes an
     * array.
     */
    public static boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint geoPoint) {
        GeoPoint[] gPoly = new GeoPoint[polygon.size()];
        for (int i = 0; i < polygon.size(); i++) {
            gPoly[i] = new GeoPoint(polygon.get(i).lat, polygon.get(i).lng);
        }
        GeoPoint gPoint = new GeoPoint(geoPoint.lat, geoPoint.lng);
        return GeoPointUtils.contains(gPoly, gPoint);
    }

    public static double distance(EfbLatLngPoint pointA, EfbLatLngPoint pointB) {
        GeoPoint geoPointA = new GeoPoint(pointA.lat, pointA.lng);
        GeoPoint geoPointB = new GeoPoint(pointB.lat, pointB.lng);
        return geoPointA.sphericalDistance(geoPointB);
    }

    /**
     * nearestSegmentPoint treats lat/lng as flat x/y, and its x and y are read back as lat and lng
     * before measuring the spherical distance.
     */
    public static double distance(EfbLatLngPoint A, EfbLatLngPoint B, EfbLatLngPoint P) {
        Point nearest = GeoPointUtils.nearestSegmentPoint(A.lat, A.lng, B.lat, B.lng, P.lat, P.lng);
        GeoPoint geoPoint = new GeoPoint(P.lat, P.lng);
        GeoPoint nearestGeoPoint = new GeoPoint(nearest.x, nearest.y);
        return geoPoint.sphericalDistance(nearestGeoPoint);
    }

    /**
     * Pairs consecutive points and adds the last-to-first segment only when closed; an empty list,
     * or a single point when not closed, yields no segments, so Double.MAX_VALUE is returned.
     */
    public static double distance(List<EfbLatLngPoint> polygon, boolean closed,EfbLatLngPoint pointP) {
        List<EfbLatLngPoint[]> segments = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            if (i != polygon.size() - 1) {
                EfbLatLngPoint[] segment = {polygon.get(i), polygon.get(i + 1)};
                segments.add(segment);
            } else if (closed) {
                EfbLatLngPoint[] segment = {polygon.get(i), polygon.get(0)};
                segments.add(segment);
            }
        }
        double nearest = Double.MAX_VALUE;
        for (EfbLatLngPoint[] segment : segments) {
            double dis=TopoUtils.distance(segment[0], segment[1], pointP);
            nearest=nearest>dis? dis: nearest;
        }
        return nearest;
    }

    /**
     * Builds a new EfbLatLngPoint from the destination, leaving pointA unchanged.
     */
    public static EfbLatLngPoint destinationPoint(EfbLatLngPoint pointA, double distance, float heading) {
        GeoPoint geoPointA = new GeoPoint(pointA.lat, pointA.lng);
        GeoPoint geoPointB = geoPointA.destinationPoint(distance, heading);
        return new EfbLatLngPoint(geoPointB.getLatitude(), geoPointB.getLongitude());
    }
}
