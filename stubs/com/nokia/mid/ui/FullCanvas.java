/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * a Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, this one does not refuse commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
