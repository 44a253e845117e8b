// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas: a MIDP 2.0 Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, this does not reject commands.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
