/*
 * Holds the game's shared statics and tables, and each instance serves as one of several records
 * picked by its constructor: a HUD and menu object, a slot record, a byte buffer or a bounds box.
 * The menu part reads the key bits of each frame through pressed, which ignores keys held from
 * before and repeats a held up or down key. handleKeys passes fresh presses to back or choose.
 * These change the open menu, write choices into the static scene and set Audio.stage, which moves
 * the game to the next screen. The drawing methods paint the menus, prompts, results, loading bars
 * and race HUD each frame. They read the same static scene and race clock that the race updates.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's statics and tables, and, told apart by the constructor used: the menu and HUD
 * object (false x4), a livery slot record (RaceScene), a byte buffer (byte[], offset, length)
 * and the bounds boxes (no arguments: a circle; false x9: a box).
 */
public final class RaceWorld
{
	public static MIDlet app;
	public static Audio canvas;
	public static RaceWorld instance;
	public static RaceScene scene;
	/** The physics world that steps the registered vehicles. */
	public static ScreenBase physicsWorld;
	/** The cars of the race, by slot. */
	public static RaceState racerList;
	/** The sprite factory that makes and steps the particle pools. */
	public static Stage spriteFactory;
	public static SceneController sceneController;
	public static SpeedMeter speedMeter;
	/** The race view's renderer, which is also the race scene root. */
	public static SceneRenderer sceneRoot;
	public static Background2 background;
	public static MusicPlayer musicPlayer;
	/** The track object: edge strip, racing line and the statics of TrackData. */
	public static TrackData track = new TrackData();

	/**
	 * Seconds per frame: Particle.step multiplies it by 1000 to take it off a life kept in
	 * milliseconds.
	 */
	public static float frameTime;
	/** [0] is 1 with sound on, 0 with sound off. */
	public static int[] settings = { 0 };
	public static int language;
	/**
	 * The menu that onResourcesLoaded opens once loading ends.
	 */
	public static int startScreen = RaceWorld.MENU_MAIN;
	public static boolean readOnly;
	/**
	 * Entry 17 holds the index into cameraFovs of the chosen view, which the options menu cycles.
	 */
	public static int[] unlockFlags = new int[18];
	public static final String[] saveKeys = { "flags", "progress", "scores" };

	public static long bestLapTime, bestLap;
	/**
	 * raceClock is compared with bestLapUntil and timeLimit in the HUD; resetRace sets it to 0.
	 */
	public static long raceClock, raceStart, countdown, countdownEnd;
	/** 0 countdown, 1 racing, 2 the player has finished. */
	public static int racePhase;
	/**
	 * In career practice and qualifying (gameState 2 or 3) the HUD shows timeLimit - raceClock,
	 * held at 0 once it runs out.
	 */
	public static long timeLimit;
	public static long defaultTimeLimit = 120000;

