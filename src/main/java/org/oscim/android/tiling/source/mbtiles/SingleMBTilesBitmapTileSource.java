package org.oscim.android.tiling.source.mbtiles;

import org.oscim.core.BoundingBox;

/**
 * The tile source of one MBTiles raster file, for {@link MultiMBTilesBitmapTileSource}.
 */
public class SingleMBTilesBitmapTileSource extends MBTilesTileSource {

    public SingleMBTilesBitmapTileSource(String path, Integer alpha, Integer transparentColor) {
        super(new SingleMBTilesBitmapTileDataSource(path, alpha, transparentColor));
    }

    public BoundingBox getBounds() {
        return getDataSource().getBounds();
    }
}
