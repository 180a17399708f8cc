/*
 * Builds VTM marker symbols as one bitmap: the title at the top, the icon in the middle and an
 * optional one-line subtitle at the bottom, each centered horizontally. The first overload takes a
 * MarkerItem and a ready icon bitmap and fills the label backgrounds with BG_COLOR. The second
 * takes an EfbMarker, makes the icon from its Drawable (rotated when needed) or draws a 15-pixel
 * dot, and outlines the title with a white stroke. Both return a MarkerSymbol whose centered
 * hotspot falls on the icon's center.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbMarker;
import com.garsarel.utils.ConvertUtils;

import java.io.IOException;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class MarkerUtils {

    /**
     * Used by the first overload only: FG_COLOR for text, BG_COLOR for the label backgrounds.
     */
    private static final int FG_COLOR = 0xff000000;
    private static final int BG_COLOR = 0x80ff69b4;

    public static MarkerSymbol createAdvancedSymbol(MarkerItem item, Bitmap poiBitmap) {
        Paint textPainter = CanvasAdapter.newPaint();
        textPainter.setStyle(Paint.Style.FILL);
        textPainter.setColor(FG_COLOR);
        textPainter.setTextSize(40);
        Paint fillPainter = CanvasAdapter.newPaint();
        fillPainter.setStyle(Paint.Style.FILL);
        fillPainter.setColor(BG_COLOR);

        // margin pads each label on every side; dist2symbol is extra height that gives the title
        // and subtitle room above and below the centered icon.
        int margin = 3, dist2symbol = 60;
        // Each label size is the measured text extent plus a margin on both sides, truncated to
        // int.
        int titleWidth = (int)textPainter.getTextWidth(item.title)+2*margin;
        int titleHeight = (int)textPainter.getTextHeight(item.title)+2*margin;
        int symbolWidth = poiBitmap.getWidth();
        int subtitleWidth = 0, subtitleHeight = 0;
        String subtitle = "";
        boolean hasSubtitle = false;
        // A subtitle appears only when description starts with '#' and has at least one more
        // character; only the text before the first line break is kept, so "#Gate 5" followed by a
        // newline and more text yields "Gate 5".
        if (item.description.length()>1 && item.description.startsWith("#")) {
            subtitle = item.description.substring(1);
            subtitle = subtitle.split("\\R",2)[0];
            subtitleWidth = (int)textPainter.getTextWidth(subtitle)+2*margin;
            subtitleHeight = (int)textPainter.getTextHeight(subtitle)+2*margin;
            hasSubtitle = true;
        }
        // The canvas is as wide as the widest of title, subtitle and icon, so each piece is
        // centered by offsetting it xSize/2 minus half its own width.
        int xSize = Math.max(titleWidth, subtitleWidth);
        xSize = Math.max(xSize, symbolWidth);
        // The icon's width also serves as its height, and the subtitle height is not added, so the
        // subtitle shares the gap below the icon; e.g. a title height of 46 and icon width of 32
        // give ySize 46+32+60=138, putting the icon at y 53 to 85.
        int ySize = titleHeight + symbolWidth + dist2symbol;
        Bitmap markerBitmap = CanvasAdapter.newBitmap(xSize, ySize, 0);
        Canvas markerCanvas = CanvasAdapter.newCanvas();
        markerCanvas.setBitmap(markerBitmap);
        // Label bitmaps get one extra margin on the right and bottom, and the text baseline sits
        // at titleHeight minus margin.
        Bitmap titleBitmap = CanvasAdapter.newBitmap(titleWidth+margin, titleHeight+margin, 0);
        Canvas titleCanvas = CanvasAdapter.newCanvas();
        titleCanvas.setBitmap(titleBitmap);
        // Fills the label background by drawing a circle centred on the bitmap's top-left corner
        // with radius twice xSize.
        titleCanvas.drawCircle(0,0,xSize*2,fillPainter);
        titleCanvas.drawText(item.title, margin,titleHeight-margin,textPainter);
        if (hasSubtitle) {
            Bitmap subtitleBitmap = CanvasAdapter.newBitmap(subtitleWidth+margin, subtitleHeight+margin, 0);
            Canvas subtitleCanvas = CanvasAdapter.newCanvas();
            subtitleCanvas.setBitmap(subtitleBitmap);
            subtitleCanvas.drawCircle(0,0,xSize*2,fillPainter);
            subtitleCanvas.drawText(subtitle, margin,subtitleHeight-margin,textPainter);
            // Bottom-aligns the subtitle: its top is ySize minus its bitmap height, e.g.
            // 138-(46+3)=89.
            markerCanvas.drawBitmap(subtitleBitmap,xSize*0.5f-subtitleWidth*0.5f,ySize-(subtitleHeight+margin));
        }
        markerCanvas.drawBitmap(titleBitmap, xSize*0.5f-titleWidth*0.5f, 0);
        markerCanvas.drawBitmap(poiBitmap, xSize*0.5f-symbolWidth*0.5f, ySize*0.5f-symbolWidth*0.5f);
        // The CENTER hotspot places the bitmap center, where the icon sits, on the marker's
        // location.
        return new MarkerSymbol(markerBitmap, MarkerSymbol.HotspotPlace.CENTER, true);
    }

    /**
     * Same layout as the first overload, but colors and text size come from the EfbMarker and the
     * icon is built here; returns null after printing the stack trace when an IOException is
     * thrown.
     */
    public static MarkerSymbol createAdvancedSymbol(EfbMarker item) {
        try {
            Paint textPainter = CanvasAdapter.newPaint();
            textPainter.setStyle(Paint.Style.FILL);
            textPainter.setColor(item.textColor);
            textPainter.setTextSize(item.textSize);

            // White 4-pixel stroke passed alongside the fill paint when drawing the title, which
            // outlines it; the subtitle is drawn with the fill paint only.
            Paint strokePainter = CanvasAdapter.newPaint();
            strokePainter.setStyle(Paint.Style.STROKE);
            strokePainter.setColor(0xFFFFFFFF);
            strokePainter.setStrokeWidth(4f);
            strokePainter.setTextSize(item.textSize);

            final int margin = 3, dist2symbol = 60;
            int titleWidth = (int)textPainter.getTextWidth(item.title)+2*margin;
            int titleHeight = (int)textPainter.getTextHeight(item.title)+2*margin;

            Bitmap poiBitmap = null;
            // A custom icon takes priority: the Drawable is turned into a bitmap, rotated by
            // item.rotate when that is non-zero, then written to a stream and decoded back into a
            // VTM Bitmap.
            if (item.icon != null) {
                if (item.rotate == 0) {
                    poiBitmap = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.drawableToBitmap(item.icon)));
                }
                else {
                    poiBitmap = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.rotateBitmap(ConvertUtils.drawableToBitmap(item.icon), item.rotate)));
                }
            }
            else {
                // With no icon, a filled circle of symbolColor is drawn on a 15x15 bitmap, so
                // symbolWidth is 15 and a title height of 46 gives a marker 46+15+60=121 tall.
                final int DefaultIconSize = 15;
                Paint fillPainter = CanvasAdapter.newPaint();
                fillPainter.setStyle(Paint.Style.FILL);
                fillPainter.setColor(item.symbolColor);
                poiBitmap = CanvasAdapter.newBitmap(DefaultIconSize, DefaultIconSize, 0);
                Canvas defaultMarkerCanvas = CanvasAdapter.newCanvas();
                defaultMarkerCanvas.setBitmap(poiBitmap);
                defaultMarkerCanvas.drawCircle(DefaultIconSize*0.5f, DefaultIconSize*0.5f, DefaultIconSize*0.5f, fillPainter);
            }
            int symbolWidth = poiBitmap.getWidth();

            int subtitleWidth = 0, subtitleHeight = 0;
            String subtitle = "";
            boolean hasSubtitle = false;
            // Same '#'-prefixed, first-line subtitle rule as above; a null description throws
            // NullPointerException here, which the IOException handler does not catch.
            if (item.description.length()>1 && item.description.startsWith("#")) {
                subtitle = item.description.substring(1);
                subtitle = subtitle.split("\\R",2)[0];
                subtitleWidth = (int)textPainter.getTextWidth(subtitle)+2*margin;
                subtitleHeight = (int)textPainter.getTextHeight(subtitle)+2*margin;
                hasSubtitle = true;
            }
            int xSize = Math.max(titleWidth, subtitleWidth);
            xSize = Math.max(xSize, symbolWidth);
            int ySize = titleHeight + symbolWidth + dist2symbol;
            Bitmap markerBitmap = CanvasAdapter.newBitmap(xSize, ySize, 0);
            Canvas markerCanvas = CanvasAdapter.newCanvas();
            markerCanvas.setBitmap(markerBitmap);
            Bitmap titleBitmap = CanvasAdapter.newBitmap(titleWidth+margin, titleHeight+margin, 0);
            Canvas titleCanvas = CanvasAdapter.newCanvas();
            titleCanvas.setBitmap(titleBitmap);
            // Passes both paints so the title gets the white outline.
            titleCanvas.drawText(item.title, margin,titleHeight-margin,textPainter,strokePainter);
            if (hasSubtitle) {
                Bitmap subtitleBitmap = CanvasAdapter.newBitmap(subtitleWidth+margin, subtitleHeight+margin, 0);
                Canvas subtitleCanvas = CanvasAdapter.newCanvas();
                subtitleCanvas.setBitmap(subtitleBitmap);
                subtitleCanvas.drawText(subtitle, margin,subtitleHeight-margin,textPainter);
                markerCanvas.drawBitmap(subtitleBitmap,xSize*0.5f-subtitleWidth*0.5f,ySize-(subtitleHeight+margin));
            }
            markerCanvas.drawBitmap(titleBitmap, xSize*0.5f-titleWidth*0.5f, 0);
            markerCanvas.drawBitmap(poiBitmap, xSize*0.5f-symbolWidth*0.5f, ySize*0.5f-symbolWidth*0.5f);
            return new MarkerSymbol(markerBitmap, MarkerSymbol.HotspotPlace.CENTER, true);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
