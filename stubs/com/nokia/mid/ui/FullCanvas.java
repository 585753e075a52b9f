// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP Canvas that
// turns full-screen mode on when it is made. Nothing else of that API is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works here, unlike Nokia's FullCanvas, where it throws.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
