/* Stand-in for vtm-jeo's JeoTest (not served): a GeoJSON stream read by io.jeo into a dataset. */
package org.oscim.test;

import io.jeo.data.mem.MemVectorDataset;
import io.jeo.geojson.GeoJSONReader;
import io.jeo.vector.Feature;
import io.jeo.vector.VectorDataset;

import java.io.InputStream;

public class JeoTest {

    public static VectorDataset readGeoJson(InputStream is) {
        MemVectorDataset data = new MemVectorDataset();
        for (Feature feature : new GeoJSONReader().features(is))
            data.add(feature);
        return data;
    }
}
