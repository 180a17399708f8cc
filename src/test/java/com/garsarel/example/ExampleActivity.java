package com.garsarel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;
import com.garsarel.map.vtm.VtmEfbMap;
import com.garsarel.map.vtm.VtmEfbMapView;
import com.garsarel.map.vtm.VtmEfbMarkerLayer;
import com.garsarel.map.vtm.VtmEfbVectorLayer;

/** The library's example: an app's Activity showing a VtmEfbMapView with markers, vectors and a gesture listener. */
public class ExampleActivity extends Activity {
    VtmEfbMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new VtmEfbMapView(this);
        setContentView(mapView);
        VtmEfbMap map = (VtmEfbMap) mapView.getMap();

        VtmEfbMarkerLayer markers = new VtmEfbMarkerLayer(map);
        markers.add(marker("ZBAA", "#Beijing Capital", 40.0801, 116.5846));
        markers.add(marker("ZBAD", "#Beijing Daxing", 39.5098, 116.4105));
        map.addLayer(markers);

        VtmEfbVectorLayer vectors = new VtmEfbVectorLayer(map);
        EfbLine route = new EfbLine();
        route.points.add(new EfbLatLngPoint(40.0801, 116.5846));
        route.points.add(new EfbLatLngPoint(39.5098, 116.4105));
        vectors.add(route);
        EfbCircle zone = new EfbCircle();
        zone.center = new EfbLatLngPoint(39.5098, 116.4105);
        zone.radius = 10000;
        vectors.add(zone);
        map.addLayer(vectors);

        map.addGestureListener(new EfbGestureListener() {
            @Override
            public boolean onItemSingleTapUp(EfbLayer layer, EfbMarker item) {
                Toast.makeText(ExampleActivity.this, item.title, Toast.LENGTH_SHORT).show();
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
        });
    }

    private static EfbMarker marker(String title, String description, double lat, double lng) {
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        marker.description = description;
        marker.point = new EfbLatLngPoint(lat, lng);
        return marker;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
