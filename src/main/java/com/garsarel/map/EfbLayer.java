/*
 * Base for map layers: subclasses supply their underlying layers, and every layer carries an
 * enabled flag starting true.
 */
package com.garsarel.map;

public abstract class EfbLayer {
    protected boolean enabled = true;

    // VTM 图层, 由 EfbMap.addLayer / removeLayer 放入或移出地图
    public abstract Object[] getRealLayers();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
