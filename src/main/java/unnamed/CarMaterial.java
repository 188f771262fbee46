package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/** The look of a mesh: one appearance with an optional texture and blending. */
public final class CarMaterial
{
	public Appearance appearance = new Appearance();

	public final void setTexture(int unit, Texture2D texture)
	{
		appearance.setTexture(unit, texture);
	}

	/** Makes the image of id, once loaded, the texture of unit 0. */
	public final void loadTexture(long id, int options)
	{
		Image2D image = RaceScene.loadImage2D(id, Image2D.RGB);
		if (image != null)
			setTexture(0, new Texture2D(image));
	}

	public final void setBlended(boolean blended)
	{
		CompositingMode mode = new CompositingMode();
		mode.setBlending(blended ? CompositingMode.ALPHA : CompositingMode.REPLACE);
		appearance.setCompositingMode(mode);
	}

	/** Scrolls the texture with time; control is the speed in texture widths a second. */
	public final void advance(long time, int control)
	{
		Texture2D texture = appearance.getTexture(0);
		if (texture != null)
			texture.setTranslation(time * control / 1000.0f % 1.0f, 0.0f, 0.0f);
	}
}
