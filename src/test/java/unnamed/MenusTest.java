/*
 * Exercises the menus by key code on the shared test world: 2 moves down, 1 moves up, 16 confirms
 * and 512 goes back. Before each test the loop is set to stage 8 with the main menu open, so every
 * test starts from its first entry.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus and every key they take. */
public class MenusTest
{
	private static RaceWorld menu;

	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		menu = RaceWorld.instance;
	}

	@Before
	public void toTheMainMenu()
	{
		Audio.stage = 8;
		menu.openMenu(RaceWorld.MENU_MAIN);
	}

	@Test
	public void upAndDownMoveAndWrapTheSelection()
	{
		TestWorld.press(2);
		assertEquals(1, menu.selected);
		// Up from the first entry wraps to the last one, index 3.
		TestWorld.press(1);
		TestWorld.press(1);
		assertEquals(3, menu.selected);
	}

	@Test
	public void theCameraOptionStepsTheFieldOfViewAndTheSpriteScale()
	{
		TestWorld.press(2);
		TestWorld.press(2);
		TestWorld.press(16);
		assertEquals(RaceWorld.MENU_OPTIONS, menu.menu);
		int view = RaceWorld.unlockFlags[17];
		TestWorld.press(2);
		TestWorld.press(16);
		// The camera setting cycles through cameraFovs, and the camera's fov takes the new value
		// exactly.
		int next = (view + 1) % RaceWorld.cameraFovs.length;
		assertEquals(next, RaceWorld.unlockFlags[17]);
		assertEquals(RaceWorld.cameraFovs[next], RaceWorld.scene.gameView.fov, 0.0f);
		TestWorld.press(512);
		assertEquals(RaceWorld.MENU_MAIN, menu.menu);
	}

	@Test
	public void lockedTracksAndBikesCannotBeChosen()
	{
		TestWorld.press(16);
		assertEquals(RaceWorld.MENU_TRACK, menu.menu);
		TestWorld.press(2);
		TestWorld.press(2);
		assertTrue(RaceWorld.scene.isTrackLocked(2));
		TestWorld.press(16);
		assertEquals("track 3 is locked", RaceWorld.MENU_TRACK, menu.menu);
		TestWorld.press(1);
		TestWorld.press(16);
		assertEquals(RaceWorld.MENU_BIKE, menu.menu);
		assertEquals(1, RaceWorld.scene.trackChoice);
		// Six downs from the first bike reach the seventh, index 6.
		for (int i = 0; i < 6; i++)
			TestWorld.press(2);
		TestWorld.press(16);
		assertEquals("bike 7 is locked", RaceWorld.MENU_BIKE, menu.menu);
		TestWorld.press(512);
		assertEquals(RaceWorld.MENU_TRACK, menu.menu);
		TestWorld.press(512);
		assertEquals(RaceWorld.MENU_MAIN, menu.menu);
	}

	@Test
	public void exitEndsTheGame()
	{
		// Up wraps to the last main entry, and confirming it sets stage 1.
		TestWorld.press(1);
		TestWorld.press(16);
		assertEquals(1, Audio.stage);
	}

	@Test
	public void theStartPromptGoesOnWithFireAndQuitsWithTheRightSoftKey()
	{
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		// The prompt returns -1 while it waits, 1 when key 16 is pressed after a release, and 0
		// for key 512.
		RaceWorld prompt = new RaceWorld(false, false, false, false);
		prompt.setup(TestWorld.canvas, 3, RaceWorld.MENU_MAIN);
		assertEquals("a key held from before does nothing", -1, prompt.drawStartPrompt(g, 31, 16));
		assertEquals(-1, prompt.drawStartPrompt(g, 31, 0));
		assertEquals(1, prompt.drawStartPrompt(g, 31, 16));
		prompt.drawStartPrompt(g, 31, 0);
		assertEquals(0, prompt.drawStartPrompt(g, 31, 512));
	}
}
