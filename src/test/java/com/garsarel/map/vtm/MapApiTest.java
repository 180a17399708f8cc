/*
 * Tests the map API that VtmEfbMap offers over the VTM Map it wraps, inside the Activity, sensor
 * and one-tile map files that MapTestCase prepares. Each test drives the API (centring and zoom,
 * geometry helpers, screen projection, gesture switches, touches, the km grid, GPS fixes and
 * compass headings) and then checks VTM's MapPosition, its layers, the Android requests or what
 * registered listeners received. The renderer does not run, so tests call frame() after zoomIn,
 * zoomOut and the grid's setScale before checking. Touches, fixes and sensor events go through
 * Robolectric shadows, and the main looper is idled so that work the map posts runs before the
 * asserts.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.*;
import android.location.*;
import android.os.*;
import android.view.*;

import com.garsarel.R;
import com.garsarel.map.*;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.oscim.core.*;
import org.oscim.layers.*;
import org.oscim.layers.vector.Drawables;
import org.oscim.layers.vector.geometries.Drawable;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

/** The EfbMap API. */
public class MapApiTest extends MapTestCase {
    /* metres per degree, on GeoPoint's sphere */
    private static final double DEGREE = 6378137 * Math.PI / 180;

    private static EfbLatLngPoint p(double lat, double lng) {
        return new EfbLatLngPoint(lat, lng);
    }

    /**
     * Checks the centre and scale to 1e-6 and that the zoom level is exactly log2 of the scale,
     * e.g. scale 4096 gives level 12 and 8192 gives 13.
     */
    private void assertCentre(double lat, double lng, double scale) {
        MapPosition pos = vtm.getMapPosition();
        assertArrayEquals(new double[]{lat, lng, scale}, new double[]{pos.getLatitude(), pos.getLongitude(), pos.scale}, 1e-6);
        assertEquals(Math.log(scale) / Math.log(2), map.getZoomLevel(), 0);
    }

    @Test
    public void navigation() {
        // The test expects setPostion to move only the centre and keep the starting scale of 4096,
        // zoom level 12.
        map.setPostion(p(31.2, 121.5));
        assertCentre(31.2, 121.5, 4096);
        // zoomIn doubles the scale to 8192, but the test sees it only after frame() has played;
        // zoomOut then halves it back.
        map.zoomIn();
        frame();
        assertCentre(31.2, 121.5, 8192);
        map.zoomOut();
        frame();
        assertCentre(31.2, 121.5, 4096);
        map.setScale(22.3, 114.2, 512);
        assertCentre(22.3, 114.2, 512);
        // reset must undo this 30 degree rotation and 20 degree tilt; the assert checks that their
        // sum comes back to 0.
        vtm.viewport().setRotation(30);
        vtm.viewport().setTilt(20);
        map.reset();
        assertEquals(0, vtm.getMapPosition().bearing + vtm.getMapPosition().tilt, 0);
    }

