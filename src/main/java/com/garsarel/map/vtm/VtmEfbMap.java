/*
 * Adapts a VTM MapView to the EfbMap interface. init() loads the base map from an MBTiles vector
 * file, builds optional terrain and satellite raster layers from files found under external
 * storage, and adds labels, scale bar, compass, location, distance ring and gesture layers. Most
 * other methods dereference fields set there, so init() must run first. Map types swap the raster
 * layers in and out of the VTM layer list, or turn the local layers off in favour of TianDiTu tile
 * layers. Geometry queries go to TopoUtils or to JTS using lng/lat as x/y, and onGesture hit-tests
 * marker layers before falling back to general gesture listeners.
 */
package com.garsarel.map.vtm;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbMap;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbVector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;
import org.oscim.android.MapView;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.android.tiling.source.mbtiles.MBTilesUnsupportedException;
import org.oscim.android.tiling.source.mbtiles.MultiMBTilesBitmapTileSource;
import org.oscim.android.tiling.source.mbtiles.SingleMBTilesBitmapTileSource;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.KmTileGridLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.location.Compass;
import org.oscim.location.LocationHandler;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tianditu.TianDiTuBitmapTileLayer;
import org.oscim.tianditu.TianDiTuLayerType;
import org.oscim.tianditu.TianDiTuTileSource;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

public class VtmEfbMap extends EfbMap {
    /**
     * Handed to the Compass built in init(); the compass is given this view to draw its needle in.
     */
    private ImageView mCompassImageView = null;

    private static final String BASE_DIR = Environment.getExternalStorageDirectory() + "/efb";
    private static final String MAP_DIR = BASE_DIR + "/map";
    private static final String VECTOR_MAP_DIR = MAP_DIR + "/vector";
    private static final String TERRAIN_MAP_DIR = MAP_DIR + "/terrain";
    private static final String SATELLITE_MAP_DIR = MAP_DIR + "/satellite";
    private static final String MVT_MAP_DIR = MAP_DIR + "/mvt";
    private static final String GEOJSON_FILE = "/BaiduNetdisk/china.json";

    private MultiMapFileTileSource mVectorTileSource;
    private VectorTileLayer mVectorTileLayer;

    private BuildingLayer mBuildingLayer = null;
    private LabelLayer mLabelLayer = null;

    private MultiMBTilesBitmapTileSource mTerrainTileSource = null;
    private BitmapTileLayer mTerrainTileLayer;

    private MultiMBTilesBitmapTileSource mSatelliteTileSource = null;
    private BitmapTileLayer mSatelliteTileLayer;

    private MapScaleBar mMapScaleBar;
    private MapScaleBarLayer mapScaleBarLayer;
    private LocationHandler mLocationHandler;
    private Compass mCompass;
    private VtmEfbDistanceRingLayer distanceLayer;
    private VtmEfbGestureLayer gestureLayer;

    /**
     * Only stores the view and its Map; no layers exist until init() is called.
     */
    public VtmEfbMap(MapView mapView, ImageView compassImageView) {
        this.mMapView = mapView;
        this.mMap = mMapView.map();
        this.mCompassImageView = compassImageView;
    }

    /**
     * Stops the location handler before taking down the scale bar. It relies on init() having run,
     * since both mLocationHandler and mapScaleBarLayer are created there.
     */
    public void destroy() {
        mLocationHandler.destroy();
        mMap.layers().remove(mapScaleBarLayer); // its onDetach would destroy the scale bar a second time
        if (mMapScaleBar != null)
            mMapScaleBar.destroy();
    }

    public void onResume() {
        // Rebuilds labels that onPause cleared.
        mLabelLayer.update();
    }

    public void onPause() {
        // Clears labels and then requests a render, so the cleared state is drawn rather than the
        // last labelled frame lingering on screen.
        mLabelLayer.clearLabels();
        mMap.render();
    }

