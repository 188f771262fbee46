/* Stand-in for the JSR-184 M3G class of this name: keeps the blending mode and write/test flags set on it. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean depthTestEnabled = true;
	private boolean depthWriteEnabled = true;
	private boolean alphaWriteEnabled = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTestEnabled = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWriteEnabled = enable;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWriteEnabled = enable;
	}
}
