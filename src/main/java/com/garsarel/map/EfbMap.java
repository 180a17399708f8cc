/*
 * Defines the map contract that subclasses fill in: camera and layer control, geometry helpers
 * over lat/lng points, screen conversion, gesture toggles, location access and themes. Only the
 * map type, the map mode and the gesture listener list are held in this class. The type and mode
 * setters store the value and do nothing else, so any redraw after a change has to come from the
 * subclass. Gesture listeners go into a plain list that subclasses read through the protected
 * field when dispatching.
 */
package com.garsarel.map;

import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public abstract class EfbMap {
    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void addLayer(EfbLayer layer);

    public abstract void removeLayer(EfbLayer layer);

    public abstract List<EfbLayer> getLayers();

    public abstract void setPostion(EfbLatLngPoint p);

    public abstract void reset();

    public abstract void setDistance(double distance, EfbLatLngPoint point);

    public abstract float getLastCompassAngle();

    public abstract void setDistanceRing(boolean enable);

    public abstract List<EfbLatLngPoint> getPolygon(EfbVector vector);

    public abstract boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint point);

    public abstract boolean intersect(List<EfbLatLngPoint> polygon, EfbLatLngPoint A, EfbLatLngPoint B);

    public abstract EfbLatLngPoint fromScreenPoint(PointF screenPoint);

    public abstract PointF toScreenPoint(EfbLatLngPoint geoPoint);

    public abstract double distance(EfbLatLngPoint pointA, EfbLatLngPoint pointB);

    public abstract double distance(EfbLatLngPoint pointA, EfbLatLngPoint pointB, EfbLatLngPoint pointP);

    public abstract double distance(List<EfbLatLngPoint> polygon, boolean closed, EfbLatLngPoint pointP);

    public abstract double leftSideOfLineSegment(EfbLatLngPoint pointA, EfbLatLngPoint pointB, EfbLatLngPoint pointP);

    public abstract double angleOfLineSegment(EfbLatLngPoint pointA, EfbLatLngPoint pointB, EfbLatLngPoint pointP);

    public abstract double angleOfNorth(EfbLatLngPoint pointA, EfbLatLngPoint pointB);

    public abstract EfbLatLngPoint destinationPoint(EfbLatLngPoint pointA, double distance, float heading);

    public abstract Location getLocation();

    public abstract void enableRotation(boolean enable);

    public abstract boolean rotationEnabled();

    public abstract void enableTilt(boolean enable);

    public abstract boolean tiltEnabled();

    public abstract void enableMove(boolean enable);

    public abstract boolean moveEnabled();

    public abstract void enableZoom(boolean enable);

    public abstract boolean zoomEnabled();

    public abstract void enableKmGrid(boolean enable);

    public abstract boolean kmGridEnabled();

    public abstract int getSatelliteNum();

    public abstract int[] getSatelliteNums();

    /**
     * Theme choices for setTheme; how each one is applied is left to the subclass.
     */
    public enum MapThemes {
        DEFAULT,
        MAPZEN,
        NEWTRON,
        OPENMAPTILES,
        OSMAGRAY,
        OSMARENDER,
        TRONRENDER
    }

    public abstract void setTheme(MapThemes theme);

    /**
     * Start as Satellite and Roaming until a setter is called.
     */
    private MapType mMapType = MapType.Satellite;
    private MapMode mMapMode = MapMode.Roaming;

    public MapType getMapType() {
        return mMapType;
    }

    public MapMode getMapMode() {
        return mMapMode;
    }

    public void setMapType(MapType mapType) {
        mMapType = mapType;
    }

    public void setMapMode(MapMode mapMode) {
        mMapMode = mapMode;
    }

    public enum MapType {
        T_Terrain,
        T_Vector,
        T_Satellite,
        Terrain,
        Vector,
        Satellite,
        T_3D
    }

    /**
     * Maps an ordinal to a MapType by declaration order, so index 0 gives T_Terrain and 5 gives
     * Satellite; an index outside 0 to 6 throws ArrayIndexOutOfBoundsException, and reordering the
     * enum changes what every stored index means.
     */
    public static MapType getMapTypeByIndex(int index) {
        final MapType[] types = MapType.values();
        return types[index];
    }

    public enum MapMode {
        Roaming,
        Navigation
    }

    /**
     * Location update settings: time defaults to 3000 ms and distance to 0 m, while type stays
     * null until it is set.
     */
    public static class LocationIntervalConfig {
        public LocationIntervalType type;
        public long time = 3000; // ms
        public float distance = 0; // m
    }

    public enum LocationIntervalType {
        Time,
        Distance
    }

    public abstract LocationManager getLocationManager();

    public abstract void addLocationListener(LocationListener listener);

    public abstract void removeLocationListener(LocationListener listener);

    public abstract LocationIntervalConfig getLocationIntervalConfig();

    public abstract void setLocationIntervalConfig(LocationIntervalConfig config);

    /**
     * add does not check for duplicates, so one listener added twice is kept twice, and remove
     * drops only the first matching entry.
     */
    protected List<EfbGestureListener> gestureListeners = new ArrayList<>();

    public void addGestureListener(EfbGestureListener listener) {
        gestureListeners.add(listener);
    }

    public void removeGestureListener(EfbGestureListener listener) {
        gestureListeners.remove(listener);
    }
}
