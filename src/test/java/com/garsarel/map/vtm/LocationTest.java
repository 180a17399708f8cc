package com.garsarel.map.vtm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.*;
import android.os.Looper;
import android.os.SystemClock;

import com.garsarel.R;
import com.garsarel.map.EfbMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

/** Jobs 15 (map modes) and 16 (location). */
public class LocationTest extends MapTestCase {

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(map.getLocationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A rotation vector that turns the device about its z axis to the given heading. */
    private void heading(double degrees) {
        SensorManager sensors = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    private void assertCentre(double lat, double lng) {
        assertEquals(lat, vtm.getMapPosition().getLatitude(), 1e-6);
        assertEquals(lng, vtm.getMapPosition().getLongitude(), 1e-6);
    }

    @Test
    public void locationsReachTheListenersAndTheMap() {
        List<Location> heard = new ArrayList<>();
        LocationListener listener = heard::add;
        map.addLocationListener(listener);
        fix(30, 120);
        fix(31, 121);
        assertEquals(2, heard.size());
        assertEquals(31, map.getLocation().getLatitude(), 0);
        assertCentre(30, 120);
        map.removeLocationListener(listener);
        fix(32, 122);
        assertEquals(2, heard.size());
        map.reset();
        assertCentre(32, 122);

        EfbMap.LocationIntervalConfig config = map.getLocationIntervalConfig();
        assertEquals(EfbMap.LocationIntervalType.Time, config.type);
        List<LocationRequest> requests = shadowOf(map.getLocationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(3000, requests.get(0).getIntervalMillis());
        config = new EfbMap.LocationIntervalConfig();
        config.type = EfbMap.LocationIntervalType.Distance;
        config.distance = 50;
        map.setLocationIntervalConfig(config);
        requests = shadowOf(map.getLocationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(50, requests.get(0).getMinUpdateDistanceMeters(), 0);
        assertEquals(0, requests.get(0).getIntervalMillis());

        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int constellation : new int[]{GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_BEIDOU, -GnssStatus.CONSTELLATION_GLONASS})
            status.addSatellite(Math.abs(constellation), 1, 30, 45, 90, true, true, constellation > 0, false, 0, false, 0);
        shadowOf(map.getLocationManager()).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, map.getSatelliteNum());
        int[] nums = map.getSatelliteNums();
        assertArrayEquals(new int[]{2, 1, 0}, new int[]{nums[GnssStatus.CONSTELLATION_GPS], nums[GnssStatus.CONSTELLATION_BEIDOU], nums[GnssStatus.CONSTELLATION_GLONASS]});
    }

    @Test
    public void navigationFollowsTheDeviceAndRoamingStops() {
        heading(90);
        assertEquals(90, map.getLastCompassAngle(), 0.01);
        assertEquals(0, vtm.getMapPosition().bearing, 0);
        map.setMapMode(EfbMap.MapMode.Navigation);
        assertEquals(-90, vtm.getMapPosition().bearing, 0.01);
        heading(45);
        assertEquals(-45, vtm.getMapPosition().bearing, 0.01);
        fix(30, 120);
        fix(31, 121);
        assertCentre(31, 121);
        frame();
        assertEquals(-45, view.findViewById(R.id.innerImageView).getRotation(), 0.01);

        map.setMapMode(EfbMap.MapMode.Roaming);
        assertEquals(0, vtm.getMapPosition().bearing, 0);
        heading(10);
        fix(32, 122);
        assertEquals(0, vtm.getMapPosition().bearing, 0);
        assertCentre(31, 121);
    }
}
