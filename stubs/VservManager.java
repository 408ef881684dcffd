/*
 * Stand-in for the ad network's VservManager, which is not rebuilt here. It shows no ad and asks
 * no server: it only hands control back to the MIDlet the way the game expects, at the start and
 * at the end.
 */
import java.util.Hashtable;

public class VservManager
{
	private final BrainPuzzle midlet;

	/**
	 * The config (showAt, appId, viewMandatory) would set up the ad request; no ad is requested.
	 */
	public VservManager(BrainPuzzle midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	/**
	 * Shows no ad and calls startApp again, which then runs startMainApp.
	 */
	public void showAtStart()
	{
		midlet.startApp();
	}

	/**
	 * Shows no ad and ends the MIDlet: destroyApp saves the best scores.
	 */
	public void showAtEnd()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
