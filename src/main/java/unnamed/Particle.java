package unnamed;

import Coral.Math.Float.crlV4;

/** One sprite of a pool: it moves while alive and collapses its quad when it dies. */
public class Particle
{
	public boolean alive;
	protected SpritePool pool;
	protected int index;
	protected final crlV4 position = new crlV4();
	protected final crlV4 velocity = new crlV4();
	protected float size;
	/** Milliseconds left to live. */
	protected float life;

	public final void attach(SpritePool pool, int index)
	{
		this.pool = pool;
		this.index = index;
	}

	public final void setActive(boolean active)
	{
		alive = active;
		if (active)
			spawn();
		else
			pool.hideSprite(index);
	}

	/** Sets the start position, velocity, size and life of a new particle. */
	protected void spawn()
	{
	}

	public final void step()
	{
		float dt = RaceWorld.frameTime;
		life -= dt * 1000.0f;
		if (life <= 0.0f)
		{
			setActive(false);
			return;
		}
		position.x += velocity.x * dt;
		position.y += velocity.y * dt;
		position.z += velocity.z * dt;
		pool.setSpriteBounds(index, position, size);
	}
}