    @Test
    public void geometry() {
        // The ellipse's two points span the box from 10..12 latitude and 20..24 longitude, and the
        // ring must be closed, with its first and last vertices compared as exact strings, and lie
        // wholly inside that box.
        EfbEllipse ellipse = new EfbEllipse();
        ellipse.points.addAll(List.of(p(10, 20), p(12, 24)));
        List<EfbLatLngPoint> ring = map.getPolygon(ellipse);
        assertEquals(ring.get(0).lat + " " + ring.get(0).lng, ring.get(ring.size() - 1).lat + " " + ring.get(ring.size() - 1).lng);
        for (EfbLatLngPoint q : ring)
            assertTrue(q.lat >= 10 && q.lat <= 12 && q.lng >= 20 && q.lng <= 24);
        EfbRegion region = new EfbRegion();
        region.points = List.of(p(0, 0), p(0, 2), p(2, 2), p(2, 0));
        // For a region, getPolygon is expected to return the very list of its points, not a copy.
        assertSame(region.points, map.getPolygon(region));

        assertTrue(map.contains(region.points, p(1, 1)));
        assertFalse(map.contains(region.points, p(3, 1)));
        // A segment along latitude 1 from longitude -1 to 3 crosses the square from 0 to 2; the
        // segment from (3,3) to (4,4) lies wholly outside it.
        assertTrue(map.intersect(region.points, p(1, -1), p(1, 3)));
        assertFalse(map.intersect(region.points, p(3, 3), p(4, 4)));

        EfbLatLngPoint origin = p(0, 0), east = p(0, 1), north = p(1, 0);
        // One degree of longitude on the equator is DEGREE, about 111319.49 m, and the tolerance
        // is 1 m.
        assertEquals(DEGREE, map.distance(origin, east), 1);
        // With three points, the third is measured against the segment of the first two: (1, 0.5)
        // projects to (0, 0.5) on the equator, so its distance is one degree of latitude.
        assertEquals(DEGREE, map.distance(origin, east, p(1, 0.5)), 1);
        List<EfbLatLngPoint> polyline = List.of(p(0, 0), p(0, 2), p(2, 2));
        // Open polyline: (1.2, 0.8) is 1.2 degrees of latitude from the first leg but only 1.2
        // degrees of longitude at latitude 1.2 from the leg along longitude 2, so the nearer leg
        // gives 1.2 * DEGREE * cos(1.2 degrees).
        assertEquals(1.2 * DEGREE * Math.cos(Math.toRadians(1.2)), map.distance(polyline, false, p(1.2, 0.8)), 1);
        // Closed, the ring adds the diagonal from (2,2) back to (0,0); the point lies |1.2 - 0.8|
        // / sqrt(2) = 0.2 * sqrt(2) degrees from it, and the 100 m tolerance covers the flat
        // estimate against the sphere.
        assertEquals(0.2 * Math.sqrt(2) * DEGREE, map.distance(polyline, true, p(1.2, 0.8)), 100);

        // North of the origin lies on the left of the eastward segment, which must give a positive
        // value.
        assertTrue(map.leftSideOfLineSegment(origin, east, north) > 0);
        // The bearing from the origin to a point due east is 90, measured clockwise from north.
        assertEquals(90, map.angleOfNorth(origin, east), 1e-9);
        // The turn from the eastward leg to the northward one is expected as -90, so anticlockwise
        // angles come out negative here.
        assertEquals(-90, map.angleOfLineSegment(origin, east, north), 1e-9);

        // Going 1000 m east and then 1000 m west must land within 5 cm of the east target and
        // within 1 cm of the origin.
        EfbLatLngPoint there = map.destinationPoint(origin, 1000, 90);
        assertEquals(1000, map.distance(origin, there), 0.05);
        assertEquals(0, map.distance(origin, map.destinationPoint(there, 1000, 270)), 0.01);
    }

    @Test
    public void projection() {
        MapPosition pos = vtm.getMapPosition();
        // The map's own centre must project to the middle of the view within half a pixel.
        PointF centre = map.toScreenPoint(p(pos.getLatitude(), pos.getLongitude()));
        assertEquals(vtm.getWidth() / 2f, centre.x, 0.5f);
        assertEquals(vtm.getHeight() / 2f, centre.y, 0.5f);
        // A point taken to the screen and back must return within 1e-4 degrees.
        EfbLatLngPoint back = map.fromScreenPoint(map.toScreenPoint(p(39.6, 116.5)));
        assertArrayEquals(new double[]{39.6, 116.5}, new double[]{back.lat, back.lng}, 1e-4);
    }

    @Test
    public void switches() {
        // Defaults: rotation and tilt are off, move and zoom are on.
        assertFalse(map.rotationEnabled() || map.tiltEnabled() || !map.moveEnabled() || !map.zoomEnabled());
        map.enableRotation(true);
        map.enableTilt(true);
        map.enableMove(false);
        map.enableZoom(false);
        assertTrue(map.rotationEnabled() && map.tiltEnabled() && !map.moveEnabled() && !map.zoomEnabled());
    }

