package MotoGP073D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Audio;

/** The MIDlet: builds the game canvas, shows it and starts its loop. */
public class MotoGP073D_2 extends MIDlet
{
	private Audio canvas;
	private boolean quitting;

	protected void startApp()
	{
		// A second startApp after pauseApp keeps the running canvas.
		if (canvas == null)
		{
			canvas = new Audio(this);
			canvas.init(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// unloadAll sets stage 1, which leads the loop back to quitApp: the flag stops that
		// second pass from ending the MIDlet twice.
		if (!quitting)
		{
			quitting = true;
			canvas.unloadAll();
		}
	}

	public void quitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