	/** Bike id, race number and team (0 to 8); two bikes a team. */
	public static final byte[][] carTable = {
		{ 0, 46, 0 }, { 1, 33, 0 }, { 2, 65, 1 }, { 3, 24, 1 }, { 4, 3, 2 }, { 5, 7, 2 },
		{ 6, 10, 3 }, { 7, 15, 3 }, { 8, 5, 4 }, { 9, 11, 4 }, { 10, 27, 5 }, { 11, 17, 5 },
		{ 12, 56, 6 }, { 13, 66, 6 }, { 14, 4, 7 }, { 15, 21, 7 }, { 16, 6, 8 }, { 17, 50, 8 }
	};
	/** The four career penalties a quick race takes for each bike. */
	public static final int[][] presetPenalties = {
		{ 10, 20, 15, 5 }, { 15, 15, 10, 10 }, { 20, 10, 10, 15 }, { 10, 25, 5, 10 }, { 5, 20, 20, 10 },
		{ 25, 5, 10, 10 }, { 10, 10, 25, 5 }, { 15, 20, 5, 15 }, { 20, 15, 15, 5 }, { 5, 10, 20, 20 },
		{ 10, 15, 20, 10 }, { 20, 20, 5, 5 }, { 15, 5, 15, 20 }, { 5, 15, 10, 25 }, { 25, 10, 5, 15 },
		{ 10, 5, 25, 15 }, { 15, 10, 20, 5 }, { 20, 5, 15, 10 }
	};
	/**
	 * CarPhysics parameters: 0 engine scale, 2 reverse and 3 to 9 gear ratios, 10 final drive, 11
	 * square drag, 12 wheelbase, 13 wheel radius, 14 mass, 15 and 16 forward and sideways drag, 17
	 * top speed in km/h, 18 the AI's racing line speed scale, 19 half width, 20 half length.
	 */
	public static final float[][] tuning = {
		{ 1.0F, 0.0F, -0.5F, 1.0F, 1.0F, 0.8F, 0.65F, 0.55F, 0.48F, 0.42F, 1.0F, 0.1F, 2.5F, 0.3F, 200.0F,
			5.0F, 5000.0F, 160.0F, 1.0F, 0.4F, 1.0F }
	};
	/** One round per track. */
	public static final int[] roundTracks = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
	public static final long[] carModelIds = {
		47747112807795L, 58070299463123L, 68395674326850L, 78891490570805L, 88957726642452L, 99285333840530L
	};
	/** Livery images of the nine teams. */
	public static final long[] paintTextures = { 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009 };
	public static final long[] helmetTextures = { 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009 };
	public static final long[] suitTextures = { 3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009 };
	/** Per livery slot: helmet x, y, suit x, y, paint x, y in the 128 x 128 texture. */
	public static final int[][] liveryCoords = {
		{ 0, 0, 42, 0, 84, 0 }, { 0, 21, 42, 21, 84, 21 }, { 0, 42, 42, 42, 84, 42 },
		{ 0, 63, 42, 63, 84, 63 }, { 0, 84, 42, 84, 84, 84 }, { 0, 105, 42, 105, 84, 105 }
	};
	/**
	 * Indexed by unlockFlags[17]; the options menu shows the value as whole degrees.
	 */
	public static final float[] cameraFovs = { 40.0F, 50.0F, 60.0F };
	/**
	 * Line height for the menu rows, the results table and the HUD's second line.
	 */
	public static int fontHeight = Font.getDefaultFont().getHeight();
	/**
	 * Where drawLoadingTip puts its bar; setProgressPosition moves it.
	 */
	private static int progressX, progressY = 300;

	public static void setApp(MIDlet midlet)
	{
		app = midlet;
	}

	/** The team-mate of a bike: bikes come in pairs. */
	public static int partnerOf(int car)
	{
		// Flipping the lowest bit pairs 0 with 1, 4 with 5, and so on, which matches carTable,
		// where entries 2k and 2k+1 share team k.
		return car ^ 1;
	}

	/**
	 * Writes the carTable indices whose team equals group into members and returns how many there
	 * are; for group 3 it fills {6, 7} and returns 2, so members needs room for every match.
	 */
	public static int carsInGroup(int group, int[] members)
	{
		int n = 0;
		for (int i = 0; i < carTable.length; i++)
		{
			if (carTable[i][2] == group)
				members[n++] = i;
		}
		return n;
	}

	/**
	 * Puts the race back into its countdown, frees both blocked re-placement spots of RaceState
	 * and hides the HUD's best lap; instance must be set before this runs.
	 */
	public static void resetRace()
	{
		racePhase = 0;
		raceClock = 0;
		bestLap = 0;
		RaceState.frontSegment = RaceState.backSegment = -1;
		instance.hud.bestLapUntil = 0;
	}

	public static void setProgressPosition(int x, int y)
	{
		progressX = x;
		progressY = y;
	}

	// ---- bounds boxes ----
	public float m00, m10, m20, m01, m11, m21, m02, m12, m22;
	public float halfX, halfY, halfZ;
	public float posX, posY, posZ;

