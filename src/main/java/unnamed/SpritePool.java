/*
 * Keeps count billboard particles in one mesh of count quads, four vertices each, joined into a
 * single triangle strip. populate must run before update, which reads each Particle's alive flag.
 * Each update aligns the group to the camera. Once the randomised interval has passed, it
 * activates at most one dead particle, searching from the slot after the last spawn and then from
 * the start. It then steps every live particle. setSpriteBounds and hideSprite rewrite a single
 * quad in the shared vertex buffer.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/** Pool of billboard sprites that share a single triangle-strip mesh.
 *  Particles are spawned with a base interval +/- jitter and reuse dead slots;
 *  the group is aligned to the camera on each update. */
public final class SpritePool extends SpriteMesh
{
    public Particle[] sprites;
    public long baseInterval;
    public long spawnJitter;
    public CarMaterial material;
    public int count;
    /**
     * update spawns only while true; live particles keep stepping when it is false.
     */
    public boolean active = false;

    /**
     * Not updated when no dead slot is found, so the search repeats on every later update.
     */
    private long lastSpawnTime;
    private long spawnInterval;
    /**
     * Slot after the last spawn, where the next search starts.
     */
    private int nextIndex;

    /**
     * x, y, z shorts, 12 per sprite; entries 0 to 11 also serve as scratch for single-quad writes.
     */
    private short[] vertices;
    private byte[] texCoords;
    private float[] position;
    private float scale;
    private float halfSize;
    private int[] indices;

    public SpritePool(int amount, CarMaterial mat, byte u1, byte v1, byte u2, byte v2, long interval, long jitter)
    {
        super(amount * 4);
        this.baseInterval = interval;
        this.spawnJitter = jitter;
        nextIndex = 0;
        count = amount;
        sprites = new Particle[count];
        material = mat;
        halfSize = 0.5f;
        position = new float[3];
        scale = 1.0f;

        vertices = new short[count * 12];

        for (int v = 0; v < count * 12; v += 12)
        {
            // (short)(±0.5) truncates to 0, so every quad starts collapsed at the origin until
            // setSpriteBounds sizes it.
            vertices[v] = (short) (-halfSize * scale);
            vertices[v + 1] = (short) (-halfSize * scale);
            vertices[v + 2] = 0;

            vertices[v + 3] = (short) (halfSize * scale);
            vertices[v + 4] = (short) (-halfSize * scale);
            vertices[v + 5] = 0;

            vertices[v + 6] = (short) (-halfSize * scale);
            vertices[v + 7] = (short) (halfSize * scale);
            vertices[v + 8] = 0;

            vertices[v + 9] = (short) (halfSize * scale);
            vertices[v + 10] = (short) (halfSize * scale);
            vertices[v + 11] = 0;
        }

        indices = new int[count * 6];

        int i = 0, j = 0;
        while (j < count * 6)
        {
            // Each quad adds i..i+3, then repeats i+3 and the next quad's first vertex; the
            // resulting degenerate triangles chain all quads, e.g. 0 1 2 3 3 4 4 5 6 7 7 8.
            indices[j] = i;
            indices[j + 1] = i + 1;
            indices[j + 2] = i + 2;
            indices[j + 3] = i + 3;
            indices[j + 4] = i + 3;
            indices[j + 5] = i + 4;

            j = j + 6;
            i = i + 4;
        }

        // The last quad's link entry would be count*4, past the final vertex, so it is set to 0.
        indices[indices.length - 1] = 0;

        configure(true, position, scale, false, null, 0.0078125f);

        setPositions(vertices, 0, count * 4);
        // One strip of length count*6.
        setIndices(indices, new int[] { indices.length });

        // All-zero coordinates select the full 0 to 127 range.
        if (u1 == 0 && u2 == 0 && v1 == 0 && v2 == 0)
        {
            u2 = 127;
            v2 = 127;
        }

        texCoords = new byte[8 * count];
        for (int k = 0; k < count * 8; k += 8)
        {
            // Corners follow the vertex order: lower-left, lower-right, upper-left, upper-right.
            texCoords[k] = u1;
            texCoords[k + 1] = v1;

            texCoords[k + 2] = u2;
            texCoords[k + 3] = v1;

            texCoords[k + 4] = u1;
            texCoords[k + 5] = v2;

            texCoords[k + 6] = u2;
            texCoords[k + 7] = v2;
        }

        setTexCoords(texCoords, 0, count * 4);
        setMaterial(mat);
    }

