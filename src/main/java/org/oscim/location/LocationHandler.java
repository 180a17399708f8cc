/*
 * Listens to the GPS provider at an interval set by time or by distance. On each fix it moves the
 * location marker, may recentre the map, and passes the fix on to registered listeners. A
 * GnssStatus callback, run on the main looper, keeps per-constellation counts of the satellites
 * used in the fix. The constructor registers both, setLocationIntervalConfig registers again with
 * a new interval, and destroy removes both.
 */
package org.oscim.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsarel.map.EfbMap;
import com.garsarel.map.vtm.VtmEfbMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.core.MapPosition;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.map.Map;

/**
 * Takes locations from the LocationManager's GPS provider, shows them on a
 * {@link LocationTextureLayer}, hands them on to the app's listeners and counts
 * the satellites used in the fix.
 */
public class LocationHandler implements LocationListener {

    public enum Mode {
        SHOW,
        SNAP
    }

    private final Map mMap;
    private final Compass mCompass;
    private final LocationManager mLocationManager;
    private final LocationTextureLayer mLocationLayer;
    private final List<LocationListener> mListeners = new CopyOnWriteArrayList<>();
    private EfbMap.LocationIntervalConfig mConfig = new EfbMap.LocationIntervalConfig();
    private Mode mMode = Mode.SHOW;
    private boolean mCenterOnFirstFix;
    private Location mLocation;
    private int mSatelliteNum;
    /**
     * Sized to the largest constellation constant plus one, so each GnssStatus constellation type
     * can index it directly.
     */
    private int[] mSatelliteNums = new int[GnssStatus.CONSTELLATION_IRNSS + 1];

    private final GnssStatus.Callback mGnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts go into a fresh array that replaces the field at the end, so an array handed
            // out earlier by getSatelliteNums keeps its values. For example, 3 GPS and 2 BeiDou
            // satellites used in the fix give nums[CONSTELLATION_GPS] = 3,
            // nums[CONSTELLATION_BEIDOU] = 2 and num = 5. Satellites seen but not used in the fix
            // are not counted.
            int[] nums = new int[mSatelliteNums.length];
            int num = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    nums[status.getConstellationType(i)]++;
                    num++;
                }
            }
            mSatelliteNums = nums;
            mSatelliteNum = num;
        }
    };

    public LocationHandler(VtmEfbMap efbMap, Compass compass) {
        mMap = efbMap.getVtmMap();
        mCompass = compass;
        Context context = efbMap.getVtmMapView().getContext();
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationLayer = new LocationTextureLayer(mMap);
        // Stays hidden until onLocationChanged gets its first fix, so no marker is drawn before a
        // position is known.
        mLocationLayer.setEnabled(false);
        mMap.layers().add(mLocationLayer);
        // The starting config is set to time-based before the first request is made.
        mConfig.type = EfbMap.LocationIntervalType.Time;
        requestUpdates();
    }

    private void requestUpdates() {
        boolean byDistance = mConfig.type == EfbMap.LocationIntervalType.Distance;
        try {
            // Removing first makes a repeated call replace the earlier request instead of adding a
            // second one.
            mLocationManager.removeUpdates(this);
            // Only one criterion is active. Time mode passes mConfig.time as the minimum time and
            // 0 as the minimum distance; distance mode passes 0 ms and mConfig.distance.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    byDistance ? 0 : mConfig.time, byDistance ? mConfig.distance : 0, this);
            mLocationManager.registerGnssStatusCallback(mGnssCallback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            // Without location permission, nothing is registered and the error is only logged. The
            // marker then stays hidden and getLocation stays null.
            Log.w("LocationHandler", "no location permission", e);
        }
    }

    /** Stops the updates and the satellite count, when the map is destroyed. */
    public void destroy() {
        mLocationManager.removeUpdates(this);
        mLocationManager.unregisterGnssStatusCallback(mGnssCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        mLocationLayer.setEnabled(true);
        mLocationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        // In SNAP mode every fix recentres the map. setCenterOnFirstFix makes only the next fix do
        // so, because the flag is cleared here.
        if (mMode == Mode.SNAP || mCenterOnFirstFix) {
            mCenterOnFirstFix = false;
            // Only latitude and longitude are replaced, so the current zoom and rotation are kept.
            MapPosition position = mMap.getMapPosition();
            position.setPosition(location.getLatitude(), location.getLongitude());
            mMap.setMapPosition(position);
        }
        mMap.updateMap(true);
        // The copy-on-write list lets a listener add or remove listeners during this loop without
        // a ConcurrentModificationException.
        for (LocationListener listener : mListeners)
            listener.onLocationChanged(location);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setCenterOnFirstFix() {
        mCenterOnFirstFix = true;
    }

    public LocationTextureLayer getLocationTextureLayer() {
        return mLocationLayer;
    }

    public Location getLocation() {
        // Null until the first fix arrives.
        return mLocation;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public void addLocationListener(LocationListener listener) {
        mListeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    public EfbMap.LocationIntervalConfig getLocationIntervalConfig() {
        return mConfig;
    }

    public void setLocationIntervalConfig(EfbMap.LocationIntervalConfig config) {
        // The new config takes effect at once, because the updates are requested again with it.
        mConfig = config;
        requestUpdates();
    }

    public float getLastCompassAngle() {
        // Degrees clockwise from north, 0 to 360, as last read from the compass's rotation vector
        // sensor.
        return mCompass.getHeading();
    }

    public int getSatelliteNum() {
        return mSatelliteNum;
    }

    public int[] getSatelliteNums() {
        return mSatelliteNums;
    }
}
