/*
 * Starts the game once in a headless emulator and drives it with key events, checking the loop's
 * stage at each step. The tests run in name order, and each one starts where the previous one left
 * the game: from the start prompt, through loading and intro, to the menus and exit.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet started in MicroEmulator and played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest
{
	@BeforeClass
	public static void start()
	{
		// A 240 by 320 device, with the descriptor file read from the working directory.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"MotoGP073D.MotoGP073D_2", "--propertiesjad", new java.io.File("game.jad").getAbsolutePath() });
	}

	static void waitFor(int stage, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms. On timeout the assertion reports the stage that was last seen.
		while (Audio.stage != stage && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(stage, Audio.stage);
	}

	static void key(int code) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// The pauses give the game loop time to see the press and the release as separate key
		// states.
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(200);
	}

	@Test
	public void a_theLoopReachesTheStartPromptWithTheLogo() throws Exception
	{
		waitFor(4, 10000);
		Thread.sleep(1500);
		assertEquals("Race", Audio.gameName);
		assertNotNull("the logo", Audio.resources.getImage(885241305542698L));
	}

	@Test
	public void b_soundOnLeadsThroughTheLoadingAndIntroToTheMenusWithMusic() throws Exception
	{
		key('5');
		waitFor(3, 2000);
		key(-5);
		waitFor(5, 5000);
		int progress = Audio.resources.getProgress();
		assertEquals(1, RaceWorld.settings[0]);
		waitFor(6, 10000);
		assertTrue(Audio.resources.getProgress() > progress);
		waitFor(8, 20000);
		assertEquals(RaceWorld.MENU_MAIN, RaceWorld.instance.menu);
		Thread.sleep(300);
		assertTrue("menu music loops", RaceWorld.musicPlayer.isPlaying(0));
	}

	@Test
	public void c_exitSavesAndEndsTheMidlet() throws Exception
	{
		// Pressing -2 three times and then -5 picks the main menu's exit entry, which must release
		// every resource and write the save.
		for (int i = 0; i < 3; i++)
			key(-2);
		key(-5);
		long end = System.currentTimeMillis() + 5000;
		while (Audio.resources != null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertNull("everything released", Audio.resources);
		assertTrue(Audio.stopped);
		assertNotNull(ResourceManager.readBytes(RaceWorld.saveKeys[0]));
	}
}