    /**
     * Depth-first walk that collects every regular file whose lower-cased path ends with filter,
     * descending into each subfolder. Because only the path is lower-cased, filter must itself be
     * lower case. For example "Tiles.MBTILES" matches ".mbtiles", but a filter of ".MBTILES" would
     * match nothing. Directories are recursed into, never added.
     */
    private static void recursiveFiles(String f, String filter, List<File> res) {
        File folder = new File(f);
        File[] folderEntries = folder.listFiles();
        if (folderEntries == null) // no such folder: no files
            return;
        for (File entry : folderEntries) {
            if (entry.isDirectory()) {
                Log.d("", "Dir: " + entry.getAbsoluteFile());
                recursiveFiles(entry.getAbsolutePath(), filter, res);
                continue;
            }
            Log.d("", "File: " + entry.getAbsoluteFile());
            if (entry.getPath().toLowerCase().endsWith(filter)) {
                res.add(entry);
            }
        }
    }

    private void initMvtLayer() {
        try {
            // The base map comes from one fixed MBTiles vector file under MVT_MAP_DIR, styled with
            // the OpenMapTiles theme. mVectorTileLayer is set here and the LabelLayer in init() is
            // built on it.
            MBTilesMvtTileSource mvtTileSource =
                    new MBTilesMvtTileSource(MVT_MAP_DIR + "/asia_china.mbtiles", "cn");
            mVectorTileLayer = mMap.setBaseMap(mvtTileSource);
            mMap.setTheme(VtmThemes.OPENMAPTILES);
        } catch (MBTilesUnsupportedException e) {
            throw e; // without a base map there is nothing for the labels and map types to show
        }
    }

    private void initVectorLayer() {
        mVectorTileSource = new MultiMapFileTileSource();

        List<File> files = new ArrayList<>();
        recursiveFiles(VECTOR_MAP_DIR, ".map", files);
        for (File entry : files) {
            if (entry.isFile() && entry.getPath().toLowerCase().endsWith(".map")) {
                MapFileTileSource mapFileTileSource = new MapFileTileSource(1, 20);
                mapFileTileSource.setMapFile(entry.getAbsolutePath());
                mVectorTileSource.add(mapFileTileSource);
            }
        }

        mVectorTileLayer = mMap.setBaseMap(mVectorTileSource);
    }

    /**
     * Wraps every readable .mbtiles file under TERRAIN_MAP_DIR in one multi-source, each covering
     * zoom 1 to 20. The resulting layer is built but not added to the map; setMapType(Terrain)
     * inserts it. With no files it still builds a layer over an empty source.
     */
    private void initTerrainLayer() {
        mTerrainTileSource = new MultiMBTilesBitmapTileSource();

        List<File> files = new ArrayList<>();
        recursiveFiles(TERRAIN_MAP_DIR, ".mbtiles", files);
        for (File entry : files) {
            if (entry.isFile() && entry.getPath().toLowerCase().endsWith(".mbtiles")) {
                try { // a file that can't be read is left out, not the whole layer
                    SingleMBTilesBitmapTileSource tileSource = new SingleMBTilesBitmapTileSource(entry.getAbsolutePath(), null, null);
                    mTerrainTileSource.add(tileSource, 1, 20);
                } catch (Exception e) {
                    Log.w("Init layer:", entry.getPath(), e);
                }
            }
        }

        mTerrainTileLayer = new BitmapTileLayer(mMap, mTerrainTileSource);
    }

    /**
     * Same as the terrain loader but reads SATELLITE_MAP_DIR; the layer is added to the map only
     * by setMapType(Satellite).
     */
    private void initSatelliteLayer() {
        mSatelliteTileSource = new MultiMBTilesBitmapTileSource();

        List<File> files = new ArrayList<>();
        recursiveFiles(SATELLITE_MAP_DIR, ".mbtiles", files);
        for (File entry : files) {
            if (entry.isFile() && entry.getPath().toLowerCase().endsWith(".mbtiles")) {
                try { // a file that can't be read is left out, not the whole layer
                    SingleMBTilesBitmapTileSource tileSource = new SingleMBTilesBitmapTileSource(entry.getAbsolutePath(), null, null);
                    mSatelliteTileSource.add(tileSource, 1, 20);
                } catch (Exception e) {
                    Log.w("Init layer:", entry.getPath(), e);
                }
            }
        }

        mSatelliteTileLayer = new BitmapTileLayer(mMap, mSatelliteTileSource);
    }

