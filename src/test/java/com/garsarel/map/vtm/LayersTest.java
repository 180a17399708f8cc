/*
 * Tests, on the shared map of MapTestCase, how each app-level layer turns its items into real map
 * layers. It covers placement beneath the location layer, markers, vector shapes, GeoJSON,
 * distance rings, local and TianDiTu bitmap map types, themes and decoding of the MVT base map.
 * The helpers read back the real layers' items or drawables as plain values, so assertions compare
 * lists and strings.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.garsarel.map.*;
import com.garsarel.map.EfbMap.MapType;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.android.tiling.source.mbtiles.*;
import org.oscim.core.*;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.Drawables;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.theme.*;
import org.oscim.tianditu.*;
import org.oscim.tiling.*;
import org.oscim.tiling.source.UrlTileSource;

/** What the map draws. */
public class LayersTest extends MapTestCase {

    /**
     * Only the latitude varies; every marker has longitude 116.4.
     */
    private static EfbMarker marker(String title, double lat) {
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        marker.point = new EfbLatLngPoint(lat, 116.4);
        return marker;
    }

    private static List<MarkerItem> items(Object itemizedLayer) {
        return ((ItemizedLayer) itemizedLayer).getItemList().stream().map(item -> (MarkerItem) item).toList();
    }

    private static List<String> shapes(Object vectorLayer) {
        // Each drawable becomes its class name plus its JTS envelope, written Env[minX : maxX,
        // minY : maxY] with x as the longitude. The list is sorted so assertions do not depend on
        // drawing order.
        return Drawables.of(vectorLayer).stream().map(d -> d.getClass().getSimpleName() + d.getGeometry().getEnvelopeInternal()).sorted().toList();
    }

    private File geoJsonFile() throws IOException {
        File file = new File(MAP_DIR, "airspace.json");
        // Written with single quotes, which are turned into double quotes on output. Each geometry
        // string is split at its space into the GeoJSON type and its coordinates, filling the two
        // %s. GeoJSON puts longitude first, so Point [116.5,40] lies at latitude 40.
        StringJoiner features = new StringJoiner(",", "{'type':'FeatureCollection','features':[", "]}");
        for (String g : new String[]{"Point [116.5,40]", "LineString [[116,39],[116.5,40]]", "Polygon [[[1,2],[3,2],[3,4],[1,2]]]",
                "MultiPolygon [[[[5,6],[7,6],[7,8],[5,6]]],[[[9,6],[10,6],[10,8],[9,6]]]]"})
            features.add(String.format("{'type':'Feature','properties':{'name':'Tower'},'geometry':{'type':'%s','coordinates':%s}}",
                    (Object[]) g.split(" ")));
        try (FileWriter out = new FileWriter(file)) {
            out.write(features.toString().replace('\'', '"'));
        }
        return file;
    }

    @Test
    public void layersGoIntoTheMapBeneathTheLocationLayer() throws IOException {
        List<EfbLayer> added = List.of(new VtmEfbMarkerLayer(map), new VtmEfbVectorLayer(map),
                new VtmEfbGeoJsonLayer(map, geoJsonFile()), new VtmEfbDistanceRingLayer(map));
        int before = map.getLayers().size();
        for (EfbLayer layer : added) {
            map.addLayer(layer);
            int location = 0;
            // Searched again after each add, because every added layer can shift the location
            // layer's index.
            while (!(vtm.layers().get(location) instanceof LocationTextureLayer))
                location++;
            // Every real layer must be in the map and below the location layer, so it is drawn
            // under the position marker.
            for (Object real : layer.getRealLayers())
                assertTrue(vtm.layers().indexOf(real) >= 0 && vtm.layers().indexOf(real) < location);
        }
        assertTrue(map.getLayers().containsAll(added));
        for (EfbLayer layer : added) {
            map.removeLayer(layer);
            for (Object real : layer.getRealLayers())
                assertFalse(vtm.layers().contains(real));
        }
        // Removing all four layers brings the app-level list back to its starting size.
        assertEquals(before, map.getLayers().size());
    }

