/*
 * Adapts EfbMarker objects to a VTM ItemizedLayer. add converts each marker to a MarkerItem with a
 * symbol from MarkerUtils and remembers the pair, so markers can be removed, replaced and mapped
 * back from engine items. Changes become visible only after update(), which repopulates the engine
 * layer and requests a render. The engine layer ignores gestures itself; gestureOnItems does the
 * hit test for a motion event, and getEfbMarker turns the hit item back into its EfbMarker.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMarkerLayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;

public class VtmEfbMarkerLayer extends EfbMarkerLayer {
    public VtmEfbMarkerLayer(VtmEfbMap map) {
    	mVtmEfbMap = map;
    	
    	// Draws a 30-pixel filled circle used as the default symbol for items without one of their
    	// own; any exception while drawing is swallowed.
    	try {
        	final int DefaultIconSize = 30;
    		final Paint fillPainter = CanvasAdapter.newPaint();
    		fillPainter.setStyle(Paint.Style.FILL);
    		fillPainter.setColor(0xFFFF69B4);

    		bitmapPoi = CanvasAdapter.newBitmap(DefaultIconSize, DefaultIconSize, 0);
    		Canvas defaultMarkerCanvas = CanvasAdapter.newCanvas();
    		defaultMarkerCanvas.setBitmap(bitmapPoi);
    		defaultMarkerCanvas.drawCircle(
    				DefaultIconSize * 0.5f, 
    				DefaultIconSize * 0.5f, 
    				DefaultIconSize * 0.5f, 
    				fillPainter);
    	} catch (Exception e) {
    	}

    	mDefaultSymbol = new MarkerSymbol(bitmapPoi, MarkerSymbol.HotspotPlace.CENTER, false);
        
    	// onGesture returns false, so this engine layer never consumes touches on its own.
    	vtmMarkerLayer = new ItemizedLayer(mVtmEfbMap.getVtmMap(), mDefaultSymbol) {
    		@Override
    		public boolean onGesture(Gesture g, MotionEvent e) {
    			return false;
    		}
    	};
    	
    }
    
    /**
     * Reused for each projection in gestureOnItems, so no point is allocated per item.
     */
    protected final Point mTmpPoint = new Point();
	
	public MarkerItem gestureOnItems(MotionEvent event) {
		@SuppressWarnings("unchecked") final List<MarkerItem> items = (List<MarkerItem>) (List<?>) vtmMarkerLayer.getItemList();
		final int size = items.size();
		if (size == 0)
			return null;
		// Engine screen points are measured from the map centre, so the touch is shifted by half
		// the view size to match.
		final int x = (int) event.getX() - mVtmEfbMap.getVtmMap().getWidth() / 2;
		final int y = (int) event.getY() - mVtmEfbMap.getVtmMap().getHeight() / 2;
		final Viewport pos = mVtmEfbMap.getVtmMap().viewport();
        // The visible area is widened by half a tile in pixels, converted to degrees and scaled by
        // 1E6 to compare with the items' E6 coordinates; items outside it are skipped without
        // projecting.
        Box pointBBox = pos.getBBox(null, Tile.SIZE / 2);
        pointBBox.map2mercator();
        pointBBox.scale(1E6);
        int nearest = -1;
        int inside = -1;
        double insideY = -Double.MAX_VALUE;
        // The squared pick radius is 20 pixels times the display scale, so scale 2 gives 40 px and
        // a limit of 1600.
        double minDist = 20 * CanvasAdapter.getScale() * (20 * CanvasAdapter.getScale());
        for (int i = 0; i < size; i++) {
        	MarkerItem item = items.get(i);
        	if (!pointBBox.contains(item.getPoint().longitudeE6, item.getPoint().latitudeE6))
        		continue;
        	pos.toScreenPoint(item.getPoint(), mTmpPoint);
            float dx = (float) (mTmpPoint.x - x);
            float dy = (float) (mTmpPoint.y - y);
            MarkerSymbol it = item.getMarker();
            if (it == null)
                it = mDefaultSymbol;
            // Among items whose symbol contains the touch, the one lowest on screen (largest y) is
            // kept.
            if (it.isInside(dx, dy) && mTmpPoint.y > insideY) {
                insideY = mTmpPoint.y;
                inside = i;
            }
            // The nearest-distance search runs only until some item is hit directly, and each
            // closer item lowers minDist.
            if (inside < 0) {
                double d = dx * dx + dy * dy;
                if (d > minDist)
                    continue;
                minDist = d;
                nearest = i;
            }
        }
        // a marker hit directly wins over the nearest one
        if (inside >= 0) {
        	nearest = inside;
        }
        if (nearest >= 0) {
        	return items.get(nearest);
        }
		return null;
	}

	/**
	 * Insertion order is kept, so getItemList returns markers in the order they were added, and
	 * update(marker) moves a marker to the end.
	 */
	private LinkedHashMap<EfbMarker, MarkerItem> markerHash = new LinkedHashMap<EfbMarker, MarkerItem>();
	public void add(EfbMarker marker) {
		MarkerItem item = new MarkerItem(marker.title, marker.description, new GeoPoint(marker.point.lat, marker.point.lng));
		item.setMarker(MarkerUtils.createAdvancedSymbol(marker));
		vtmMarkerLayer.addItem(item);
		markerHash.put(marker, item);
	}
	
	public void remove(EfbMarker marker) {
		vtmMarkerLayer.removeItem(markerHash.get(marker));
		markerHash.remove(marker);
	}
	
	public void update(EfbMarker marker) {
		remove(marker);
		add(marker);
	}
	
	public void clear() {
		vtmMarkerLayer.removeAllItems();
		markerHash.clear();
	}

	@Override
	public List<EfbMarker> getItemList() {
		// Returns null, not an empty list, when there are no markers; otherwise it returns a new
		// list.
		if (markerHash == null || markerHash.size() == 0) 
			return null;
		
		return new ArrayList<EfbMarker>(markerHash.keySet());
	}

	@Override
	public void update() {
		// populate refreshes the engine layer with the current items, then render asks the map to
		// redraw.
		vtmMarkerLayer.populate();
		
		mVtmEfbMap.getVtmMap().render(); 
	}
	
	public EfbMarker getEfbMarker(MarkerItem item) {
		for (Map.Entry<EfbMarker, MarkerItem> en : markerHash.entrySet()) {
			// Matches the item by reference in a linear scan over all markers.
			if (en.getValue() == item) 
				return en.getKey();
		}
		return null;
	}

	private Bitmap bitmapPoi;
	private VtmEfbMap mVtmEfbMap;
	private MarkerSymbol mDefaultSymbol;
	private ItemizedLayer vtmMarkerLayer;


	@Override
	public void setEnabled(boolean e) {
		// The enabled state is kept only in the engine layer.
		vtmMarkerLayer.setEnabled(e);
	}

	@Override
	public boolean isEnabled() {
		return vtmMarkerLayer.isEnabled();
	}

	@Override
	public Object[] getRealLayers() {
		return new Object[] {vtmMarkerLayer};
	}
}
