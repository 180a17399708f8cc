/*
 * Looks up bitmap tiles across a list of MBTiles databases, asking each in turn and stopping once
 * one succeeds. add builds the list and rejects duplicates. query walks the list in insertion
 * order, so earlier databases win where they overlap. A volatile enabled flag can switch querying
 * off, in which case no database is asked but the sink is still completed. dispose and cancel
 * forward to every database, and supportsTile checks a tile against each database's bounds and
 * zoom range.
 */
package org.oscim.android.tiling.source.mbtiles;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileDataSink;

/**
 * A tile data source which delegates the retrieval of tile data to zero, one or more
 * {@link SingleMBTilesBitmapTileDataSource MBTiles map databases}, stopping at the first
 * one that returns {@link QueryResult#SUCCESS}.
 */
public class MultiMBTilesBitmapTileDataSource implements ITileDataSource {

	private final List<SingleMBTilesBitmapTileDataSource> mapDatabases = new ArrayList<SingleMBTilesBitmapTileDataSource>();


	public boolean add(SingleMBTilesBitmapTileDataSource mapDatabase) {
		// contains uses equals, so a database equal to one already added is refused with an
		// exception rather than a false return.
		if (this.mapDatabases.contains(mapDatabase)) {
			throw new IllegalArgumentException("Duplicate map database");
		}
		return this.mapDatabases.add(mapDatabase);
	}

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Volatile so that a change made by setEnabled on one thread is seen by queries running on
     * another.
     */
    private volatile boolean enabled = true;

	@Override
	public void query(final MapTile tile, final ITileDataSink sink) {
        // The wrapper records each database's result, so the loop can test it before the real sink
        // is told anything.
        TileDataSink dataSink = new TileDataSink(sink);
        if(enabled){
            for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
                Log.d("zoom level ----", "" + mapDatabase.getMinZoom() + " " + mapDatabase.getMaxZoom());
                mapDatabase.query(tile, dataSink);

                if (dataSink.getResult() == QueryResult.SUCCESS) {
                    break;
                }
            }
        }
        // The real sink is completed once per query, whether a database succeeded, all of them
        // failed, or none was asked.
        sink.completed(dataSink.getResult());
	}

	@Override
	public void dispose() {
		for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
			mapDatabase.dispose();
		}
	}

	@Override
	public void cancel() {
		for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
			mapDatabase.cancel();
		}
	}

	public boolean supportsTile(SingleMBTilesBitmapTileDataSource mdb, Tile tile) {
		// A database supports a tile only if their areas intersect and the tile's zoom lies in the
		// database's inclusive range; with a range of 5 to 14, zoom 14 passes and zoom 15 fails.
		return tile.getBoundingBox().intersects(mdb.getBounds())
				&& tile.zoomLevel >= mdb.getMinZoom()
				&& tile.zoomLevel <= mdb.getMaxZoom();
	}

	public boolean supportsTile(Tile tile) {
		for (SingleMBTilesBitmapTileDataSource mdb : this.mapDatabases) {
			if (supportsTile(mdb, tile))
				return true;
		}
		return false;
	}


}