    @Test
    public void markers() {
        VtmEfbMarkerLayer layer = new VtmEfbMarkerLayer(map);
        map.addLayer(layer);
        EfbMarker dot = marker("Dot", 39), named = marker("Dot", 40), icon = marker("Icon", 41), turned = marker("Icon", 42);
        // The description makes this marker's bitmap wider than the plain one's, as checked below.
        named.description = "#A much longer subtitle\nnot shown";
        Bitmap green = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(TERRAIN);
        icon.icon = turned.icon = new BitmapDrawable(view.getResources(), green);
        turned.rotate = 90;
        for (EfbMarker m : List.of(dot, named, icon, turned))
            layer.add(m);
        layer.update();
        assertEquals(List.of(dot, named, icon, turned), layer.getItemList());
        List<MarkerItem> items = items(layer.getRealLayers()[0]);
        assertTrue(items.get(1).getMarker().getBitmap().getWidth() > items.get(0).getMarker().getBitmap().getWidth());
        org.oscim.backend.canvas.Bitmap symbol = items.get(2).getMarker().getBitmap();
        int w = symbol.getWidth(), h = symbol.getHeight();
        // A pixel just above the symbol's middle must have the icon's colour, which shows the icon
        // is drawn into the symbol.
        assertEquals(TERRAIN, symbol.getPixels()[(h / 2 - 2) * w + w / 2]);
        // The marker turned by 90 degrees has a bitmap 10 pixels shorter than the unturned marker
        // with the same icon.
        assertEquals(h - 10, items.get(3).getMarker().getBitmap().getHeight());

        dot.title = "Moved";
        // An updated item moves to the end of the list. After icon is removed, the order is named,
        // turned, dot, and the real item at index 2 carries the new title.
        layer.update(dot);
        layer.remove(icon);
        assertEquals(List.of(named, turned, dot), layer.getItemList());
        assertEquals("Moved", items(layer.getRealLayers()[0]).get(2).getTitle());
        layer.setEnabled(false);
        assertFalse(layer.isEnabled() || ((Layer) layer.getRealLayers()[0]).isEnabled());
        layer.clear();
        // clear leaves a null item list rather than an empty one, while the real layer is left
        // with no items.
        assertNull(layer.getItemList());
        assertTrue(items(layer.getRealLayers()[0]).isEmpty());
    }

    @Test
    public void vectors() {
        VtmEfbVectorLayer layer = new VtmEfbVectorLayer(map);
        map.addLayer(layer);
        EfbPoint point = new EfbPoint();
        point.point = new EfbLatLngPoint(1, 2);
        EfbLine line = new EfbLine();
        line.points.addAll(List.of(new EfbLatLngPoint(1, 2), new EfbLatLngPoint(3, 4)));
        EfbRegion region = new EfbRegion();
        region.points.addAll(List.of(new EfbLatLngPoint(1, 2), new EfbLatLngPoint(3, 4), new EfbLatLngPoint(1, 4)));
        EfbEllipse ellipse = new EfbEllipse();
        ellipse.points.addAll(List.of(new EfbLatLngPoint(5, 6), new EfbLatLngPoint(7, 9)));
        EfbCircle circle = new EfbCircle();
        circle.center = new EfbLatLngPoint(0, 0);
        // 111195 metres is about one degree of latitude on a 6371 km sphere, so the circle at the
        // origin reaches latitude 1, as checked below.
        circle.radius = 111195;
        List<EfbVector> all = List.of(point, line, region, ellipse, circle);
        for (EfbVector v : all)
            layer.add(v);
        assertEquals(all, layer.getItemList());
        List<String> shapes = shapes(layer.getRealLayers()[0]);
        // The region and the ellipse are both drawn as polygons; names are compared with the
        // envelope part cut off.
        assertEquals(List.of("CircleDrawable", "LineDrawable", "PointDrawable", "PolygonDrawable", "PolygonDrawable"),
                shapes.stream().map(s -> s.replaceAll("Env.*", "")).toList());
        for (Drawable d : Drawables.of(layer.getRealLayers()[0]))
            if (d instanceof CircleDrawable)
                assertEquals(1, d.getGeometry().getEnvelopeInternal().getMaxY(), 1e-3);
        // The ellipse is bounded by its two points: latitudes 5 to 7 and longitudes 6 to 9 give x
        // 6 to 9 and y 5 to 7.
        assertTrue(shapes.contains("PolygonDrawableEnv[6.0 : 9.0, 5.0 : 7.0]"));

        line.points.add(new EfbLatLngPoint(5, 6));
        // With a third point at (5, 6), the line spans longitudes 2 to 6 and latitudes 1 to 5. The
        // update also moves it to the end of the item list.
        layer.update(line);
        layer.remove(point);
        assertEquals(List.of(region, ellipse, circle, line), layer.getItemList());
        assertEquals(4, Drawables.of(layer.getRealLayers()[0]).size());
        assertTrue(shapes(layer.getRealLayers()[0]).contains("LineDrawableEnv[2.0 : 6.0, 1.0 : 5.0]"));
        layer.clear();
        assertNull(layer.getItemList());
        assertTrue(Drawables.of(layer.getRealLayers()[0]).isEmpty());
    }

