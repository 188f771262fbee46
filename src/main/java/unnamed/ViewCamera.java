package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/** A perspective camera whose field of view can change. */
public class ViewCamera extends Camera
{
	public float fov;
	private final float[] projection = new float[4];
	protected final Transform transform = new Transform();

	/** Takes the field of view from the perspective set on the camera. */
	public final void init()
	{
		getProjection(projection);
		fov = projection[0];
	}

	public final void setFov(float fov)
	{
		getProjection(projection);
		this.fov = fov;
		setPerspective(fov, projection[1], projection[2], projection[3]);
	}

	/** The camera's pose as a row-major 4 x 4 matrix. */
	public final void getTransform(float[] values)
	{
		getCompositeTransform(transform);
		transform.get(values);
	}

	/** Called every race step; a plain camera keeps its pose. */
	public void updateViewMatrix()
	{
	}

	public final void release()
	{
		if (getParent() != null)
			((Group) getParent()).removeChild(this);
	}
}
