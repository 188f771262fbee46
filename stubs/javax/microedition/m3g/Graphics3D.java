/* Stand-in for the JSR-184 M3G class of this name: binds to an LCDUI Graphics; render() draws no geometry, it only clears the viewport to the background colour. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

	private static final Graphics3D INSTANCE = new Graphics3D();

	private Graphics target;
	private boolean viewportSet;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return INSTANCE;
	}

	public void bindTarget(Object target) {
		// Unlike M3G, which also accepts an Image2D as a render target, this stub throws for
		// anything other than an LCDUI Graphics.
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException("target is not a javax.microedition.lcdui.Graphics");
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = (Graphics) target;
		viewportSet = false;
	}

	public void releaseTarget() {
		target = null;
		viewportSet = false;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
		viewportSet = true;
	}

	public void render(World world) {
		if (target == null) {
			throw new IllegalStateException("no target is bound");
		}
		if (world == null) {
			throw new NullPointerException("world is null");
		}
		Background background = world.getBackground();
		int rgb = background == null ? 0x000000 : background.getColor() & 0xFFFFFF;
		int oldColor = target.getColor();
		target.setColor(rgb);
		if (viewportSet) {
			target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		} else {
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		}
		target.setColor(oldColor);
	}
}
