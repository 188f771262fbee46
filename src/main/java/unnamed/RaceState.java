package unnamed;

/**
 * The cars of the race by slot, the pair flags that let two cars collide, and the two
 * re-placement spots that a stuck car blocks for five seconds.
 */
public final class RaceState
{
	public static int count;
	public static int frontSegment = -1, backSegment = -1;
	public static long frontTime, backTime;

	private CarPhysics[] cars;
	private Vehicle[] owners;
	private boolean[][] collide;

	public final void init(int slots, int unused)
	{
		cars = new CarPhysics[slots];
		owners = new Vehicle[slots];
		collide = new boolean[slots][slots];
		count = 0;
	}

	public final void add(Vehicle vehicle, boolean player)
	{
		CarPhysics car = new CarPhysics();
		car.initialize(vehicle);
		cars[vehicle.slotIndex] = car;
		owners[vehicle.slotIndex] = vehicle;
		count++;
	}

	public final void addDriver(Driver driver)
	{
		add(driver, true);
	}

	public final CarPhysics get(int slot)
	{
		return cars[slot];
	}

	public final boolean canCollide(int a, int b)
	{
		return collide[a][b];
	}

	public final void setCanCollide(int a, int b, boolean on)
	{
		collide[a][b] = on;
		collide[b][a] = on;
	}

	/**
	 * Frees a spot once its time has passed, and arms a pair again once both cars listen for
	 * collisions and their boxes are apart.
	 */
	public final void update()
	{
		if (frontSegment != -1 && RaceWorld.raceClock > frontTime)
			frontSegment = -1;
		if (backSegment != -1 && RaceWorld.raceClock > backTime)
			backSegment = -1;
		for (int a = 0; a < count; a++)
		{
			for (int b = 0; b < a; b++)
			{
				if (!collide[a][b] && listening(a) && listening(b)
						&& !CarPhysics.boxesOverlap(cars[a].boundsBody, cars[b].boundsBody))
					setCanCollide(a, b, true);
			}
		}
	}

	private boolean listening(int slot)
	{
		return owners[slot].listener != null && owners[slot].listener.enabled;
	}

	public final void release()
	{
		for (int i = 0; i < cars.length; i++)
		{
			if (cars[i] != null)
				cars[i].clear();
		}
		cars = null;
		owners = null;
		count = 0;
	}
}
