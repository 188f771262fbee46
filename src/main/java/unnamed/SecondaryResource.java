package unnamed;

/** A rain drop that falls across the view from a random place at the top. */
public final class SecondaryResource extends Particle
{
	protected final void spawn()
	{
		position.set(Audio.random.nextFloat() * 200.0f - 100.0f, 100.0f, Audio.random.nextFloat() * 100.0f - 50.0f);
		velocity.set(0.0f, -400.0f, 0.0f);
		size = 2.0f;
		life = 500.0f;
	}
}
