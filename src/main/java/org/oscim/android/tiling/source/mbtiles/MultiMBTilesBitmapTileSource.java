package org.oscim.android.tiling.source.mbtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiMBTilesBitmapTileSource extends TileSource {
	private static final Logger log = LoggerFactory.getLogger(MultiMapFileTileSource.class);

	private final List<SingleMBTilesBitmapTileSource> mapFileTileSources;
	private final Map<SingleMBTilesBitmapTileSource, int[]> zoomsByTileSource;

	public MultiMBTilesBitmapTileSource() {
		this(2, 20);
	}

	public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax) {
		this(zoomMin, zoomMax, 17);
	}

	public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax, int overZoom) {
		super(zoomMin, zoomMax, overZoom);
		this.mapFileTileSources = new ArrayList<SingleMBTilesBitmapTileSource>();
		this.zoomsByTileSource = new HashMap<SingleMBTilesBitmapTileSource, int[]>();
	}

	public boolean add(SingleMBTilesBitmapTileSource mapFileTileSource) {
		if (this.mapFileTileSources.contains(mapFileTileSource)) {
			throw new IllegalArgumentException("Duplicate map file tile source");
		}
		return this.mapFileTileSources.add(mapFileTileSource);
	}

	public boolean add(SingleMBTilesBitmapTileSource mapFileTileSource, int zoomMin,
			int zoomMax) {
		boolean result = this.add(mapFileTileSource);
		if (result) {
			this.zoomsByTileSource.put(mapFileTileSource, new int[] { zoomMin, zoomMax });
		}
		return result;
	}

	public BoundingBox getBoundingBox() {
		BoundingBox boundingBox = null;
		for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
			boundingBox = boundingBox == null ? mapFileTileSource.getBounds() : boundingBox
					.extendBoundingBox(mapFileTileSource.getBounds());
		}
		return boundingBox;
	}

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        for(SingleMBTilesBitmapTileSource mapTileFileSource : this.mapFileTileSources){
            ((SingleMBTilesBitmapTileDataSource)mapTileFileSource.getDataSource()).setEnabled(enabled);
        }
    }
    private boolean enabled = true;

	@Override
	public ITileDataSource getDataSource() {
		MultiMBTilesBitmapTileDataSource multiMapDatabase = new MultiMBTilesBitmapTileDataSource();

		for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {


				try {
					multiMapDatabase.add((SingleMBTilesBitmapTileDataSource) mapFileTileSource
							.getDataSource());
				} catch (Exception e) {

					log.debug(e.getMessage());
				}

		}

		return new OverzoomTileDataSource(multiMapDatabase, mOverZoom);

	}

	@Override
	public OpenResult open() {
		OpenResult openResult = OpenResult.SUCCESS;
		for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
			OpenResult tempOpenResult = mapFileTileSource.open();
			if (tempOpenResult != OpenResult.SUCCESS) {
				openResult = tempOpenResult;
			}
		}
		return openResult;
	}

	@Override
	public void close() {
		for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
			mapFileTileSource.close();
		}
	}
}
