/*
 * An Android view that inflates a layout holding a VTM MapView and a compass image, wraps them in
 * a VtmEfbMap and returns that map from getMap. Every constructor ends in init, which sets the
 * tile parameters, inflates the layout and builds the map. Lifecycle calls are forwarded to both
 * the inner MapView and the VtmEfbMap, so the host must call them from its own lifecycle.
 */
package com.garsarel.map.vtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garsarel.R;
import com.garsarel.map.EfbMap;
import com.garsarel.map.EfbMapView;

import org.oscim.android.MapView;
import org.oscim.core.Tile;
import org.oscim.utils.Parameters;

public class VtmEfbMapView extends ConstraintLayout implements EfbMapView {

    public VtmEfbMapView(Context context) {
        super(context);
        init();
    }

    public VtmEfbMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VtmEfbMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VtmEfbMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is ignored; delegating means init runs exactly once.
        this(context, attrs, defStyleAttr);
    }

    private MapView mMapView;
    private ImageView mCompassImageView;
    private VtmEfbMap mVtmEfbMap = null;
    
    private void init() {
        // These are engine-wide static settings for 512-pixel tiles, set before inflation so the
        // MapView created from the layout already uses them.
        Parameters.CUSTOM_TILE_SIZE = true;
        Tile.SIZE = 512;
        LayoutInflater.from(getContext()).inflate(R.layout.vtm_efb_map_view, this);
        mMapView = findViewById(R.id.innerMapView);
        
		mCompassImageView = findViewById(R.id.innerImageView);
        mVtmEfbMap = new VtmEfbMap(mMapView, mCompassImageView);
        // The map wrapper must be initialised before getMap hands it out.
        mVtmEfbMap.init();
    }
    
    public void setOnTouchListener(View.OnTouchListener l) {
    	mMapView.setOnTouchListener(l);
    }
    
    @Override
    public EfbMap getMap() {
        return mVtmEfbMap;
    }


    public void onResume() {
    	mMapView.onResume();
    	mVtmEfbMap.onResume();
    }

    public void onPause() {
    	mMapView.onPause();
    	mVtmEfbMap.onPause();
    }

    public void onDestroy() {
        // The wrapper is torn down before the MapView it wraps.
        mVtmEfbMap.destroy();
        mMapView.onDestroy();
    }
}
