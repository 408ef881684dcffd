/*
 * Plays the timed pairs game on one started MIDlet over a 7-wide grid of 56 cells. spicLayer holds
 * each cell's shown face, with 1 as face down, and tiles holds the values still in play. The tests
 * cover a mismatch turning back, a pair scoring, the clock running out, a cleared board, and the
 * special tiles 26 and 27.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimedGameTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
	}

	static int cell(int index)
	{
		// Index 15 is column 1, row 2.
		return mid.spicLayer.getCell(index % 7, index / 7);
	}

	static int faceDown()
	{
		int n = 0;
		for (int i = 0; i < 56; i++)
			if (cell(i) == 1) n++;
		return n;
	}

	static int indexOf(int value, int from)
	{
		// The scan starts at from and relies on the value being dealt at or after it; callers ask
		// only for such values.
		int i = from;
		while (mid.tiles[i] != value) i++;
		return i;
	}

	static void flip(int index)
	{
		GameHost.moveTo(mid, index % 7, index / 7);
		GameHost.press(mid, GameHost.FIRE);
	}

	@Test
	public void roundOneDealsFaceDownPairsAPairScoresAndAMismatchTurnsBack()
	{
		GameHost.choose(mid, 1);
		assertEquals(1, mid.round);
		assertEquals(36, faceDown());
		assertTrue(mid.timeLeft >= 299);
		// The cursor starts on cell (1, 1); the mismatch is the next tile in its row with
		// another value.
		int first = 8;
		int other = first + 1;
		while (mid.tiles[other] == mid.tiles[first]) other++;
		flip(first);
		assertEquals(mid.tiles[first], cell(first));
		flip(other);
		long shown = System.currentTimeMillis();
		assertEquals(mid.tiles[other], cell(other));
		int o = other;
		// A mismatch turns both tiles face down again after a delay, checked below as at least 250
		// ms.
		GameHost.waitFor("both tiles face down", () -> cell(first) == 1 && cell(o) == 1);
		assertTrue(System.currentTimeMillis() - shown >= 250);
		assertEquals(0, mid.score);
		int value = mid.tiles[other];
		// Finds the copy of value that is not at other, searching from after other when the first
		// copy is other itself.
		int partner = indexOf(value, 0) == other ? indexOf(value, other + 1) : indexOf(value, 0);
		flip(other);
		flip(partner);
		assertEquals(1, mid.score);
		// A matched pair is cleared from tiles but keeps its faces shown.
		assertEquals(0, mid.tiles[other]);
		assertEquals(0, mid.tiles[partner]);
		assertEquals(value, cell(other));
		assertEquals(value, cell(partner));
	}

	@Test
	public void clockRunningOutEndsTheGameAndLocksInput()
	{
		GameHost.choose(mid, 1);
		mid.timeLeft = 1;
		GameHost.waitFor("game over", () -> mid.phase == 10);
		assertTrue(mid.gameButton.isVisible());
		int x = mid.cursorX;
		// The key is held directly for 1.1 s rather than through press, since a game that locks
		// input is not expected to take it.
		GameHost.display().keyPressed(GameHost.RIGHT);
		GameHost.sleep(1100);
		GameHost.display().keyReleased(GameHost.RIGHT);
		assertEquals(x, mid.cursorX);
		// After game over the clock shows 300 again.
		assertEquals(300, mid.timeLeft);
		assertEquals(10, mid.phase);
	}

	@Test
	public void clearedBoardAddsFiftyAndStartsRoundTwo()
	{
		GameHost.choose(mid, 1);
		// Emptying every tile makes the running game treat the board as cleared.
		Arrays.fill(mid.tiles, 0);
		GameHost.waitFor("the level banner", () -> mid.phase == 2);
		assertTrue(mid.levelButton.isVisible());
		assertEquals(50, mid.score);
		GameHost.waitFor("round 2", () -> mid.round == 2 && mid.phase == 0);
		assertEquals(36, faceDown());
		assertFalse(mid.levelButton.isVisible());
	}

	@Test
	public void tile26AddsFiftySecondsAndTile27ReshufflesOnlyTheTilesLeft()
	{
		GameHost.choose(mid, 1);
		int a = indexOf(26, 0);
		flip(a);
		int b = indexOf(26, a + 1);
		GameHost.moveTo(mid, b % 7, b / 7);
		int time = mid.timeLeft;
		GameHost.press(mid, GameHost.FIRE);
		// The 26 pair adds 50 seconds, with one less allowed for a clock tick during the press.
		assertTrue(mid.timeLeft - time >= 49 && mid.timeLeft - time <= 50);
		int c = indexOf(27, 0);
		int d = indexOf(27, c + 1);
		flip(c);
		int[] before = mid.tiles.clone();
		flip(d);
		int[] left = new int[56];
		int[] after = new int[56];
		int n = 0;
		int m = 0;
		for (int i = 0; i < 56; i++)
		{
			// Afterwards only the matched 27 pair and cells already empty hold 0.
			assertEquals(before[i] == 0 || i == c || i == d, mid.tiles[i] == 0);
			if (before[i] != 0 && i != c && i != d) left[n++] = before[i];
			if (mid.tiles[i] != 0) after[m++] = mid.tiles[i];
		}
		// The remaining values change places but keep the same multiset, shown by the sorted
		// arrays being equal.
		assertFalse(Arrays.equals(left, after));
		Arrays.sort(left);
		Arrays.sort(after);
		assertArrayEquals(left, after);
	}
}
