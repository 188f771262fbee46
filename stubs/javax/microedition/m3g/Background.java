/* Stand-in for the JSR-184 M3G class of this name: keeps the colour set on it. */
package javax.microedition.m3g;

public class Background extends Object3D {

	private int color;

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}
}