    @Test
    public void geoJson() throws IOException {
        VtmEfbGeoJsonLayer layer = new VtmEfbGeoJsonLayer(map, geoJsonFile());
        map.addLayer(layer);
        layer.update();
        // real[0] holds the shapes and real[1] the markers. The Point feature becomes a marker
        // titled with its name property, and the other geometries become drawables, with one
        // polygon for each part of the MultiPolygon.
        Object[] real = layer.getRealLayers();
        MarkerItem tower = items(real[1]).get(0);
        assertEquals("Tower " + new GeoPoint(40.0, 116.5), tower.getTitle() + " " + tower.getPoint());
        assertEquals(List.of("LineDrawableEnv[116.0 : 116.5, 39.0 : 40.0]", "PolygonDrawableEnv[1.0 : 3.0, 2.0 : 4.0]",
                "PolygonDrawableEnv[5.0 : 7.0, 6.0 : 8.0]", "PolygonDrawableEnv[9.0 : 10.0, 6.0 : 8.0]"), shapes(real[0]));
        layer.setEnabled(false);
        assertFalse(((Layer) real[0]).isEnabled() || ((Layer) real[1]).isEnabled());

        // A missing file gives empty layers instead of an exception.
        Object[] missing = new VtmEfbGeoJsonLayer(map, new File(MAP_DIR, "missing.json")).getRealLayers();
        assertTrue(Drawables.of(missing[0]).isEmpty() && items(missing[1]).isEmpty());
    }

    @Test
    public void distanceRings() {
        // The map's layer 0 is its distance ring layer, with the rings in real[0] and their labels
        // in real[1].
        Object[] real = map.getLayers().get(0).getRealLayers();
        GeoPoint centre = new GeoPoint(39.5, 116.4);
        map.setDistanceRing(true);
        for (double d : new double[]{2500, 500}) {
            map.setDistance(d, new EfbLatLngPoint(39.5, 116.4));
            List<Long> radii = new ArrayList<>();
            // Each ring's radius is read as the distance from the centre to the top of its
            // envelope, rounded to a multiple of d. Four rings, at 1 to 4 times d, are expected.
            for (Drawable ring : Drawables.of(real[0]))
                radii.add(Math.round(centre.sphericalDistance(new GeoPoint(ring.getGeometry().getEnvelopeInternal().getMaxY(), 116.4)) / d));
            Collections.sort(radii);
            assertEquals(List.of(1L, 2L, 3L, 4L), radii);
            List<MarkerItem> labels = items(real[1]);
            for (int i = 1; i <= 4; i++) {
                // Distances above 1000 m are labelled in kilometres without a trailing .0. So d =
                // 2500 gives 2.5 km, 5 km, 7.5 km and 10 km, while d = 500 gives 500 m to 2000 m.
                // Each label must lie within 1% of its ring's distance from the centre.
                assertEquals(d > 1000 ? (d * i / 1000 + " km").replace(".0 ", " ") : (int) (d * i) + " m", labels.get(i - 1).getTitle());
                assertEquals(d * i, centre.sphericalDistance(labels.get(i - 1).getPoint()), d * i * 0.01);
            }
        }
        map.setDistanceRing(false);
        // Switching the rings off empties both layers and disables the ring layer.
        assertTrue(Drawables.of(real[0]).isEmpty() && items(real[1]).isEmpty());
        assertFalse(((Layer) real[0]).isEnabled());
    }

