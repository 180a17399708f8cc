package com.garsarel.map.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbPoint;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbVector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.locationtech.jts.geom.Envelope;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.vector.Drawables;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PointDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;

/** Jobs 3 (layers), 4 (markers), 5 (vectors), 6 (GeoJSON) and 7 (distance rings). */
public class LayersTest extends MapTestCase {

    private static EfbMarker marker(String title, double lat, double lng) {
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        marker.point = new EfbLatLngPoint(lat, lng);
        return marker;
    }

    private static List<MarkerItem> items(Object itemizedLayer) {
        List<MarkerItem> items = new ArrayList<>();
        for (MarkerInterface item : ((ItemizedLayer) itemizedLayer).getItemList())
            items.add((MarkerItem) item);
        return items;
    }

    private static Envelope envelope(Drawable drawable) {
        return drawable.getGeometry().getEnvelopeInternal();
    }

    private File geoJsonFile() throws IOException {
        File file = new File(MAP_DIR, "airspace.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"type\":\"FeatureCollection\",\"features\":["
                    + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Tower\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.6,40.08]}},"
                    + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Route\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[116.3,39.9],[116.6,40.08]]}},"
                    + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Zone\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[116,39],[117,39],[117,40],[116,39]]]}},"
                    + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Isles\"},\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":"
                    + "[[[[110,20],[111,20],[111,21],[110,20]]],[[[112,22],[113,22],[113,23],[112,22]]]]}}]}");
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
            int location = -1;
            for (Layer l : vtm.layers())
                if (l instanceof LocationTextureLayer)
                    location = vtm.layers().indexOf(l);
            for (Object real : layer.getRealLayers())
                assertTrue(vtm.layers().indexOf(real) >= 0 && vtm.layers().indexOf(real) < location);
        }
        assertTrue(map.getLayers().containsAll(added));
        for (EfbLayer layer : added) {
            map.removeLayer(layer);
            for (Object real : layer.getRealLayers())
                assertFalse(vtm.layers().contains(real));
        }
        assertEquals(before, map.getLayers().size());
    }

    @Test
    public void markers() {
        VtmEfbMarkerLayer layer = new VtmEfbMarkerLayer(map);
        map.addLayer(layer);
        assertNull(layer.getItemList());
        EfbMarker dot = marker("Dot", 39.5, 116.4), named = marker("Dot", 39.5, 116.5);
        named.description = "#A much longer subtitle\nnot shown";
        Bitmap green = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        EfbMarker icon = marker("Icon", 39.6, 116.5), rotated = marker("Icon", 39.7, 116.5);
        icon.icon = rotated.icon = new BitmapDrawable(view.getResources(), green);
        rotated.rotate = 90;
        for (EfbMarker m : List.of(dot, named, icon, rotated))
            layer.add(m);
        layer.update();
        assertEquals(List.of(dot, named, icon, rotated), layer.getItemList());

        List<MarkerItem> items = items(layer.getRealLayers()[0]);
        org.oscim.backend.canvas.Bitmap dotSymbol = items.get(0).getMarker().getBitmap();
        org.oscim.backend.canvas.Bitmap iconSymbol = items.get(2).getMarker().getBitmap();
        org.oscim.backend.canvas.Bitmap rotatedSymbol = items.get(3).getMarker().getBitmap();
        assertTrue(items.get(1).getMarker().getBitmap().getWidth() > dotSymbol.getWidth());
        int w = iconSymbol.getWidth(), h = iconSymbol.getHeight();
        assertEquals(0xFF00FF00, iconSymbol.getPixels()[(h / 2 - 2) * w + w / 2]);
        assertEquals(0xFFFF0000, dotSymbol.getPixels()[dotSymbol.getHeight() / 2 * dotSymbol.getWidth() + dotSymbol.getWidth() / 2]);
        assertEquals(h - 10, rotatedSymbol.getHeight());

        dot.title = "Moved";
        dot.point = new EfbLatLngPoint(30, 120);
        layer.update(dot);
        layer.remove(icon);
        assertEquals(List.of(named, rotated, dot), layer.getItemList());
        items = items(layer.getRealLayers()[0]);
        assertEquals("Moved", items.get(2).getTitle());
        assertEquals(new GeoPoint(30.0, 120.0), items.get(2).getPoint());
        layer.setEnabled(false);
        assertFalse(layer.isEnabled());
        assertFalse(((Layer) layer.getRealLayers()[0]).isEnabled());
        layer.clear();
        assertNull(layer.getItemList());
        assertTrue(items(layer.getRealLayers()[0]).isEmpty());
    }

    @Test
    public void vectors() {
        VtmEfbVectorLayer layer = new VtmEfbVectorLayer(map);
        map.addLayer(layer);
        EfbPoint point = new EfbPoint();
        point.point = new EfbLatLngPoint(39.5, 116.4);
        EfbLine line = new EfbLine();
        line.points.addAll(List.of(new EfbLatLngPoint(39, 116), new EfbLatLngPoint(40, 117)));
        EfbRegion region = new EfbRegion();
        region.points.addAll(List.of(new EfbLatLngPoint(39, 116), new EfbLatLngPoint(40, 117), new EfbLatLngPoint(39, 117)));
        EfbEllipse ellipse = new EfbEllipse();
        ellipse.points.addAll(List.of(new EfbLatLngPoint(30, 110), new EfbLatLngPoint(32, 114)));
        EfbCircle circle = new EfbCircle();
        circle.center = new EfbLatLngPoint(39.5, 116.4);
        List<EfbVector> all = List.of(point, line, region, ellipse, circle);
        for (EfbVector v : all)
            layer.add(v);
        assertEquals(all, layer.getItemList());

        List<Class<?>> kinds = new ArrayList<>();
        for (Drawable d : Drawables.of(layer.getRealLayers()[0])) {
            kinds.add(d.getClass());
            Envelope e = envelope(d);
            if (d instanceof PolygonDrawable && e.getMinY() == 30)
                assertEquals(new Envelope(110, 114, 30, 32), e);
            if (d instanceof CircleDrawable)
                assertEquals(5000, new GeoPoint(39.5, 116.4).sphericalDistance(new GeoPoint(e.getMaxY(), 116.4)), 10);
        }
        assertEquals(1, kinds.stream().filter(PointDrawable.class::equals).count());
        assertEquals(1, kinds.stream().filter(LineDrawable.class::equals).count());
        assertEquals(2, kinds.stream().filter(PolygonDrawable.class::equals).count());
        assertEquals(1, kinds.stream().filter(CircleDrawable.class::equals).count());

        line.points.add(new EfbLatLngPoint(41, 118));
        layer.update(line);
        layer.remove(point);
        assertEquals(List.of(region, ellipse, circle, line), layer.getItemList());
        List<Drawable> drawables = Drawables.of(layer.getRealLayers()[0]);
        assertEquals(4, drawables.size());
        for (Drawable d : drawables)
            if (d instanceof LineDrawable)
                assertEquals(41, envelope(d).getMaxY(), 0);
        layer.clear();
        assertNull(layer.getItemList());
        assertTrue(Drawables.of(layer.getRealLayers()[0]).isEmpty());
    }

    @Test
    public void geoJson() throws IOException {
        VtmEfbGeoJsonLayer layer = new VtmEfbGeoJsonLayer(map, geoJsonFile());
        map.addLayer(layer);
        layer.update();
        Object[] real = layer.getRealLayers();
        List<MarkerItem> markers = items(real[1]);
        assertEquals(1, markers.size());
        assertEquals("Tower", markers.get(0).getTitle());
        assertEquals(new GeoPoint(40.08, 116.6), markers.get(0).getPoint());
        List<Envelope> regions = new ArrayList<>();
        for (Drawable d : Drawables.of(real[0])) {
            if (d instanceof LineDrawable)
                assertEquals(new Envelope(116.3, 116.6, 39.9, 40.08), envelope(d));
            else
                regions.add(envelope(d));
        }
        assertEquals(3, regions.size());
        assertTrue(regions.containsAll(List.of(new Envelope(116, 117, 39, 40), new Envelope(110, 111, 20, 21), new Envelope(112, 113, 22, 23))));

        layer.setEnabled(false);
        for (Object l : real)
            assertFalse(((Layer) l).isEnabled());

        Object[] missing = new VtmEfbGeoJsonLayer(map, new File(MAP_DIR, "missing.json")).getRealLayers();
        assertTrue(Drawables.of(missing[0]).isEmpty());
        assertTrue(items(missing[1]).isEmpty());
    }

    @Test
    public void distanceRings() {
        Object[] real = map.getLayers().get(0).getRealLayers();
        GeoPoint centre = new GeoPoint(39.5, 116.4);
        map.setDistanceRing(true);
        for (double d : new double[]{5000, 500}) {
            map.setDistance(d, new EfbLatLngPoint(39.5, 116.4));
            List<Drawable> rings = Drawables.of(real[0]);
            assertEquals(4, rings.size());
            List<Double> radii = new ArrayList<>();
            for (Drawable ring : rings)
                radii.add(Math.rint(centre.sphericalDistance(new GeoPoint(envelope(ring).getMaxY(), 116.4)) / d));
            assertTrue(radii.containsAll(List.of(1.0, 2.0, 3.0, 4.0)));
            List<MarkerItem> labels = items(real[1]);
            assertEquals(4, labels.size());
            for (int i = 1; i <= 4; i++) {
                assertEquals(d > 1000 ? (int) (d * i / 1000) + " km" : (int) (d * i) + " m", labels.get(i - 1).getTitle());
                assertEquals(d * i, centre.sphericalDistance(labels.get(i - 1).getPoint()), d * i * 0.01);
            }
        }
        map.setDistanceRing(false);
        assertTrue(Drawables.of(real[0]).isEmpty());
        assertTrue(items(real[1]).isEmpty());
        assertFalse(((Layer) real[0]).isEnabled());
    }
}
