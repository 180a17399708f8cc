/*
 * Draws a set of concentric red rings around a given point and labels each ring with its distance,
 * using its own vector layer for the rings and its own marker layer for the labels. update(point)
 * first removes the previous rings and labels, then adds ringNumber circles spaced distance apart
 * plus one label per ring. clear() removes them again. setEnabled forwards to both inner layers,
 * and getRealLayers exposes their engine layers so the map can show them.
 */
package com.garsarel.map.vtm;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class VtmEfbDistanceRingLayer extends EfbLayer {

	private VtmEfbMap mMap = null; 
    public VtmEfbDistanceRingLayer(VtmEfbMap map) {
    	mMap = map;
        mVectorLayer = new VtmEfbVectorLayer(mMap);
        mMarkerLayer = new VtmEfbMarkerLayer(mMap);

        // The listener never consumes a gesture: every callback returns false in all cases.
        mMap.addGestureListener(new EfbGestureListener() {
			@Override
			public boolean onGesture(EfbLayer layer, EfbGesture g, EfbMotionEvent e) {
				if (enabled) {
					if (g instanceof EfbGesture.Tap) {
					}
				}
				return false;
			}
			
			@Override
			public boolean onItemSingleTapUp(EfbLayer layer, EfbMarker item) {
				return false;
			}
			
			@Override
			public boolean onItemLongPress(EfbLayer layer, EfbMarker item) {
				return false;
			}
		});
    }
    
    /**
     * These fields are declared after the constructor, but their null initialisers run before the
     * constructor body, so the layers assigned there are kept.
     */
    private VtmEfbVectorLayer mVectorLayer = null; 
    private VtmEfbMarkerLayer mMarkerLayer = null; 
    
    private List<EfbCircle> rings = new ArrayList<EfbCircle>();
    private EfbMarker distanceLabel = null;
    /**
     * Spacing between rings, which the label text treats as metres. With ringNumber 4, the
     * defaults give rings at 5, 10, 15 and 20 km.
     */
    private double distance = 5000;
    private int ringNumber = 4;
    
    public int getRingNumber() {
		return ringNumber;
	}

	public void setRingNumber(int ringNumber) {
		this.ringNumber = ringNumber;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
    
    /**
     * Returns without touching the marker layer when no rings are present.
     */
    public void clear() {
    	if (rings != null && rings.size() > 0) {
            for (EfbCircle ring : rings) {
            	mVectorLayer.remove(ring);
            } 
            rings.clear();
            mVectorLayer.update();
            mMarkerLayer.clear(); // 距离值标注随距离环一起清除
	   	}
    }
    
    @SuppressLint("DefaultLocale")
	public void update(EfbLatLngPoint latLngPoint) {
    	// Does nothing while disabled, so any rings already drawn stay in place.
    	if (isEnabled()) {
    		
    		GeoPoint mapPoint = new GeoPoint(latLngPoint.lat, latLngPoint.lng);
	    	if (rings != null && rings.size() > 0) {
	            for (EfbCircle ring : rings) {
	            	mVectorLayer.remove(ring);
	            } 
	            rings.clear();
		   	}	 
	    	if (distanceLabel != null) {
	    		// Clears every marker in this layer's own marker layer, which removes all of the
	    		// previous distance labels at once.
	    		mMarkerLayer.clear();
	    	}
	    	/**
	    	 * 以给定位置为中心绘制距离环.
	    	 */
	        Log.d("inspector:", "距离环");
	        for (int i = 0; i < ringNumber; i ++) {
	        	EfbCircle circle = new EfbCircle();
	        	circle.center = new EfbLatLngPoint(mapPoint.getLatitude(), mapPoint.getLongitude());  
	        	// The radius grows linearly, with ring i getting (i + 1) * distance; the defaults
	        	// give 5000, 10000, 15000 and 20000.
	        	circle.radius = (i + 1) * distance;
	        	// Zero fill alpha keeps only the outline, so the inner rings and the map stay
	        	// visible.
	        	circle.fillAlpha = 0.0f;
	        	circle.lineColor = Color.RED;
	        	circle.lineWidth = 3.0f;
	        	circle.quadrantSegments = 64;
	        	rings.add(circle);
	            mVectorLayer.add(circle);
	        } 
	        //绘制距中心点的距离值.
	        for (int i = 1; i <= ringNumber; i ++) {
		        distanceLabel = new EfbMarker();
		        // Each label sits on its ring straight south of the centre (bearing 180), at the
		        // same distance as that ring's radius.
		        distanceLabel.point = mMap.destinationPoint(new EfbLatLngPoint(mapPoint.getLatitude(), mapPoint.getLongitude()), distance * i, 180.0f);
	        	distanceLabel.symbolColor = Color.TRANSPARENT;
	        	// The unit is chosen from the spacing, not from the ring's own radius: distance
	        	// 5000 gives "5 km", "10 km" and so on, while distance 800 gives "800 m", "1600
	        	// m", "2400 m" and "3200 m".
	        	if (distance > 1000) {
		            // The "0.###" pattern drops trailing zeros, so 1500 * 1 / 1000 prints as "1.5
		            // km".
		            distanceLabel.title = new DecimalFormat("0.###").format(distance * i / 1000) + " km";
	        	} else {
		            distanceLabel.title = String.format("%.0f m", (distance * i));
	        	}
		            
		        mMarkerLayer.add(distanceLabel);
		        // The layer is repopulated and rendered after each label, so the marker layer is
		        // refreshed ringNumber times.
		        mMarkerLayer.update();
	        }
	   
	        // The rings added above appear only after this vector layer update.
	        mVectorLayer.update();
	      
	        Log.d("inspector:", "Lat=" +mapPoint.getLatitude() +" Lng=" + mapPoint.getLongitude());
    	}
    }
	
    @Override
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        mVectorLayer.setEnabled(e);
        mMarkerLayer.setEnabled(e);
    }

	@Override
	public Object[] getRealLayers() {
		List<Object> list = new ArrayList<Object>();
        for (Object obj:mVectorLayer.getRealLayers()) {
        	list.add(obj);
        }
        for (Object obj:mMarkerLayer.getRealLayers()) {
        	list.add(obj);
        }
		return list.toArray();
	}
}
