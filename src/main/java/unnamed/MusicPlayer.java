package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's clips, one player a channel: channel 0 the music, channel 1 the effects.
 * Without a sound device the players cannot be made, and the game goes on silent.
 */
public final class MusicPlayer implements PlayerListener
{
	public boolean initialized;
	private ResourceManager resources;
	private Player[] players;
	private boolean[] playing;
	/** The channels that stopAll stopped while they looped, which resume starts again. */
	private boolean[] paused;
	private int[] loops;

	public final void init(ResourceManager resources, int channels)
	{
		this.resources = resources;
		players = new Player[channels];
		playing = new boolean[channels];
		paused = new boolean[channels];
		loops = new int[channels];
		initialized = true;
	}

	/** ids holds pairs of a clip id and a channel count; clip n goes to channel n. */
	public final void load(long[] ids)
	{
		for (int ch = 0; ch < players.length && ch * 2 < ids.length; ch++)
		{
			close(ch);
			RaceWorld clip = resources.load(ids[ch * 2]);
			if (clip == null)
				continue;
			try
			{
				Player player = Manager.createPlayer(new ByteArrayInputStream(clip.data, clip.offset, clip.dataLength),
						"audio/x-wav");
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				players[ch] = player;
			}
			catch (Throwable noSound)
			{
				players[ch] = null;
			}
		}
	}

	/** loops -1 repeats until stopped. */
	public final void play(int ch, int volume, int loops)
	{
		this.loops[ch] = loops;
		playing[ch] = true;
		paused[ch] = false;
		Player player = players[ch];
		if (player == null)
			return;
		try
		{
			player.stop();
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			player.start();
		}
		catch (Throwable noSound)
		{
		}
	}

	/** Starts the loop of channel ch when sound is on. */
	public final void play(int ch)
	{
		if (RaceWorld.settings[0] == 1)
			play(ch, 25, -1);
	}

	public final boolean isPlaying(int ch)
	{
		return playing[ch];
	}

	public final void stop(int ch)
	{
		playing[ch] = false;
		paused[ch] = false;
		if (players[ch] != null)
		{
			try
			{
				players[ch].stop();
			}
			catch (Throwable noSound)
			{
			}
		}
	}

	public final void stopAll()
	{
		for (int ch = 0; ch < players.length; ch++)
		{
			boolean looping = playing[ch] && loops[ch] == -1;
			stop(ch);
			paused[ch] = looping;
		}
	}

	public final void resume()
	{
		for (int ch = 0; ch < players.length; ch++)
		{
			if (paused[ch])
				play(ch, 25, -1);
		}
	}

	/** Marks a channel whose clip has ended as no longer playing. */
	public final void update()
	{
		for (int ch = 0; ch < players.length; ch++)
		{
			if (players[ch] == null && loops[ch] != -1)
				playing[ch] = false;
		}
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		if (PlayerListener.END_OF_MEDIA.equals(event))
		{
			for (int ch = 0; ch < players.length; ch++)
			{
				if (players[ch] == player && loops[ch] != -1)
					playing[ch] = false;
			}
		}
	}

	private void close(int ch)
	{
		if (players[ch] != null)
			players[ch].close();
		players[ch] = null;
	}

	public final void release()
	{
		for (int ch = 0; ch < players.length; ch++)
			close(ch);
		initialized = false;
	}
}
