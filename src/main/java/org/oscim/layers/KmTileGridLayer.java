package org.oscim.layers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * A kilometre grid over the visible map. Its lines are a whole number of kilometres
 * apart (1, 2, 5, 10, 20, 50 km and so on): the smallest spacing whose cells are at
 * least {@link #MIN_CELL_PIXELS} wide at the map's zoom. It is drawn again whenever
 * the visible area changes.
 */
public class KmTileGridLayer extends VectorLayer {

    private static final double MIN_CELL_PIXELS = 100;
    /* kilometres per degree of latitude, on the sphere of GeoPoint.sphericalDistance */
    private static final double KM_PER_DEGREE = 6378.137 * Math.PI / 180;

    private final Style mStyle = Style.builder().strokeColor(0xFF808080).strokeWidth(1f).build();
    private final List<Drawable> mLines = new ArrayList<>();
    private Box mBox = new Box();

    public KmTileGridLayer(Map map) {
        super(map);
    }

    private static double spacingKm(double minKm) {
        for (double step = 1; ; step *= 10) {
            for (int m : new int[]{1, 2, 5}) {
                if (m * step >= minKm)
                    return m * step;
            }
        }
    }

    @Override
    public void onMapEvent(Event e, MapPosition pos) {
        Box box = mMap.viewport().getBBox(null, 0);
        if (box.xmin == mBox.xmin && box.ymin == mBox.ymin && box.xmax == mBox.xmax && box.ymax == mBox.ymax)
            return;
        mBox = box;
        for (Drawable line : mLines)
            remove(line);
        mLines.clear();

        double spacing = spacingKm(MIN_CELL_PIXELS * MercatorProjection.groundResolution(pos) / 1000);
        double north = MercatorProjection.toLatitude(box.ymin);
        double south = MercatorProjection.toLatitude(box.ymax);
        double west = MercatorProjection.toLongitude(box.xmin);
        double east = MercatorProjection.toLongitude(box.xmax);
        double dLat = spacing / KM_PER_DEGREE;
        double dLon = dLat / Math.cos(Math.toRadians(pos.getLatitude()));
        for (double lat = Math.floor(south / dLat) * dLat; lat <= north; lat += dLat)
            addLine(new GeoPoint(lat, west), new GeoPoint(lat, east));
        for (double lon = Math.floor(west / dLon) * dLon; lon <= east; lon += dLon)
            addLine(new GeoPoint(south, lon), new GeoPoint(north, lon));
        update();
    }

    private void addLine(GeoPoint from, GeoPoint to) {
        Drawable line = new LineDrawable(Arrays.asList(from, to), mStyle);
        mLines.add(line);
        add(line);
    }
}
