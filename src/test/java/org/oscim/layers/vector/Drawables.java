package org.oscim.layers.vector;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.Box;
import org.oscim.layers.vector.geometries.Drawable;

/** The drawables that a VectorLayer holds, for the tests. */
public class Drawables {

    public static List<Drawable> of(Object vectorLayer) {
        // Sits in this package to reach mDrawables; searches the box ±180e6 by ±90e6.
        return ((VectorLayer) vectorLayer).mDrawables.search(new Box(-180e6, -90e6, 180e6, 90e6), new ArrayList<>());
    }
}
