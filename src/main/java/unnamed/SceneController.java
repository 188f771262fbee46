package unnamed;

import java.util.Vector;

public final class SceneController extends ScreenBase
{
	private Vector world;
	
	public final int onCreate()
	{
		world = new Vector();
		
		return 0;
	}
	
	public final int addCamera(ViewCamera camera)
	{
		world.addElement(camera);
		
		return 0;
	}

	public final int onDestroy()
	{
		final int cams = world.size();
		ViewCamera curCam;
		
		// Cameras are released before the world; empty slots are skipped.
		for (int cam = 0; cam < cams; cam++)
		{
			curCam = (ViewCamera) world.elementAt(cam);
			
			if (curCam != null)
				curCam.release();
		}
			
		world.removeAllElements();
		// Every other method needs onCreate to run again after this.
		world = null;
		
		return 0;
	}
	
	public final int onPause() 
	{
		final int cams = world.size();
		ViewCamera curCam;
		
		for (int cam = 0; cam < cams; cam++)
		{
			curCam = (ViewCamera) world.elementAt(cam);
			
			if (curCam != null)
				curCam.updateViewMatrix();
		}
		
		return 0;
	}
}
