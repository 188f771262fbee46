/*
 * Keeps a list of view cameras created in onCreate. updateCameras refreshes each camera's view
 * matrix, and onDestroy releases them all. Every method returns 0.
 */
package unnamed;

import java.util.Vector;

public final class SceneController extends ScreenBase
{
	private Vector cameras;
	
	public final int onCreate()
	{
		cameras = new Vector();
		
		return 0;
	}
	
	public final int addCamera(ViewCamera camera)
	{
		cameras.addElement(camera);
		
		return 0;
	}

	public final int onDestroy()
	{
		final int cams = cameras.size();
		ViewCamera curCam;
		
		// Cameras are released before the list; empty slots are skipped.
		for (int cam = 0; cam < cams; cam++)
		{
			curCam = (ViewCamera) cameras.elementAt(cam);
			
			if (curCam != null)
				curCam.release();
		}
			
		cameras.removeAllElements();
		// The list is nulled, so addCamera or updateCameras need a new onCreate first.
		cameras = null;
		
		return 0;
	}
	
	public final int updateCameras() 
	{
		final int cams = cameras.size();
		ViewCamera curCam;
		
		for (int cam = 0; cam < cams; cam++)
		{
			curCam = (ViewCamera) cameras.elementAt(cam);
			
			if (curCam != null)
				curCam.updateViewMatrix();
		}
		
		return 0;
	}
}
