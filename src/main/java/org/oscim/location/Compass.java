package org.oscim.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * The device's compass as a map layer. It follows the heading from the rotation vector
 * sensor, turns the map with it in {@link Mode#C2D}, and turns the compass image so
 * that it shows where north lies on the map.
 */
public class Compass extends Layer implements SensorEventListener, Map.UpdateListener {

    public enum Mode {
        OFF,
        C2D
    }

    private final SensorManager mSensorManager;
    private final ImageView mImageView;
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];
    private Mode mMode = Mode.OFF;
    private float mHeading;

    public Compass(Context context, Map map, ImageView imageView) {
        super(map);
        mImageView = imageView;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null)
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * @return the last heading, in degrees clockwise from north (0 to 360)
     */
    public float getHeading() {
        return mHeading;
    }

    /**
     * Applies the last heading to the map at once.
     */
    public void refresh() {
        if (mMode == Mode.C2D) {
            mMap.viewport().setRotation(-mHeading);
            mMap.updateMap(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.getOrientation(mRotationMatrix, mOrientation);
        mHeading = ((float) Math.toDegrees(mOrientation[0]) + 360) % 360;
        refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        mImageView.setRotation(mapPosition.bearing);
    }

    @Override
    public void onDetach() {
        mSensorManager.unregisterListener(this);
    }
}
