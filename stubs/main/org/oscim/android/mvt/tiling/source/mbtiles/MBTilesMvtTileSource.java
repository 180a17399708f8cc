/*
 * Stand-in for vtm-android-mvt's MBTilesMvtTileSource, which no registry serves.
 * An MBTiles source of (gzipped) Mapbox Vector Tiles, format "pbf", decoded with
 * com.wdtinc:mapbox-vector-tile into VTM MapElements tagged layer=<MVT layer>, with the
 * feature's properties, and name taken from name:<language> where a feature has it.
 */
package org.oscim.android.mvt.tiling.source.mbtiles;

import android.database.Cursor;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.oscim.android.tiling.source.mbtiles.MBTilesTileDataSource;
import org.oscim.android.tiling.source.mbtiles.MBTilesTileSource;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBTilesMvtTileSource extends MBTilesTileSource {

    public MBTilesMvtTileSource(String path, String language) {
        super(new MvtDataSource(path, language));
    }

    static class MvtDataSource extends MBTilesTileDataSource {
        private static final Logger log = LoggerFactory.getLogger(MBTilesMvtTileSource.class);
        private static final List<String> SUPPORTED_FORMATS = Collections.singletonList("pbf");

        private final String mLanguage;
        private final GeometryFactory mGeometryFactory = new GeometryFactory();

        MvtDataSource(String path, String language) {
            super(path);
            mLanguage = language;
            assertDatabaseFormat();
        }

        @Override
        public List<String> getSupportedFormats() {
            return SUPPORTED_FORMATS;
        }

        @Override
        public void query(MapTile tile, ITileDataSink sink) {
            QueryResult result = QueryResult.FAILED;
            String[] args = {String.valueOf(tile.zoomLevel), String.valueOf(tile.tileX),
                    String.valueOf(MercatorProjection.tileYToTMS(tile.tileY, tile.zoomLevel))};
            try (Cursor cursor = mDatabase.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?", args)) {
                if (cursor.moveToFirst()) {
                    InputStream in = new BufferedInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                    in.mark(2);
                    boolean gzipped = in.read() == 0x1f && in.read() == 0x8b;
                    in.reset();
                    if (gzipped)
                        in = new GZIPInputStream(in);
                    for (JtsLayer layer : MvtReader.loadMvt(in, mGeometryFactory,
                            new TagKeyValueMapConverter(), MvtReader.RING_CLASSIFIER_V2_1).getLayers()) {
                        float scale = (float) Tile.SIZE / layer.getExtent();
                        for (Geometry geometry : layer.getGeometries())
                            sink.process(toMapElement(layer.getName(), geometry, scale));
                    }
                    result = QueryResult.SUCCESS;
                }
            } catch (IOException | RuntimeException e) {
                log.error(tile + ": " + e.getMessage(), e);
            }
            sink.completed(result);
        }

        @SuppressWarnings("unchecked")
        private MapElement toMapElement(String layerName, Geometry geometry, float scale) {
            MapElement element = new MapElement();
            Map<String, Object> tags = new LinkedHashMap<>((Map<String, Object>) geometry.getUserData());
            if (tags.containsKey("name:" + mLanguage))
                tags.put("name", tags.get("name:" + mLanguage));
            tags.put("layer", layerName);
            for (Map.Entry<String, Object> tag : tags.entrySet())
                element.tags.add(new Tag(tag.getKey(), String.valueOf(tag.getValue())));

            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Geometry part = geometry.getGeometryN(i);
                if (part instanceof Point) {
                    if (i == 0)
                        element.startPoints();
                    addPoints(element, part.getCoordinates(), 0, scale);
                } else if (part instanceof LineString) {
                    element.startLine();
                    addPoints(element, part.getCoordinates(), 0, scale);
                } else if (part instanceof Polygon) {
                    Polygon polygon = (Polygon) part;
                    element.startPolygon();
                    addPoints(element, polygon.getExteriorRing().getCoordinates(), 1, scale);
                    for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                        element.startHole();
                        addPoints(element, polygon.getInteriorRingN(h).getCoordinates(), 1, scale);
                    }
                }
            }
            return element;
        }

        /* a ring's closing point (skip = 1) is left out: VTM closes polygons itself */
        private static void addPoints(MapElement element, Coordinate[] coordinates, int skip, float scale) {
            for (int i = 0; i < coordinates.length - skip; i++)
                element.addPoint((float) coordinates[i].x * scale, (float) coordinates[i].y * scale);
        }

        @Override
        public void dispose() {
            if (mDatabase.isOpen())
                mDatabase.close();
        }

        @Override
        public void cancel() {
        }
    }
}
