/* Stand-in for the Nokia UI API class of this name: hands out a DirectGraphics that only wraps the given Graphics. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Wrapper(g);
	}

	private static class Wrapper implements DirectGraphics {

		private final Graphics graphics;

		Wrapper(Graphics graphics) {
			this.graphics = graphics;
		}
	}
}
