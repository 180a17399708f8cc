/*
 * Base for the map tests: before each test it writes three one-tile MBTiles files (a vector base
 * map and two PNG raster maps) under efb/map in external storage, starts an Activity with a
 * rotation vector sensor and puts a VtmEfbMapView in it. The view, its VtmEfbMap and the wrapped
 * VTM Map are kept for subclasses. frame() stands in for the renderer, which does not run under
 * Robolectric, and query() runs a tile source's data source straight into a Sink that collects
 * what it reports.
 */
package com.garsarel.map.vtm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.*;
import android.os.*;

import com.wdtinc.mapbox_vector_tile.adapt.jts.*;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.*;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerParams;

import java.io.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.oscim.core.*;
import org.oscim.layers.tile.MapTile;
import org.oscim.renderer.MapRenderer;
import org.oscim.tiling.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSensor;

/** Starts a VtmEfbMapView in an Activity, on a device with the map files under external storage and a compass. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestCase {
    public static final File MAP_DIR = new File(Environment.getExternalStorageDirectory(), "efb/map");
    /* the tile under the view's start position, 39.517037 / 116.38886 at zoom 12 */
    public static final int Z = 12, X = 3372, Y = 1557, TERRAIN = 0xFF00FF00, SATELLITE = 0xFF0000FF;

    protected VtmEfbMapView view;
    protected VtmEfbMap map;
    protected org.oscim.map.Map vtm;

    @Before
    public void startMap() throws Exception {
        // Runs first so the map files are in place when VtmEfbMapView is built.
        writeMaps();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        // Gives the device a rotation vector sensor for the map's compass; MapApiTest.heading
        // looks up the same sensor type.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        view = new VtmEfbMapView(activity);
        activity.setContentView(view);
        map = (VtmEfbMap) view.getMap();
        vtm = map.getVtmMap();
        // One frame is played so each test starts from a settled map.
        frame();
    }

    public static void writeMaps() throws Exception {
        writeMbtiles("mvt/asia_china.mbtiles", "pbf", Z, X, Y, baseMapTile());
        writeMbtiles("terrain/terrain.mbtiles", "png", Z, X, Y, png(TERRAIN));
        writeMbtiles("satellite/satellite.mbtiles", "png", Z, X, Y, png(SATELLITE));
    }

    /** An MBTiles file under efb/map holding one tile, and that tile's bounds. */
    public static File writeMbtiles(String name, String format, int z, int x, int y, byte[] tile) {
        File file = new File(MAP_DIR, name);
        file.getParentFile().mkdirs();
        // Deleting any earlier file is needed because the CREATE TABLE statements below fail on
        // tables that already exist.
        file.delete();
        BoundingBox b = new MapTile(null, x, y, z).getBoundingBox();
        String bounds = b.getMinLongitude() + "," + b.getMinLatitude() + "," + b.getMaxLongitude() + "," + b.getMaxLatitude();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('format', ?), ('bounds', ?)", new Object[]{format, bounds});
        // MBTiles rows count from the south (TMS), so y is flipped: at Z = 12, Y = 1557 is stored
        // as row 4095 - 1557 = 2538.
        db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{z, x, (1 << z) - 1 - y, tile});
        db.close();
        return file;
    }

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The tags become the geometry's user data, which UserDataKeyValueMapConverter writes out as
     * the feature's properties.
     */
    private static Geometry wkt(String wkt, Map<String, String> tags) throws Exception {
        Geometry geometry = new WKTReader().read(wkt);
        geometry.setUserData(tags);
        return geometry;
    }

    /** A gzipped vector tile: a lake with an island, a road and a city. */
    static byte[] baseMapTile() throws Exception {
        // Geometries are in tile units from 0 to 4096; the lake is the whole tile with a square
        // hole, crossed by a road through the middle.
        byte[] mvt = MvtEncoder.encode(new JtsMvt(
                new JtsLayer("water", List.of(wkt("POLYGON ((0 0, 4096 0, 4096 4096, 0 4096, 0 0), "
                        + "(1024 1024, 1024 3072, 3072 3072, 3072 1024, 1024 1024))", Map.of("class", "lake")))),
                new JtsLayer("transportation", List.of(wkt("LINESTRING (0 2048, 4096 2048)", Map.of("class", "primary")))),
                new JtsLayer("place", List.of(wkt("POINT (2048 1024)", Map.of("class", "city", "name", "Beijing", "name:cn", "北京"))))),
                new MvtLayerParams(), new UserDataKeyValueMapConverter());
        // The tile is gzipped, the form in which the MVT MBTiles source looks for the gzip header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(mvt);
        }
        return out.toByteArray();
    }

    /** Plays the renderer, which does not run here: the last frame is done, and the next is prepared a second on. */
    protected void frame() {
        MapRenderer.frametime = System.currentTimeMillis() + 1000;
        vtm.doneFrame(false);
        // Idling runs whatever the map posted to the main looper during the frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects a data source's output: every element in order, the last tile image and the final
     * result.
     */
    public static class Sink implements ITileDataSink {
        public final List<MapElement> elements = new ArrayList<>();
        public org.oscim.backend.canvas.Bitmap image;
        public QueryResult result;

        public void process(MapElement element) {
            elements.add(element);
        }

        public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) {
            image = bitmap;
        }

        public void completed(QueryResult result) {
            this.result = result;
        }
    }

    /**
     * Calls the data source on the test's own thread, so for a source that answers within query,
     * as the MVT MBTiles source does, the Sink is complete when this returns.
     */
    public static Sink query(TileSource source, int z, int x, int y) {
        Sink sink = new Sink();
        source.getDataSource().query(new MapTile(null, x, y, z), sink);
        return sink;
    }
}
