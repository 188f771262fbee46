package unnamed;

import Coral.Math.Float.crlM44;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/** A scene-graph node that carries one model group and takes its pose from a matrix. */
public class SceneNode extends Group
{
	/** The model carried; a node made without one carries itself. */
	public Group group;
	private SpritePool pool;
	private CarMaterial material;
	private final Transform transform = new Transform();
	private final float[] values = new float[16];

	public SceneNode()
	{
		group = this;
	}

	public SceneNode(Group model)
	{
		this();
		setModel(model);
	}

	/** Carries model instead of the current one; a model shared by another node moves here. */
	public final void setModel(Group model)
	{
		if (group != this)
			removeChild(group);
		Node parent = model.getParent();
		if (parent != null)
			((Group) parent).removeChild(model);
		addChild(model);
		group = model;
		if (material != null)
			((Mesh) model.getChild(0)).setAppearance(0, material.appearance);
	}

	public Group getGroup()
	{
		return group;
	}

	public final Group getRoot()
	{
		return group;
	}

	public final void setPool(SpritePool pool)
	{
		if (this.pool != null)
			removeChild(this.pool);
		this.pool = pool;
		addChild(pool);
	}

	/** The particles of the pool run only at night. */
	public final void setNight(boolean night)
	{
		setRenderingEnable(night);
		pool.active = night;
	}

	/** values is a row-major 4 x 4 matrix. */
	public final void applyTransform(float[] values)
	{
		transform.set(values);
		setTransform(transform);
	}

	public final void setMatrix(crlM44 matrix)
	{
		matrix.toArray(values);
		applyTransform(values);
	}

	/** Textures the model with the image of id. */
	public final void setSkyTexture(long id, int options)
	{
		if (material == null)
			material = new CarMaterial();
		material.loadTexture(id, options);
		if (group != this)
			((Mesh) group.getChild(0)).setAppearance(0, material.appearance);
	}
}
