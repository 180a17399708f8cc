/*
 * Starts the example Activity under Robolectric. It then checks the layers on the underlying map
 * and the app-level layers with their item counts.
 */
package com.garsarel.example;

import static org.junit.Assert.*;

import com.garsarel.map.*;
import com.garsarel.map.vtm.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.layers.*;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.location.Compass;
import org.oscim.scalebar.MapScaleBarLayer;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** The start: the example Activity shows the map on the MVT base map, with its own layers and items. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void exampleShowsTheMapWithItsLayers() throws Exception {
        // The map files must exist before setup runs onCreate, which builds the map from them.
        MapTestCase.writeMaps();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        VtmEfbMap map = (VtmEfbMap) controller.get().mapView.getMap();
        // containsAll on the classes checks only that each layer is present, not its order or
        // count.
        List<?> kinds = map.getVtmMap().layers().stream().map(Object::getClass).toList();
        assertTrue(kinds.containsAll(List.of(LabelLayer.class, MapScaleBarLayer.class, Compass.class,
                LocationTextureLayer.class, VtmEfbGestureLayer.class)));
        assertTrue(((VectorTileLayer) map.getVtmMap().layers().get(1)).getTileSource() instanceof MBTilesMvtTileSource);

        List<EfbLayer> layers = map.getLayers();
        // Index 0 is the distance ring layer, which the example never adds, so the map supplies
        // it. The example's markers are therefore at 1 (two airports) and its vectors at 2 (the
        // route and the circle).
        assertTrue(layers.get(0) instanceof VtmEfbDistanceRingLayer);
        assertEquals(2, ((EfbMarkerLayer) layers.get(1)).getItemList().size());
        assertEquals(2, ((EfbVectorLayer) layers.get(2)).getItemList().size());
        // Takes the Activity through onDestroy so the map view is destroyed as well.
        controller.pause().stop().destroy();
    }
}