	/** A circle bound: posX is the radius, the centre is kept in m22 (x) and m12 (z). */
	public RaceWorld()
	{
	}

	/**
	 * The box bound: its matrix, half sizes and position all start at zero until the caller fills
	 * them.
	 */
	public RaceWorld(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h, boolean i)
	{
	}

	/**
	 * For a circle bound the centre lives in m22 (x) and m12 (z), as the no-argument constructor
	 * notes.
	 */
	public final void moveTo(float x, float z)
	{
		m22 = x;
		m12 = z;
	}

	// ---- slot record and byte buffer ----
	public int paintIndex, helmetIndex, suitIndex;
	public int offset;
	public byte[] data;
	public int dataLength;

	/**
	 * The slot record's paint, helmet and suit indices start at zero.
	 */
	public RaceWorld(RaceScene owner)
	{
	}

	/** Bytes data[offset .. offset + length - 1]. */
	public RaceWorld(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		dataLength = length;
	}

	// ---- menu and HUD ----
	public static final int MENU_MAIN = 0, MENU_OPTIONS = 1, MENU_TRACK = 2, MENU_BIKE = 3, MENU_CAREER = 4,
			MENU_ROUND = 5, MENU_RESULTS = 6, MENU_LEVEL = 7, MENU_PAUSE_RACE = 13, MENU_PAUSE_MENUS = 14;

	/**
	 * The four-boolean constructor points hud back at its own object, so instance.hud reaches the
	 * HUD fields.
	 */
	public RaceWorld hud;
	/** The HUD shows the best lap until this race clock time. */
	public long bestLapUntil;
	/**
	 * -1 means no menu is open; release and a resumed race pause both set it.
	 */
	public int menu = -1;
	public int selected;
	public int resultCode;
	/**
	 * -1 means keys held since the last menu change are ignored until they are all released.
	 */
	private int lastKeys;
	/**
	 * Frames a direction has been held since its last press or repeat.
	 */
	private int repeatFrames;
	private int keyDelay;
	private boolean career;
	private int resultPage;

	public RaceWorld(boolean a, boolean b, boolean c, boolean d)
	{
		hud = this;
	}

	public final void setup(Audio owner, int keyDelay, int firstMenu)
	{
		this.keyDelay = keyDelay;
		menu = firstMenu;
		lastKeys = -1;
	}

	public final void onResourcesLoaded()
	{
		openMenu(startScreen);
	}

	public final void release()
	{
		menu = -1;
	}

	public final void openMenu(int id)
	{
		menu = id;
		selected = 0;
		// Keys still held when the menu opens do not act in it.
		lastKeys = -1;
	}

	/** Returns the newly pressed key bits, and repeats a held direction every keyDelay frames. */
	private int pressed(int keys)
	{
		// With keys held across a menu change nothing is fresh, and keys becomes -1, so lastKeys
		// stays -1 until a frame with no keys.
		int fresh = lastKeys == -1 ? 0 : keys & ~lastKeys;
		if (lastKeys == -1 && keys != 0)
			keys = -1;
		// Only up and down (bits 1 and 2) repeat. With keyDelay 5 and down held, the press frame
		// gives 2, then repeatFrames counts 1 to 6, and the sixth frame after the press gives 2
		// again. So a held key acts every keyDelay + 1 frames.
		if (fresh == 0 && keys != -1 && (keys & 3) != 0 && (keys & lastKeys) != 0 && ++repeatFrames > keyDelay)
		{
			repeatFrames = 0;
			fresh = keys & 3;
		}
		if (fresh != 0)
			repeatFrames = 0;
		lastKeys = keys == -1 ? -1 : keys;
		return fresh;
	}

