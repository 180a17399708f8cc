/*
 * The builder collects a context and a layer type. build() then reads the application's meta-data,
 * sets the base address and a GetTile path template on the inherited builder, and hands itself to
 * the protected constructor.
 */
package org.oscim.tianditu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Bitmap tiles of one TianDiTu layer, from the service's WMTS GetTile requests.
 * The service's key (tk) and address come from the app's manifest:
 * {@code <meta-data android:name="com.garsarel.tianditu.KEY" android:value="..."/>} and
 * {@code <meta-data android:name="com.garsarel.tianditu.URL" android:value="http://host:port"/>};
 * the address defaults to {@link #DEFAULT_URL}. No key is shipped.
 */
public class TianDiTuTileSource extends BitmapTileSource {

    public static final String META_DATA_KEY = "com.garsarel.tianditu.KEY";
    public static final String META_DATA_URL = "com.garsarel.tianditu.URL";
    public static final String DEFAULT_URL = "http://t0.tianditu.gov.cn";

    protected TianDiTuTileSource(Builder<?> builder) {
        super(builder);
    }

    public static Builder<?> builder() {
        return new Builder();
    }

    public static class Builder<T extends Builder<T>> extends BitmapTileSource.Builder<T> {
        private Context mContext;
        private TianDiTuLayerType mLayerType;

        /**
         * Tile requests are limited to zoom levels 1 to 18.
         */
        public Builder() {
            zoomMin(1);
            zoomMax(18);
        }

        public T layerContext(Context context) {
            mContext = context;
            return self();
        }

        public T layerType(TianDiTuLayerType layerType) {
            mLayerType = layerType;
            return self();
        }

        @Override
        public TianDiTuTileSource build() {
            // Both layerContext and layerType must be called first, or build fails with a
            // NullPointerException.
            Bundle metaData = null;
            try {
                metaData = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A missing package or a manifest without meta-data ends up as an empty bundle, so the
            // key is null and the address falls back to DEFAULT_URL.
            if (metaData == null)
                metaData = new Bundle();
            String key = metaData.getString(META_DATA_KEY);
            String layer = mLayerType.getLayerName();
            url(metaData.getString(META_DATA_URL, DEFAULT_URL));
            // For TIANDITU_VECTOR_MERCATOR this gives
            // /vec_w/wmts?...&LAYER=vec&...&TILEMATRIXSET=w&..., with {Z}, {Y} and {X} left for
            // each tile's zoom, row and column; without a key the tk parameter is left out.
            tilePath("/" + layer + "_" + TianDiTuLayerType.MATRIX_SET + "/wmts?SERVICE=WMTS&REQUEST=GetTile"
                    + "&VERSION=1.0.0&LAYER=" + layer + "&STYLE=default&TILEMATRIXSET=" + TianDiTuLayerType.MATRIX_SET
                    + "&FORMAT=tiles&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}" + (key == null ? "" : "&tk=" + key));
            return new TianDiTuTileSource(this);
        }
    }
}
