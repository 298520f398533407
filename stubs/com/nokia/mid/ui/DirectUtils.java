/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * hands out a DirectGraphics that draws on the MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        // Colors lose alpha, so translucent fills paint opaque, unlike Nokia's DirectGraphics,
        // which blends them.
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF); // MIDP Graphics has no alpha
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int color = g.getColor();
                setARGBColor(argbColor);
                // a fan of triangles from the first point (the callers draw convex shapes)
                for (int i = 2; i < nPoints; i++) {
                    g.fillTriangle(xPoints[xOffset], yPoints[yOffset],
                                   xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
                                   xPoints[xOffset + i], yPoints[yOffset + i]);
                }
                g.setColor(color);
            }
        };
    }
}