	/** 0 quit, 1 go on; -1 while no choice is made. mask holds the keys that go on. */
	public final int drawStartPrompt(Graphics g, int mask, int keys)
	{
		int fresh = pressed(keys);
		drawTitle(g, Audio.gameName);
		drawCentered(g, "Press 5 to start", Audio.screenHeight / 2);
		drawSoftKeys(g, "Start", "Exit");
		// Bit 512 is tested first, so pressing it with a go-on key in the same frame quits.
		if ((fresh & 512) != 0)
			return 0;
		if ((fresh & (mask | 256)) != 0)
			return 1;
		return -1;
	}

	/** The value for settings[0] once chosen (1 on, 0 off), else -1. */
	public final int drawSoundPrompt(Graphics g, int keys)
	{
		int fresh = pressed(keys);
		drawTitle(g, "Sound");
		drawItems(g, new String[] { "On", "Off" }, new boolean[2]);
		drawSoftKeys(g, "Select", "");
		if ((fresh & 3) != 0)
			selected ^= 1;
		if ((fresh & (16 | 256)) != 0)
		{
			// Row 0 is "On", so it maps to 1 and row 1 to 0; openMenu then clears the row and
			// makes the keys still down inert.
			int choice = selected == 0 ? 1 : 0;
			openMenu(menu);
			return choice;
		}
		return -1;
	}

	public final void drawLoading(Graphics g, int percent)
	{
		drawBar(g, 20, Audio.screenHeight - 24, Audio.screenWidth - 40, percent);
	}

	public final void drawLoadingTip(Graphics g, int tip, int percent)
	{
		g.setColor(0);
		g.fillRect(0, 0, Audio.screenWidth, Audio.screenHeight);
		g.setColor(0xffffff);
		drawCentered(g, "Loading", Audio.screenHeight / 3);
		// tip counts from 0, so 0 shows as "Tip 1 / 5".
		drawCentered(g, "Tip " + (tip + 1) + " / 5", Audio.screenHeight / 3 + fontHeight + 4);
		drawBar(g, progressX + 18, progressY, Audio.screenWidth - 2 * progressX - 36, percent);
	}

	private String[] labels()
	{
		RaceScene s = scene;
		switch (menu)
		{
		case MENU_MAIN:
			return new String[] { "Quick race", "Career", "Options", "Exit" };
		case MENU_OPTIONS:
			// Rows 0 and 1 show the current sound setting and view angle, so they change as soon
			// as choose toggles them.
			return new String[] { "Sound: " + (settings[0] == 1 ? "on" : "off"),
					"View: " + (int) cameraFovs[unlockFlags[17]], "Back" };
		case MENU_TRACK:
		{
			String[] names = new String[roundTracks.length];
			for (int i = 0; i < names.length; i++)
				names[i] = "Track " + (i + 1) + (s.isTrackLocked(i) ? " (locked)" : "");
			return names;
		}
		case MENU_BIKE:
		{
			String[] names = new String[carTable.length];
			for (int i = 0; i < names.length; i++)
				names[i] = "Bike #" + carTable[i][1] + " team " + (carTable[i][2] + 1)
						+ (s.isCarLocked(carTable[i][0]) ? " (locked)" : "");
			return names;
		}
		case MENU_LEVEL:
			return new String[] { "Easy", "Normal", "Night" };
		case MENU_CAREER:
			// "Continue" only appears with saved progress, at index 2, which choose reads as that
			// entry.
			return s.hasSavedProgress() ? new String[] { "New career", "Back", "Continue" }
					: new String[] { "New career", "Back" };
		case MENU_ROUND:
			return new String[] { "Practice", "Qualify", "Race", "Standings", "Main menu" };
		case MENU_PAUSE_RACE:
			return new String[] { "Resume", "Quit race" };
		case MENU_PAUSE_MENUS:
			return new String[] { "Resume" };
		default:
			// The results screen falls here with one row, which makes drawMenu reset selected to
			// 0.
			return new String[] { "Continue" };
		}
	}

	private boolean[] locks(String[] names)
	{
		boolean[] locked = new boolean[names.length];
		for (int i = 0; i < names.length; i++)
			locked[i] = names[i].endsWith("(locked)");
		return locked;
	}

