package com.garsarel.map.vtm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garsarel.R;
import com.garsarel.map.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 10: a tap or long press on the map reaches the app's gesture listeners. */
public class GestureTest extends MapTestCase {
    private final List<String> heard = new ArrayList<>();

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
        tower.point = new EfbLatLngPoint(vtm.getMapPosition().getLatitude(), vtm.getMapPosition().getLongitude());
        layer.add(tower);
        map.addLayer(layer);
        EfbGestureListener listener = new EfbGestureListener() {
            public boolean onItemSingleTapUp(EfbLayer l, EfbMarker item) {
                return heard.add("tap " + item.title + (l == layer));
            }

            public boolean onItemLongPress(EfbLayer l, EfbMarker item) {
                return heard.add("long " + item.title + (l == layer));
            }

            public boolean onGesture(EfbLayer l, EfbGesture g, EfbMotionEvent e) {
                if (g == EfbGesture.TAP)
                    heard.add(l + " " + e.latLngPoint.lat + " " + e.latLngPoint.lng);
                return false;
            }
        };
        map.addGestureListener(listener);
        float x = vtm.getWidth() / 2f, y = vtm.getHeight() / 2f;
        touch(x, y, 0);
        touch(x, y, 1000);
        touch(x / 2, y / 2, 0);
        EfbLatLngPoint tapped = map.fromScreenPoint(new PointF(x / 2, y / 2));
        assertEquals(List.of("tap Towertrue", "long Towertrue", "null " + tapped.lat + " " + tapped.lng), heard);

        map.removeGestureListener(listener);
        touch(x, y, 0);
        assertEquals(3, heard.size());
    }
}
