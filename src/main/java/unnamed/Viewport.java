package unnamed;

/** The screen area of the 3D view. */
public final class Viewport
{
	public static int x, y, width, height;

	public static void setArea(int left, int top, int w, int h)
	{
		x = left;
		y = top;
		width = w;
		height = h;
	}
}
