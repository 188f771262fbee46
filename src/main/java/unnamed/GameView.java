package unnamed;

/** The race camera: it takes the chase camera's view every step. */
public final class GameView extends ViewCamera
{
	private ChaseCamera chase;

	public final void setProjection(float aspect, float fov, float near, float far)
	{
		setPerspective(fov, aspect, near, far);
		this.fov = fov;
	}

	public final void setCamera(ChaseCamera chase)
	{
		this.chase = chase;
	}

	public final void updateViewMatrix()
	{
		chase.update();
		transform.set(ChaseCamera.viewMatrix);
		setTransform(transform);
	}
}
