package com.garsarel.map.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbRegion;

import java.util.List;

import org.junit.Test;
import org.oscim.core.MapPosition;

/** Jobs 2 (navigation), 8 (geometry), 9 (screen projection) and 11 (interaction switches). */
public class MapApiTest extends MapTestCase {
    /* metres per degree on the sphere of GeoPoint.sphericalDistance */
    private static final double DEGREE = 6378137 * Math.PI / 180;

    private static EfbLatLngPoint p(double lat, double lng) {
        return new EfbLatLngPoint(lat, lng);
    }

    private void assertCentre(double lat, double lng, double scale) {
        MapPosition pos = vtm.getMapPosition();
        assertEquals(lat, pos.getLatitude(), 1e-6);
        assertEquals(lng, pos.getLongitude(), 1e-6);
        assertEquals(scale, pos.scale, 1e-6);
        assertEquals(Math.log(scale) / Math.log(2), map.getZoomLevel(), 0);
    }

    @Test
    public void navigation() {
        map.setPostion(p(31.2, 121.5));
        assertCentre(31.2, 121.5, 4096);
        map.zoomIn();
        frame();
        assertCentre(31.2, 121.5, 8192);
        map.zoomOut();
        frame();
        map.zoomOut();
        frame();
        assertCentre(31.2, 121.5, 2048);
        map.setScale(22.3, 114.2, 512);
        assertCentre(22.3, 114.2, 512);

        vtm.viewport().setRotation(30);
        vtm.viewport().setTilt(20);
        map.reset();
        assertEquals(0, vtm.getMapPosition().bearing, 0);
        assertEquals(0, vtm.getMapPosition().tilt, 0);
    }

    @Test
    public void geometry() {
        EfbEllipse ellipse = new EfbEllipse();
        ellipse.points.add(p(10, 20));
        ellipse.points.add(p(12, 24));
        List<EfbLatLngPoint> ring = map.getPolygon(ellipse);
        assertTrue(ring.size() > 8);
        assertEquals(ring.get(0).lat, ring.get(ring.size() - 1).lat, 0);
        assertEquals(ring.get(0).lng, ring.get(ring.size() - 1).lng, 0);
        for (EfbLatLngPoint q : ring)
            assertTrue(q.lat >= 10 && q.lat <= 12 && q.lng >= 20 && q.lng <= 24);
        EfbRegion region = new EfbRegion();
        region.points = List.of(p(0, 0), p(0, 2), p(2, 2), p(2, 0));
        assertSame(region.points, map.getPolygon(region));

        List<EfbLatLngPoint> square = region.points;
        assertTrue(map.contains(square, p(1, 1)));
        assertFalse(map.contains(square, p(3, 1)));
        assertTrue(map.intersect(square, p(1, -1), p(1, 3)));
        assertFalse(map.intersect(square, p(3, 3), p(4, 4)));

        EfbLatLngPoint origin = p(0, 0), east = p(0, 1), north = p(1, 0);
        assertEquals(DEGREE, map.distance(origin, east), 1);
        assertEquals(DEGREE, map.distance(origin, east, p(1, 0.5)), 1);
        List<EfbLatLngPoint> polyline = List.of(p(0, 0), p(0, 2), p(2, 2));
        assertEquals(1.2 * DEGREE * Math.cos(Math.toRadians(1.2)), map.distance(polyline, false, p(1.2, 0.8)), 1);
        assertEquals(0.2 * Math.sqrt(2) * DEGREE, map.distance(polyline, true, p(1.2, 0.8)), 100);

        assertTrue(map.leftSideOfLineSegment(origin, east, north) > 0);
        assertTrue(map.leftSideOfLineSegment(origin, east, p(-1, 0)) < 0);
        assertEquals(90, map.angleOfNorth(origin, east), 1e-9);
        assertEquals(0, map.angleOfNorth(origin, north), 1e-9);
        assertEquals(-90, map.angleOfLineSegment(origin, east, north), 1e-9);

        EfbLatLngPoint there = map.destinationPoint(origin, 1000, 90);
        assertEquals(1000, map.distance(origin, there), 0.05);
        assertEquals(90, map.angleOfNorth(origin, there), 1e-6);
        assertEquals(0, map.distance(origin, map.destinationPoint(there, 1000, 270)), 0.01);
    }

    @Test
    public void projection() {
        MapPosition pos = vtm.getMapPosition();
        PointF centre = map.toScreenPoint(p(pos.getLatitude(), pos.getLongitude()));
        assertEquals(vtm.getWidth() / 2f, centre.x, 0.5f);
        assertEquals(vtm.getHeight() / 2f, centre.y, 0.5f);
        EfbLatLngPoint back = map.fromScreenPoint(map.toScreenPoint(p(39.6, 116.5)));
        assertEquals(39.6, back.lat, 1e-4);
        assertEquals(116.5, back.lng, 1e-4);
    }

    @Test
    public void switches() {
        assertFalse(map.rotationEnabled());
        assertFalse(map.tiltEnabled());
        map.enableRotation(true);
        assertTrue(map.rotationEnabled());
        map.enableTilt(true);
        assertTrue(map.tiltEnabled());
        assertTrue(map.moveEnabled());
        map.enableMove(false);
        assertFalse(map.moveEnabled());
        assertTrue(map.zoomEnabled());
        map.enableZoom(false);
        assertFalse(map.zoomEnabled());
    }
}