    public final Group getGroup()
    {
        super.getGroup();
        // With null references, both axes align to the node passed to align().
        group.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
        return group;
    }

    private void spawn(int i, long time)
    {
        sprites[i].setActive(true);
        nextIndex = i + 1;
        lastSpawnTime = time;
        // baseInterval plus jitter times a uniform value in [-1, 1); base 200 and jitter 50 give
        // 150 to 250 ms.
        spawnInterval = (long) (spawnJitter * (Audio.random.nextFloat() * 2 - 1)) + baseInterval;
    }

    public final void populate(Audio canvas, int type)
    {
        for (int i = 0; i < count; ++i)
        {
            sprites[i] = canvas.createObject(type);
            sprites[i].attach(this, i);
        }
    }

    public final void update(float elapsed, GameView camera)
    {
        // Runs on every update, even while inactive.
        getGroup().align(camera);
        if (active)
        {
            long time = System.currentTimeMillis();
            boolean spawned = false;

            if ((time - lastSpawnTime) > spawnInterval)
            {
                for (int i = nextIndex; i < count; ++i)
                {
                    if (!sprites[i].alive)
                    {
                        spawn(i, time);
                        spawned = true;
                        break;
                    }
                }

                if (!spawned)
                {
                    // Stops before nextIndex - 1, the slot spawned last; if both searches fail,
                    // nextIndex returns to 0.
                    for (int i = 0; i < nextIndex - 1; ++i)
                    {
                        if (!sprites[i].alive)
                        {
                            spawn(i, time);
                            spawned = true;
                            break;
                        }
                    }

                    if (!spawned)
                    {
                        nextIndex = 0;
                    }
                }
            }
        }

        for (int i = 0; i < count; ++i)
        {
            if (sprites[i].alive)
            {
                sprites[i].step();
            }
        }
    }

    /**
     * Builds a square of half-width size (0 means halfSize) in the XY plane at position.z; e.g.
     * position (10, 4, 0) and size 2 span x 8..12 and y 2..6. The short casts drop fractions.
     */
    public final void setSpriteBounds(int index, crlV4 position, float size)
    {
        if (size == 0)
        {
            size = halfSize;
        }

        vertices[0] = (short) ((position.x - size) * scale);
        vertices[1] = (short) ((position.y - size) * scale);
        vertices[2] = (short) (position.z * scale);

        vertices[3] = (short) ((position.x + size) * scale);
        vertices[4] = (short) ((position.y - size) * scale);
        vertices[5] = (short) (position.z * scale);

        vertices[6] = (short) ((position.x - size) * scale);
        vertices[7] = (short) ((position.y + size) * scale);
        vertices[8] = (short) (position.z * scale);

        vertices[9] = (short) ((position.x + size) * scale);
        vertices[10] = (short) ((position.y + size) * scale);
        vertices[11] = (short) (position.z * scale);

        // Hands the four scratch vertices to setPositions at vertex index * 4.
        setPositions(vertices, (index * 4), 4);
    }

    /** Collapse sprite to zero size so it vanishes visually but keeps its buffer slot */
    public final void hideSprite(int index)
    {
        vertices[0] = 0;
        vertices[1] = 0;
        vertices[2] = 0;

        vertices[3] = 0;
        vertices[4] = 0;
        vertices[5] = 0;

        vertices[6] = 0;
        vertices[7] = 0;
        vertices[8] = 0;

        vertices[9] = 0;
        vertices[10] = 0;
        vertices[11] = 0;

        setPositions(vertices, (index * 4), 4);
    }
}
