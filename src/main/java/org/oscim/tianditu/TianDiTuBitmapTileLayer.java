package org.oscim.tianditu;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * One {@link BitmapTileLayer} per TianDiTu source, put on the map in their order (the
 * base map beneath its labels) at the place of the terrain and satellite layers.
 */
public class TianDiTuBitmapTileLayer implements Map.UpdateListener {

    private static final int LAYER_INDEX = 2;

    private final Map mMap;
    private final List<BitmapTileLayer> mLayers = new ArrayList<>();

    public TianDiTuBitmapTileLayer(Map map, List<TileSource> tileSources) {
        mMap = map;
        for (TileSource tileSource : tileSources) {
            BitmapTileLayer layer = new BitmapTileLayer(map, tileSource);
            map.layers().add(LAYER_INDEX + mLayers.size(), layer);
            mLayers.add(layer);
        }
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        for (BitmapTileLayer layer : mLayers)
            layer.onMapEvent(e, mapPosition);
    }

    public void removeAllLayer() {
        for (BitmapTileLayer layer : mLayers)
            mMap.layers().remove(layer);
        mLayers.clear();
    }
}
