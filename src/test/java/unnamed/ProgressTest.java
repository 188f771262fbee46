/*
 * Checks the three save records through the emulator's in-memory record store, which lasts for the
 * whole JVM and is shared by every RaceScene. One test sets flags, unlock flags, lap times, round,
 * points, start order, score and two byte slices on one scene. It then saves them and checks that
 * a new scene's loadState reads each back. The other test checks that while RaceWorld.readOnly is
 * set, loading gives defaults and saving leaves the store as it was.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three records are written and read back by the next start. */
public class ProgressTest
{
	@BeforeClass
	public static void setUp()
	{
		MidpTestSupport.init();
	}

	@Test
	public void whatSaveAllWritesTheNextLoadStateReadsBack()
	{
		// In a fresh emulator the record store is empty, so nothing is saved yet.
		assertFalse(new RaceScene().hasSavedProgress());
		RaceScene first = new RaceScene();
		first.loadState();
		// With no records, loading fills defaults, with unlock flag 17 (the camera) at 1.
		assertEquals("default camera", 1, RaceWorld.unlockFlags[17]);
		first.trackFlags = 0x25;
		first.carFlags = 0x1ff;
		RaceWorld.unlockFlags[17] = 2;
		RaceScene.lapTimes[4] = 61234;
		first.roundIndex = 3;
		first.points[5] = 42;
		first.startOrder[1] = 7;
		first.totalScore = 33;
		first.primaryData = new ByteSlice("abc".getBytes(), 0, 3);
		first.secondaryData = new ByteSlice("55".getBytes(), 0, 2);
		// saveAll returns 0 when the save succeeds.
		assertEquals(0, first.saveAll());

		// Clearing the static array shows that loadState rebuilds the unlock flags from the store
		// instead of keeping the old array.
		RaceWorld.unlockFlags = null;
		RaceScene next = new RaceScene();
		next.loadState();
		assertTrue(next.hasSavedProgress());
		assertEquals(0x25, next.trackFlags);
		assertEquals(0x1ff, next.carFlags);
		assertEquals(2, RaceWorld.unlockFlags[17]);
		assertEquals(61234, RaceScene.lapTimes[4]);
		assertEquals(3, next.roundIndex);
		assertEquals(42, next.points[5]);
		assertEquals(7, next.startOrder[1]);
		assertEquals(33, next.totalScore);
		assertEquals("abc", new String(next.primaryData.bytes));
		assertEquals("55", new String(next.secondaryData.bytes));
	}

	@Test
	public void readOnlyReadsAndWritesNothing()
	{
		RaceWorld.readOnly = true;
		try
		{
			RaceScene scene = new RaceScene();
			scene.loadState();
			assertEquals(0, scene.roundIndex);
			scene.trackFlags = 0x7;
			// While read-only this save must not reach the store; the load after the finally block
			// checks that.
			scene.saveAll();
		}
		finally
		{
			RaceWorld.readOnly = false;
		}
		RaceScene scene = new RaceScene();
		scene.loadState();
		// The store holds either nothing or the other test's 0x25; 0x7 could only come from the
		// save made while read-only.
		assertNotEquals(0x7, scene.trackFlags);
	}
}
