/*
 * Calls the MIDlet's helpers directly: the random source, saving and loading the best scores,
 * dealing the timed game by round, building the number board by round, and drawing digit layers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in a started MIDlet whose game loop has been stopped. */
public class RulesTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
		// Setting paused halts the loop, so the helpers below run without a frame changing the
		// same fields. The sleep gives the loop time to see the flag.
		mid.paused = true;
		GameHost.sleep(200);
	}

	@Test
	public void randomRefusesBoundsBelowOneAndDrawsEvenlyWithinTheBound()
	{
		for (int n : new int[] {0, -1})
			try
			{
				mid.random.nextInt(n);
				fail("nextInt(" + n + ")");
			} catch (IllegalArgumentException expected)
			{
			}
		// Bounds include powers of two (1, 8, 64) and other values (7, 50).
		for (int n : new int[] {1, 8, 64, 7, 50})
		{
			int[] seen = new int[n];
			// There are 200 draws per value on average, and each count must fall strictly between
			// 100 and 300.
			for (int k = 0; k < 200 * n; k++)
				seen[mid.random.nextInt(n)]++;
			for (int r = 0; r < n; r++)
				assertTrue("nextInt(" + n + ") gave " + r + " " + seen[r] + " times", seen[r] > 100 && seen[r] < 300 || n == 1);
		}
	}

	@Test
	public void recordsSplitBestScoresIntoHundredsAndRemainderAndRoundTrip() throws Exception
	{
		mid.bestScore = 7;
		mid.bestNumber = 8;
		mid.loadRecords();
		assertEquals(7, mid.bestScore);
		assertEquals(8, mid.bestNumber);
		mid.bestScore = 9999;
		mid.bestNumber = 1234;
		mid.saveRecords();
		assertEquals(4, mid.recordStore.getNumRecords());
		// Each score is split into hundreds and remainder: 9999 gives 99 and 99, and 1234 gives 12
		// and 34.
		assertArrayEquals(new byte[] {99, 99, 12, 34}, mid.recordStore.getRecord(4));
		mid.bestScore = 305;
		mid.saveRecords();
		mid.bestScore = 0;
		mid.bestNumber = 0;
		mid.loadRecords();
		// A second save still leaves four records, and 305 comes back from its 3 and 5.
		assertEquals(4, mid.recordStore.getNumRecords());
		assertEquals(305, mid.bestScore);
		assertEquals(1234, mid.bestNumber);
	}

	@Test
	public void setupLevelOpensOneCellPerTileAndDealsOnlyPairs()
	{
		// round, open cells, tiles of value 27
		int[][] cases = {{1, 36, 2}, {3, 38, 2}, {5, 38, 4}, {10, 42, 6}, {15, 46, 8}, {21, 50, 8}, {99, 50, 8}};
		for (int[] c : cases)
		{
			mid.round = c[0];
			mid.canvas.setupLevel();
			int[] count = new int[28];
			int open = 0;
			for (int p = 0; p < 56; p++)
			{
				boolean isOpen = mid.spicLayer.getCell(p % 7, p / 7) == 1;
				if (isOpen) open++;
				// A cell shows face-down frame 1 exactly where a tile is dealt; 0 in tiles marks
				// an empty cell.
				assertEquals("round " + c[0] + " cell " + p, isOpen, mid.tiles[p] != 0);
				if (isOpen) assertTrue(mid.tiles[p] >= 3 && mid.tiles[p] <= 27);
				count[mid.tiles[p]]++;
			}
			assertEquals("round " + c[0], c[1], open);
			assertEquals("round " + c[0], c[2], count[27]);
			// Each value from 3 to 27 has an even count, so tiles are dealt only in pairs. Round
			// 99 deals the same as round 21.
			for (int v = 3; v <= 27; v++)
				assertEquals("round " + c[0] + " value " + v, 0, count[v] % 2);
		}
	}

	@Test
	public void setupBoardGrowsByRoundAndDealsAPermutation()
	{
		int layers = mid.layers.getSize();
		int[][] cases = {{1, 4}, {5, 4}, {6, 6}, {10, 6}, {11, 8}};
		for (int[] c : cases)
		{
			mid.round = c[0];
			mid.canvas.setupBoard();
			int n = c[1];
			assertEquals(n, mid.boardSize);
			// Tiles fill 144 pixels: 36 for a 4x4 board, 24 for 6x6 and 18 for 8x8.
			assertEquals(144 / n, mid.tileSize);
			assertEquals(n, mid.boardLayer.getColumns());
			// setupBoard must not change the number of layers in the list.
			assertEquals(layers, mid.layers.getSize());
			int[] cells = GameHost.board(mid);
			Arrays.sort(cells);
			for (int i = 0; i < n * n; i++)
				assertEquals(i + 1, cells[i]);
		}
	}

	@Test
	public void digitLayersDrawZeroAsTileTen()
	{
		mid.round = 47;
		mid.canvas.drawRound();
		mid.timeLeft = 305;
		mid.canvas.drawCountdown();
		mid.shownBest = 1030;
		mid.canvas.drawBestScore();
		mid.roundScore = 9;
		mid.canvas.drawRoundScore();
		// Digits are padded with leading zeros to the layer's width, and zero is drawn as tile 10:
		// 47 gives 10, 4, 7 and 9 gives 10, 10, 10, 9.
		int[][] expected = {{10, 4, 7}, {3, 10, 5}, {1, 10, 3, 10}, {10, 10, 10, 9}};
		javax.microedition.lcdui.game.TiledLayer[] digits = {mid.roundLayer, mid.timerLayer,
			mid.bestScoreLayer, mid.roundScoreLayer};
		for (int k = 0; k < digits.length; k++)
			for (int i = 0; i < expected[k].length; i++)
				assertEquals(expected[k][i], digits[k].getCell(i, 0));
	}
}
