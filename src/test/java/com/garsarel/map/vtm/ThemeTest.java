package com.garsarel.map.vtm;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.garsarel.map.EfbMap;

import java.io.File;

import org.junit.Test;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.android.tiling.source.mbtiles.MBTilesUnsupportedException;
import org.oscim.core.*;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

/** Job 13 (themes), and the MVT base map's tiles that they draw. */
public class ThemeTest extends MapTestCase {

    @Test
    public void everyThemeLoads() {
        VectorTileLayer base = (VectorTileLayer) vtm.layers().get(1);
        for (EfbMap.MapThemes theme : EfbMap.MapThemes.values())
            map.setTheme(theme);
        IRenderTheme dark = base.getTheme();
        int background = dark.getMapBackground();
        assertEquals(ThemeLoader.load(EfbVtmThemes.OPENMAPTILES_DARK).getMapBackground(), background);
        assertTrue(Color.red(background) + Color.green(background) + Color.blue(background) < 0x60);
        TagSet water = new TagSet();
        water.add(new Tag("layer", "water"));
        assertTrue(dark.matchElement(GeometryBuffer.GeometryType.POLY, water, Z).length > 0);
        map.setTheme(EfbMap.MapThemes.DEFAULT);
        assertEquals(ThemeLoader.load(EfbVtmThemes.OPENMAPTILES).getMapBackground(), base.getTheme().getMapBackground());
    }

    @Test
    public void baseMapTilesBecomeTaggedElements() {
        TileSource source = ((VectorTileLayer) vtm.layers().get(1)).getTileSource();
        Sink sink = query(source, Z, X, Y);
        assertEquals(QueryResult.SUCCESS, sink.result);
        assertEquals(3, sink.elements.size());
        float s = Tile.SIZE / 4096f;
        MapElement lake = sink.elements.get(0), road = sink.elements.get(1), city = sink.elements.get(2);
        assertEquals("water lake", lake.tags.getValue("layer") + " " + lake.tags.getValue("class"));
        assertEquals(GeometryBuffer.GeometryType.POLY, lake.type);
        assertArrayEquals(new int[]{8, 8}, new int[]{lake.index[0], lake.index[1]});
        assertArrayEquals(new float[]{0, 0, 4096 * s, 4096 * s, 1024 * s, 1024 * s},
                new float[]{lake.points[0], lake.points[1], lake.points[4], lake.points[5], lake.points[8], lake.points[9]}, 0);
        assertEquals("transportation primary", road.tags.getValue("layer") + " " + road.tags.getValue("class"));
        assertEquals(GeometryBuffer.GeometryType.LINE, road.type);
        assertArrayEquals(new float[]{0, 2048 * s, 4096 * s, 2048 * s}, java.util.Arrays.copyOf(road.points, 4), 0);
        assertEquals("place 北京", city.tags.getValue("layer") + " " + city.tags.getValue("name"));
        assertEquals(GeometryBuffer.GeometryType.POINT, city.type);
        assertArrayEquals(new float[]{2048 * s, 1024 * s}, java.util.Arrays.copyOf(city.points, 2), 0);

        assertEquals(QueryResult.FAILED, query(source, Z, X + 1, Y).result);
        File raster = writeMbtiles("mvt/raster.mbtiles", "png", Z, X, Y, png(TERRAIN));
        assertThrows(MBTilesUnsupportedException.class, () -> new MBTilesMvtTileSource(raster.getPath(), "cn"));
    }
}