    private List<BitmapTileLayer> tileLayers() {
        return vtm.layers().stream().filter(l -> l instanceof BitmapTileLayer).map(l -> (BitmapTileLayer) l).toList();
    }

    private int localTileColour() {
        assertEquals(1, tileLayers().size());
        // The single bitmap layer must sit at index 2 of the map.
        assertSame(tileLayers().get(0), vtm.layers().get(2));
        // The colour of the tile's first pixel shows which file answered the query.
        return query(tileLayers().get(0).getTileSource(), Z, X, Y).image.getPixels()[0];
    }

    @Test
    public void localMapTypes() {
        // Each local map type replaces the previous bitmap layer instead of stacking on it, and
        // Vector removes it.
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
        // Each file holds one zoom-5 tile: a at x 1, y 1 and b at x 2, y 3.
        source.add(new SingleMBTilesBitmapTileSource(writeMbtiles("a.mbtiles", "png", 5, 1, 1, png(TERRAIN)).getPath(), null, null), 1, 20);
        source.add(new SingleMBTilesBitmapTileSource(writeMbtiles("b.mbtiles", "png", 5, 2, 3, png(SATELLITE)).getPath(), null, null), 1, 20);
        assertEquals(SATELLITE, query(source, 5, 2, 3).image.getPixels()[0]);
        // Tile (3, 3) is in neither file, so the query fails.
        assertEquals(QueryResult.FAILED, query(source, 5, 3, 3).result);
        BoundingBox a = new MapTile(null, 1, 1, 5).getBoundingBox(), b = new MapTile(null, 2, 3, 5).getBoundingBox();
        // The expected bounds are the union of both files. y 3 lies south of y 1, so the south
        // edge comes from b and the north edge from a. Along x, the west edge comes from a and the
        // east edge from b.
        assertEquals(new BoundingBox(b.getMinLatitude(), a.getMinLongitude(), a.getMaxLatitude(), b.getMaxLongitude()).toString(),
                source.getBoundingBox().toString());
        source.setEnabled(false);
        // A disabled source answers FAILED even for a tile its file holds.
        assertEquals(QueryResult.FAILED, query(source, 5, 1, 1).result);
        source.close();
    }

    @Test
    public void tianDiTuMapTypes() throws Exception {
        TianDiTuTileServer server = new TianDiTuTileServer();
        Context context = view.getContext();
        Bundle metaData = new Bundle();
        // The tile server's URL reaches the tile source through the application's meta-data, set
        // here on Robolectric's package info.
        metaData.putString(TianDiTuTileSource.META_DATA_URL, server.getUrl());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        map.setMapType(MapType.T_Satellite);
        // Switching from T_Satellite to T_Vector replaces the satellite layers, leaving exactly
        // two: the base map beneath its labels.
        map.setMapType(MapType.T_Vector);
        List<BitmapTileLayer> layers = tileLayers();
        assertEquals(2, layers.size());
        Tile tile = new Tile(X, Y, (byte) Z);
        assertTrue(((UrlTileSource) layers.get(0).getTileSource()).getTileUrl(tile).contains("LAYER=vec&"));
        assertTrue(((UrlTileSource) layers.get(1).getTileSource()).getTileUrl(tile).contains("LAYER=cva&"));
        // The two bitmap layers take indices 2 and 3, which puts the label layer at 4. While
        // TianDiTu is shown, the vector base map and its labels are disabled.
        Layer base = vtm.layers().get(1), labels = vtm.layers().get(4);
        assertTrue(labels instanceof LabelLayer);
        assertFalse(base.isEnabled() || labels.isEnabled());
        Sink sink = query(layers.get(0).getTileSource(), Z, X, Y);
        assertEquals(TianDiTuTileServer.TILE_SIZE, sink.image.getWidth());

        map.setMapType(MapType.Vector);
        assertTrue(tileLayers().isEmpty());
        assertTrue(base.isEnabled() && labels.isEnabled());
        server.stop();
        // Once the server is stopped, queries on the old source fail.
        assertEquals(QueryResult.FAILED, query(layers.get(0).getTileSource(), Z, X, Y).result);
    }

