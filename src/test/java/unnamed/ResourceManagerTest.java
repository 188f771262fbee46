/*
 * Tests the loader on its own, with a new ResourceManager for each test opened on a test archive
 * with five slots. Each slot's refresher records the last id it was given. A list of ids is queued
 * with load(long[]), then poll loads one id per call, and flush is used to finish a queued list in
 * one go. A marker value, MARKER plus a slot number, hands the id before it to that slot's
 * refresher. Other tests check group unloading, model copies, byte buffers and slices, and the
 * fatal result. The last test swaps the game's Audio.resources for this manager so the real
 * visibility refresher can run, then restores it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loader's rules: markers, one id a frame, groups, kinds and the fatal error. */
public class ResourceManagerTest
{
	/**
	 * MARKER plus a slot number is the marker for that slot, as the lists below use it.
	 */
	private static final long MARKER = -4294967296L;
	private ResourceManager manager;
	private long[] refreshed;

	@BeforeClass
	public static void emulator()
	{
		MidpTestSupport.init();
	}

	@Before
	public void open()
	{
		manager = new ResourceManager();
		manager.open(1, 2, 3, "testarchive");
		// Slots 0 to 4 each get a refresher that records the id it is handed.
		manager.setSlotCount(5);
		refreshed = new long[5];
		for (int slot = 0; slot < 5; slot++)
		{
			final int n = slot;
			manager.register(slot, new Refresher()
			{
				public void refresh(long id)
				{
					refreshed[n] = id;
				}
			});
		}
	}

	@Test
	public void idsLoadOneAFrameWithProgressAndMarkersHandTheIdBeforeThemToTheirSlot()
	{
		assertEquals(2, manager.state);
		// Real ids 11 and 12 plus a 0; MARKER+1 at the head has no id before it, and MARKER+3
		// hands 12 to slot 3.
		manager.load(new long[] { MARKER + 1, 11, 12, MARKER + 3, 0L, MARKER + 4 });
		assertEquals(1, manager.state);
		assertEquals(0, manager.getProgress());
		// The first poll loads only 11 and returns 1, so progress is one of two ids, 50.
		assertEquals(1, manager.poll());
		assertNotNull(manager.getImage(11));
		assertNull("not yet", manager.findGroup(12));
		assertEquals(50, manager.getProgress());
		assertEquals(0L, refreshed[3]);
		manager.poll();
		assertEquals(12L, refreshed[3]);
		assertEquals("a marker after 0 tags nothing", 0L, refreshed[4]);
		assertEquals(2, manager.state);
		assertEquals(100, manager.getProgress());
		assertEquals(2, manager.loadedIds.length);
	}

	@Test
	public void unloadGroupDropsOnlyTheListsOfThatGroup()
	{
		manager.load(new long[] { MARKER + 1, 11 });
		// The list headed by MARKER+1 is the one that unloadGroup(1) drops; the list headed by
		// MARKER, with 12, stays.
		manager.load(new long[] { MARKER, 12 });
		manager.flush();
		manager.unloadGroup(1);
		assertNull(manager.getImage(11));
		assertNotNull(manager.findGroup(12));
		assertEquals(1, manager.loadedIds.length);
	}

	@Test
	public void modelsAreFreshCopiesOrOneSharedInstance()
	{
		manager.load(new long[] { 12 });
		manager.flush();
		// loadGroup makes a new parentless copy on each call, while findGroup returns the one kept
		// instance.
		Group a = manager.loadGroup(12), b = manager.loadGroup(12);
		assertNotSame(a, b);
		assertNull(a.getParent());
		assertTrue(a.getChild(0) instanceof Mesh);
		assertSame(manager.findGroup(12), manager.findGroup(12));
	}

	@Test
	public void bytesComeAsABufferAndSlicesFromTheArchive()
	{
		manager.load(new long[] { 13, 14, 15 });
		manager.flush();
		RaceWorld records = manager.load(13);
		// Record 13 is 84 bytes, and the float at offset 7 reads 1.0.
		assertEquals(84, records.dataLength);
		assertEquals(1.0f, RaceScene.readFloat(records, 7), 0.0f);
		RaceWorld clip = manager.load(14);
		assertEquals("RIFF", new String(clip.data, 0, 4));
		// Clip 14 is a WAV file: a 44-byte header plus 80 bytes of samples.
		assertEquals(44 + 80, clip.dataLength);
		assertEquals(0, manager.load(15).dataLength);
		assertEquals("xy", new String(ResourceManager.byteSlices[2].bytes));
	}

	@Test
	public void anIdMissingFromTheArchiveIsFatal()
	{
		manager.load(new long[] { 99 });
		// -1 is the fatal result, which TestWorld.step turns into an exception.
		assertEquals(-1, manager.poll());
	}

	@Test
	public void theVisibilityRecordsSetTheSortedSectionsOnce()
	{
		ResourceManager game = Audio.resources;
		Audio.resources = manager;
		TrackData.sectionIds = new long[] { 101, 102, 103 };
		try
		{
			// Slot 2 gets the real visibility refresher while Audio.resources points at this
			// manager.
			manager.register(2, new VisibleSetRefresher());
			// MARKER+2 hands record 13 to that refresher, which keeps sections 101 and 103 of the
			// three.
			manager.load(new long[] { 13, MARKER + 2 });
			manager.flush();
		}
		finally
		{
			Audio.resources = game;
		}
		assertArrayEquals(new long[] { 101, 103 }, manager.visibleIds);
	}
}
