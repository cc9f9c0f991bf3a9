package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a plain Canvas that
 * switches itself to full-screen mode. A real phone supplies its own; this one is only for the
 * emulator.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's, addCommand does not throw here.
     */
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