    @Test
    public void everyThemeLoads() {
        VectorTileLayer base = (VectorTileLayer) vtm.layers().get(1);
        // The loop ends on the last MapThemes value, which the assertions below expect to be the
        // dark theme.
        for (EfbMap.MapThemes theme : EfbMap.MapThemes.values())
            map.setTheme(theme);
        IRenderTheme dark = base.getTheme();
        int background = dark.getMapBackground();
        assertEquals(ThemeLoader.load(EfbVtmThemes.OPENMAPTILES_DARK).getMapBackground(), background);
        // A sum of red, green and blue below 0x60 confirms the background is dark.
        assertTrue(Color.red(background) + Color.green(background) + Color.blue(background) < 0x60);
        TagSet water = new TagSet();
        water.add(new Tag("layer", "water"));
        // At least one theme rule must match a water polygon at zoom Z.
        assertTrue(dark.matchElement(GeometryBuffer.GeometryType.POLY, water, Z).length > 0);
        map.setTheme(EfbMap.MapThemes.DEFAULT);
        assertEquals(ThemeLoader.load(EfbVtmThemes.OPENMAPTILES).getMapBackground(), base.getTheme().getMapBackground());
    }

    @Test
    public void baseMapTilesBecomeTaggedElements() {
        TileSource source = ((VectorTileLayer) vtm.layers().get(1)).getTileSource();
        Sink sink = query(source, Z, X, Y);
        assertEquals(QueryResult.SUCCESS, sink.result);
        // The test tile decodes into three elements: a lake, a road and a city.
        assertEquals(3, sink.elements.size());
        MapElement lake = sink.elements.get(0), road = sink.elements.get(1), city = sink.elements.get(2);
        assertEquals("POLY water lake", lake.type + " " + lake.tags.getValue("layer") + " " + lake.tags.getValue("class"));
        // The lake has two rings of 8 coordinates (four points) each. Offsets 0 and 4 give the
        // first and third points of the first ring, and offset 8 the first point of the second
        // ring, in tile coordinates up to 512.
        assertArrayEquals(new int[]{8, 8}, new int[]{lake.index[0], lake.index[1]});
        assertArrayEquals(new float[]{0, 0, 512, 512, 128, 128},
                new float[]{lake.points[0], lake.points[1], lake.points[4], lake.points[5], lake.points[8], lake.points[9]}, 0);
        assertEquals("LINE transportation primary", road.type + " " + road.tags.getValue("layer") + " " + road.tags.getValue("class"));
        assertArrayEquals(new float[]{0, 256, 512, 256}, Arrays.copyOf(road.points, 4), 0);
        assertEquals("POINT place 北京", city.type + " " + city.tags.getValue("layer") + " " + city.tags.getValue("name"));
        assertArrayEquals(new float[]{256, 128}, Arrays.copyOf(city.points, 2), 0);

        // The neighbouring tile is not in the file, so the query fails.
        assertEquals(QueryResult.FAILED, query(source, Z, X + 1, Y).result);
        File raster = writeMbtiles("mvt/raster.mbtiles", "png", Z, X, Y, png(TERRAIN));
        // A raster MBTiles file is rejected when it is opened as an MVT source.
        assertThrows(MBTilesUnsupportedException.class, () -> new MBTilesMvtTileSource(raster.getPath(), "cn"));
    }
}
