package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Loads the resources of the data archive one id a frame, and keeps the game's records.
 * <p>
 * The archive is a text resource, a line an id: "id image w h" (a blank image), "id model" (a
 * group whose child 0 is a mesh), "id sound ms" (a silent wav clip), "id floats f f ..." (the
 * floats as big-endian bytes), "id file name" (the bytes of another resource), "id blank" (no
 * bytes), and "slice n text" (byte slice n). In an id list, -4294967296 + n is a marker: at the
 * head of a list it puts the list in unload group n, elsewhere it hands the id before it to the
 * refresher of slot n once that id is loaded. 0 is skipped.
 */
public final class ResourceManager extends ScreenBase
{
	private static final long MARKER = -4294967296L;

	public static ByteSlice[] byteSlices = new ByteSlice[0];
	public long[] loadedIds = new long[0];
	/** The track sections to keep loaded, as VisibleSetRefresher last set them. */
	public long[] visibleIds = new long[0];

	private Hashtable index;
	private Hashtable resident = new Hashtable();
	private Hashtable groups = new Hashtable();
	/** Entries { id, slot, group }. */
	private Vector queue = new Vector();
	private Refresher[] refreshers = new Refresher[0];
	private int queued, done;

	/** The first three numbers size the archive on the handset; here only its name is used. */
	public final void open(int size, int blockSize, int count, String name)
	{
		index = new Hashtable();
		Vector slices = new Vector();
		String text = new String(readResource("/" + name));
		int start = 0;
		for (int end = text.indexOf('\n'); start < text.length(); end = text.indexOf('\n', start))
		{
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			int space = line.indexOf(' ');
			if (line.startsWith("slice "))
			{
				int at = line.indexOf(' ', 6);
				int n = Integer.parseInt(line.substring(6, at));
				byte[] bytes = line.substring(at + 1).getBytes();
				if (slices.size() <= n)
					slices.setSize(n + 1);
				slices.setElementAt(new ByteSlice(bytes, 0, bytes.length), n);
			}
			else
				index.put(Long.valueOf(line.substring(0, space)), line.substring(space + 1));
		}
		byteSlices = new ByteSlice[slices.size()];
		slices.copyInto(byteSlices);
		state = 2;
	}

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = ResourceManager.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final void setSlotCount(int count)
	{
		refreshers = new Refresher[count];
	}

	public final void register(int slot, Refresher refresher)
	{
		refreshers[slot] = refresher;
	}

	/** Queues the ids of the list; they load one a frame through poll. */
	public final void load(long[] ids)
	{
		if (state == 2)
			queued = done = 0;
		long group = -1;
		long[] previous = null;
		for (int i = 0; i < ids.length; i++)
		{
			long id = ids[i];
			if (id >= MARKER && id <= MARKER + 4)
			{
				if (i == 0)
					group = id - MARKER;
				else if (previous != null)
					previous[1] = id - MARKER;
				previous = null;
			}
			else if (id == 0L)
				previous = null;
			else
			{
				previous = new long[] { id, -1, group };
				queue.addElement(previous);
				queued++;
			}
		}
		state = queue.isEmpty() ? 2 : 1;
	}

	public final void loadAll(long[] ids)
	{
		load(ids);
	}

	/** Loads the next queued id. Returns 1 for a load, 0 when idle, -1 for an id not in the archive. */
	public final int poll()
	{
		if (queue.isEmpty())
		{
			if (index != null)
				state = 2;
			return 0;
		}
		long[] entry = (long[]) queue.elementAt(0);
		queue.removeElementAt(0);
		Long id = Long.valueOf(entry[0]);
		Object resource = make((String) index.get(id));
		if (resource == null)
			return -1;
		resident.put(id, resource);
		if (entry[2] >= 0)
			groups.put(id, Long.valueOf(entry[2]));
		listLoaded();
		done++;
		if (entry[1] >= 0 && refreshers[(int) entry[1]] != null)
			refreshers[(int) entry[1]].refresh(entry[0]);
		if (queue.isEmpty())
			state = 2;
		return 1;
	}

