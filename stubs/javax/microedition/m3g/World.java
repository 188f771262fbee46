/* Stand-in for the JSR-184 M3G class of this name: a root group that keeps its background and active camera. */
package javax.microedition.m3g;

public class World extends Group {

	private Background background;
	private Camera activeCamera;

	public void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}

	public void setActiveCamera(Camera camera) {
		this.activeCamera = camera;
	}
}
