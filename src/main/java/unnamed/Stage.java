/*
 * Keeps every pool made by create in one list and steps them in the order they were made. init
 * must run before create, update or release, since the list does not exist until then.
 */
package unnamed;

import java.util.Vector;

/** The sprite factory: makes the particle pools and steps them every race step. */
public final class Stage
{
	public GameView activeCamera;
	private Vector pools;

	public final void init(int capacity, int increment)
	{
		pools = new Vector(capacity, increment);
	}

	public final SpritePool create(int type, int amount, CarMaterial material, byte u1, byte v1, byte u2, byte v2,
			long interval, long jitter)
	{
		SpritePool pool = new SpritePool(amount, material, u1, v1, u2, v2, interval, jitter);
		pool.populate(RaceWorld.canvas, type);
		pools.addElement(pool);
		return pool;
	}

	public final void update()
	{
		// While no camera is set, as after release, no pool moves.
		if (activeCamera == null)
			return;
		for (int i = 0; i < pools.size(); i++)
			((SpritePool) pools.elementAt(i)).update(RaceWorld.frameTime, activeCamera);
	}

	public final void release()
	{
		pools.removeAllElements();
		activeCamera = null;
	}
}
