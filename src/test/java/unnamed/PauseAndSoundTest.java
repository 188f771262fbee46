/*
 * Boots to the menus with sound on, then runs tests in name order that share the music player and
 * the game's stage and menu state. Each test starts where the last one ended: menu music on
 * channel 0 is toggled from the options menu, and pausing and resuming work in the menus. After
 * that a race starts and is paused and resumed with the right soft key. A crash plays channel 1
 * only while sound is on. Quitting then leads back through loading to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music in the menus, pause and resume, and the crash sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndSoundTest
{
	private static MusicPlayer music;

	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		music = RaceWorld.musicPlayer;
		// Setting 0 is the sound switch; setting it to 1 lets the first frame start the menu
		// music.
		RaceWorld.settings[0] = 1;
	}

	@Test
	public void a_withSoundOnTheMenuMusicLoopsAndSoundOffStopsIt()
	{
		TestWorld.step();
		assertTrue(music.isPlaying(0));
		RaceWorld.instance.openMenu(RaceWorld.MENU_OPTIONS);
		// Select (bit 16) on the first options entry flips the sound setting to 0 and stops the
		// music; a second press turns it back on.
		TestWorld.press(16);
		assertEquals(0, RaceWorld.settings[0]);
		assertFalse(music.isPlaying(0));
		TestWorld.press(16);
		assertTrue(music.isPlaying(0));
	}

	@Test
	public void b_hidingTheGameInTheMenusPausesIt()
	{
		RaceWorld.instance.openMenu(RaceWorld.MENU_MAIN);
		// Pausing as the host would when the game is hidden stops music at once; the next frame
		// moves to stage 11 and the pause menu.
		TestWorld.canvas.pauseGame();
		assertFalse(music.isPlaying(0));
		TestWorld.step();
		assertEquals(11, Audio.stage);
		assertEquals(RaceWorld.MENU_PAUSE_MENUS, RaceWorld.instance.menu);
		// Select resumes: stage 8 returns, pauseState is cleared and the music plays again.
		TestWorld.press(16);
		TestWorld.step();
		assertEquals(8, Audio.stage);
		assertEquals(0, Audio.pauseState);
		assertTrue(music.isPlaying(0));
	}

	@Test
	public void c_theRightSoftKeyPausesTheRaceAndResumeGoesOn()
	{
		TestWorld.quickRace(0);
		TestWorld.go();
		assertTrue(music.isPlaying(0));
		// Bit 512 is held for exactly one frame and released before the next step, so the pause is
		// not triggered twice.
		Audio.keyState = 512;
		TestWorld.step();
		Audio.keyState = 0;
		assertEquals(10, Audio.stage);
		assertEquals(RaceWorld.MENU_PAUSE_RACE, RaceWorld.instance.menu);
		assertFalse(music.isPlaying(0));
		TestWorld.press(16);
		assertEquals(9, Audio.stage);
		assertTrue("music resumes", music.isPlaying(0));
	}

	@Test
	public void d_aCrashPlaysTheCrashSoundOnlyWithSoundOn()
	{
		// Channels without a player, as on a phone without a sound device: the end of a clip
		// then cannot clear channel 1 before it is read.
		music.release();
		// Two channels: channel 0 for the music, channel 1 for the clip that crash() reads.
		music.init(Audio.resources, 2);
		assertTrue(crash());
		RaceWorld.settings[0] = 0;
		assertFalse(crash());
		RaceWorld.settings[0] = 1;
	}

	/** Puts bike 0 apart from the player, then onto it; true if the crash sound played. */
	private static boolean crash()
	{
		// Index 11 in racerList is the player's bike.
		CarPhysics player = RaceWorld.racerList.get(11), other = RaceWorld.racerList.get(0);
		// Stopping channel 1 first keeps an earlier crash sound from making the result true.
		music.stop(1);
		// Both bikes start apart on separate grid spots and are stepped once, so the overlap in
		// the next frame is a new contact.
		other.placeAt(TrackData.startPositions[2], TrackData.startAngles[2]);
		other.reset();
		player.placeAt(TrackData.startPositions[0], TrackData.startAngles[0]);
		player.reset();
		TestWorld.step();
		// Bike 0 is put on the player's position; the frame that follows is the crash.
		other.placeAt(player.position, TrackData.startAngles[0]);
		other.reset();
		TestWorld.step();
		return music.isPlaying(1);
	}

	@Test
	public void e_quitLeavesTheRaceForTheMenus()
	{
		// The right soft key opens the race pause menu, and key bit 2 moves the selection to quit.
		Audio.keyState = 512;
		TestWorld.step();
		Audio.keyState = 0;
		TestWorld.press(2);
		// Select is held through one step instead of press, so that stage 14 of the loading can be
		// seen before the release.
		Audio.keyState = 16;
		TestWorld.step();
		assertEquals("back through the loading", 14, Audio.stage);
		Audio.keyState = 0;
		TestWorld.step();
		assertEquals(8, Audio.stage);
		assertEquals(RaceWorld.MENU_MAIN, RaceWorld.instance.menu);
		// Menu music restarts one frame after the main menu appears.
		TestWorld.step();
		assertTrue(music.isPlaying(0));
	}
}