	public final void drawMenu(Graphics g)
	{
		String[] names = labels();
		// The list can shrink between frames, as the career menu does when saved progress goes, so
		// an out-of-range row goes back to 0.
		if (selected >= names.length)
			selected = 0;
		if (menu == MENU_RESULTS)
		{
			drawResults(g);
			return;
		}
		String title;
		switch (menu)
		{
		case MENU_OPTIONS: title = "Options"; break;
		case MENU_TRACK: title = "Track"; break;
		case MENU_BIKE: title = "Bike"; break;
		case MENU_LEVEL: title = "Level"; break;
		case MENU_CAREER: title = "Career"; break;
		case MENU_ROUND: title = "Round " + (scene.roundIndex + 1) + " - track " + (roundTracks[scene.roundIndex] + 1); break;
		case MENU_PAUSE_RACE:
		case MENU_PAUSE_MENUS: title = "Paused"; break;
		default: title = Audio.gameName; break;
		}
		drawTitle(g, title);
		drawItems(g, names, locks(names));
		drawSoftKeys(g, "Select", menu == MENU_MAIN ? "" : "Back");
	}

	private void drawResults(Graphics g)
	{
		RaceScene s = scene;
		drawTitle(g, resultPage == 0 ? "Results" : "Standings");
		int y = 28;
		// Code -26 marks a standings view, so it shows no place or best-lap line.
		if (resultPage == 0 && resultCode != -26)
		{
			g.drawString("Place " + RaceScene.currentPlace + "   best lap " + time(bestLap), 8, y, Graphics.TOP | Graphics.LEFT);
			y += fontHeight + 2;
		}
		// At most 12 rows, and the table stops before the last two text lines so the soft keys
		// stay clear.
		for (int i = 0; i < 12 && y < Audio.screenHeight - 2 * fontHeight; i++, y += fontHeight)
		{
			long value = s.standings[i][1];
			// Only the low five bits of the first standings column are used as the carTable index.
			g.drawString((i + 1) + ". #" + carTable[(int) s.standings[i][0] & 31][1], 8, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(resultCode == -26 || resultPage == 1 ? String.valueOf(value) : time(value),
					Audio.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
		}
		if (s.unlockedTrack != -1 && resultPage == 0)
			g.drawString("Track " + (s.unlockedTrack + 1) + " unlocked", 8, y, Graphics.TOP | Graphics.LEFT);
		drawSoftKeys(g, "Next", "");
	}

	public final void handleKeys(int keys)
	{
		int fresh = pressed(keys);
		String[] names = labels();
		// Up wraps through the top: row 0 of 4 becomes (0 + 3) % 4 = 3.
		if ((fresh & 1) != 0)
			selected = (selected + names.length - 1) % names.length;
		if ((fresh & 2) != 0)
			selected = (selected + 1) % names.length;
		// Back is handled before select, so pressing both in one frame only goes back.
		if ((fresh & 512) != 0)
			back();
		else if ((fresh & (16 | 256)) != 0 && !locks(names)[selected])
			choose();
	}

	private void back()
	{
		switch (menu)
		{
		case MENU_OPTIONS:
		case MENU_CAREER:
		case MENU_TRACK:
			openMenu(MENU_MAIN);
			break;
		case MENU_BIKE:
			openMenu(career ? MENU_CAREER : MENU_TRACK);
			break;
		case MENU_LEVEL:
			openMenu(MENU_BIKE);
			break;
		case MENU_PAUSE_RACE:
		case MENU_PAUSE_MENUS:
			resume();
			break;
		// The main, round and results menus ignore back.
		default:
			break;
		}
	}

	private void resume()
	{
		// Stage 9 goes back to the race and closes the menu (-1); stage 8 goes back to the menus
		// and opens the main one.
		Audio.pauseState = 3;
		Audio.stage = menu == MENU_PAUSE_RACE ? 9 : 8;
		openMenu(menu == MENU_PAUSE_RACE ? -1 : MENU_MAIN);
	}

	private void choose()
	{
		RaceScene s = scene;
		switch (menu)
		{
		case MENU_MAIN:
			if (selected == 0)
			{
				career = false;
				openMenu(MENU_TRACK);
			}
			else if (selected == 1)
				openMenu(MENU_CAREER);
			else if (selected == 2)
				openMenu(MENU_OPTIONS);
			else
				Audio.stage = 1;
			break;
		case MENU_OPTIONS:
			if (selected == 0)
				settings[0] ^= 1;
			else if (selected == 1)
			{
				// Cycles 0, 1, 2, 0 and applies the new angle to the game view and sprite scale at
				// once.
				unlockFlags[17] = (unlockFlags[17] + 1) % cameraFovs.length;
				((ViewCamera) s.gameView).setFov(cameraFovs[unlockFlags[17]]);
				s.updateSpriteScale();
			}
			else
				openMenu(MENU_MAIN);
			break;
		case MENU_TRACK:
			s.trackChoice = selected;
			openMenu(MENU_BIKE);
			break;
		case MENU_BIKE:
			s.playerCarId = selected;
			openMenu(MENU_LEVEL);
			break;
		case MENU_LEVEL:
			s.difficulty = (byte) selected;
			s.loaded = false;
			// loaded is cleared before reset so the next race start loads the track again.
			s.reset(false);
			if (career)
				openMenu(MENU_ROUND);
			else
			{
				s.mode = 0;
				s.gameState = 0;
				startRace();
			}
			break;
		case MENU_CAREER:
			if (selected == 0)
			{
				career = true;
				openMenu(MENU_BIKE);
			}
			else if (selected == 1)
				openMenu(MENU_MAIN);
			else
			{
				career = true;
				s.loadState();
				// The player's bike and first base slot come from the saved start order.
				s.playerCarId = s.baseOrder[0] = s.startOrder[0];
				openMenu(MENU_ROUND);
			}
			break;
		case MENU_ROUND:
			if (selected < 3)
			{
				s.mode = 1;
				// Rows 0 to 2 (practice, qualify, race) become gameState 2 to 4; drawHud counts
				// down only for 2 and 3.
				s.gameState = (byte) (selected + 2);
				s.trackChoice = roundTracks[s.roundIndex];
				s.restoreOrder();
				startRace();
			}
			else if (selected == 3)
			{
				s.fillTotalStandings();
				resultCode = -26;
				resultPage = 1;
				// Set directly instead of through openMenu, so the row and key state carry over;
				// drawMenu clamps the row.
				menu = MENU_RESULTS;
			}
			else
				openMenu(MENU_MAIN);
			break;
		case MENU_PAUSE_RACE:
			if (selected == 0)
				resume();
			else
			{
				Audio.pauseState = 3;
				Audio.stage = 14;
				openMenu(career ? MENU_ROUND : MENU_MAIN);
			}
			break;
		case MENU_PAUSE_MENUS:
			resume();
			break;
		case MENU_RESULTS:
			// A round's results first show page 0, then the same key turns to the full standings
			// before leaving.
			if (resultCode == -26 && resultPage == 0)
			{
				s.fillTotalStandings();
				resultPage = 1;
			}
			else if (!career || s.roundComplete)
				openMenu(MENU_MAIN);
			else
				openMenu(MENU_ROUND);
			break;
		default:
			break;
		}
	}

	/**
	 * Old resources are released before the track loads and the racers are placed, and only then
	 * does stage 13 start the race screens.
	 */
	private void startRace()
	{
		RaceScene s = scene;
		s.releaseResources();
		s.loadTrack();
		s.prepareRacers();
		Audio.stage = 13;
	}

	/** Opens the results of the race just run; code tells which race it was. */
	public final void show(boolean modal, int lines, int code)
	{
		resultCode = code;
		resultPage = 0;
		// Code -26 fills the round standings before the results screen draws them.
		if (code == -26)
			scene.fillRoundStandings();
		menu = MENU_RESULTS;
		selected = 0;
		Audio.stage = 8;
	}

	/** Ends a qualifying run without results: its best lap gives the grid place. */
	public final void close()
	{
		scene.computeTimeTrialPlace();
		openMenu(MENU_ROUND);
		Audio.stage = 8;
	}

	public final void clear()
	{
		bestLapUntil = 0;
		lastKeys = -1;
	}

	public final void refresh()
	{
		lastKeys = -1;
	}

	public final void drawHud(Graphics g)
	{
		RaceScene s = scene;
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		if (racePhase == 0)
		{
			// Counts whole seconds upward: a countdown of 2500 ms shows 3, and 0 to 999 ms shows
			// 1.
			drawCentered(g, String.valueOf(countdown / 1000 + 1), Audio.screenHeight / 3);
		}
		// Entry 11 of lapCounts is held within 1 to maxLaps, so the lap shows as 1 before the
		// first crossing and never passes maxLaps.
		int lap = s.lapCounts[11] < 1 ? 1 : s.lapCounts[11] > s.maxLaps ? s.maxLaps : s.lapCounts[11];
		g.drawString("Lap " + lap + "/" + s.maxLaps, 4, 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("Pos " + (s.carsAhead + 1), Audio.screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
		long clock = s.mode == 1 && (s.gameState == 2 || s.gameState == 3) ? timeLimit - raceClock : raceClock;
		g.drawString(time(clock < 0 ? 0 : clock), Audio.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
		if (raceClock < bestLapUntil)
			drawCentered(g, "Best lap " + time(bestLap), 4 + fontHeight);
		drawSoftKeys(g, "", "Pause");
	}

	/**
	 * Minutes, seconds and hundredths: 83456 ms gives 1, 23 and 45, or "1:23.45"; 5070 ms gives
	 * "0:05.07".
	 */
	private static String time(long ms)
	{
		long cs = ms / 10 % 100;
		long s = ms / 1000 % 60;
		return ms / 60000 + (s < 10 ? ":0" : ":") + s + (cs < 10 ? ".0" : ".") + cs;
	}

	/**
	 * Fills the whole screen, so it has to come before anything else drawn for that menu.
	 */
	private static void drawTitle(Graphics g, String title)
	{
		g.setColor(0x102040);
		g.fillRect(0, 0, Audio.screenWidth, Audio.screenHeight);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		drawCentered(g, title == null ? "" : title, 6);
	}

	private void drawItems(Graphics g, String[] names, boolean[] locked)
	{
		// Rows start 70 pixels down and are fontHeight + 2 apart, with the highlight bar drawn
		// before its text.
		int y = 70;
		for (int i = 0; i < names.length; i++, y += fontHeight + 2)
		{
			if (i == selected)
			{
				g.setColor(0x3060c0);
				g.fillRect(4, y - 1, Audio.screenWidth - 8, fontHeight + 2);
			}
			g.setColor(locked[i] ? 0x808080 : 0xffffff);
			drawCentered(g, names[i], y);
		}
	}

	private static void drawSoftKeys(Graphics g, String left, String right)
	{
		g.setColor(0xffffff);
		g.drawString(left, 4, Audio.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(right, Audio.screenWidth - 4, Audio.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawCentered(Graphics g, String text, int y)
	{
		g.drawString(text, Audio.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawBar(Graphics g, int x, int y, int w, int percent)
	{
		g.setColor(0xffffff);
		g.drawRect(x, y, w, 8);
		// The percent is held to 0 to 100 inside the 8-pixel outline: w 100 at 50 fills (97 * 50)
		// / 100 = 48 pixels.
		g.fillRect(x + 2, y + 2, (w - 3) * (percent < 0 ? 0 : percent > 100 ? 100 : percent) / 100, 5);
	}
}
