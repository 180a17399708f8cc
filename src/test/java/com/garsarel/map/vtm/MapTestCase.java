package com.garsarel.map.vtm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtEncoder;
import com.wdtinc.mapbox_vector_tile.adapt.jts.UserDataKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.renderer.MapRenderer;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts a VtmEfbMapView in an Activity, as an app does, on a device that has the map
 * data files under external storage and a compass (rotation vector) sensor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestCase {
    public static final File MAP_DIR = new File(Environment.getExternalStorageDirectory(), "efb/map");
    /* the tile (zoom 12) under the view's start position, 39.517037 / 116.38886 */
    public static final int Z = 12, X = 3372, Y = 1557;
    public static final int TERRAIN = 0xFF00FF00, SATELLITE = 0xFF0000FF;

    protected VtmEfbMapView view;
    protected VtmEfbMap map;
    protected org.oscim.map.Map vtm;

    @Before
    public void startMap() throws IOException {
        writeMaps();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        view = new VtmEfbMapView(activity);
        activity.setContentView(view);
        map = (VtmEfbMap) view.getMap();
        vtm = map.getVtmMap();
        frame();
    }

    public static void writeMaps() throws IOException {
        writeMbtiles("mvt/asia_china.mbtiles", "pbf", Z, X, Y, baseMapTile());
        writeMbtiles("terrain/terrain.mbtiles", "png", Z, X, Y, png(TERRAIN));
        writeMbtiles("satellite/satellite.mbtiles", "png", Z, X, Y, png(SATELLITE));
    }

    /** An MBTiles file under efb/map holding one tile; its bounds are that tile's. */
    public static File writeMbtiles(String name, String format, int z, int x, int y, byte[] tile) {
        File file = new File(MAP_DIR, name);
        file.getParentFile().mkdirs();
        file.delete();
        MapTile t = new MapTile(null, x, y, z);
        String bounds = t.getBoundingBox().getMinLongitude() + "," + t.getBoundingBox().getMinLatitude() + ","
                + t.getBoundingBox().getMaxLongitude() + "," + t.getBoundingBox().getMaxLatitude();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('format', ?), ('bounds', ?)", new Object[]{format, bounds});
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

    /** A gzipped vector tile: a lake with an island (hole), a road across it, and a city. */
    static byte[] baseMapTile() throws IOException {
        GeometryFactory f = new GeometryFactory();
        Geometry lake = f.createPolygon(ring(f, 0, 0, 4096, 0, 4096, 4096, 0, 4096),
                new LinearRing[]{ring(f, 1024, 1024, 1024, 3072, 3072, 3072, 3072, 1024)});
        lake.setUserData(Map.of("class", "lake"));
        Geometry road = f.createLineString(new Coordinate[]{new Coordinate(0, 2048), new Coordinate(4096, 2048)});
        road.setUserData(Map.of("class", "primary"));
        Geometry city = f.createPoint(new Coordinate(2048, 1024));
        city.setUserData(Map.of("class", "city", "name", "Beijing", "name:cn", "北京"));
        byte[] mvt = MvtEncoder.encode(new JtsMvt(new JtsLayer("water", List.of(lake)),
                new JtsLayer("transportation", List.of(road)), new JtsLayer("place", List.of(city))),
                new MvtLayerParams(), new UserDataKeyValueMapConverter());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(mvt);
        }
        return out.toByteArray();
    }

    private static LinearRing ring(GeometryFactory f, double... xy) {
        Coordinate[] c = new Coordinate[xy.length / 2 + 1];
        for (int i = 0; i < xy.length / 2; i++)
            c[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        c[c.length - 1] = c[0];
        return f.createLinearRing(c);
    }

    /** Plays the renderer, which does not run here: a frame is prepared, a second later, then done. */
    protected void frame() {
        MapRenderer.frametime = System.currentTimeMillis() + 1000;
        shadowOf(Looper.getMainLooper()).idle();
        vtm.doneFrame(false);
    }

    public static class Sink implements ITileDataSink {
        public final List<MapElement> elements = new ArrayList<>();
        public org.oscim.backend.canvas.Bitmap image;
        public QueryResult result;

        @Override
        public void process(MapElement element) {
            elements.add(element);
        }

        @Override
        public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) {
            image = bitmap;
        }

        @Override
        public void completed(QueryResult result) {
            this.result = result;
        }
    }

    public static Sink query(TileSource source, int z, int x, int y) {
        Sink sink = new Sink();
        source.getDataSource().query(new MapTile(null, x, y, z), sink);
        return sink;
    }
}
