package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuickRaceTest
{
	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		TestWorld.quickRace(0);
	}

	@Test
	public void theGridOfTwelveIsPlacedOnTheTrack()
	{
		RaceScene scene = RaceWorld.scene;
		assertEquals(0, scene.mode);
		for (int i = 0; i < 12; i++)
		{
			CarPhysics car = RaceWorld.racerList.get(i);
			assertTrue(car.active);
			assertTrue("car " + i + " on the track", car.segmentIndex >= 0);
		}
		assertEquals(0, RaceWorld.racePhase);
	}
}
