package unnamed;

import java.util.Vector;

/**
 * Base of the screens and of the resource manager, which keeps its load state here. Made with
 * (false) it is the physics world that steps every registered vehicle; made with (scene, null)
 * it is a race-car slot that holds the index of its model.
 */
public class ScreenBase
{
	/** The resource manager's state: 0 closed, 1 loading, 2 every queued id done. */
	public int state;
	public int modelIndex;
	private Vector vehicles;
	private Audio canvas;

	public ScreenBase()
	{
	}

	public ScreenBase(boolean world)
	{
		vehicles = new Vector(8, 8);
	}

	public ScreenBase(RaceScene scene, Object unused)
	{
	}

	public final void attach(Audio canvas)
	{
		this.canvas = canvas;
	}

	public final void register(Vehicle vehicle)
	{
		vehicles.addElement(vehicle);
	}

	/** One physics step of every active car: its behaviours, the car, then its model. */
	public final void update(float dt)
	{
		for (int i = 0; i < vehicles.size(); i++)
		{
			Vehicle vehicle = (Vehicle) vehicles.elementAt(i);
			CarPhysics car = RaceWorld.racerList.get(vehicle.slotIndex);
			if (car.active && vehicle.model != null)
			{
				vehicle.updateBehaviors();
				car.step(dt);
				vehicle.setMatrix(car.bodyMatrix);
				vehicle.updateFrom(car);
			}
		}
	}

	/** Steps one car by the frame time. */
	public final void solve(CarPhysics car)
	{
		car.step(RaceWorld.frameTime);
	}

	public final void release()
	{
		vehicles.removeAllElements();
		canvas = null;
	}
}
