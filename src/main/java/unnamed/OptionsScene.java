package unnamed;

/** The refresher of resource slot 3; it keeps the base refresher's behaviour. */
public final class OptionsScene extends Refresher
{
}
