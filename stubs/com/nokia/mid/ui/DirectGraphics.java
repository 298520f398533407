/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * the two drawing calls that the game makes.
 */
package com.nokia.mid.ui;

/**
 * Only two of Nokia's DirectGraphics methods exist here.
 */
public interface DirectGraphics {
    void setARGBColor(int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
