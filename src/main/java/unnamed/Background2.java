package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/** Draws the race view of a renderer into its viewport. */
public final class Background2
{
	public final void setViewport(int x, int y, int width, int height)
	{
		Viewport.setArea(x, y, width, height);
	}

	public final void draw(Graphics graphics, SceneRenderer renderer)
	{
		renderer.render(graphics, renderer);
	}

	/** No drawing target stays bound. */
	public final void release()
	{
		Graphics3D.getInstance().releaseTarget();
	}
}
