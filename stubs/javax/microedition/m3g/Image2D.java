/* Stand-in for the JSR-184 M3G class of this name: keeps the format and size; holds no pixels. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int format;
	private final int width;
	private final int height;

	public Image2D(int format, Object image) {
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("image is not a javax.microedition.lcdui.Image");
		}
		Image img = (Image) image;
		this.format = format;
		this.width = img.getWidth();
		this.height = img.getHeight();
	}

	/**
	 * Unlike M3G, this stub checks neither that the format is one of the five constants nor that
	 * the size is positive.
	 */
	public Image2D(int format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
