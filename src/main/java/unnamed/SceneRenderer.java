package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/** A 3D world that renders worlds into the viewport, and the scene root of the race. */
public final class SceneRenderer extends World
{
	/** Adds node, unless it is already in this world. */
	public final void attach(Node node)
	{
		if (node.getParent() != this)
			addChild(node);
	}

	public final void detach(Node node)
	{
		removeChild(node);
	}

	/** With the lights off nothing in the world is drawn. */
	public final void setLit(boolean lit)
	{
		for (int i = 0; i < getChildCount(); i++)
			getChild(i).setRenderingEnable(lit);
	}

	public final void render(Graphics graphics, SceneRenderer world)
	{
		Graphics3D g3d = Graphics3D.getInstance();
		g3d.bindTarget(graphics);
		try
		{
			if (Viewport.width > 0)
				g3d.setViewport(Viewport.x, Viewport.y, Viewport.width, Viewport.height);
			g3d.render(world);
		}
		finally
		{
			g3d.releaseTarget();
		}
	}
}
