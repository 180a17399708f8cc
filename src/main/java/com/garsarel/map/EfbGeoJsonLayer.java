/*
 * Layer subtype whose subclasses must supply a no-argument update method.
 */
package com.garsarel.map;

public abstract class EfbGeoJsonLayer extends EfbLayer {
    public abstract void update();
}
