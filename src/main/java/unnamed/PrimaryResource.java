package unnamed;

/** A puff that drifts up from the pool's origin and fades after half a second. */
public final class PrimaryResource extends Particle
{
	protected final void spawn()
	{
		position.set(0.0f, 0.0f, 0.0f);
		velocity.set(Audio.random.nextFloat() * 40.0f - 20.0f, 60.0f, 0.0f);
		size = 4.0f;
		life = 500.0f;
	}
}
