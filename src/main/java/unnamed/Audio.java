/*
 * Runs the game's main canvas. A thread loop polls the resource manager each frame, advances a
 * numbered stage machine in update, draws the screen for the current stage, overlays any fade, and
 * then paces itself to just over 62 ms per frame. Key events are folded into the bit mask
 * keyState, which update passes to RaceWorld, and show or hide events pause play and music. The
 * stages run from opening resources (2) through the start and sound prompts (4, 3), world building
 * (15), intro images while loading (5, 6), menus (8, 10, 11), loading screens (13, 14, 18) and
 * camera animation (17) to the race (9). Stage 1 sets stopped, which ends run and calls quitApp on
 * the host. init must run before startThread, because update and run use the resources, random and
 * screen size that init sets, and most state is static and shared with RaceWorld.
 */
package unnamed;

import MotoGP073D.MotoGP073D_2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class Audio extends GameCanvas implements Runnable {
	/**
	 * Set in the constructor as pairs of values. The whole array goes to musicPlayer.load, and
	 * showNotify restores only element 0.
	 */
	public long[] musicIds;
	/**
	 * Milliseconds each intro image stays up, indexed like introImageIds: 4000 ms for the first
	 * image and 3000 ms for each of the rest. update measures them from stateStartTime.
	 */
	private static final long[] introDelays = { 4000, 3000, 3000, 3000 };

	/**
	 * Indices 0 to 11 hold '1' to '9', then '*', '0' and '#'.
	 */
	public int[] keyCodes = {
		'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'
	};
	/**
	 * Loaded as one batch in stage 15. It contains every introImageIds entry and both music ids in
	 * musicIds, so stage 5 can fetch intro images with getImage while the rest of the batch is
	 * still loading.
	 */
	public static final long[] levelIds = {
		-4294967295L, 20949574420L, 8336196515151L, 19671231649853L, 19854419528962L,
		19794123780137L, 19731696436681L, 774906164570409L, 777969788411613L, 773371139585444L,
		792673410828888L, 776438027342084L, 784373116180281L, 770046326807640L, 765331083602278L,
		763850126921564L, 788782563871072L, 780224719229675L, 768410066033222L, 790108803709613L,
		786115660338629L, 782069257562107L, 771889764083515L, 794668264535110L, 796614392540243L,
		899270058187991L, 960016417905081L, 891867422901058L, 895736292966520L, 896085820099965L,
		896422195227256L, 896776684052890L, 897139032799750L, 897510052004469L, 897858106191669L,
		898212056631814L, 898562811594583L, 898914788855434L, 866672672290425L, 798868366193945L,
		803954708775903L, 817720329873098L, 818573594020638L, 854146703910144L, 861859246264896L,
		819446953925310L, 869985996730607L, 871303954035799L, 872360948510190L, 873337037573715L,
		879270106508102L, 844927732779770L, 849667405393384L, 851907900927095L, 29289817031332L,
		20034382732895L, 218704142691512L, 260078479782754L, 844927732779770L, 849667405393384L,
		851907900927095L, 29110710472514L, 47747112807795L, 58070299463123L, 68395674326850L,
		78891490570805L, 88957726642452L, 99285333840530L, 36406476946764L, 36347420762199L
	};
	/**
	 * Eighteen rows of ten values each; the first value of every row is also an entry of levelIds.
	 */
	public static long[][] trackAssets = {
		{ 777969788411613L, 648302819166242L, -4294967294L, 658201973513821L, 0L, 19913576927396L,
			29168731600959L, 660456069871363L, 0L, -4294967293L },
		{ 774906164570409L, 618456428513000L, -4294967294L, 626790917090874L, 0L, 19913576927396L,
			29168731600959L, 628324330448497L, 0L, -4294967293L },
		{ 773371139585444L, 606812244376300L, -4294967294L, 616231676411615L, 0L, 19913576927396L,
			29168731600959L, 617764080516906L, 0L, -4294967293L },
		{ 792673410828888L, 728934223826984L, -4294967294L, 738834685530807L, 0L, 19913576927396L,
			29168731600959L, 740830854488478L, 0L, -4294967293L },
		{ 776438027342084L, 638719162706546L, -4294967294L, 646213743940644L, 0L, 19913576927396L,
			29168731600959L, 647747904211454L, 0L, -4294967293L },
		{ 784373116180281L, 674888182005261L, -4294967294L, 687194380144912L, 0L, 19913576927396L,
			29168731600959L, 688931999407642L, 0L, -4294967293L },
		{ 770046326807640L, 584161758869073L, -4294967294L, 594422882021094L, 0L, 19913576927396L,
			29168731600959L, 596262026098432L, 0L, -4294967293L },
		{ 763850126921564L, 544127075547371L, -4294967294L, 551500162330893L, 0L, 19913576927396L,
			29168731600959L, 552985041901354L, 0L, -4294967293L },
		{ 765331083602278L, 553707219003069L, -4294967294L, 566615046502123L, 0L, 19913576927396L,
			29168731600959L, 569697247781216L, 0L, -4294967293L },
		{ 788782563871072L, 702230134888468L, -4294967294L, 712131227357458L, 0L, 19913576927396L,
			29168731600959L, 713454307946230L, 0L, -4294967293L },
		{ 780224719229675L, 629053174079560L, -4294967294L, 636184961035929L, 0L, 19913576927396L,
			29168731600959L, 638028036260309L, 0L, -4294967293L },
		{ 768410066033222L, 570797457356060L, -4294967294L, 581662075355230L, 0L, 19913576927396L,
			29168731600959L, 583297936592956L, 0L, -4294967293L },
		{ 796614392540243L, 753562589016020L, -4294967294L, 760938398886703L, 0L, 19913576927396L,
			29168731600959L, 763191480557204L, 0L, -4294967293L },
		{ 771889764083515L, 597161546414076L, -4294967294L, 604774925573839L, 0L, 19913576927396L,
			29168731600959L, 606259110914286L, 0L, -4294967293L },
		{ 782069257562107L, 661424043582433L, -4294967294L, 671684856277756L, 0L, 19913576927396L,
			29168731600959L, 673990785532464L, 0L, -4294967293L },
		{ 786115660338629L, 689315106358881L, -4294967294L, 698734403244139L, 0L, 19913576927396L,
			29168731600959L, 701400203737670L, 0L, -4294967293L },
		{ 790108803709613L, 713771770410902L, -4294967294L, 725473028653227L, 0L, 19913576927396L,
			29168731600959L, 728038770098957L, 0L, -4294967293L },
		{ 794668264535110L, 741525705363543L, -4294967294L, 751065070335244L, 0L, 19913576927396L,
			29168731600959L, 753008273554924L, 0L, -4294967293L }
	};

	/**
	 * The owning MIDlet, set by the one-argument constructor; run calls its quitApp once the loop
	 * stops.
	 */
	public static MotoGP073D_2 host;

	public Thread thread;

	/**
	 * Returns the size saved by init, which reads 0 until init runs, unlike screenHeight(), which
	 * asks the canvas each time.
	 */
	public static final int cachedHeight()
	{
		return screenHeight;
	}

	public static final int cachedWidth()
	{
		return screenWidth;
	}

	public final int screenHeight()
	{
		return getHeight();
	}

	// Draws white text with a one pixel black outline
	private static void drawCaption(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		// x is the centre of the text.
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		// The white copy is drawn last, so it sits on top of the four black copies at the diagonal
		// offsets.
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Must run before startThread: it fixes the screen size, sizes lineBuffer to one screen row,
	 * and creates random and the ResourceManager that stage 2 opens. The cheat code property is
	 * only parsed, and a non-numeric value makes parseInt throw NumberFormatException out of init.
	 */
	public final void init(MIDlet midlet) {
		RaceScene.collectGarbage();
		Display.getDisplay(midlet);

		screenWidth = getWidth();
		screenHeight = getHeight();

		lineBuffer = new int[screenWidth];
		gameName = midlet.getAppProperty("MIDlet-Name");
		appVersion = midlet.getAppProperty("MIDlet-Version");
		midlet.getAppProperty("MIDlet-Vendor");
		midlet.getAppProperty("Rockpool-DJL");
		String cheatCode = midlet.getAppProperty("Rockpool-CheatCode");

		if(cheatCode != null) {
			Integer.parseInt(cheatCode);
		}

		random = new Random();
		resources = new ResourceManager();
	}

	/**
	 * Time in ms when the current intro image appeared; update waits until introDelays[introIndex]
	 * ms have passed since then.
	 */
	private long stateStartTime = 0;

	private void drawIntro(Graphics graphics) {
		// Draws nothing until update has loaded the first image; the background colour is the
		// bgColors entry for the current image index.
		if(introImage != null) {
			graphics.setColor(bgColors[introIndex]);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(introImage, introX, introY, 0);
			if(introIndex == 0) {
				// Captions appear only on the first intro image, and RaceWorld.language must be 0
				// to 4.
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawCaption(graphics, leadTexts[RaceWorld.language], getWidth() / 2, getHeight() / 2 + 32);
				drawCaption(graphics, captionTexts[RaceWorld.language], getWidth() / 2, getHeight() / 2 + 50);
			}
		}
	}

	/**
	 * Top-left position that centres introImage, set each time update advances introIndex.
	 */
	private int introX, introY;
	private static final int[] bgColors = { 0, 0xffffff, 0x357dd2, 0x000000 };
	private static final String[] leadTexts = {
		"Also available on",
		"EGALEMENT DISPONIBLE",
		"DISPONIBILE ANCHE PER",
		"AUCH F\u00dcR XBOX 360(TM)",
		"TAMBI\u00c9N DISPONIBLE"
	};
	private static final String[] captionTexts = {
		"XBOX 360(TM) and PC",
		"SUR XBOX 360(TM) ET PC",
		"XBOX 360(TM) E PC",
		"UND PC ERH\u00c4LTLICH",
		"PARA XBOX 360(TM) Y PC"
	};
	/**
	 * -1 before any intro image is shown; update increments it as each new image arrives, up to
	 * introImageIds.length - 1.
	 */
	private int introIndex;
	private Image introImage;

	/**
	 * run sets fadeStep to 0 when alpha reaches 0 or 255, so this is true only while a fade is
	 * still moving. Stage 15 and the pause key wait on it.
	 */
	public static boolean isFading() {
		if(fadeStep != 0) {
			return true;
		}
		return false;
	}

	public Audio(MotoGP073D_2 midlet) {
		// this() runs first, so the defaults it sets come before musicIds and the links to the
		// host.
		this();
		// Entries come in pairs, so musicIds.length / 2 = 2 is passed to the music player.
		musicIds = new long[] { 899270058187991L, 1, 960016417905081L, 1 };
		stateStartTime = 0;
		introIndex = -1;
		RaceWorld.setApp(midlet);
		host = midlet;
		RaceWorld.canvas = this;
	}

	public final void showNotify() {
		// wasShown is false on the first show and after each hide that paused. Dropping
		// screenGraphics and directGraphics makes run fetch fresh ones on its next frame.
		if(!wasShown) {
			needsRedraw = true;
			// Restores musicIds[0] only when showing again after a hide, once the resource manager
			// has left state 0.
			if(!stopped && resources != null && resources.state != 0) {
				resources.restore(musicIds[0]);
			}
			wasShown = true;
			screenGraphics = null;
			directGraphics = null;
			System.gc();
		}
		// Requests a repaint and clears keyState, so no key counts as held after the show.
		dirty = paintReady = true;
		keyState = 0;
	}

	public final void hideNotify() {
		// Once stopped is set, hide events are ignored. pauseGame runs only on the first hide
		// after a show, so repeated hides do not pause twice.
		if(!stopped) {
			if(wasShown) {
				needsRedraw = true;
				pauseGame();
				wasShown = false;
			}
			dirty = paintReady = true;
			keyState = 0;
		}
	}

	public final void pauseGame() {
		// Cancels any fade, then moves pauseState from 0 to 1 and from no other value; stage 8 or
		// 9 in update later turns 1 into 2 and opens a menu.
		resetFade();
		if(pauseState == 0) {
			pauseState = 1;
			if(RaceWorld.musicPlayer != null) {
				// Stops all music, waits 250 ms, then updates the player. Clearing soundStarted
				// makes stage 8 reload musicIds when music plays again.
				RaceWorld.musicPlayer.stopAll();

				try {
					Thread.sleep(250);
				} catch(InterruptedException ignored) {
				}

				RaceWorld.musicPlayer.update();

				soundStarted = false;
			}
		}
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public Audio() {
		// super(false) leaves GameCanvas key events unsuppressed, so keyPressed and keyReleased
		// are called.
		super(false);
		thread = null;
		stopped = false;
		renderEnabled = true;
		paintReady = true;
		wasShown = false;
		keyState = 0;
		repeatCount = 0;
		keyPending = 0;
		lastKey = 0;
		// run yields until more than this many ms have passed, so each frame takes at least 63 ms.
		frameInterval = 62;
		stage = 0;
		dirty = true;
		setFullScreenMode(true);
	}

	/**
	 * Removes the overlay at once, because run draws nothing while fadeColor is 0.
	 */
	public static void resetFade() {
		fadeStep = 0;
		fadeColor = 0;
		fadeAlpha = 0;
	}

	/**
	 * Starts transparent with a positive step. run adds the step to fadeAlpha on each painted
	 * frame until it reaches 255, and the colour then stays fully opaque until resetFade or
	 * fadeOut.
	 */
	public static void fadeIn(int step, int color) {
		fadeColor = color & 16777215;
		fadeAlpha = 0;
		fadeStep = step;
	}

	/**
	 * Starts opaque and lowers alpha by step on each painted frame, and run clears fadeColor at 0.
	 * With step 32 alpha goes 255, 223, ..., 31, then -1 clamps to 0 on the eighth frame.
	 */
	public static void fadeOut(int step, int color) {
		fadeColor = color | -16777216;
		fadeAlpha = 255;
		fadeStep = -step;
	}

	/**
	 * Converts the last measured frame time to seconds, clamped to 0.04 to 0.25, and returns 0.09
	 * before any frame has been measured. For example, a frameDelta of 63 gives 0.063 and 300
	 * gives 0.25.
	 */
	public static final float frameSeconds() {
		if(Audio.frameDelta != 0L) {
			float seconds = (float) Audio.frameDelta / 1000.0F;
			return !(seconds < 0.04F) ? (!(seconds > 0.25F) ? seconds : 0.25F) : 0.04F;
		}

		return 0.09F;
	}

	/**
	 * Only types 0 and 2 yield an object; any other type, including 1, returns null.
	 */
	public final Particle createObject(int type) {
		switch(type) {
		case 0:
			return new PrimaryResource();
		case 2:
			return new SecondaryResource();
		default:
			return null;
		}
	}

	/**
	 * Counts repeats without touching keyState.
	 */
	public void keyRepeated(int keyCode) {
		++repeatCount;
		if(repeatCount > 2147483647) {
			repeatCount = 2147483647;
		}

		dirty = true;
	}

	public void keyReleased(int keyCode) {
		lastKey = keyCode;
		// Clears the bits of the released key from keyState
		mapping: {
			int current;
			int mask;
			// Each key clears exactly the bits that keyPressed set for it, for example 65023
			// clears 512 for -7 and 65530 clears 1 and 4 for keyCodes[0]. A bit shared with
			// another held key is cleared too, and an unlisted code leaves keyState unchanged.
			if(lastKey != keyCodes[4] && lastKey != -5) {
				if(lastKey != keyCodes[9]) {
					if(lastKey != keyCodes[10]) {
						if(lastKey != keyCodes[11]) {
							if(lastKey != keyCodes[1] && lastKey != -1) {
								if(lastKey != keyCodes[7] && lastKey != -2) {
									if(lastKey != keyCodes[3] && lastKey != -3) {
										if(lastKey != keyCodes[5] && lastKey != -4) {
											if(lastKey != keyCodes[0]) {
												if(lastKey != keyCodes[2]) {
													if(lastKey != keyCodes[6]) {
														if(lastKey != keyCodes[8]) {
															if(lastKey != -6) {
																if(lastKey != -7) {
																	break mapping;
																}
																mask = 65023;
																current = keyState;
															} else {
																mask = 65279;
																current = keyState;
															}
														} else {
															current = keyState;
															mask = 65525;
														}
													} else {
														current = keyState;
														mask = 65529;
													}
												} else {
													mask = 65526;
													current = keyState;
												}
											} else {
												mask = 65530;
												current = keyState;
											}
										} else {
											current = keyState;
											mask = 65527;
										}
									} else {
										current = keyState;
										mask = 65531;
									}
								} else {
									current = keyState;
									mask = 65533;
								}
							} else {
								current = keyState;
								mask = 65534;
							}
						} else {
							mask = 65407;
							current = keyState;
						}
					} else {
						current = keyState;
						mask = 65471;
					}
				} else {
					current = keyState;
					mask = 65503;
				}
			} else {
				mask = 65519;
				current = keyState;
			}

			// The masks are 16 bits wide, so this AND also clears anything above 0xFFFF, a range
			// keyPressed never sets.
			keyState = current & mask;
		}

		// Once no key is held, the repeat count and the pending flag reset.
		lastKey = 0;
		if(keyState == 0) {
			repeatCount = 0;
			keyPending = 0;
		}

		dirty = true;
	}

	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		// The game action is not used; the mapping below works on raw key codes.
		getGameAction(keyCode);
		// Sets the bits of the pressed key in keyState; diagonals set two directions
		mapping: {
			int newState;
			// Bits 1 and 2 form one opposite pair and 4 and 8 another. 16 is keyCodes[4] or -5, 32
			// is '*', 64 is '0', 128 is '#', 256 is -6, and 512 is -7, which update treats as
			// pause. Pressing a direction first clears its opposite, so keyCodes[0] clears 2 and 8
			// and then sets 1 and 4.
			if(lastKey != keyCodes[4] && lastKey != -5) {
				if(lastKey != keyCodes[9]) {
					if(lastKey != keyCodes[10]) {
						if(lastKey != keyCodes[11]) {
							if(lastKey != keyCodes[1] && lastKey != -1) {
								if(lastKey != keyCodes[7] && lastKey != -2) {
									if(lastKey != keyCodes[3] && lastKey != -3) {
										if(lastKey != keyCodes[5] && lastKey != -4) {
											if(lastKey != keyCodes[0]) {
												if(lastKey != keyCodes[2]) {
													if(lastKey != keyCodes[6]) {
														if(lastKey != keyCodes[8]) {
															if(lastKey != -6) {
																if(lastKey != -7) {
																	break mapping;
																}
																newState = 512;
															} else {
																newState = 256;
															}
														} else {
															keyState &= 65530;
															keyState |= 10;
															newState = keyState;
														}
													} else {
														keyState &= 65526;
														keyState |= 6;
														newState = keyState;
													}
												} else {
													keyState &= 65529;
													keyState |= 9;
													newState = keyState;
												}
											} else {
												keyState &= 65525;
												keyState |= 5;
												newState = keyState;
											}
										} else {
											keyState &= 65531;
											keyState |= 8;
											newState = keyState;
										}
									} else {
										keyState &= 65527;
										keyState |= 4;
										newState = keyState;
									}
								} else {
									keyState &= 65534;
									keyState |= 2;
									newState = keyState;
								}
							} else {
								keyState &= 65533;
								keyState |= 1;
								newState = keyState;
							}
						} else {
							newState = keyState | 128;
						}
					} else {
						newState = keyState | 64;
					}
				} else {
					newState = keyState | 32;
				}
			} else {
				newState = keyState | 16;
			}

			keyState = newState;
		}

		++repeatCount;
		if(repeatCount > 2147483647) {
			repeatCount = 2147483647;
		}

		// Stays 1 until keyReleased finds no key held.
		keyPending = 1;
		dirty = true;
	}

	/**
	 * Runs one simulation step of RaceWorld.frameTime seconds. Key bit 512 pauses only when no
	 * fade is running; it switches to stage 10 and opens menu 13, but the step still completes.
	 */
	private void updateInput() {
		if((keyState & 512) == 512 && !isFading()) {
			pauseGame();
			stage = 10;
			RaceWorld.instance.openMenu(13);
		}

		RaceWorld.physicsWorld.update(RaceWorld.frameTime);
		RaceWorld.racerList.update();
		RaceWorld.spriteFactory.update();
		RaceWorld.sceneController.updateCameras();
		RaceWorld.scene.update();
	}

	public final void unloadAll() {
		// Stage 1 makes the next update set stopped, and renderEnabled false stops drawing until
		// then.
		stage = 1;
		renderEnabled = false;
		thread = null;
		if(RaceWorld.musicPlayer != null) {
			RaceWorld.musicPlayer.release();
			RaceWorld.musicPlayer = null;
		}

		if(RaceWorld.instance != null) {
			RaceWorld.instance.release();
			RaceWorld.instance = null;
		}

		if(resources != null) {
			resources.unloadGroup(1);
			resources.unloadGroup(0);
		}

		if(RaceWorld.scene != null) {
			RaceWorld.scene.destroy();
			RaceWorld.scene = null;
		}

		// The world objects exist only after stage 15 has set resourcesLoaded.
		if(resourcesLoaded) {
			RaceWorld.physicsWorld.release();
			RaceWorld.physicsWorld = null;
			RaceWorld.speedMeter = null;
			RaceWorld.racerList.release();
			RaceWorld.racerList = null;
			RaceWorld.spriteFactory.release();
			RaceWorld.spriteFactory = null;
			RaceWorld.sceneController.onDestroy();
			RaceWorld.sceneController = null;
			RaceWorld.sceneRoot = null;
			RaceWorld.background.release();
			RaceWorld.background = null;
			camera = null;
			resourcesLoaded = false;
		}

		if(resources != null) {
			resources.close();
		}

		resources = null;

		RaceScene.collectGarbage();
	}

	public final void update() {
		// Taken once per update; stage 9 halves it for its two steps.
		RaceWorld.frameTime = frameSeconds();
		if(RaceWorld.musicPlayer != null) {
			// A pauseState of 3 returns to running, and music resumes only if settings[0], chosen
			// at the sound prompt, is 1.
			if(pauseState == 3) {
				pauseState = 0;
				if(RaceWorld.settings[0] == 1) {
					RaceWorld.musicPlayer.resume();
				}
			}

			RaceWorld.musicPlayer.update();
		}

		switch(stage) {
		case 0:
			stage = 2;
			return;
		case 1:
			// Stage 1 saves the scene and sets stopped, which ends run on its next pass and calls
			// host.quitApp.
			if(RaceWorld.scene != null) {
				RaceWorld.scene.saveAll();
			}

			stopped = true;
			return;

		case 2:
			// Stage 2 runs once. It opens the resource store, registers handlers at 2 to 4, builds
			// the scene, RaceWorld and music player, queues the menu sprites, and starts a 32-step
			// white fadeOut on the way to the start prompt in stage 4.
			resources.open(223715, 768, 39090, "motogp");
			resources.setSlotCount(5);

			VisibleSetRefresher visibleSet = new VisibleSetRefresher();
			OptionsScene options = new OptionsScene();
			ButtonHintPainter livery = new ButtonHintPainter();
			resources.register(2, visibleSet);
			resources.register(3, options);
			resources.register(4, livery);
			RaceWorld.scene = new RaceScene();
			RaceWorld.scene.loadState();
			RaceWorld.instance = new RaceWorld(false, false, false, false);
			RaceWorld.instance.setup(this, 3, RaceWorld.startScreen);
			RaceWorld.musicPlayer = new MusicPlayer();
			RaceWorld.musicPlayer.init(resources, musicIds.length / 2);

			resources.load(menuSpriteIds);

			renderEnabled = true;

			stage = 4;
			RaceScene.collectGarbage();
			fadeOut(32, 16777215);
			return;
		case 5:
			// While the level batch is loading, intro images rotate. update returns until the
			// current image's delay has passed, and stops once the last image is up. A null image
			// is not loaded yet, so the same check repeats next frame.
			if(resources.state != 2) {
				if(introIndex != -1 && System.currentTimeMillis() <= stateStartTime + introDelays[introIndex]
						|| introIndex + 1 >= introImageIds.length) {
					return;
				}
				introImage = resources.getImage(introImageIds[introIndex + 1]);
				if(introImage == null) {
					return;
				}
				// Leaves the switch for the code at the end, which advances introIndex.
				break;
			}
			// Reached once the resources report state 2. Level setup and music loading run a
			// single time, and any intro images left play out in stage 6.
			RaceWorld.instance.onResourcesLoaded();
			RaceWorld.scene.loadModels();
			RaceWorld.musicPlayer.load(musicIds);
			RaceScene.collectGarbage();
			stage = 6;
			return;
		case 6:
			// Shows the remaining intro images with the same timing; after the last delay it frees
			// them and calls startTransition(8).
			if(introIndex != -1 && System.currentTimeMillis() <= stateStartTime + introDelays[introIndex]) {
				return;
			}
			if(introIndex + 1 != introImageIds.length) {
				introImage = resources.getImage(introImageIds[introIndex + 1]);
				if(introImage != null) {
					break;
				}
				return;
			}
			resources.unload(introImageIds);
			introImage = null;
			RaceScene.collectGarbage();
			RaceWorld.scene.startTransition(8);
			return;
		case 8:
			// A pause from pauseGame is picked up here: pauseState goes to 2 and menu 14 opens in
			// stage 11.
			if(pauseState == 1) {
				pauseState = 2;
				stage = 11;
				RaceWorld.instance.openMenu(14);
			}

			// With sound on and not paused, musicIds is loaded once after each pause and track 0
			// restarts whenever it is not playing. With sound off, a playing track 0 is stopped.
			// Keys reach the menu either way.
			if(RaceWorld.settings[0] == 1) {
				if(pauseState == 0) {
					if(!soundStarted && RaceWorld.musicPlayer.initialized) {
						RaceWorld.musicPlayer.load(musicIds);
						RaceWorld.musicPlayer.update();
						soundStarted = true;
					}

					if(!RaceWorld.musicPlayer.isPlaying(0)) {
						RaceWorld.musicPlayer.play(0, 25, -1);
					}
				}

				RaceWorld.instance.handleKeys(keyState);
				return;
			} else if(RaceWorld.settings[0] == 0 && RaceWorld.musicPlayer.isPlaying(0)) {
				RaceWorld.musicPlayer.stop(0);
			}

			RaceWorld.instance.handleKeys(keyState);
			return;
		case 9:
			if(pauseState == 1) {
				stage = 10;
				pauseState = 2;
				RaceWorld.instance.openMenu(13);
			}

			// Runs two steps at half the frame time, so a 0.25 s frame becomes two 0.125 s steps.
			// The second step is skipped if the first left stage 9, as a pause does.
			RaceWorld.frameTime /= 2.0F;
			updateInput();
			if(stage == 9) {
				updateInput();
				return;
			}
			return;
		case 10:
		case 11:
			RaceWorld.instance.handleKeys(keyState);
			return;
		case 13:
			// Waits for the resources and picks tips once while waiting; when loading is done the
			// speed meter starts and stage 18 takes over.
			if(resources.state == 2) {
				RaceWorld.speedMeter.start();
				RaceScene.collectGarbage();
				stage = 18;
				return;
			} else {
				if(firstTip == -1) {
					firstTip = random.nextInt(5);
					secondTip = random.nextInt(5);
					// Picks two different tip indices in 0 to 4. On a clash secondTip moves up one
					// and wraps, so 4 and 4 become 4 and 0.
					if(firstTip == secondTip) {
						++secondTip;
						if(secondTip >= 5) {
							secondTip = 0;
							return;
						}

						return;
					}
				}

				return;
			}
		case 14:
			// Waits for the resources, then returns to the menu with a white fadeOut of step 16,
			// which takes 16 frames.
			if(resources.state == 2) {
				stage = 8;
				RaceScene.collectGarbage();
				fadeOut(16, 16777215);
				return;
			}
			return;
		case 15:
			// Waits for any fade to end, then builds the world objects and sets resourcesLoaded so
			// that unloadAll will release them. It then queues levelIds and moves to stage 5.
			if(!isFading()) {
				resetFade();
				RaceWorld.background = new Background2();
				RaceWorld.background.setViewport(0, 0, screenWidth, screenHeight);
				RaceWorld.sceneRoot = new SceneRenderer();
				RaceWorld.sceneController = new SceneController();
				RaceWorld.sceneController.onCreate();
				RaceWorld.spriteFactory = new Stage();
				RaceWorld.spriteFactory.init(32, 16);
				RaceWorld.racerList = new RaceState();
				RaceWorld.racerList.init(13, 32);
				RaceWorld.speedMeter = new SpeedMeter();
				RaceWorld.physicsWorld = new ScreenBase(false);
				RaceWorld.physicsWorld.attach(this);
				RaceWorld.scene.create();
				// The second argument is the aspect ratio, for example 240 / 320 = 0.75.
				camera = new Vehicle(90.0F, (float) screenWidth / (float) screenHeight, 0.1F, 20.0F);
				resourcesLoaded = true;
				resources.load(levelIds);
				dirty = true;
				stage = 5;
				return;
			}

			return;
		case 17:
			// Animates until animateCamera returns false, then takes the next stage from the scene
			// and runs that stage's update in the same frame.
			if(!RaceWorld.scene.animateCamera()) {
				stage = RaceWorld.scene.takePendingAction();
				update();
				return;
			}
			return;
		case 18:
			// Counts the speed meter down one per frame, then calls loadStep each frame until
			// loadProgress reaches 100. It then clears the tips so the next load picks new ones.
			if(RaceWorld.speedMeter.getRemaining() <= 0) {
				if(RaceWorld.scene.loadProgress() >= 100) {
					secondTip = firstTip = -1;
					RaceWorld.scene.startTransition(9);
					return;
				}

				RaceWorld.scene.loadStep();
				return;
			}

			RaceWorld.speedMeter.advance(1);
			return;
		default:
			return;
		}

		// A new intro image has been loaded: centre it and restart its timer
		introIndex++;
		// Integer centring: a 200-pixel-wide image on a 240-pixel screen gives x = 20.
		introX = (getWidth() - introImage.getWidth()) / 2;
		introY = (getHeight() - introImage.getHeight()) / 2;
		stateStartTime = System.currentTimeMillis();
	}

	public final void run() {
		while(true) {
			// The outer loop catches any Exception from a frame and starts the next frame, so only
			// stopped ends the thread.
			try {
				while(true) {
					frameStart = System.currentTimeMillis();
					++frameCount;
					if(stopped) {
						break;
					}

					// A poll result of -1 closes the resources and moves to stage 12, for which
					// update takes its default case.
					if(resources != null && resources.poll() == -1) {
						resources.close();
						RaceScene.collectGarbage();
						stage = 12;
					}

					update();
					if(renderEnabled) {
						// Fetched lazily, and fetched again after showNotify drops them.
						if(screenGraphics == null) {
							screenGraphics = getGraphics();
						}

						if(directGraphics == null) {
							directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
						}

						// paintReady is false only while this block draws; showNotify and
						// hideNotify also set it back to true.
						if(Audio.paintReady) {
							Audio.paintReady = false;
							Graphics graphics = Audio.screenGraphics;

							int value;
							Image image;
							switch(stage) {
							case 3:
								// drawSoundPrompt returns a negative value until the player
								// chooses. The choice goes into settings[0], where later stages
								// treat 1 as music on and 0 as off.
								value = RaceWorld.instance.drawSoundPrompt(graphics, keyState);
								image = resources.getImage(885241305542698L);
								if(image != null) {
									// The shift binds after the subtraction, so the x is
									// (screenWidth - width) / 2, which centres the image 10 pixels
									// from the top.
									graphics.drawImage(image, screenWidth - image.getWidth() >> 1, 10, 0);
								}

								if(value >= 0) {
									RaceWorld.settings[0] = value;
									stage = 15;
									resources.unload(menuSpriteIds);
									graphics.setColor(-1);
									graphics.fillRect(0, 0, 240, 320);
								}
								break;
							case 4:
								// A result of 0 leads to stage 1 and exit, 1 leads to the sound
								// prompt in stage 3, and any other value keeps waiting.
								switch(RaceWorld.instance.drawStartPrompt(graphics, 31, keyState)) {
								case 0:
									stage = 1;
									break;
								case 1:
									ResourceManager.configure(299, 183, 208, 298);
									stage = 3;
									dirty = true;
									break;
								default:
									break;
								}

								image = resources.getImage(885241305542698L);
								if(image != null) {
									graphics.drawImage(image, screenWidth - image.getWidth() >> 1, 10, 0);
								}
								break;
							case 5:
								drawIntro(graphics);
								RaceWorld.instance.drawLoading(graphics, resources.getProgress());
								break;
							case 6:
								drawIntro(graphics);
								break;
							case 8:
							case 10:
							case 11:
								RaceWorld.instance.drawMenu(graphics);
								break;
							case 9:
								RaceWorld.background.draw(graphics, RaceWorld.sceneRoot);
								RaceWorld.instance.drawHud(graphics);
								break;
							case 13:
								// Stage 13 shows half the resource progress, and stage 18
								// continues from 50.
								RaceWorld.instance.drawLoadingTip(graphics, firstTip, resources.getProgress() / 2);
								break;
							case 14:
								RaceWorld.instance.drawLoading(graphics, resources.getProgress());
								break;
							case 17:
								RaceWorld.scene.render(graphics);
								break;
							case 18:
								// The bar starts at 50, adds up to 25 for the meter countdown and
								// adds a quarter of loadProgress. For example, total 40, remaining
								// 10 and loadProgress 20 give 50 + 18 + 5 = 73.
								value = 50 + (int) ((float) (RaceWorld.speedMeter.total - RaceWorld.speedMeter.getRemaining())
										/ RaceWorld.speedMeter.total * 25.0F)
										+ (int) (RaceWorld.scene.loadProgress() * 0.25F);
								RaceWorld.instance.drawLoadingTip(graphics, secondTip, value);
								break;
							default:
								break;
							}

							graphics = Audio.screenGraphics;
							// Alpha moves by fadeStep once per painted frame and is clamped at 0
							// or 255, where fadeStep drops to 0 and isFading turns false. Only the
							// downward end also clears the colour.
							if(Audio.fadeStep != 0) {
								if(Audio.fadeStep <= 0) {
									Audio.fadeAlpha += Audio.fadeStep;
									if(Audio.fadeAlpha <= 0) {
										Audio.fadeAlpha = 0;
										Audio.fadeStep = 0;
										Audio.fadeColor = 0;
									}
								} else {
									Audio.fadeAlpha += Audio.fadeStep;
									if(Audio.fadeAlpha >= 255) {
										Audio.fadeAlpha = 255;
										Audio.fadeStep = 0;
									}
								}

								Audio.dirty = true;
							}

							// Overlay the fade colour one screen line at a time
							Audio.fadeColor = Audio.fadeColor & 16777215 | Audio.fadeAlpha << 24;
							if(Audio.fadeColor != 0) {
								for(value = 0; value < screenWidth; ++value) {
									lineBuffer[value] = Audio.fadeColor;
								}

								for(value = 0; value < screenHeight; ++value) {
									graphics.drawRGB(lineBuffer, 0, 0, 0, value, screenWidth, 1, true);
								}
							}

							Audio.paintReady = true;
						}

						flushGraphics();
					}

					// Yields until more than frameInterval ms have passed since frameStart;
					// frameDelta then feeds frameSeconds for the next update.
					do {
						Thread.yield();
					} while(System.currentTimeMillis() - frameStart <= frameInterval);
					frameDelta = System.currentTimeMillis() - frameStart;
				}

				// Reached only after stopped is set.
				host.quitApp();
				return;
			} catch(Exception ignored) {
			}
		}
	}

	/**
	 * Queued in stage 2 and unloaded after the sound prompt; the second entry is the image drawn
	 * at the top of stages 3 and 4.
	 */
	private static final long[] menuSpriteIds = { -4294967296L, 885241305542698L, 889440214699834L };

	/**
	 * Shown in this order; the indexes line up with introDelays and bgColors, and only index 0
	 * gets captions.
	 */
	private static final long[] introImageIds = { 19671231649853L, 19731696436681L, 19794123780137L, 19854419528962L };

	/**
	 * One screen row of fade colour, sized to screenWidth by init.
	 */
	public static int[] lineBuffer;
	public static int screenWidth, screenHeight;
	public static int fadeStep, fadeAlpha, fadeColor;
	/**
	 * Bit mask of held keys built by keyPressed and keyReleased; only the low 16 bits are ever
	 * set.
	 */
	public static int keyState;
	public static int repeatCount;
	public static int keyPending;
	public static int lastKey;
	public static int stage;

	public static boolean needsRedraw;
	public static boolean wasShown;
	/**
	 * 0 means running, 1 paused by pauseGame, and 2 once update has opened the pause menu; update
	 * turns 3 back into 0.
	 */
	public static int pauseState;

	public static String gameName;
	public static String appVersion;

	/**
	 * Whether musicIds has been loaded into the player since the last pause.
	 */
	private static boolean soundStarted;

	public static boolean renderEnabled;
	public static boolean stopped;
	public static boolean paintReady;
	public static long frameStart;
	public static long frameCount;
	public static long frameDelta;
	public static long frameInterval;
	public static boolean dirty;

	public static boolean resourcesLoaded;

	public static Vehicle camera;

	/** The sky model of the race, which takes the track's sky texture. */
	public static SceneNode skyBox = new SceneNode();

	public static Random random;

	public static DirectGraphics directGraphics;
	private static Graphics screenGraphics;

	/**
	 * -1 until stage 13 picks a tip. firstTip is drawn in stage 13 and secondTip in stage 18.
	 */
	private static int firstTip = -1;
	private static int secondTip = -1;

	/**
	 * Created by init, opened in stage 2, and closed by unloadAll or after a poll result of -1.
	 */
	public static ResourceManager resources = null;
}
