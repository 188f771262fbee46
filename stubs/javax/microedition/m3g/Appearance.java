/* Stand-in for the JSR-184 M3G class of this name: keeps two texture units and a compositing mode. */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	private final Texture2D[] textures = new Texture2D[2];
	private CompositingMode compositingMode;

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}
}
