package unnamed;

import javax.microedition.m3g.Background;

/** The plain colour behind the transition scene. */
public final class SkyBackground extends Background
{
}
