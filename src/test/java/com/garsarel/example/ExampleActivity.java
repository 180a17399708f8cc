/*
 * Builds a map view in code and adds two airport markers, a line joining them and a circle around
 * the second airport. Tapping a marker shows its title in a Toast, and the Activity lifecycle is
 * forwarded to the view.
 */
package com.garsarel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.garsarel.map.*;
import com.garsarel.map.vtm.*;

/** The library's example: an Activity showing a VtmEfbMapView with markers, vectors and a gesture listener. */
public class ExampleActivity extends Activity implements EfbGestureListener {
    /**
     * Package-visible, so ExampleActivityTest can reach the map through the Activity.
     */
    VtmEfbMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new VtmEfbMapView(this);
        setContentView(mapView);
        VtmEfbMap map = (VtmEfbMap) mapView.getMap();

        VtmEfbMarkerLayer markers = new VtmEfbMarkerLayer(map);
        markers.add(marker("ZBAA", 40.0801, 116.5846));
        markers.add(marker("ZBAD", 39.5098, 116.4105));
        map.addLayer(markers);

        VtmEfbVectorLayer vectors = new VtmEfbVectorLayer(map);
        EfbLine route = new EfbLine();
        // The route follows the markers in item-list order. So points.get(1) is the second
        // airport, ZBAD, which becomes the circle's centre.
        for (EfbMarker airport : markers.getItemList())
            route.points.add(airport.point);
        vectors.add(route);
        EfbCircle zone = new EfbCircle();
        zone.center = route.points.get(1);
        zone.radius = 10000;
        vectors.add(zone);
        map.addLayer(vectors);
        map.addGestureListener(this);
    }

    private static EfbMarker marker(String title, double lat, double lng) {
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        marker.point = new EfbLatLngPoint(lat, lng);
        return marker;
    }

    @Override
    public boolean onItemSingleTapUp(EfbLayer layer, EfbMarker item) {
        Toast.makeText(this, item.title, Toast.LENGTH_SHORT).show();
        // A marker tap returns true; the long-press and gesture callbacks below return false.
        return true;
    }

    @Override
    public boolean onItemLongPress(EfbLayer layer, EfbMarker item) {
        return false;
    }

    @Override
    public boolean onGesture(EfbLayer layer, EfbGesture gesture, EfbMotionEvent e) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused, and in onDestroy destroyed, before the Activity's own super call,
        // the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
