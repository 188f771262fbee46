package unnamed;

import Coral.Math.Float.crlV4;

import java.util.Vector;

/**
 * A track, read from its text in the data archive: the edge strip (left and right points in
 * pairs, segment i using points i to i + 3), the racing line with a speed at each point, and,
 * kept in the statics, the grid, the solo start and the streamed section ids.
 */
public final class TrackData
{
	/** A racing line point with the speed to ride at it. */
	public static final class LinePoint extends crlV4
	{
		public float speed;
	}

	public static crlV4[] startPositions = new crlV4[12];
	public static float[] startAngles = new float[12];
	public static crlV4 startOrigin = new crlV4();
	public static long[] sectionIds = new long[0];

	public crlV4[] waypoints = new crlV4[0];
	public LinePoint[][] racingLines = new LinePoint[1][0];
	public int[] waypointCounts = new int[1];
	/** Skid marks and sprite meshes hold positions as shorts: world = short * extent + origin. */
	public float[] origin = new float[3];
	public float extent = 1.0f;
	public float quantScale = 1.0f;
	private long modelId;
	private SceneNode node;

	/**
	 * row is a line of Audio.trackAssets: entry 0 is the track text, entry 3 its model. Lines of the
	 * text: "edge x y z", "line x y z speed", "grid x y z angle", "start x y z", "section id".
	 */
	public final void loadTrack(long[] row)
	{
		RaceWorld text = Audio.resources.load(row[0]);
		modelId = row[3];
		Vector edges = new Vector(), line = new Vector(), sections = new Vector();
		int grid = 0;
		int start = text.offset;
		for (int i = text.offset; i <= text.offset + text.dataLength; i++)
		{
			if (i < text.offset + text.dataLength && text.data[i] != '\n')
				continue;
			String[] word = ResourceManager.split(new String(text.data, start, i - start));
			start = i + 1;
			if (word.length == 0)
				continue;
			if (word[0].equals("section"))
			{
				sections.addElement(Long.valueOf(word[1]));
				continue;
			}
			LinePoint point = new LinePoint();
			point.set(Float.parseFloat(word[1]), Float.parseFloat(word[2]), Float.parseFloat(word[3]));
			if (word[0].equals("edge"))
				edges.addElement(point);
			else if (word[0].equals("line"))
			{
				point.speed = Float.parseFloat(word[4]);
				line.addElement(point);
			}
			else if (word[0].equals("grid"))
			{
				startPositions[grid] = point;
				startAngles[grid++] = Float.parseFloat(word[4]);
			}
			else
				startOrigin = point;
		}
		waypoints = new crlV4[edges.size()];
		edges.copyInto(waypoints);
		racingLines[0] = new LinePoint[line.size()];
		line.copyInto(racingLines[0]);
		waypointCounts[0] = line.size();
		sectionIds = new long[sections.size()];
		for (int i = 0; i < sectionIds.length; i++)
			sectionIds[i] = ((Long) sections.elementAt(i)).longValue();
	}

	/** Sets origin, extent and quantScale from the bounds of the edge strip. */
	public final void prepare()
	{
		float[] coords = new float[waypoints.length * 3];
		for (int i = 0; i < waypoints.length; i++)
		{
			coords[i * 3] = waypoints[i].x;
			coords[i * 3 + 1] = waypoints[i].y;
			coords[i * 3 + 2] = waypoints[i].z;
		}
		quantScale = RaceScene.centerVertices(coords, coords.length, origin);
		extent = 1.0f / quantScale;
	}

	public final SceneNode createNode()
	{
		node = new SceneNode(Audio.resources.loadGroup(modelId));
		return node;
	}

	/** Takes the track model out of the race scene. */
	public final void clearTrack()
	{
		if (node != null)
			RaceWorld.sceneRoot.detach(node);
		node = null;
	}
}
