package unnamed;

/** Counts down the frames the second loading tip stays on screen at least. */
public final class SpeedMeter
{
	public int total = 25;
	private int remaining;

	public final void start()
	{
		remaining = total;
	}

	public final void advance(int frames)
	{
		remaining -= frames;
	}

	public final int getRemaining()
	{
		return remaining;
	}
}
