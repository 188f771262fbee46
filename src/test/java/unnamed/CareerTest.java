/*
 * Plays a career through the menus and the race loop on the shared test world. The tests run in
 * name order, and each builds on the menu, race and save state the previous one left, so none can
 * run alone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A career: new career, a qualifying run, a championship race, points and unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	private static RaceScene scene;

	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		scene = RaceWorld.scene;
	}

	/**
	 * Moves the selection down downs times with key 2, then confirms with key 16.
	 */
	private static void choose(int downs)
	{
		for (int i = 0; i < downs; i++)
			TestWorld.press(2);
		TestWorld.press(16);
	}

	@Test
	public void a_aNewCareerPicksTheFieldAroundTheChosenBike()
	{
		choose(1);
		assertEquals(RaceWorld.MENU_CAREER, RaceWorld.instance.menu);
		choose(0);
		choose(2);
		choose(0);
		assertEquals(RaceWorld.MENU_ROUND, RaceWorld.instance.menu);
		// The third bike entry gives bike id 2, and the field's base order starts with it and the
		// next id.
		assertEquals(2, scene.playerCarId);
		assertEquals(2, scene.baseOrder[0]);
		assertEquals(3, scene.baseOrder[1]);
		boolean[] seen = new boolean[18];
		for (int i = 0; i < 12; i++)
		{
			assertFalse("each bike once", seen[scene.startOrder[i]]);
			seen[scene.startOrder[i]] = true;
		}
		assertEquals(18, scene.totalScore);
	}

	@Test
	public void b_qualifyingIsASoloRunEndedByTheTimeLimit()
	{
		choose(1);
		TestWorld.until(9, 2000);
		assertEquals(1, scene.mode);
		assertEquals(3, scene.gameState);
		// Qualifying is solo: only the player's slot, 11, takes part.
		for (int i = 0; i < 11; i++)
			assertFalse(RaceWorld.racerList.get(i).active);
		CarPhysics player = RaceWorld.racerList.get(11);
		assertEquals(TrackData.startOrigin.x, player.position.x, 0.01f);
		assertEquals(RaceWorld.defaultTimeLimit, RaceWorld.timeLimit);
		TestWorld.go();
		TestWorld.crossTheLine();
		// Shifting raceStart back by 2000 ms adds that much to the elapsed time before the next
		// crossing.
		RaceWorld.raceStart -= 2000;
		TestWorld.crossTheLine();
		assertEquals("best lap kept", RaceWorld.bestLap, RaceWorld.bestLapTime);
		// Shifting it back by the whole limit puts the elapsed time past timeLimit, so one step
		// ends the session.
		RaceWorld.raceStart -= RaceWorld.timeLimit;
		TestWorld.step();
		assertTrue(scene.timeUp);
		assertEquals(8, Audio.stage);
		assertEquals(RaceWorld.MENU_ROUND, RaceWorld.instance.menu);
		assertTrue(RaceScene.currentPlace >= 1 && RaceScene.currentPlace <= 12);
		assertEquals(RaceScene.currentPlace, RaceScene.lastPlace);
	}

	@Test
	public void c_theRaceStartsFromTheQualifyingPlaceAndScoresTheRound()
	{
		int place = RaceScene.currentPlace;
		scene.roundIndex = 2;
		assertTrue(scene.isTrackLocked(2));
		choose(2);
		TestWorld.until(9, 2000);
		assertEquals(4, scene.gameState);
		assertEquals(2, scene.trackChoice);
		for (int i = 0; i < 12; i++)
			assertTrue(RaceWorld.racerList.get(i).active);
		CarPhysics player = RaceWorld.racerList.get(11);
		// place counts from 1 and startPositions from 0, so place 1 starts on grid slot 0.
		crlV4Near(TrackData.startPositions[place - 1], player);
		TestWorld.go();
		TestWorld.crossTheLine();
		TestWorld.crossTheLine();
		TestWorld.crossTheLine();
		RaceWorld.raceStart -= 6000;
		TestWorld.step();
		Audio.resetFade();
		TestWorld.step();
		assertEquals("won: the places are set for the next round", 12, RaceScene.currentPlace);
		assertEquals(1, scene.firstPlaceCount);
		assertFalse("track unlocked", scene.isTrackLocked(2));
		assertFalse("first locked bike unlocked", scene.isCarLocked(6));
		int sum = 0;
		for (int i = 0; i < 12; i++)
			sum += scene.points[i];
		// 134 is the total given to the twelve places, 25 of it to the winner. The career score
		// gains 7 for the win on top of the 18 from the new career.
		assertEquals(134, sum);
		assertEquals(25, scene.points[0]);
		assertEquals(18 + 7, scene.totalScore);
		assertEquals(3, scene.roundIndex);
		assertEquals(-26, RaceWorld.instance.resultCode);
		assertNotNull(ResourceManager.readBytes(RaceWorld.saveKeys[1]));
	}

	/**
	 * Compares only x and z, within 0.01, so the height is not checked.
	 */
	private static void crlV4Near(Coral.Math.Float.crlV4 where, CarPhysics car)
	{
		assertEquals(where.x, car.position.x, 0.01f);
		assertEquals(where.z, car.position.z, 0.01f);
	}

	@Test
	public void d_theStandingsLeadToTheNextRound()
	{
		RaceWorld.instance.drawMenu(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		choose(0);
		RaceWorld.instance.drawMenu(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		// A standings row holds a bike id and its points, and the leader is the first bike of the
		// base order with the win's 25.
		assertEquals(25, scene.standings[0][1]);
		assertEquals(scene.baseOrder[0], scene.standings[0][0]);
		choose(0);
		assertEquals(RaceWorld.MENU_ROUND, RaceWorld.instance.menu);
	}

	@Test
	public void e_aSavedCareerContinuesFromItsRound()
	{
		int[] points = (int[]) scene.points.clone();
		scene.roundIndex = 0;
		RaceWorld.instance.openMenu(RaceWorld.MENU_MAIN);
		choose(1);
		choose(2);
		assertEquals(RaceWorld.MENU_ROUND, RaceWorld.instance.menu);
		// Continuing restores the round, points and bike from the save written after the race,
		// undoing the roundIndex set to 0 above.
		assertEquals(3, scene.roundIndex);
		assertArrayEquals(points, scene.points);
		assertEquals(2, scene.playerCarId);
	}

	@Test
	public void f_theLastRoundAddsItsScoreOnce()
	{
		scene.gameState = 4;
		scene.roundIndex = RaceWorld.roundTracks.length - 1;
		scene.carsAhead = 0;
		for (int i = 0; i < 12; i++)
			scene.finishTimes[i] = 60000 + 1000 * i;
		int total = scene.totalScore;
		scene.finishRound();
		assertTrue(scene.roundComplete);
		int counts = scene.firstPlaceCount + scene.secondPlaceCount + scene.bonusCount;
		assertEquals("the win's 7, then the counts", total + 7 + counts, scene.totalScore);
		// Once roundComplete is set, a second call must leave the score unchanged.
		scene.finishRound();
		assertEquals("once", total + 7 + counts, scene.totalScore);
	}
}
