/*
 * Layer of EfbVector items whose subclasses add, remove, update one or all, clear and list them.
 */
package com.garsarel.map;

import java.util.List;

public abstract class EfbVectorLayer extends EfbLayer {
    public abstract void add(EfbVector item);

    public abstract void remove(EfbVector item);

    public abstract void update(EfbVector item);

    public abstract void update();

    public abstract void clear();

    public abstract List<EfbVector> getItemList();
}
