package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonHintPainter extends Refresher
{
	public ButtonHintPainter()
	{
		
	}

	public final void refresh(long action) 
	{
		final Image icon = Audio.resources.getImage(action);
		
		// Created once at 128x128 and reused; each call draws over earlier hints.
		if (RaceWorld.scene.blankImage == null)
			RaceWorld.scene.blankImage = Image.createImage(128, 128);
			
		int x = 0, y = 0;
		int type = -1;
		
		final Graphics g = RaceWorld.scene.blankImage.getGraphics();
		
		int key, i;
		
		// Find which code table holds the action and at which index.
		for (key = 0; key < 9; key++)
		{
			if (action == RaceWorld.paintTextures[key]) { type = 0; break; }
			if (action == RaceWorld.helmetTextures[key]) { type = 1; break; }
			if (action == RaceWorld.suitTextures[key]) { type = 2; break; }
		}

		// Find the hint slot bound to that index.
		search:
		for (i = 0; i < 6; i++)
		{
			switch (type)
			{
				case 0:
					
					if (RaceWorld.scene.sortSlots[i].count == key)
						break search;
						
					break;
					
				case 1:
					
					if (RaceWorld.scene.sortSlots[i].helmetIndex == key)
						break search;
						
					break;
					
				default:
					
					if (RaceWorld.scene.sortSlots[i].suitIndex == key)
						break search;
						
					break;
			}
		}
		
		// Column pairs: 4-5 key, 0-1 pad, 2-3 stick.
		if (type == 0)
		{
			x = RaceWorld.hintCoords[i][4];
			y = RaceWorld.hintCoords[i][5];
		}
		
		else if (type == 1)
		{
			x = RaceWorld.hintCoords[i][0];
			y = RaceWorld.hintCoords[i][1];
		}
		else
		{
			x = RaceWorld.hintCoords[i][2];
			y = RaceWorld.hintCoords[i][3];
		}
		
		g.drawImage(icon, x, y, 0);
		
		Audio.resources.release(action);
	}
}
