package unnamed;

/** The player's vehicle, which also carries the rider model. */
public final class Driver extends Vehicle
{
	private SceneNode driverModel;

	public Driver()
	{
		super();
	}

	/** The rider sits on the bike model, so it follows the bike. */
	public final void setDriverModel(SceneNode node)
	{
		driverModel = node;
		model.addChild(node);
	}

	public final void resetDriver()
	{
		driverModel.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
	}

	/** The rider tucks in for the race ... */
	public final void start()
	{
		driverModel.setOrientation(15.0f, 1.0f, 0.0f, 0.0f);
	}

	/** ... and sits up past the line. */
	public final void finish()
	{
		driverModel.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
	}
}
