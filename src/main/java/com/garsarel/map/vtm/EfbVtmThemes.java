/*
 * Supplies two VTM render themes as ThemeFile enum constants, each reading its XML from a fixed
 * relative path through AssetAdapter. No menu callback, resource provider or path prefix is
 * offered, and the matching setters ignore their arguments, so these values stay fixed.
 */
package com.garsarel.map.vtm;

import android.os.Environment;

import java.io.InputStream;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

public enum EfbVtmThemes implements ThemeFile {
    OPENMAPTILES("vtm/openmaptiles.xml"),
    OPENMAPTILES_DARK("vtm/openmaptiles_dark.xml");

    private final String mPath;

    EfbVtmThemes(String path) {
        mPath = path;
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return null;
    }

    private static final String BASE_DIR = Environment.getExternalStorageDirectory() + "/efb";

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    /**
     * Always false, so the theme is never treated as a Mapsforge theme; setMapsforgeTheme cannot
     * change this.
     */
    @Override
    public boolean isMapsforgeTheme() {
        return false;
    }

    /**
     * The stream is not kept here, so the caller has to close it.
     */
    @Override
    public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
        return AssetAdapter.readFileAsStream(mPath);
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

    }

    @Override
    public void setMapsforgeTheme(boolean value) {

    }

    @Override
    public XmlThemeResourceProvider getResourceProvider() {
        return null;
    }

    @Override
    public void setResourceProvider(XmlThemeResourceProvider xmlThemeResourceProvider) {

    }
}
