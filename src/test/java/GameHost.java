import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
		return menu();
	}

	/** A new start of the MIDlet by the same host, which keeps its record stores. */
	static BrainPuzzle startAgainToMenu()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return menu();
	}

	private static BrainPuzzle menu()
	{
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof BrainPuzzle);
		BrainPuzzle mid = (BrainPuzzle) MIDletBridge.getCurrentMIDlet();
		waitFor("the menu", () -> atMenu(mid));
		return mid;
	}

	/**
	 * A screen's first frame sets it up and zeroes frameTick, which a later frame counts up: once
	 * it is above 0, the set-up is done.
	 */
	static boolean atMenu(BrainPuzzle mid)
	{
		return mid.mode == 2 && mid.stage == 104 && mid.frameTick > 0;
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
		press(code, () -> mid.frameTick < mid.repeatDelay);
	}

	static void press(int code, BooleanSupplier taken)
	{
		DisplayAccess display = display();
		display.keyPressed(code);
		waitFor("key " + code + " to be taken", taken);
		display.keyReleased(code);
	}

	/** Goes back to the menu if need be, and moves the pointer to a row there. */
	static void pointTo(BrainPuzzle mid, int row)
	{
		if (mid.mode != 2)
		{
			press(BACK, () -> mid.mode == 1);
			waitFor("the menu", () -> atMenu(mid));
		}
		while (mid.cursor > row) press(mid, UP);
		while (mid.cursor < row) press(mid, DOWN);
	}

	static void choose(BrainPuzzle mid, int row)
	{
		pointTo(mid, row);
		press(mid, FIRE);
		if (row != 3) waitFor("the chosen screen", () -> mid.cursor == 11 && mid.frameTick > 0);
		if (row == 2) waitFor("the shuffled board", () -> mid.boardLayer.isVisible() && mid.busyState == 0);
	}

	static void moveTo(BrainPuzzle mid, int x, int y)
	{
		while (mid.cursorX < x) press(mid, RIGHT);
		while (mid.cursorX > x) press(mid, LEFT);
		while (mid.cursorY < y) press(mid, DOWN);
		while (mid.cursorY > y) press(mid, UP);
	}

	/** Number game: the board's cells in row order. */
	static int[] board(BrainPuzzle mid)
	{
		int n = mid.boardSize;
		int[] cells = new int[n * n];
		for (int i = 0; i < n * n; i++)
			cells[i] = mid.boardLayer.getCell(i % n, i / n);
		return cells;
	}

	/** Number game: picks the first tile in row order that is not home and swaps it home. */
	static void swapFirstTileHome(BrainPuzzle mid)
	{
		int n = mid.boardSize;
		int[] cells = board(mid);
		int i = 0;
		while (cells[i] == i + 1) i++;
		int value = cells[i];
		moveTo(mid, i % n, i / n);
		press(mid, FIRE);
		moveTo(mid, (value - 1) % n, (value - 1) / n);
		press(mid, FIRE);
	}
}