    /**
     * Entries added by the gesture listener, in the order its callbacks run.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Down and up share one downTime; the hold idles the looper between them so a 1000 ms hold
     * reads as a long press below, and the 1 s idle afterwards lets work posted after the release
     * run before the next touch.
     */
    private void touch(float x, float y, long holdMillis) {
        View mapView = view.findViewById(R.id.innerMapView);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapsAndLongPressesReachTheListeners() {
        VtmEfbMarkerLayer layer = new VtmEfbMarkerLayer(map);
        EfbMarker tower = new EfbMarker();
        tower.title = "Tower";
        // The marker is placed at the point under the view centre, so a touch at (x, y) lands on
        // it.
        float x = vtm.getWidth() / 2f, y = vtm.getHeight() / 2f;
        tower.point = map.fromScreenPoint(new PointF(x, y));
        layer.add(tower);
        map.addLayer(layer);
        EfbGestureListener listener = new EfbGestureListener() {
            public boolean onItemSingleTapUp(EfbLayer l, EfbMarker item) {
                // ArrayList.add returns true, so the item callbacks report the event as handled;
                // the appended flag shows whether the layer passed in is the marker layer.
                return heard.add("tap " + item.title + (l == layer));
            }

            public boolean onItemLongPress(EfbLayer l, EfbMarker item) {
                return heard.add("long " + item.title + (l == layer));
            }

            // Only taps are recorded, with the layer passed in and the tapped coordinate;
            // returning false leaves the gesture unhandled.
            public boolean onGesture(EfbLayer l, EfbGesture g, EfbMotionEvent e) {
                if (g == EfbGesture.TAP)
                    heard.add(l + " " + e.latLngPoint.lat + " " + e.latLngPoint.lng);
                return false;
            }
        };
        map.addGestureListener(listener);
        touch(x, y, 0);
        touch(x, y, 1000);
        touch(x / 2, y / 2, 0);
        EfbLatLngPoint tapped = map.fromScreenPoint(new PointF(x / 2, y / 2));
        // The two touches on the marker reach only the item callbacks and add no gesture entry;
        // the tap away from it reaches onGesture with a null layer and the point under (x/2, y/2).
        assertEquals(List.of("tap Towertrue", "long Towertrue", "null " + tapped.lat + " " + tapped.lng), heard);

        // Once the listener is removed, a further tap must add nothing.
        map.removeGestureListener(listener);
        touch(x, y, 0);
        assertEquals(3, heard.size());
    }

    /**
     * Grid lines whose two endpoints share y follow a parallel, so their latitude goes to lats;
     * the others go to lngs by their x. The centre must lie between the outer parallels,
     * neighbouring parallels must lie km apart within 1 m, and neighbouring meridians within km
     * metres along the centre's parallel.
     */
    private void assertSpacing(Layer grid, double lat, double lng, int scale, double km) {
        map.setScale(lat, lng, scale);
        frame();
        List<Double> lats = new ArrayList<>(), lngs = new ArrayList<>();
        for (Drawable line : Drawables.of(grid)) {
            Coordinate[] c = line.getGeometry().getCoordinates();
            (c[0].y == c[1].y ? lats : lngs).add(c[0].y == c[1].y ? c[0].y : c[0].x);
        }
        Collections.sort(lats);
        Collections.sort(lngs);
        assertTrue(lats.get(0) < lat && lat < lats.get(lats.size() - 1));
        assertEquals(km * 1000, new GeoPoint(lats.get(0), lng).sphericalDistance(new GeoPoint(lats.get(1), lng)), 1);
        assertEquals(km * 1000, new GeoPoint(lat, lngs.get(0)).sphericalDistance(new GeoPoint(lat, lngs.get(1))), km);
    }

    @Test
    public void kmGrid() {
        map.enableKmGrid(true);
        assertTrue(map.kmGridEnabled());
        Layer grid = vtm.layers().stream().filter(l -> l instanceof KmTileGridLayer).findFirst().get();
        // The grid step depends on scale: 2 km at scale 4096 and 50 km at scale 256.
        assertSpacing(grid, 39.5, 116.4, 4096, 2);
        assertSpacing(grid, 30, 100, 256, 50);
        map.enableKmGrid(false);
        assertFalse(map.kmGridEnabled());
        // Turning the grid off must remove its layer from the VTM map.
        assertFalse(vtm.layers().contains(grid));
    }

    /** A GPS fix, after the default interval. */
    private void fix(double lat, double lng) {
        // The clock moves on by 3 s, the default 3000 ms interval checked below, and the fix is
        // stamped with the current wall and elapsed time; idling the looper then delivers it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(map.getLocationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the device about its z axis to the heading. */
    private void heading(double degrees) {
        SensorManager sensors = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector about z is the quaternion (0, 0, sin(t/2), cos(t/2)) with t =
        // -degrees, e.g. a heading of 90 sends (0, 0, -0.7071, 0.7071).
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    private void assertMap(double lat, double lng, float bearing) {
        assertArrayEquals(new double[]{lat, lng, bearing}, new double[]{vtm.getMapPosition().getLatitude(),
                vtm.getMapPosition().getLongitude(), vtm.getMapPosition().bearing}, 1e-4);
    }

    @Test
    public void locationsReachTheListenersAndTheMap() {
        List<Location> heard = new ArrayList<>();
        LocationListener listener = heard::add;
        map.addLocationListener(listener);
        fix(30, 120);
        fix(31, 121);
        // Both fixes reach the listener and getLocation holds the latest, but the map stays on the
        // first fix at (30, 120).
        assertEquals(2, heard.size());
        assertEquals(31, map.getLocation().getLatitude(), 0);
        assertMap(30, 120, 0);
        map.removeLocationListener(listener);
        fix(32, 122);
        // The removed listener misses the third fix; reset then centres the map on that latest
        // location with bearing 0.
        assertEquals(2, heard.size());
        map.reset();
        assertMap(32, 122, 0);

        EfbMap.LocationIntervalConfig config = map.getLocationIntervalConfig();
        assertEquals(EfbMap.LocationIntervalType.Time, config.type);
        LocationManager manager = map.getLocationManager();
        // The default Time config requests GPS updates every 3000 ms.
        assertEquals(3000, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        config = new EfbMap.LocationIntervalConfig();
        config.type = EfbMap.LocationIntervalType.Distance;
        config.distance = 50;
        map.setLocationIntervalConfig(config);
        // Switching to Distance must leave a single request, with a 50 m minimum distance and a
        // zero interval.
        List<LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(50, requests.get(0).getMinUpdateDistanceMeters(), 0);
        assertEquals(0, requests.get(0).getIntervalMillis());

        GnssStatus.Builder status = new GnssStatus.Builder();
        // Four satellites: two GPS and one BeiDou used in the fix, and one GLONASS, whose negated
        // constant marks it as not used; Math.abs restores its constellation type.
        for (int c : new int[]{GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_BEIDOU, -GnssStatus.CONSTELLATION_GLONASS})
            status.addSatellite(Math.abs(c), 1, 30, 45, 90, true, true, c > 0, false, 0, false, 0);
        shadowOf(manager).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        int[] nums = map.getSatelliteNums();
        // Only used satellites count: 3 in all, 2 GPS, 1 BeiDou and 0 GLONASS, with
        // getSatelliteNums indexed by the constellation constant.
        assertArrayEquals(new int[]{3, 2, 1, 0}, new int[]{map.getSatelliteNum(), nums[GnssStatus.CONSTELLATION_GPS],
                nums[GnssStatus.CONSTELLATION_BEIDOU], nums[GnssStatus.CONSTELLATION_GLONASS]});
    }

    @Test
    public void navigationFollowsTheDeviceAndRoamingStops() {
        fix(30, 120);
        heading(90);
        // The compass angle follows the device in any mode, but the bearing stays 0 until
        // Navigation mode.
        assertEquals(90, map.getLastCompassAngle(), 1e-4);
        assertMap(30, 120, 0);
        map.setMapMode(EfbMap.MapMode.Navigation);
        // In Navigation the map centres on the location and takes the negated heading as its
        // bearing.
        assertMap(30, 120, -90);
        heading(45);
        fix(31, 121);
        assertMap(31, 121, -45);
        frame();
        // After a frame, the view with id innerImageView is rotated to the same -45.
        assertEquals(-45, view.findViewById(R.id.innerImageView).getRotation(), 1e-4);

        map.setMapMode(EfbMap.MapMode.Roaming);
        heading(10);
        fix(32, 122);
        // In Roaming the later heading and fix leave the centre at (31, 121), and the bearing is
        // 0.
        assertMap(31, 121, 0);
    }
}
