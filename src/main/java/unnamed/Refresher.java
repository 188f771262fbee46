package unnamed;

/** Base class for streaming refreshers, which decide what to load/unload each cycle */
public class Refresher
{
    public Refresher()
    {
    }

    /** update refresher's resource state */
    public void refresh(long id)
    {
        // The base version only flushes the loader; subclasses override it.
        Audio.resources.flush();
    }
}
