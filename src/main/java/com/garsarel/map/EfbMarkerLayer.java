/*
 * Layer of EfbMarker items whose subclasses add, remove, update one or all, clear and list them.
 */
package com.garsarel.map;

import java.util.List;

public abstract class EfbMarkerLayer extends EfbLayer {
    public abstract void add(EfbMarker item);

    public abstract void remove(EfbMarker item);

    public abstract void update(EfbMarker item);

    public abstract void update();

    public abstract void clear();

    public abstract List<EfbMarker> getItemList();
}