	/** Builds the resource an archive line describes; null for a missing line or file. */
	private static Object make(String line)
	{
		if (line == null)
			return null;
		String[] word = split(line);
		String kind = word[0];
		if (kind.equals("image"))
			return Image.createImage(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
		if (kind.equals("model"))
			return model();
		if (kind.equals("file"))
			return readResource("/" + word[1]);
		if (kind.equals("blank"))
			return new byte[0];
		if (kind.equals("sound"))
			return silence(Integer.parseInt(word[1]));
		if (kind.equals("floats"))
		{
			byte[] bytes = new byte[(word.length - 1) * 4];
			for (int i = 1; i < word.length; i++)
			{
				int bits = Float.floatToIntBits(Float.parseFloat(word[i]));
				for (int b = 0; b < 4; b++)
					bytes[(i - 1) * 4 + b] = (byte) (bits >> (24 - 8 * b));
			}
			return bytes;
		}
		return null;
	}

	/** The words of text, split at spaces, tabs and line ends. */
	static String[] split(String text)
	{
		Vector words = new Vector();
		int start = -1;
		for (int i = 0; i <= text.length(); i++)
		{
			boolean space = i == text.length() || text.charAt(i) <= ' ';
			if (space && start >= 0)
			{
				words.addElement(text.substring(start, i));
				start = -1;
			}
			else if (!space && start < 0)
				start = i;
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	/** A group whose child 0 is a one-triangle mesh. */
	private static Group model()
	{
		VertexArray positions = new VertexArray(3, 3, 2);
		positions.set(0, 3, new short[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 1.0f, null);
		Group group = new Group();
		group.addChild(new Mesh(vertices, new TriangleStripArray(0, new int[] { 3 }), new Appearance()));
		return group;
	}

	/** A wav clip of ms milliseconds of 8 kHz 8-bit mono silence. */
	private static byte[] silence(int ms)
	{
		int samples = ms * 8;
		byte[] wav = new byte[44 + samples];
		String header = "RIFF....WAVEfmt ";
		for (int i = 0; i < 16; i++)
			wav[i] = (byte) header.charAt(i);
		int[] fields = { 4, 36 + samples, 16, 16, 20, 1 | 1 << 16, 24, 8000, 28, 8000, 32, 1 | 8 << 16 };
		for (int i = 0; i < fields.length; i += 2)
			for (int b = 0; b < 4; b++)
				wav[fields[i] + b] = (byte) (fields[i + 1] >> (8 * b));
		wav[36] = 'd';
		wav[37] = 'a';
		wav[38] = 't';
		wav[39] = 'a';
		for (int b = 0; b < 4; b++)
			wav[40 + b] = (byte) (samples >> (8 * b));
		for (int i = 44; i < wav.length; i++)
			wav[i] = (byte) 128;
		return wav;
	}

	private void listLoaded()
	{
		loadedIds = new long[resident.size()];
		int i = 0;
		for (Enumeration ids = resident.keys(); ids.hasMoreElements();)
			loadedIds[i++] = ((Long) ids.nextElement()).longValue();
	}

	/** 0 to 100 for the ids queued since the manager was last idle. */
	public final int getProgress()
	{
		return queued == 0 ? 100 : done * 100 / queued;
	}

	/** The image of id, or null while it is not loaded. */
	public final Image getImage(long id)
	{
		Object resource = resident.get(Long.valueOf(id));
		return resource instanceof Image ? (Image) resource : null;
	}

	/** The bytes of id as a buffer, or null while it is not loaded. */
	public final RaceWorld load(long id)
	{
		Object resource = resident.get(Long.valueOf(id));
		if (!(resource instanceof byte[]))
			return null;
		byte[] bytes = (byte[]) resource;
		return new RaceWorld(bytes, 0, bytes.length);
	}

	/** A new copy of the model of id for every call; null while it is not loaded. */
	public final Group loadGroup(long id)
	{
		return resident.get(Long.valueOf(id)) instanceof Group ? model() : null;
	}

	/** The one loaded instance of the model of id. */
	public final Group findGroup(long id)
	{
		return (Group) resident.get(Long.valueOf(id));
	}

	/** An appearance textured with the image of id. */
	public final Appearance loadResource(long id)
	{
		Appearance appearance = new Appearance();
		appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, getImage(id))));
		return appearance;
	}

	public final void unload(long[] ids)
	{
		for (int i = 0; i < ids.length; i++)
		{
			resident.remove(Long.valueOf(ids[i]));
			groups.remove(Long.valueOf(ids[i]));
		}
		listLoaded();
	}

	public final void release(long id)
	{
		unload(new long[] { id });
	}

	public final void unloadGroup(int group)
	{
		Vector ids = new Vector();
		for (Enumeration keys = groups.keys(); keys.hasMoreElements();)
		{
			Object id = keys.nextElement();
			if (((Long) groups.get(id)).longValue() == group)
				ids.addElement(id);
		}
		for (int i = 0; i < ids.size(); i++)
			release(((Long) ids.elementAt(i)).longValue());
	}

	/** Loads id again if it was dropped while the game was hidden. */
	public final void restore(long id)
	{
		if (!resident.containsKey(Long.valueOf(id)))
			load(new long[] { id });
	}

	/** Keeps the given track sections loaded. */
	public final void setVisible(long[] ids)
	{
		visibleIds = ids;
		for (int i = 0; i < ids.length; i++)
			restore(ids[i]);
	}

	/** Loads everything queued at once. */
	public final void flush()
	{
		while (poll() == 1)
		{
		}
	}

	public final void close()
	{
		queue.removeAllElements();
		resident.clear();
		groups.clear();
		listLoaded();
		index = null;
		state = 0;
	}

	/** Memory limits of the handset's loader; the archive here needs none. */
	public static void configure(int a, int b, int c, int d)
	{
	}

	public static void save(String key, byte[] bytes) throws IOException
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(key, true);
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.toString());
		}
	}

	/** The record under key, or null when there is none. */
	public static byte[] readBytes(String key)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(key, false);
			byte[] bytes = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return bytes;
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}

	public static boolean exists(String key)
	{
		return readBytes(key) != null;
	}
}
