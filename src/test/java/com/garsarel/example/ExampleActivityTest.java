package com.garsarel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbMarkerLayer;
import com.garsarel.map.EfbVectorLayer;
import com.garsarel.map.vtm.MapTestCase;
import com.garsarel.map.vtm.VtmEfbDistanceRingLayer;
import com.garsarel.map.vtm.VtmEfbGestureLayer;
import com.garsarel.map.vtm.VtmEfbMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.location.Compass;
import org.oscim.map.Layers;
import org.oscim.scalebar.MapScaleBarLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1, the start: the example Activity shows the map on the MVT base map, with its layers and items. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void exampleShowsTheMapWithItsLayers() throws Exception {
        MapTestCase.writeMaps();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        VtmEfbMap map = (VtmEfbMap) controller.get().mapView.getMap();

        Layers layers = map.getVtmMap().layers();
        assertTrue(((VectorTileLayer) layers.get(1)).getTileSource() instanceof MBTilesMvtTileSource);
        List<Class<?>> kinds = new ArrayList<>();
        for (Layer layer : layers)
            kinds.add(layer.getClass());
        for (Class<?> kind : List.of(LabelLayer.class, MapScaleBarLayer.class, Compass.class,
                LocationTextureLayer.class, VtmEfbGestureLayer.class))
            assertTrue(kind.getSimpleName(), kinds.contains(kind));

        List<EfbLayer> efbLayers = map.getLayers();
        assertEquals(3, efbLayers.size());
        assertTrue(efbLayers.get(0) instanceof VtmEfbDistanceRingLayer);
        assertEquals(2, ((EfbMarkerLayer) efbLayers.get(1)).getItemList().size());
        assertEquals(2, ((EfbVectorLayer) efbLayers.get(2)).getItemList().size());
        int location = layers.indexOf(map.getVtmMap().layers().get(kinds.indexOf(LocationTextureLayer.class)));
        for (EfbLayer layer : efbLayers)
            for (Object real : layer.getRealLayers())
                assertTrue(layers.indexOf(real) < location);

        controller.pause().stop().destroy();
    }
}
