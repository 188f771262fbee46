package unnamed;

import MotoGP073D.MotoGP073D_2;

import org.microemu.MIDletBridge;

/**
 * Builds the game as Audio's own stages do, without its thread: each call of step() is one frame
 * of Audio.update, with the resource manager polled before it as the loop does.
 */
public final class TestWorld
{
	public static Audio canvas;

	/** Runs stages 0, 2 and 15 to 6: the menus are ready, as after the intro. */
	public static Audio boot()
	{
		MidpTestSupport.init();
		MotoGP073D_2 host = new MotoGP073D_2();
		MIDletBridge.setCurrentMIDlet(host);
		canvas = new Audio(host);
		canvas.init(host);
		Audio.stage = 0;
		step();
		step();
		Audio.resetFade();
		Audio.stage = 15;
		step();
		until(6, 500);
		Audio.stage = 8;
		return canvas;
	}

	public static void step()
	{
		if (Audio.resources.poll() == -1)
			throw new IllegalStateException("fatal load");
		canvas.update();
	}

	/** Steps until Audio.stage is stage, at most frames times. */
	public static void until(int stage, int frames)
	{
		for (int i = 0; i < frames && Audio.stage != stage; i++)
			step();
		if (Audio.stage != stage)
			throw new IllegalStateException("stage " + Audio.stage + ", not " + stage);
	}

	/** A key press and release as the menus see them, one frame each. */
	public static void press(int bits)
	{
		Audio.keyState = 0;
		step();
		Audio.keyState = bits;
		step();
		Audio.keyState = 0;
		step();
	}

	/** From the main menu: a quick race on track 0, bike 0, level, up to the countdown. */
	public static void quickRace(int level)
	{
		RaceWorld.instance.openMenu(RaceWorld.MENU_MAIN);
		press(16);
		press(16);
		press(16);
		for (int i = 0; i < level; i++)
			press(2);
		press(16);
		until(9, 2000);
	}

	/**
	 * Puts the player on the grid behind the line and rides until the line counts a lap. The other
	 * bikes stand still meanwhile, so that none runs into the player's and crashes it.
	 */
	public static void crossTheLine()
	{
		CarPhysics player = RaceWorld.racerList.get(11);
		int laps = RaceWorld.scene.lapCounts[11];
		boolean[] active = new boolean[11];
		for (int i = 0; i < 11; i++)
		{
			active[i] = RaceWorld.racerList.get(i).active;
			RaceWorld.racerList.get(i).active = false;
		}
		player.placeAt(TrackData.startPositions[0], TrackData.startAngles[0]);
		player.reset();
		Audio.keyState = 1;
		for (int i = 0; i < 200 && RaceWorld.scene.lapCounts[11] == laps; i++)
			step();
		Audio.keyState = 0;
		for (int i = 0; i < 11; i++)
			RaceWorld.racerList.get(i).active = active[i];
		if (RaceWorld.scene.lapCounts[11] != laps + 1)
			throw new IllegalStateException("no lap at the line");
	}

	/** Ends the countdown now. */
	public static void go()
	{
		RaceWorld.countdownEnd = System.currentTimeMillis();
		step();
	}
}
