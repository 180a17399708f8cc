package com.garsarel.map.vtm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.garsarel.map.EfbMap.MapType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.oscim.android.tiling.source.mbtiles.*;
import org.oscim.core.BoundingBox;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.tianditu.*;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.source.UrlTileSource;

/** Jobs 14 (map types) and 17 (several MBTiles files as one source). */
public class MapTypeTest extends MapTestCase {

    private List<BitmapTileLayer> tileLayers() {
        List<BitmapTileLayer> tiles = new ArrayList<>();
        for (Layer layer : vtm.layers())
            if (layer instanceof BitmapTileLayer)
                tiles.add((BitmapTileLayer) layer);
        return tiles;
    }

    private int localTileColour() {
        assertEquals(1, tileLayers().size());
        assertSame(tileLayers().get(0), vtm.layers().get(2));
        return query(tileLayers().get(0).getTileSource(), Z, X, Y).image.getPixels()[0];
    }

    @Test
    public void localMapTypes() {
        map.setMapType(MapType.Terrain);
        assertEquals(TERRAIN, localTileColour());
        map.setMapType(MapType.Satellite);
        assertEquals(SATELLITE, localTileColour());
        map.setMapType(MapType.Vector);
        assertTrue(tileLayers().isEmpty());
    }

    @Test
    public void severalFilesAreOneSource() {
        MultiMBTilesBitmapTileSource source = new MultiMBTilesBitmapTileSource();
        source.add(new SingleMBTilesBitmapTileSource(writeMbtiles("a.mbtiles", "png", 5, 1, 1, png(TERRAIN)).getPath(), null, null), 1, 20);
        source.add(new SingleMBTilesBitmapTileSource(writeMbtiles("b.mbtiles", "png", 5, 2, 3, png(SATELLITE)).getPath(), null, null), 1, 20);
        assertEquals(SATELLITE, query(source, 5, 2, 3).image.getPixels()[0]);
        assertEquals(QueryResult.FAILED, query(source, 5, 3, 3).result);
        BoundingBox a = new MapTile(null, 1, 1, 5).getBoundingBox(), b = new MapTile(null, 2, 3, 5).getBoundingBox();
        assertEquals(new BoundingBox(b.getMinLatitude(), a.getMinLongitude(), a.getMaxLatitude(), b.getMaxLongitude()).toString(),
                source.getBoundingBox().toString());
        source.setEnabled(false);
        assertEquals(QueryResult.FAILED, query(source, 5, 1, 1).result);
    }

    @Test
    public void tianDiTuMapTypes() throws Exception {
        TianDiTuTileServer server = new TianDiTuTileServer();
        Context context = view.getContext();
        Bundle metaData = new Bundle();
        metaData.putString(TianDiTuTileSource.META_DATA_URL, server.getUrl());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        map.setMapType(MapType.T_Satellite);
        map.setMapType(MapType.T_Vector);
        List<BitmapTileLayer> layers = tileLayers();
        assertEquals(2, layers.size());
        Tile tile = new Tile(X, Y, (byte) Z);
        assertTrue(((UrlTileSource) layers.get(0).getTileSource()).getTileUrl(tile).contains("LAYER=vec&"));
        assertTrue(((UrlTileSource) layers.get(1).getTileSource()).getTileUrl(tile).contains("LAYER=cva&"));
        Layer base = vtm.layers().get(1), labels = vtm.layers().get(4);
        assertTrue(labels instanceof LabelLayer);
        assertFalse(base.isEnabled() || labels.isEnabled());
        Sink sink = query(layers.get(0).getTileSource(), Z, X, Y);
        assertEquals(TianDiTuTileServer.TILE_SIZE, sink.image.getWidth());

        map.setMapType(MapType.Vector);
        assertTrue(tileLayers().isEmpty());
        assertTrue(base.isEnabled() && labels.isEnabled());
        server.stop();
        assertEquals(QueryResult.FAILED, query(layers.get(0).getTileSource(), Z, X, Y).result);
    }
}