    /**
     * The order of steps matters. The base map must exist before the LabelLayer that wraps
     * mVectorTileLayer, and mCompass before the LocationHandler that takes it. mLocationLayer must
     * also be set before addLayer(distanceLayer), because addLayer inserts relative to it.
     */
    public void init() {
        initMvtLayer();

        // A failure while loading raster files is only logged, so the vector map still comes up;
        // the terrain or satellite layer may then be left unbuilt.
        try {
            initTerrainLayer();
            initSatelliteLayer();
        } catch (Exception e) {
            Log.d("Init layer:", e.getMessage());
        }

        mLabelLayer = new LabelLayer(mMap, mVectorTileLayer);
        mMap.layers().add(mLabelLayer);

        mMapScaleBar = new DefaultMapScaleBar(mMap);
        mapScaleBarLayer = new MapScaleBarLayer(mMap, mMapScaleBar);
        mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_LEFT);
        // Shifts the bar right by 5 density-scaled pixels, for example 10 px on a display whose
        // scale is 2.
        mapScaleBarLayer.getRenderer().setOffset(5 * CanvasAdapter.getScale(), 0);
        mMap.layers().add(mapScaleBarLayer);

        mCompass = new Compass(mMapView.getContext(), mMap, mCompassImageView);
        mMap.layers().add(mCompass);

        // In VTM a scale of 4096 is 2^12, so the map opens at zoom level 12 on these coordinates.
        mMap.setMapPosition(39.517037, 116.38886, 4096);

        mLocationHandler = new LocationHandler(this, mCompass);

        // Enable display of current location on map.
        mLocationHandler.setMode(LocationHandler.Mode.SHOW);
        mLocationHandler.setCenterOnFirstFix();
        // Kept as the anchor below which addLayer inserts layers, so the location marker stays
        // drawn above them.
        mLocationLayer = mLocationHandler.getLocationTextureLayer();

        distanceLayer = new VtmEfbDistanceRingLayer(this);
        // The distance ring starts hidden; setDistanceRing shows it.
        distanceLayer.setEnabled(false);
        addLayer(distanceLayer);

        gestureLayer = new VtmEfbGestureLayer(this);
        mMap.layers().add(gestureLayer);

        // Built here but only placed in the layer list by enableKmGrid(true).
        gridLayer = new KmTileGridLayer(mMap);

