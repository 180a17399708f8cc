/*
 * Renders the app's map vectors on a VTM map through one VectorLayer, turning each point, line,
 * region, ellipse or circle into a VTM Drawable with its own Style. add builds a drawable and
 * records it against its vector in drawableHash, and remove, update and clear look drawables up
 * there to find the matching one on the layer, so the hash and the layer's contents must stay in
 * step. Degenerate shapes fall back to simpler ones: a one-point line, region or ellipse becomes a
 * point, and a two-point region becomes a line. update(), setEnabled and isEnabled simply forward
 * to the layer.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbPoint;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbVector;
import com.garsarel.map.EfbVectorLayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PointDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

public class VtmEfbVectorLayer extends EfbVectorLayer
{
    protected VtmEfbMap mVtmEfbMap;
    /**
     * The single VTM layer that holds every drawable made here; it is bound to the VTM map at
     * construction and handed out by getRealLayers.
     */
    protected VectorLayer mVectorLayer;

    public VtmEfbVectorLayer(VtmEfbMap map)
    {
        mVtmEfbMap = map;
        mVectorLayer = new VectorLayer(mVtmEfbMap.getVtmMap());
    }

    /**
     * Maps each added vector to the drawable built for it, so remove can find the exact drawable
     * to take off the layer; being a LinkedHashMap, it keeps add order, which getItemList returns.
     */
    protected LinkedHashMap<EfbVector, Drawable> drawableHash = new LinkedHashMap<>();

    @Override
    public void add(final EfbVector vector)
    {
        Drawable target = null;
        // The type checks run in this order, and the first match picks the builder overload.
        if (vector instanceof EfbPoint) {
            target = create((EfbPoint) vector);
        } else if (vector instanceof EfbLine) {
            target = create((EfbLine) vector);
        } else if (vector instanceof EfbRegion) {
            target = create((EfbRegion) vector);
        } else if (vector instanceof EfbEllipse) {
            target = create((EfbEllipse) vector);
        } else if (vector instanceof EfbCircle) {
            target = create((EfbCircle) vector);
        }
        mVectorLayer.add(target);
        // Recording the pair is what lets remove and clear find this drawable later.
        drawableHash.put(vector, target);
    }

    @Override
    public void remove(final EfbVector vector)
    {
        // The drawable is looked up before the entry is removed, since the lookup would find
        // nothing afterwards.
        mVectorLayer.remove(drawableHash.get(vector));
        drawableHash.remove(vector);
    }

    @Override
    public void update(final EfbVector vector)
    {
        // Rebuilds the drawable from the vector's current fields; because the entry is removed and
        // put again, the vector moves to the end of getItemList's order.
        remove(vector);
        add(vector);
    }

    @Override
    public void clear()
    {
        // Returns at once on an empty hash; otherwise each recorded drawable is taken off the
        // layer before the hash is emptied, so both end up empty together.
        if (drawableHash == null || drawableHash.size() <= 0) return;
        for (Map.Entry<EfbVector, Drawable> entry : drawableHash.entrySet()) {
            mVectorLayer.remove(entry.getValue());
        }
        drawableHash.clear();
    }

    @Override
    public List<EfbVector> getItemList()
    {
        // Callers get null rather than an empty list when nothing is held; otherwise they get a
        // fresh copy of the vectors in add order, so changing it leaves the hash untouched.
        if (drawableHash == null || drawableHash.size() == 0)
            return null;
        else
            return new ArrayList<>(drawableHash.keySet());
    }

    @Override
    public void update()
    {
        mVectorLayer.update();
    }

    private Drawable create(final EfbCircle circle)
    {
        Style style = Style.builder()
                .buffer(0.5)
                .fillColor(circle.fillColor)
                .fillAlpha(circle.fillAlpha)
                .strokeWidth(circle.lineWidth)
                .strokeColor(circle.lineColor)
                .build();

        // The radius is divided by 1000 before it reaches CircleDrawable, so a radius of 2500 is
        // passed as 2.5.
        return new CircleDrawable(new GeoPoint(circle.center.lat, circle.center.lng),
                circle.radius / 1000.0,
                circle.quadrantSegments,
                style);
    }

    private Drawable create(final EfbPoint point)
    {
        // Points get only an opaque fill in symbolColor, with no stroke set.
        Style style = Style.builder()
                .buffer(2.0)
                .scaleZoomLevel(20)
                .fillColor(point.symbolColor)
                .fillAlpha(1.0f)
                .build();
        return new PointDrawable(point.point.lat, point.point.lng, style);
    }

    public Drawable create(final EfbLine line)
    {
        // A single-vertex line cannot be drawn as a line, so it is shown as a point marker
        // carrying the line's title, description and symbolColor.
        if (line.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = line.title;
            point.description = line.description;
            point.point = line.points.get(0);
            point.symbolColor = line.symbolColor;
            return create(point);
        }
        Style style = Style.builder()
                .buffer(0.5)
                .strokeColor(line.lineColor)
                .strokeWidth(line.lineWidth)
                .build();
        List<GeoPoint> list = new ArrayList<>();
        for (EfbLatLngPoint point : line.points) {
            list.add(new GeoPoint(point.lat, point.lng));
        }
        return new LineDrawable(list, style);
    }

    public Drawable create(final EfbRegion region)
    {
        // Regions degrade by vertex count: one vertex becomes a point, two become a line with the
        // region's stroke, and three or more form a polygon.
        if (region.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = region.title;
            point.description = region.description;
            point.point = region.points.get(0);
            point.symbolColor = region.symbolColor;
            return create(point);
        }
        if (region.points.size() == 2) {
            EfbLine line = new EfbLine();
            line.title = region.title;
            line.description = region.description;
            // The line shares the region's point list rather than a copy of it.
            line.points = region.points;
            line.symbolColor = region.symbolColor;
            line.lineColor = region.lineColor;
            line.lineWidth = region.lineWidth;
            return create(line);
        }
        // Fill opacity is fixed at 0.5 here, unlike the circle, which takes its alpha from the
        // vector.
        Style style = Style.builder()
                .buffer(0.5)
                .fillColor(region.fillColor)
                .fillAlpha(0.5f)
                .strokeColor(region.lineColor)
                .strokeWidth(region.lineWidth)
                .build();
        List<GeoPoint> list = new ArrayList<>();
        for (EfbLatLngPoint point : region.points) {
            list.add(new GeoPoint(point.lat, point.lng));
        }
        return new PolygonDrawable(list, style);
    }

    public Drawable create(final EfbEllipse ellipse)
    {
        if (ellipse.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = ellipse.title;
            point.description = ellipse.description;
            point.point = ellipse.points.get(0);
            point.symbolColor = ellipse.symbolColor;
            return create(point);
        }
        Style style = Style.builder()
                .buffer(0.5)
                .fillColor(ellipse.fillColor)
                .fillAlpha(0.5f)
                .strokeColor(ellipse.lineColor)
                .strokeWidth(ellipse.lineWidth)
                .build();
        List<GeoPoint> list = new ArrayList<>();

        // The first two points are taken as opposite corners of the bounding box, and later points
        // are ignored; JTS coordinates are x = longitude and y = latitude, so the order is swapped
        // here and swapped back when the GeoPoints are built.
        Coordinate p1 = new Coordinate(ellipse.points.get(0).lng, ellipse.points.get(0).lat);
        Coordinate p2 = new Coordinate(ellipse.points.get(1).lng, ellipse.points.get(1).lat);
        GeometricShapeFactory factory = new GeometricShapeFactory();
        factory.setEnvelope(new Envelope(p1, p2));
        // The ellipse fills that box: corners (10, 50) and (12, 51) give an ellipse centred on
        // (11, 50.5) with semi-axes of 1 and 0.5 degrees.
        Polygon poly = factory.createEllipse();
        Coordinate[] coordinates = poly.getCoordinates();
        for (Coordinate p : coordinates) {
            list.add(new GeoPoint(p.y, p.x));
        }
        return new PolygonDrawable(list, style);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        mVectorLayer.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled(){
        return mVectorLayer.isEnabled();
    }

    @Override
    public Object[] getRealLayers()
    {
        // Exposes the one underlying VTM layer as a one-element array so it can be handled
        // directly as a VTM layer.
        List<Object> list = new ArrayList<>();
        list.add(mVectorLayer);
        return list.toArray();
    }
}
