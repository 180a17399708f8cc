package org.oscim.tianditu;

/**
 * The TianDiTu (天地图) layers, each with the service's layer name, on the
 * Web-Mercator matrix set ("w").
 */
public enum TianDiTuLayerType {
    TIANDITU_VECTOR_MERCATOR("vec"),
    TIANDITU_VECTOR_MERCATOR_LABEL("cva"),
    TIANDITU_TERRAIN_MERCATOR("ter"),
    TIANDITU_TERRAIN_MERCATOR_LABEL("cta"),
    TIANDITU_IMAGE_MERCATOR("img"),
    TIANDITU_IMAGE_MERCATOR_LABEL("cia");

    public static final String MATRIX_SET = "w";

    private final String mLayerName;

    TianDiTuLayerType(String layerName) {
        mLayerName = layerName;
    }

    public String getLayerName() {
        return mLayerName;
    }
}
