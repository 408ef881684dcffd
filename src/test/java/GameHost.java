import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BrainPuzzle in MicroEmulator's headless host, from its class name, and presses keys
 * through the host's display the way the emulator's own buttons do.
 */
class GameHost
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;
	static final int GAME_A = '1', GAME_B = '3';

	/** Starts the MIDlet and waits until loading and the three splashes have led to the menu. */
	static BrainPuzzle startToMenu()
	{
		Headless.main(new String[] {"--appclassloader", "system", "BrainPuzzle"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof BrainPuzzle);
		BrainPuzzle mid = (BrainPuzzle) MIDletBridge.getCurrentMIDlet();
		waitFor("the menu", () -> mid.mode == 2 && mid.stage == 104);
		return mid;
	}

	static void waitFor(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(2);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds the key until the game has taken it: it takes a key only when frameTick is ready. */
	static void press(BrainPuzzle mid, int code)
	{
		waitFor("the key-repeat delay", () -> mid.frameTick == mid.repeatDelay);
		press(mid, code, () -> mid.frameTick < mid.repeatDelay);
	}

	static void press(BrainPuzzle mid, int code, BooleanSupplier taken)
	{
		display().keyPressed(code);
		waitFor("key " + code + " to be taken", taken);
		display().keyReleased(code);
	}
}
