/* Stand-in for the JSR-184 M3G class of this name: keeps the colour and image set on it. */
package javax.microedition.m3g;

public class Background extends Object3D {

	private int color;
	private Image2D image;

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}
}
