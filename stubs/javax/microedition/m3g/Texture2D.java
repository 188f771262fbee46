/* Stand-in for the JSR-184 M3G class of this name: keeps its image and blending mode. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;

	private final Image2D image;
	private int blending = FUNC_MODULATE;

	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
