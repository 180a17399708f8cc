package com.garsarel.map.vtm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.oscim.core.GeoPoint;
import org.oscim.layers.KmTileGridLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.Drawables;
import org.oscim.layers.vector.geometries.Drawable;

/** Job 12: the km grid's lines are a whole number of kilometres apart, chosen by the zoom. */
public class KmGridTest extends MapTestCase {

    private void assertSpacing(Layer grid, double lat, double lng, int scale, double km) {
        map.setScale(lat, lng, scale);
        frame();
        List<Double> lats = new ArrayList<>(), lngs = new ArrayList<>();
        for (Drawable line : Drawables.of(grid)) {
            Coordinate[] c = line.getGeometry().getCoordinates();
            (c[0].y == c[1].y ? lats : lngs).add(c[0].y == c[1].y ? c[0].y : c[0].x);
        }
        Collections.sort(lats);
        Collections.sort(lngs);
        assertTrue(lats.get(0) < lat && lat < lats.get(lats.size() - 1));
        assertEquals(km * 1000, new GeoPoint(lats.get(0), lng).sphericalDistance(new GeoPoint(lats.get(1), lng)), 1);
        assertEquals(km * 1000, new GeoPoint(lat, lngs.get(0)).sphericalDistance(new GeoPoint(lat, lngs.get(1))), km);
    }

    @Test
    public void kmGrid() {
        map.enableKmGrid(true);
        assertTrue(map.kmGridEnabled());
        Layer grid = null;
        for (Layer layer : vtm.layers())
            if (layer instanceof KmTileGridLayer)
                grid = layer;
        assertSpacing(grid, 39.5, 116.4, 4096, 2);
        assertSpacing(grid, 30, 100, 256, 50);
        map.enableKmGrid(false);
        assertFalse(map.kmGridEnabled());
        assertFalse(vtm.layers().contains(grid));
    }
}
