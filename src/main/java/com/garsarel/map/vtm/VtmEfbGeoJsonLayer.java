/*
 * Loads a GeoJSON file once, at construction, and turns each feature into map objects. Points
 * become markers, line strings become lines and polygons become outlined regions, and
 * multi-geometries are split into their parts. Each object takes the feature's "name" property as
 * its title. Markers go to an inner marker layer and shapes to an inner vector layer; update()
 * refreshes both, setEnabled forwards to both, and getRealLayers exposes their engine layers,
 * vector layers first.
 */
package com.garsarel.map.vtm;

import android.graphics.Color;

import com.garsarel.map.EfbGeoJsonLayer;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbRegion;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import io.jeo.geom.Geom;
import io.jeo.vector.Feature;
import io.jeo.vector.VectorDataset;
import io.jeo.vector.VectorQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.test.JeoTest;

public class VtmEfbGeoJsonLayer extends EfbGeoJsonLayer {
	protected VtmEfbMap mVtmEfbMap = null;

	/**
	 * Objects are only added here and appear after update() refreshes the inner layers. A read
	 * failure is printed, and the layer keeps whatever features were added before it.
	 */
	public VtmEfbGeoJsonLayer(VtmEfbMap map, File geoJsonFile) {
		mVtmEfbMap = map;
		markerLayer = new VtmEfbMarkerLayer(mVtmEfbMap);
		// markerLayer and vectorLayer are declared below, but their null initialisers run before
		// this body, so these assignments are kept.
		vectorLayer = new VtmEfbVectorLayer(mVtmEfbMap);
		try {
			VectorDataset geoJson = JeoTest.readGeoJson(new FileInputStream(geoJsonFile));
			VectorQuery query = new VectorQuery();
			
	    	for (Feature feature: geoJson.read(query)) {
				// The cast assumes the "name" property holds a string.
				String title = (String) feature.get("name");
		        Geometry g = feature.geometry();
		        
		        // Multi-geometries are split with getGeometryN, and each part goes through the
		        // same helper used for its single type.
		        switch (Geom.Type.from(g)) {
		            case POINT: {
		            	addPoint(title, g);
		                break;
		            }
		            case MULTIPOINT: {
		            	int n = g.getNumGeometries();
		            	 for (int i = 0; i < n; ++i) {
		            		addPoint(title, g.getGeometryN(i));
		            	 }
			                break;
		            }
		            case LINESTRING: {
		            	addLine(title, g);
		                break;
		            }
		            case MULTILINESTRING: {
		            	int n = g.getNumGeometries();
		            	 for (int i = 0; i < n; ++i) {
		            		addLine(title, g.getGeometryN(i));
		            	 }
			                break;
		            }
		            case POLYGON: {
		            	addPolygon(title, g);
		                break;
		            }
		            case MULTIPOLYGON: {
		            	int n = g.getNumGeometries();
		            	 for (int i = 0; i < n; ++i) {
		            		addPolygon(title, g.getGeometryN(i));
		            	 }
			                break;
		            }
		            // Any other geometry type is skipped.
		            default:
		        }

	    	}
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private VtmEfbMarkerLayer markerLayer = null;
	private VtmEfbVectorLayer vectorLayer = null;

	private void addPoint(String title, Geometry g) {
		Point p = (Point)g;
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        // GeoJSON stores longitude as x and latitude as y, so the two are swapped into lat, lng
        // order.
        marker.point = new EfbLatLngPoint(p.getY(), p.getX());
        markerLayer.add(marker);
	}
    private void addLine(String title, Geometry g) {

    	LineString l = (LineString)g;
    	EfbLine line = new EfbLine();
    	line.title = title;
		line.lineWidth = 3.0f;
		// Lines get a fixed width and colour whatever the feature says.
		line.lineColor = Color.parseColor("#aba2ce");
    	for (Coordinate c : l.getCoordinates()) {
    		line.points.add(new EfbLatLngPoint(c.y, c.x));
    	}
    	vectorLayer.add(line);
    }
    

    private void addPolygon(String title, Geometry g) {

    	Polygon p = (Polygon)g;
    	// Only the exterior ring is used, so holes are not drawn.
    	Coordinate[] cs = p.getExteriorRing().getCoordinates();

    	EfbRegion region = new EfbRegion();
    	region.title = title;
		// A transparent fill with a visible outline draws the polygon as a border only.
		region.fillAlpha = 0.0f;
		region.fillColor = Color.TRANSPARENT;
		region.lineColor = Color.parseColor("#72b8e8");
		region.lineWidth = 3.0f;
    	for (Coordinate c: cs) {	
    		region.points.add(new EfbLatLngPoint(c.y, c.x));
    	}
    	vectorLayer.add(region);
    }

    @Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		vectorLayer.setEnabled(e);
		markerLayer.setEnabled(e);
	}
    
    @Override
    public void update() {
    	vectorLayer.update();
    	markerLayer.update();
    }
	@Override
	public Object[] getRealLayers() {
		List<Object> list = new ArrayList<Object>();
        for (Object obj:vectorLayer.getRealLayers()) {
        	list.add(obj);
        }
        for (Object obj:markerLayer.getRealLayers()) {
        	list.add(obj);
        }
		return list.toArray();
	}
	
}