        enableRotation(false);
        enableTilt(false);
        mMap.updateMap(true);
    }

    /**
     * Anchor layer for addLayer; set in init() from the location handler.
     */
    private Layer mLocationLayer = null;

    /**
     * Mirrors whether gridLayer is currently in the VTM layer list.
     */
    private boolean kmGridEnabled = false;

    @Override
    public void enableKmGrid(boolean enable) {
        // Adding or removing only on a real change keeps the grid from being added twice or
        // removed when absent. The map is refreshed either way.
        if (kmGridEnabled != enable) {
            kmGridEnabled = enable;
            if (kmGridEnabled) {
                mMap.layers().add(gridLayer);
            } else {
                mMap.layers().remove(gridLayer);
            }
        }
        mMap.updateMap(true);
    }

    @Override
    public boolean kmGridEnabled() {
        return kmGridEnabled;
    }

    @Override
    public int getSatelliteNum() {
        return mLocationHandler.getSatelliteNum();
    }

    @Override
    public int[] getSatelliteNums() {
        return mLocationHandler.getSatelliteNums();
    }

    private KmTileGridLayer gridLayer = null;

    /**
     * Returns the live list of EfbLayer wrappers in the order they were added. onGesture searches
     * it in that order, so the earliest added marker layer wins a hit.
     */
    @Override
    public List<EfbLayer> getLayers() {
        return layers;
    }

    // 所有图层
    protected List<EfbLayer> layers = new ArrayList<>(); // 图层

    private MapView mMapView;
    private Map mMap;

    /**
     * Holds the TianDiTu layer from the last T_* map type; every other map type calls
     * removeAllLayer on it.
     */
    private TianDiTuBitmapTileLayer tianDiTuBitmapTileLayer;

    /**
     * Each underlying VTM layer is inserted at the current index of the location layer, and that
     * index is looked up again on every pass. With [A, Loc] and real layers X, Y, the result is
     * first [A, X, Loc] and then [A, X, Y, Loc]. The wrapper's own layers thus keep their order,
     * and all of them sit under the location marker.
     */
    @Override
    public void addLayer(EfbLayer layer) {
        for (Object realLayer : layer.getRealLayers()) {
            int index = getVtmMap().layers().indexOf(mLocationLayer);
            getVtmMap().layers().add(index, (Layer) realLayer);
        }
        getVtmMap().updateMap(true);
        layers.add(layer);
    }

    /**
     * Undoes addLayer: removes every underlying VTM layer, refreshes, then drops the wrapper from
     * the list.
     */
    @Override
    public void removeLayer(EfbLayer layer) {
        for (Object realLayer : layer.getRealLayers()) {
            getVtmMap().layers().remove(realLayer);
        }
        getVtmMap().updateMap(true);
        layers.remove(layer);
    }

    @Override
    public void setDistance(double distance, EfbLatLngPoint latLngPoint) {
        distanceLayer.setDistance(distance);
        distanceLayer.update(latLngPoint);
    }

    @Override
    public float getLastCompassAngle() {
        return mLocationHandler.getLastCompassAngle();
    }

    @Override
    public void setPostion(EfbLatLngPoint loc) {
        MapPosition mapPosition = mMap.getMapPosition();
        mMap.setMapPosition(loc.lat, loc.lng, mapPosition.scale);
    }

    public Map getMap() {
        return mMap;
    }

    public double getZoomLevel() {
        return (mMap == null ? 0d :
                (mMap.getMapPosition().getZoomLevel()));
    }

    /**
     * Clears rotation and tilt. It recentres on the last known fix only when one exists; without a
     * fix only the view angle is reset.
     */
    @Override
    public void reset() {
        mMap.viewport().setRotation(0d);
        mMap.viewport().setTilt(0);
        Location loc = getLocation();
        if (loc != null) {
            MapPosition mapPosition = mMap.getMapPosition();
            mMap.setMapPosition(loc.getLatitude(), loc.getLongitude(), mapPosition.scale);
        }
        mMap.updateMap(true);
    }

    /**
     * An ellipse is fitted into the box whose opposite corners are its first two points, with lng
     * as x and lat as y. The polygon JTS returns is a closed ring, so the first point also appears
     * last. A region returns its own point list, not a copy, and any other vector type gives null.
     */
    @Override
    public List<EfbLatLngPoint> getPolygon(EfbVector vector) {
        if (vector instanceof EfbEllipse) {
            EfbEllipse ellipse = (EfbEllipse) vector;
            List<EfbLatLngPoint> polygon = new ArrayList<>();
            Coordinate p0 = new Coordinate(ellipse.points.get(0).lng, ellipse.points.get(0).lat);
            Coordinate p1 = new Coordinate(ellipse.points.get(1).lng, ellipse.points.get(1).lat);
            GeometricShapeFactory gsf = new GeometricShapeFactory();
            gsf.setEnvelope(new Envelope(p0, p1));
            Polygon poly = gsf.createEllipse();
            Coordinate[] ps = poly.getCoordinates();
            for (Coordinate p : ps) {
                polygon.add(new EfbLatLngPoint(p.y, p.x));
            }
            return polygon;
        } else if (vector instanceof EfbRegion) {
            EfbRegion region = (EfbRegion) vector;
            return region.points;
        }
        return null;
    }

    @Override
    public boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint point) {
        return TopoUtils.contains(polygon, point);
    }

    /**
     * The input ring is closed by repeating its first point, since JTS polygons need a closed ring
     * of at least four coordinates, which means at least three input points. JTS intersects is
     * true for crossing, touching or lying wholly inside. A short segment entirely within a square
     * therefore returns true.
     */
    @Override
    public boolean intersect(List<EfbLatLngPoint> polygon, EfbLatLngPoint p0, EfbLatLngPoint p1) {
        Coordinate c0 = new Coordinate(p0.lng, p0.lat);
        Coordinate c1 = new Coordinate(p1.lng, p1.lat);
        Coordinate[] ps = new Coordinate[polygon.size() + 1];
        for (int i = 0; i < polygon.size(); i++) {
            ps[i] = new Coordinate(polygon.get(i).lng, polygon.get(i).lat);
        }
        ps[ps.length - 1] = ps[0];
        GeometryFactory factory = new GeometryFactory();
        Polygon poly = factory.createPolygon(ps);
        LineString lineString = factory.createLineString(new Coordinate[]{c0, c1});
        return poly.intersects(lineString);
    }

    /**
     * The screen pixel is converted through the current viewport, so the result follows any pan,
     * zoom or rotation.
     */
    @Override
    public EfbLatLngPoint fromScreenPoint(PointF point) {
        GeoPoint geoPoint = getVtmMap().viewport().fromScreenPoint(point.x, point.y);
        return new EfbLatLngPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    @Override
    public PointF toScreenPoint(EfbLatLngPoint point) {
        Point screenPoint = new Point();
        // Passing false measures the result from the view's top-left corner rather than its
        // centre, the same frame fromScreenPoint takes.
        getVtmMap().viewport().toScreenPoint(new GeoPoint(point.lat, point.lng), false, screenPoint);
        return new PointF((float) screenPoint.x, (float) screenPoint.y);
    }

    @Override
    public double distance(EfbLatLngPoint p0, EfbLatLngPoint p1) {
        return TopoUtils.distance(p0, p1);
    }

    @Override
    public double distance(EfbLatLngPoint p0, EfbLatLngPoint p1, EfbLatLngPoint p) {
        return TopoUtils.distance(p0, p1, p);
    }

    @Override
    public double distance(List<EfbLatLngPoint> polygon, boolean closed, EfbLatLngPoint point) {
        return TopoUtils.distance(polygon, closed, point);
    }

    @Override
    public double leftSideOfLineSegment(EfbLatLngPoint start, EfbLatLngPoint end, EfbLatLngPoint point) {
        return TopoUtils.leftSideOfLineSegment(start, end, point);
    }

    @Override
    public double angleOfLineSegment(EfbLatLngPoint p0, EfbLatLngPoint p1, EfbLatLngPoint p2) {
        return TopoUtils.angleOfLineSegment(p0, p1, p2);
    }

    @Override
    public double angleOfNorth(EfbLatLngPoint p0, EfbLatLngPoint p1) {
        return TopoUtils.angleOfNorth(p0, p1);
    }

    @Override
    public EfbLatLngPoint destinationPoint(EfbLatLngPoint point, double distance, float heading) {
        return TopoUtils.destinationPoint(point, distance, heading);
    }

    /**
     * Last fix held by the location handler; may be null before any fix, which reset() checks for.
     */
    @Override
    public Location getLocation() {
        return mLocationHandler.getLocation();
    }

    @Override
    public void enableRotation(boolean enabled) {
        mMap.getEventLayer().enableRotation(enabled);
    }

    @Override
    public boolean rotationEnabled() {
        return mMap.getEventLayer().rotationEnabled();
    }

    @Override
    public void enableTilt(boolean enabled) {
        mMap.getEventLayer().enableTilt(enabled);
    }

    @Override
    public boolean tiltEnabled() {
        return mMap.getEventLayer().tiltEnabled();
    }

    @Override
    public void enableMove(boolean enabled) {
        mMap.getEventLayer().enableMove(enabled);
    }

    @Override
    public boolean moveEnabled() {
        return mMap.getEventLayer().moveEnabled();
    }

    @Override
    public void enableZoom(boolean enabled) {
        mMap.getEventLayer().enableZoom(enabled);
    }

    @Override
    public boolean zoomEnabled() {
        return mMap.getEventLayer().zoomEnabled();
    }

    /**
     * DEFAULT and TRONRENDER map to the app's own OpenMapTiles theme and its dark variant. The
     * others map to the VTM theme of the same name, and an unlisted value leaves the theme
     * unchanged.
     */
    @Override
    public void setTheme(MapThemes theme) {
        switch (theme) {
            case DEFAULT:
                mMap.setTheme(EfbVtmThemes.OPENMAPTILES);
                break;
            case MAPZEN:
                mMap.setTheme(VtmThemes.MAPZEN);
                break;
            case NEWTRON:
                mMap.setTheme(VtmThemes.NEWTRON);
                break;
            case OPENMAPTILES:
                mMap.setTheme(VtmThemes.OPENMAPTILES);
                break;
            case OSMAGRAY:
                mMap.setTheme(VtmThemes.OSMAGRAY);
                break;
            case OSMARENDER:
                mMap.setTheme(VtmThemes.OSMARENDER);
                break;
            case TRONRENDER:
                mMap.setTheme(EfbVtmThemes.OPENMAPTILES_DARK);
                break;
        }
    }

    @Override
    public LocationManager getLocationManager() {
        return mLocationHandler.getLocationManager();
    }

    @Override
    public void addLocationListener(LocationListener locationListener) {
        mLocationHandler.addLocationListener(locationListener);
    }

    @Override
    public void removeLocationListener(LocationListener locationListener) {
        mLocationHandler.removeLocationListener(locationListener);
    }


    @Override
    public LocationIntervalConfig getLocationIntervalConfig() {
        return mLocationHandler.getLocationIntervalConfig();
    }

    @Override
    public void setLocationIntervalConfig(LocationIntervalConfig config) {
        mLocationHandler.setLocationIntervalConfig(config);
    }

    public MapView getVtmMapView() {
        return mMapView;
    }

    public Map getVtmMap() {
        return mMap;
    }

    /**
     * The three local types keep the vector map and labels on and clear any TianDiTu layers.
     * Terrain and Satellite remove both raster layers before inserting one, so switching between
     * them never leaves both present or the same one twice. Index 2 places the raster above the
     * first two entries of the layer list.
     */
    @Override
    public void setMapType(MapType mapType) {
        super.setMapType(mapType);
        switch (mapType) {
            case Vector:
                mVectorTileLayer.setEnabled(true);
                mLabelLayer.setEnabled(true);
                mMap.layers().remove(mTerrainTileLayer);
                mMap.layers().remove(mSatelliteTileLayer);
                if (tianDiTuBitmapTileLayer != null) tianDiTuBitmapTileLayer.removeAllLayer();
                break;
            case Terrain:
                mVectorTileLayer.setEnabled(true);
                mLabelLayer.setEnabled(true);
                mMap.layers().remove(mTerrainTileLayer);
                mMap.layers().remove(mSatelliteTileLayer);
                mMap.layers().add(2, mTerrainTileLayer);
                // Passing the current position lets the newly inserted layer load tiles for the
                // present view without waiting for the next map move.
                mTerrainTileLayer.onMapEvent(Map.POSITION_EVENT, getVtmMap().getMapPosition());
                if (tianDiTuBitmapTileLayer != null) tianDiTuBitmapTileLayer.removeAllLayer();
                break;
            case Satellite:
                mVectorTileLayer.setEnabled(true);
                mLabelLayer.setEnabled(true);
                mMap.layers().remove(mTerrainTileLayer);
                mMap.layers().remove(mSatelliteTileLayer);
                mMap.layers().add(2, mSatelliteTileLayer);
                mSatelliteTileLayer.onMapEvent(Map.POSITION_EVENT, getVtmMap().getMapPosition());
                if (tianDiTuBitmapTileLayer != null) tianDiTuBitmapTileLayer.removeAllLayer();
                break;
            case T_Vector:
            case T_Terrain:
            case T_Satellite:
                buildTianDiTu(mapType);
                break;
            default:
                break;
        }
        mMap.updateMap(true);
    }

    /**
     * Turns off every local layer, then builds a base source and a label source for the chosen
     * variant. They are passed in that order, base first. Called only for T_Vector, T_Terrain and
     * T_Satellite, so both layer types are always set before the builders use them.
     */
    private void buildTianDiTu(MapType mapType) {
        mVectorTileLayer.setEnabled(false);
        mLabelLayer.setEnabled(false);
        mMap.layers().remove(mTerrainTileLayer);
        mMap.layers().remove(mSatelliteTileLayer);
        if (tianDiTuBitmapTileLayer != null) tianDiTuBitmapTileLayer.removeAllLayer();

        Context context = mMapView.getContext();

        TianDiTuLayerType baseMapType = null;
        TianDiTuLayerType labelMapType = null;

        switch (mapType) {
            case T_Vector:
                baseMapType = TianDiTuLayerType.TIANDITU_VECTOR_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_VECTOR_MERCATOR_LABEL;
                break;
            case T_Terrain:
                baseMapType = TianDiTuLayerType.TIANDITU_TERRAIN_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_TERRAIN_MERCATOR_LABEL;
                break;
            case T_Satellite:
                baseMapType = TianDiTuLayerType.TIANDITU_IMAGE_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_IMAGE_MERCATOR_LABEL;
                break;
        }

        TianDiTuTileSource baseMapSource = TianDiTuTileSource.builder()
                .layerContext(context)
                .layerType(baseMapType)
                .build();

        TianDiTuTileSource labelMapSource = TianDiTuTileSource.builder()
                .layerContext(context)
                .layerType(labelMapType)
                .build();

        ArrayList<TileSource> tileSources = new ArrayList<>();
        tileSources.add(baseMapSource);
        tileSources.add(labelMapSource);

        tianDiTuBitmapTileLayer = new TianDiTuBitmapTileLayer(mMap, tileSources);
        // As with the local rasters, the current position is passed so tiles for the present view
        // are requested at once.
        tianDiTuBitmapTileLayer.onMapEvent(Map.POSITION_EVENT, getVtmMap().getMapPosition());
    }

    @Override
    public void setMapMode(MapMode mapMode) {
        super.setMapMode(mapMode);
        // Roaming forces a north-up view by zeroing rotation, with rotation and tilt gestures off
        // and the compass off. Navigation turns on the 2D compass, location snapping and rotation
        // gestures. Any other mode matches Roaming except that the current rotation is left as it
        // is.
        switch (mapMode) {
            case Roaming:
                mCompass.setMode(Compass.Mode.OFF);
                mLocationHandler.setMode(LocationHandler.Mode.SHOW);

                this.enableRotation(false);
                this.enableTilt(false);

                mMap.viewport().setRotation(0);
                break;
            case Navigation:
                mCompass.setMode(Compass.Mode.C2D);
                mLocationHandler.setMode(LocationHandler.Mode.SNAP);
                this.enableRotation(true);
                this.enableTilt(false);
                mCompass.refresh();
                break;
            default:
                mCompass.setMode(Compass.Mode.OFF);
                mLocationHandler.setMode(LocationHandler.Mode.SHOW);
                this.enableRotation(false);
                this.enableTilt(false);
                break;
        }
        mMap.updateMap(true);
    }

    @Override
    public void zoomIn() {
        // Scales by a factor of 2 over 300 ms, one zoom level in; zoomOut's factor of 0.5 is one
        // level out.
        mMap.animator().animateZoom(300, 2.0, 0f, 0f);
    }

    @Override
    public void zoomOut() {
        mMap.animator().animateZoom(300, 0.5, 0f, 0f);
    }

    @Override
    public void setDistanceRing(boolean enable) {
        // Clearing first means a ring shown again does not carry over its previous drawing.
        distanceLayer.clear();
        distanceLayer.setEnabled(enable);
        getVtmMap().updateMap(true);
    }

    /**
     * Returns false at once when no listener is registered. Otherwise the gesture is mapped to an
     * EfbGesture, and any gesture not listed stays null. Marker layers are hit-tested in list
     * order and the first hit is kept. On a hit, tap or long-press item listeners are asked in
     * order, and the first to return true consumes the event. Failing that, every listener gets
     * the general onGesture with the screen point and its lat/lng.
     */
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (gestureListeners == null || gestureListeners.size() <= 0)
            return false;

        EfbGesture efbGesture = null;
        if (g == Gesture.PRESS) {
            efbGesture = EfbGesture.PRESS;
        } else if (g == Gesture.LONG_PRESS) {
            efbGesture = EfbGesture.LONG_PRESS;
        } else if (g == Gesture.TAP) {
            efbGesture = EfbGesture.TAP;
        } else if (g == Gesture.DOUBLE_TAP) {
            efbGesture = EfbGesture.DOUBLE_TAP;
        } else if (g == Gesture.TRIPLE_TAP) {
            efbGesture = EfbGesture.TRIPLE_TAP;
        } else if (g == Gesture.TWO_FINGER_TAP) {
            efbGesture = EfbGesture.TWO_FINGER_TAP;
        }

        EfbMarker selectedEfbMarker = null;
        EfbLayer selectedEfbLayer = null;

        if (getLayers() != null && getLayers().size() != 0) {
            for (EfbLayer layer : getLayers()) {
                VtmEfbMarkerLayer markerLayer = null;
                if (layer instanceof VtmEfbMarkerLayer)
                    markerLayer = (VtmEfbMarkerLayer) layer;

                if (markerLayer == null) {
                    continue;
                }

                MarkerItem markerItem = null;
                // A hit test that throws is logged and treated as a miss, so one faulty layer does
                // not stop the search.
                try {
                    markerItem = markerLayer.gestureOnItems(e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (markerItem != null) {
                    selectedEfbMarker = markerLayer.getEfbMarker(markerItem);
                    selectedEfbLayer = markerLayer;
                    break;
                }
            }
        }

        if (selectedEfbMarker != null) {
            // Only gestures that are Gesture.Tap or Gesture.LongPress instances reach the item
            // callbacks; other gestures on a marker fall through to the general path.
            if (g instanceof Gesture.Tap) {
                for (EfbGestureListener listener : gestureListeners) {
                    if (listener.onItemSingleTapUp(selectedEfbLayer,
                            selectedEfbMarker)) {
                        return true;
                    }
                }
            } else if (g instanceof Gesture.LongPress) {
                for (EfbGestureListener listener : gestureListeners) {
                    if (listener.onItemLongPress(selectedEfbLayer,
                            selectedEfbMarker)) {
                        return true;
                    }
                }
            }
        }

        // VTM 地图坐标
        GeoPoint point = getVtmMap().viewport().fromScreenPoint(e.getX(), e.getY());

        EfbMotionEvent event = new EfbMotionEvent();
        event.latLngPoint = new EfbLatLngPoint(point.getLatitude(),
                point.getLongitude());
        event.screenPoint = new PointF(e.getX(), e.getY());
        // selectedEfbLayer is null when no marker was hit, and listeners see that null.
        for (EfbGestureListener listener : gestureListeners) {
            if (listener.onGesture(selectedEfbLayer,
                    efbGesture, // 手势
                    event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * scale is the raw VTM map scale, for example 4096 for zoom level 12, not a zoom level.
     */
    public void setScale(double lat, double lon, int scale) {
        getVtmMap().setMapPosition(lat, lon, scale);
    }

}
