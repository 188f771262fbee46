package unnamed;

/** Tells whether a vehicle takes part in collisions; the race turns it off for absent cars. */
public final class CarListener
{
	public Vehicle carRef;
	public boolean enabled = true;
}
