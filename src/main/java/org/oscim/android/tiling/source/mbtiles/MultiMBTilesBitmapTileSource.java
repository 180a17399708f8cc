/*
 * Combines several MBTiles bitmap tile sources into one VTM tile source. Sources are registered
 * with add, and open and close are passed on to each of them. getDataSource builds a fresh
 * MultiMBTilesBitmapTileDataSource from each source's data source and wraps it for overzoom.
 * setEnabled pushes the enabled flag down to every source's data source. By default the zoom range
 * is 2 to 20, with overzoom at 17.
 */
package org.oscim.android.tiling.source.mbtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.TileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiMBTilesBitmapTileSource extends TileSource {
	private static final Logger log = LoggerFactory.getLogger(MultiMBTilesBitmapTileSource.class);

	private final List<SingleMBTilesBitmapTileSource> tileSources;
	/**
	 * Holds a [zoomMin, zoomMax] pair for each source added through the three-argument add.
	 */
	private final Map<SingleMBTilesBitmapTileSource, int[]> zoomsByTileSource;

	public MultiMBTilesBitmapTileSource() {
		this(2, 20);
	}

	public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax) {
		this(zoomMin, zoomMax, 17);
	}

	public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax, int overZoom) {
		super(zoomMin, zoomMax, overZoom);
		this.tileSources = new ArrayList<SingleMBTilesBitmapTileSource>();
		this.zoomsByTileSource = new HashMap<SingleMBTilesBitmapTileSource, int[]>();
	}

	public boolean add(SingleMBTilesBitmapTileSource tileSource) {
		if (this.tileSources.contains(tileSource)) {
			throw new IllegalArgumentException("Duplicate map file tile source");
		}
		return this.tileSources.add(tileSource);
	}

	public boolean add(SingleMBTilesBitmapTileSource tileSource, int zoomMin,
			int zoomMax) {
		boolean result = this.add(tileSource);
		if (result) {
			// The zoom pair is stored only after the source has been accepted; a duplicate throws
			// in add first, so nothing is stored for it.
			this.zoomsByTileSource.put(tileSource, new int[] { zoomMin, zoomMax });
		}
		return result;
	}

	public BoundingBox getBoundingBox() {
		// Starts as null so the first source's bounds seed the result and each later source
		// extends it; with no sources the method returns null.
		BoundingBox boundingBox = null;
		for (SingleMBTilesBitmapTileSource tileSource : this.tileSources) {
			boundingBox = boundingBox == null ? tileSource.getBounds() : boundingBox
					.extendBoundingBox(tileSource.getBounds());
		}
		return boundingBox;
	}

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        // Each source's data source is cast to the single-database type, so a source that returns
        // any other type throws ClassCastException here.
        for(SingleMBTilesBitmapTileSource tileSource : this.tileSources){
            ((SingleMBTilesBitmapTileDataSource)tileSource.getDataSource()).setEnabled(enabled);
        }
    }
    private boolean enabled = true;

	@Override
	public ITileDataSource getDataSource() {
		// A new combined data source is built on every call, so each caller gets its own list of
		// databases.
		MultiMBTilesBitmapTileDataSource multiMapDatabase = new MultiMBTilesBitmapTileDataSource();

		for (SingleMBTilesBitmapTileSource tileSource : this.tileSources) {


				// A source whose data source fails the cast or is a duplicate is logged at debug
				// level and left out, so the remaining sources still serve tiles.
				try {
					multiMapDatabase.add((SingleMBTilesBitmapTileDataSource) tileSource
							.getDataSource());
				} catch (Exception e) {

					log.debug(e.getMessage());
				}

		}

		// The overzoom wrapper receives mOverZoom, which is 17 unless a constructor set another
		// value.
		return new OverzoomTileDataSource(multiMapDatabase, mOverZoom);

	}

	@Override
	public OpenResult open() {
		OpenResult openResult = OpenResult.SUCCESS;
		// Every source is opened even after one fails; the result is SUCCESS only if all succeed,
		// or if there are no sources, and otherwise it is the result of the last source that
		// failed.
		for (SingleMBTilesBitmapTileSource tileSource : this.tileSources) {
			OpenResult tempOpenResult = tileSource.open();
			if (tempOpenResult != OpenResult.SUCCESS) {
				openResult = tempOpenResult;
			}
		}
		return openResult;
	}

	@Override
	public void close() {
		for (SingleMBTilesBitmapTileSource tileSource : this.tileSources) {
			tileSource.close();
		}
	}
}
