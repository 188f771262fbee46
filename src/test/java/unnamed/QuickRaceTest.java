/*
 * Rides a level-0 quick race from the grid to the results on the shared game state. The tests run
 * in name order, and prefixes such as a_, b_, bb_, c_ and cc_ keep that order while the race goes
 * on. The a_ tests check the countdown, the scene graph and the loaded livery. b_ starts the race
 * and tests throttle, brake, steering and skid marks. c_ and cc_ test the AI and the player's
 * crash. Later tests move the camera, place a bike back after it leaves the track, count laps to
 * the results, and check bike boxes and AI braking. Time-based rules are tested by moving
 * RaceWorld.raceStart back instead of waiting.
 */
package unnamed;

import static org.junit.Assert.*;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race chosen in the menus, ridden to the results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest
{
	private static CarPhysics player;

	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		TestWorld.quickRace(0);
		player = RaceWorld.racerList.get(11);
	}

	/**
	 * Holds a key mask for the given number of frames, then releases it; in these tests bit 1 is
	 * throttle, 2 brake, 4 left, 8 right and 64 camera.
	 */
	private static void ride(int keys, int frames)
	{
		Audio.keyState = keys;
		for (int i = 0; i < frames; i++)
			TestWorld.step();
		Audio.keyState = 0;
	}

	/** The player's bike lies within a track's width of its segment's first edge point. */
	private static boolean onTheTrack()
	{
		crlV4[] edges = RaceWorld.track.waypoints;
		// The squared distance between the segment's two edge points stands for the squared width,
		// so both sides are compared without square roots; segmentIndex + 1 must be a valid index.
		float width = crlV4.distanceSquared(edges[player.segmentIndex], edges[player.segmentIndex + 1]);
		return crlV4.distanceSquared(edges[player.segmentIndex], player.position) < width;
	}

	@Test
	public void a_theGridOfTwelveWaitsForTheCountdown()
	{
		assertEquals(0, RaceWorld.scene.mode);
		for (int i = 0; i < 12; i++)
		{
			CarPhysics car = RaceWorld.racerList.get(i);
			assertTrue(car.active);
			// A negative index would mean the bike was not matched to any segment.
			assertTrue("car " + i + " found on the track", car.segmentIndex >= 0);
		}
		// Throttle held during the countdown must neither start the race phase nor move the bike.
		ride(1, 5);
		assertEquals(0, RaceWorld.racePhase);
		assertEquals(0.0f, player.getSpeed(), 0.0f);
	}

	@Test
	public void a_theSceneHoldsTheTrackBikesSkyAndViewAndRenders()
	{
		SceneRenderer root = RaceWorld.sceneRoot;
		RaceScene scene = RaceWorld.scene;
		assertSame(root, Audio.skyBox.getParent());
		assertSame(root, scene.gameView.getParent());
		for (int i = 0; i < 12; i++)
			assertSame("bike " + i, root, scene.vehicles[i].model.getParent());
		assertEquals("sky, view, particles, track and 12 bikes", 16, root.getChildCount());
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		javax.microedition.lcdui.Graphics g = screen.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 240, 320);
		// The screen is first filled with 0x123456, so a black pixel at 120, 200 shows that the 3D
		// view cleared it; the mask ignores alpha.
		RaceWorld.background.draw(g, RaceWorld.sceneRoot);
		RaceWorld.instance.drawHud(g);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 120, 200, 1, 1);
		assertEquals("cleared by the 3D view", 0, pixel[0] & 0xffffff);
	}

	@Test
	public void a_theTrackSectionsAndTheLiveriesCameWithTheLoad()
	{
		assertArrayEquals("visible sections", TrackData.sectionIds, Audio.resources.visibleIds);
		RaceScene scene = RaceWorld.scene;
		int team = scene.liverySlots[0].paintIndex;
		// A null image means the paint texture was released once it had been drawn into the livery
		// image.
		assertNull("painted, then released", Audio.resources.getImage(RaceWorld.paintTextures[team]));
		int[] pixel = new int[1];
		// Coordinates 4 and 5 of livery slot 0, plus one pixel, fall inside the painted area.
		scene.liveryImage.getRGB(pixel, 0, 1, RaceWorld.liveryCoords[0][4] + 1, RaceWorld.liveryCoords[0][5] + 1, 1, 1);
		assertEquals("the paint image drawn in", 0xffffff, pixel[0] & 0xffffff);
		scene.liveryImage.getRGB(pixel, 0, 1, 127, 127, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
	}

	@Test
	public void b_thePlayersBikeAnswersThrottleBrakeAndSteering()
	{
		// Ends the countdown; from here on racePhase is 1.
		TestWorld.go();
		assertEquals(1, RaceWorld.racePhase);
		// Across the oval from the grid, where no bike runs into the player's and crashes it
		player.moveToSegment(48);
		player.reset();
		// 30 frames of throttle from a standstill must reach more than 5.
		ride(1, 30);
		float fast = player.getSpeed();
		assertTrue("speeds up: " + fast, fast > 5.0f);
		ride(2, 5);
		assertTrue("brakes", player.getSpeed() < fast);
		ride(1 | 4, 5);
		assertTrue("steers left", player.steerAngle > 0.0f);
		ride(1 | 8, 10);
		assertTrue("steers right", player.steerAngle < 0.0f);
	}

	@Test
	public void bb_hardBrakingLaysSkidMarksThatGoAfterASecond()
	{
		ride(1, 30);
		ride(2, 3);
		assertTrue("marks laid", marks() > 0);
		// Moving the race start back 1100 ms moves the race clock that far ahead, past the marks'
		// one-second life.
		RaceWorld.raceStart -= 1100;
		ride(0, 1);
		assertEquals(0, marks());
	}

	private static int marks()
	{
		int n = 0;
		// Skid marks are counted as SpriteMesh children of the scene root.
		for (int i = 0; i < RaceWorld.sceneRoot.getChildCount(); i++)
			if (RaceWorld.sceneRoot.getChild(i) instanceof SpriteMesh)
				n++;
		return n;
	}

	/** The AI steers by a waypoint moved into its bike's frame by the inverse of that frame. */
	@Test
	public void c_aPointGoesIntoTheBikesFrameAndBack()
	{
		crlM44 frame = new crlM44();
		frame.translate(5.0f, 0.0f, 10.0f);
		// A 90 degree turn about y, so the local z axis points sideways in world space; m20 and
		// m22 hold where it points, which the asserts add to the translation.
		frame.rotate(90.0f, 0.0f, 1.0f, 0.0f);
		float[] point = { 0.0f, 0.0f, 1.0f, 1.0f };
		frame.translateVector(point);
		assertEquals("one ahead of the bike", 5.0f + frame.m20, point[0], 1e-5f);
		assertEquals(10.0f + frame.m22, point[2], 1e-5f);
		// The inverse must bring the point back to 0, 0, 1 within 1e-5 for float rounding.
		frame.invert();
		frame.translateVector(point);
		assertEquals("and back", 0.0f, point[0], 1e-5f);
		assertEquals(1.0f, point[2], 1e-5f);
	}

	@Test
	public void c_theAiRidersFollowTheRacingLine()
	{
		int[] start = new int[11];
		for (int i = 0; i < 11; i++)
			start[i] = ((Racer) RaceWorld.scene.riders[i]).targetIndex;
		ride(0, 80);
		int following = 0;
		for (int i = 0; i < 11; i++)
		{
			Racer rider = (Racer) RaceWorld.scene.riders[i];
			if (rider.targetIndex != start[i])
				following++;
			else
				assertTrue("rider " + i + " crashed, to be placed back", rider.car.crashed);
		}
		// At least 6 of the 11 must have moved on, and each one that did not must be crashed.
		assertTrue(following + " riders on the line", following >= 6);
	}

	@Test
	public void cc_aCrashOfThePlayerEndsAfterTheHoldWithTheBikeBackOnTheTrack()
	{
		// The player stands on grid spot 0 with no speed after the reset.
		player.placeAt(TrackData.startPositions[0], TrackData.startAngles[0]);
		player.reset();
		ride(0, 1);
		CarPhysics other = null;
		// Takes the first uncrashed AI bike going faster than 10 and puts it on the player.
		for (int i = 0; i < 11 && other == null; i++)
			if (!RaceWorld.racerList.get(i).crashed && RaceWorld.racerList.get(i).getSpeed() > 10.0f)
				other = RaceWorld.racerList.get(i);
		// A fast bike runs into the standing player; at difficulty 3 every such collision crashes.
		other.placeAt(player.position, TrackData.startAngles[0]);
		byte difficulty = RaceWorld.scene.difficulty;
		RaceWorld.scene.difficulty = 3;
		ride(0, 1);
		// Restored right after the collision frame, so later tests run at the race's own level.
		RaceWorld.scene.difficulty = difficulty;
		assertTrue(player.crashed);
		// Up to 4.5 s of wall time for the crash hold; throttle is held the whole time to show
		// that it is ignored while crashed.
		long end = System.currentTimeMillis() + 4500;
		Audio.keyState = 1;
		while (player.crashed && System.currentTimeMillis() < end)
		{
			assertEquals("the keys wait", 0.0f, player.throttle, 0.0f);
			TestWorld.step();
		}
		assertFalse("back after the hold", player.crashed);
		assertTrue("on the track", onTheTrack());
		ride(1, 30);
		assertTrue("answers the throttle", player.getSpeed() > 5.0f);
	}

	@Test
	public void d_zeroTogglesTheCameraView()
	{
		boolean bumperView = RaceWorld.scene.chaseCam.bumperView;
		// One frame of bit 64 must flip the camera between bumper and chase view.
		ride(64, 1);
		assertEquals(!bumperView, RaceWorld.scene.chaseCam.bumperView);
		assertEquals(0, Audio.keyState & 64);
	}

	@Test
	public void e_aBikeOffTheTrackForFiveAndAHalfSecondsIsPlacedBackWithAFlash()
	{
		// A square track around the origin, where every segment's start line runs through it
		crlV4[] track = RaceWorld.track.waypoints;
		crlV4[] square = new crlV4[10];
		for (int k = 0; k < 5; k++)
		{
			// For k from 0 to 4, (cos, sin) runs (1,0), (0,1), (-1,0), (0,-1), (1,0): four sides
			// plus the first again, each with an outer point at 50 and an inner one at 5.
			float cos = k % 2 == 0 ? 1 - k % 4 : 0, sin = k % 2 == 1 ? 2 - k % 4 : 0;
			square[2 * k] = new crlV4(50 * cos, 0, 50 * sin);
			square[2 * k + 1] = new crlV4(5 * cos, 0, 5 * sin);
		}
		RaceWorld.track.waypoints = square;
		// The AI bikes are switched off so none hits the player; the finally block restores them
		// and the real waypoints.
		for (int i = 0; i < 11; i++)
			RaceWorld.racerList.get(i).active = false;
		try
		{
			Audio.resetFade();
			player.placeAt(new crlV4(), 0.0f);
			player.velocity.set(0.0f, 0.0f, 0.0f);
			// At the origin the bike is 50 from segment 2's first point (0,0,50), while that
			// segment is 45 wide, so by onTheTrack's measure it is off the track.
			player.segmentIndex = 2;
			// The clock jumps 3 s before each of the two frames: after 3 s the bike is not yet
			// placed back, after 6 s it is past five and a half.
			RaceWorld.raceStart -= 3000;
			ride(0, 1);
			assertFalse(player.dirtyFlag);
			RaceWorld.raceStart -= 3000;
			ride(0, 1);
		}
		finally
		{
			RaceWorld.track.waypoints = track;
			for (int i = 0; i < 11; i++)
				RaceWorld.racerList.get(i).active = true;
		}
		assertTrue(player.dirtyFlag);
		assertEquals("the flash", -16, Audio.fadeStep);
		assertTrue(player.position.lengthSquared() > 0.0f);
		// The spot the bike was placed on stays blocked through frontSegment until 5 s have
		// passed; after 5.1 s more and two frames it reads -1.
		assertTrue("its spot is blocked", RaceState.frontSegment >= 0);
		RaceWorld.raceStart -= 5100;
		ride(0, 2);
		assertEquals("and freed after 5 s", -1, RaceState.frontSegment);
	}

	@Test
	public void f_lapsCountAtTheLineAndTheFinishShowsTheResults()
	{
		RaceScene scene = RaceWorld.scene;
		// With the lap count at 0, the first crossing starts the lap clock, and the second, one
		// second of clock later, counts a lap, sets the best lap and the track record.
		scene.lapCounts[11] = 0;
		TestWorld.crossTheLine();
		RaceWorld.raceStart -= 1000;
		TestWorld.crossTheLine();
		assertTrue(RaceWorld.bestLap > 0);
		assertEquals(RaceWorld.bestLap, RaceScene.lapTimes[scene.trackChoice]);
		assertTrue(RaceWorld.instance.bestLapUntil > RaceWorld.raceClock);
		assertEquals(1, RaceWorld.racePhase);
		// A crash just past halfway round leaves the player's Racer aiming there, its search done.
		RaceWorld.scene.playerRacer.targetIndex = RaceWorld.track.waypointCounts[0] / 2 + 1;
		player.dirtyFlag = false;
		long best = RaceWorld.bestLap;
		// The last lap, of two seconds, is the race's best but slower than the track's record.
		RaceScene.lapTimes[scene.trackChoice] = 1000L;
		RaceWorld.raceStart -= 2000;
		TestWorld.crossTheLine();
		// Phase 2 after this crossing: the race is finished.
		assertEquals(2, RaceWorld.racePhase);
		assertTrue(RaceWorld.bestLap < best);
		assertEquals("the record stays", 1000L, RaceScene.lapTimes[scene.trackChoice]);
		// Past the line the bike rides on by itself, with no key held, round the first bend; the
		// last key left the bike turning.
		int segment = player.segmentIndex;
		player.steerAngle = 0.12f;
		ride(0, 80);
		assertTrue("on the track", onTheTrack());
		assertTrue("riding on", player.getSpeed() >= 10.0f && player.segmentIndex > segment + 8);
		// 6 s later the finish starts a fade; clearing it lets the next frame switch to stage 8
		// and the results menu.
		RaceWorld.raceStart -= 6000;
		ride(0, 1);
		assertTrue(Audio.isFading());
		Audio.resetFade();
		ride(0, 1);
		assertEquals(8, Audio.stage);
		assertEquals(RaceWorld.MENU_RESULTS, RaceWorld.instance.menu);
		assertEquals(20, RaceWorld.instance.resultCode);
		RaceWorld.instance.drawMenu(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		// Finishing has saved the record under save key 2.
		assertNotNull(ResourceManager.readBytes(RaceWorld.saveKeys[2]));
	}

	/** A bike's box is long along its heading and narrow across it. */
	@Test
	public void g_bikesTouchNoseToTailButNotSideBySide()
	{
		CarPhysics other = RaceWorld.racerList.get(0);
		crlV4 spot = TrackData.startPositions[0];
		player.placeAt(spot, TrackData.startAngles[0]);
		crlM44 m = player.bodyMatrix;
		// In the body matrix, m20 and m22 give the heading and m00 and m02 the side axis; 1.5
		// along the heading overlaps, 1.5 across does not.
		other.placeAt(new crlV4(spot.x + 1.5f * m.m20, spot.y, spot.z + 1.5f * m.m22), TrackData.startAngles[0]);
		assertTrue("nose to tail", CarPhysics.boxesOverlap(player.boundsBody, other.boundsBody));
		other.placeAt(new crlV4(spot.x + 1.5f * m.m00, spot.y, spot.z + 1.5f * m.m02), TrackData.startAngles[0]);
		assertFalse("side by side", CarPhysics.boxesOverlap(player.boundsBody, other.boundsBody));
	}

	/** A bike further on, in the half-brake band, leaves the rider blocked by the nearer one. */
	@Test
	public void g_aRiderStaysBlockedByTheNearBikeWhateverRidesFurtherOn()
	{
		Racer rider = (Racer) RaceWorld.scene.riders[2];
		CarPhysics car = rider.car, near = RaceWorld.racerList.get(0), far = RaceWorld.racerList.get(1);
		// Away from the racing line, and wanting to ride faster
		car.position.set(5000.0f, 0.0f, 5000.0f);
		car.velocity.set(10.0f, 0.0f, 0.0f);
		car.crashed = car.dirtyFlag = false;
		car.inPlayerView = true;
		rider.phase = 1;
		rider.targetSpeed = 1000.0f;
		// The velocity points along +x, so both bikes are ahead of the rider, 2.5 and 6.5 away,
		// and both brake at the base force.
		near.position.set(5002.5f, 0.0f, 5000.0f);
		far.position.set(5006.5f, 0.0f, 5000.0f);
		near.brakeForce = far.brakeForce = Rider.baseForce;
		// One update must give a positive brake force: the near bike's block holds, whatever the
		// far one gives.
		rider.update();
		assertTrue("brakes", car.brakeForce > 0.0f);
	}
}
