/*
 * Runs a level-2 quick race past the countdown, then checks two effects of the race. The tests run
 * in name order on the shared race state. The first steps frames until child 0 of the scene root
 * stops rendering, then waits up to one second for it to come back. The second finds the particle
 * pool, waits for a live sprite, and reads its quad from the mesh positions. It then switches the
 * pool off and checks that no sprite is left alive and that the sprite's quad is all zeros.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.m3g.Mesh;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The night race: the lighting flickers and the particle pool runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NightRaceTest
{
	@BeforeClass
	public static void setUp()
	{
		TestWorld.boot();
		// Level 2 is two presses of key bit 2 in the menus; the first test checks that it became
		// difficulty 2.
		TestWorld.quickRace(2);
		TestWorld.go();
	}

	@Test
	public void a_theSceneLightingFlickers()
	{
		assertEquals(2, RaceWorld.scene.difficulty);
		boolean dark = false;
		// Up to 2000 frames; the loop stops at the first frame with child 0 hidden, so the wait
		// below starts from the dark state.
		for (int i = 0; i < 2000 && !dark; i++)
		{
			TestWorld.step();
			dark = !RaceWorld.sceneRoot.getChild(0).isRenderingEnabled();
		}
		assertTrue("lights went off", dark);
		// Bounded by one second of wall time, not by a frame count.
		long end = System.currentTimeMillis() + 1000;
		while (!RaceWorld.sceneRoot.getChild(0).isRenderingEnabled() && System.currentTimeMillis() < end)
			TestWorld.step();
		assertTrue("and on again", RaceWorld.sceneRoot.getChild(0).isRenderingEnabled());
	}

	@Test
	public void b_theParticlesSpawnStepAndHide() throws Exception
	{
		SpritePool pool = findPool();
		assertTrue(pool.active);
		int alive = 0;
		// Each frame is preceded by a 100 ms sleep, so the pool gets up to 1.5 s of real time to
		// spawn.
		for (int i = 0; i < 15 && alive == 0; i++)
		{
			Thread.sleep(100);
			TestWorld.step();
			alive = countAlive(pool);
		}
		assertTrue("spawned", alive > 0);
		short[] quad = new short[12];
		int live = firstAlive(pool);
		// Reads 4 vertices from the sprite's first one, live * 4, since each sprite owns four
		// consecutive vertices; 12 shorts means 3 values per vertex.
		positions(pool).get(live * 4, 4, quad);
		// Values 4 and 7 are the second coordinate of vertices 1 and 2; when they differ, the quad
		// has height.
		assertTrue("its quad is set", quad[4] != quad[7]);
		pool.active = false;
		for (int i = 0; i < 30; i++)
			TestWorld.step();
		assertEquals(0, countAlive(pool));
		positions(pool).get(live * 4, 4, quad);
		// A sprite that is no longer alive has all four vertices set to zero.
		assertArrayEquals("collapsed", new short[12], quad);
	}

	private static SpritePool findPool()
	{
		// The pool is child 0 of the first scene node under the root whose own child 0 is a
		// SpritePool; the result is null if there is none.
		for (int i = 0; i < RaceWorld.sceneRoot.getChildCount(); i++)
		{
			Object node = RaceWorld.sceneRoot.getChild(i);
			if (node instanceof SceneNode && ((SceneNode) node).getChildCount() > 0
					&& ((SceneNode) node).getChild(0) instanceof SpritePool)
				return (SpritePool) ((SceneNode) node).getChild(0);
		}
		return null;
	}

	private static javax.microedition.m3g.VertexArray positions(SpritePool pool)
	{
		return ((Mesh) pool.getChild(0)).getVertexBuffer().getPositions(null);
	}

	private static int countAlive(SpritePool pool)
	{
		int n = 0;
		// Counts only up to pool.count, not the whole sprites array.
		for (int i = 0; i < pool.count; i++)
			if (pool.sprites[i].alive)
				n++;
		return n;
	}

	private static int firstAlive(SpritePool pool)
	{
		for (int i = 0; i < pool.count; i++)
			if (pool.sprites[i].alive)
				return i;
		return -1;
	}
}
