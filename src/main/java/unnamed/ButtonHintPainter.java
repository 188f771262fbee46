package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonHintPainter extends Refresher
{
	public ButtonHintPainter()
	{
		
	}

	public final void refresh(long id) 
	{
		final Image image = Audio.resources.getImage(id);
		
		// Created once at 128x128 and reused; each call draws over earlier images.
		if (RaceWorld.scene.liveryImage == null)
			RaceWorld.scene.liveryImage = Image.createImage(128, 128);
			
		int x = 0, y = 0;
		int type = -1;
		
		final Graphics g = RaceWorld.scene.liveryImage.getGraphics();
		
		int team, i;
		
		// Find which texture table holds the id and at which index.
		for (team = 0; team < 9; team++)
		{
			if (id == RaceWorld.paintTextures[team]) { type = 0; break; }
			if (id == RaceWorld.helmetTextures[team]) { type = 1; break; }
			if (id == RaceWorld.suitTextures[team]) { type = 2; break; }
		}

		// Find the livery slot bound to that index.
		search:
		for (i = 0; i < 6; i++)
		{
			switch (type)
			{
				case 0:
					
					if (RaceWorld.scene.liverySlots[i].paintIndex == team)
						break search;
						
					break;
					
				case 1:
					
					if (RaceWorld.scene.liverySlots[i].helmetIndex == team)
						break search;
						
					break;
					
				default:
					
					if (RaceWorld.scene.liverySlots[i].suitIndex == team)
						break search;
						
					break;
			}
		}
		
		// Column pairs: 4-5 paint, 0-1 helmet, 2-3 suit.
		if (type == 0)
		{
			x = RaceWorld.liveryCoords[i][4];
			y = RaceWorld.liveryCoords[i][5];
		}
		
		else if (type == 1)
		{
			x = RaceWorld.liveryCoords[i][0];
			y = RaceWorld.liveryCoords[i][1];
		}
		else
		{
			x = RaceWorld.liveryCoords[i][2];
			y = RaceWorld.liveryCoords[i][3];
		}
		
		g.drawImage(image, x, y, 0);
		
		Audio.resources.release(id);
	}
}
