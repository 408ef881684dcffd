/*
 * Plays the number game on one started MIDlet. The first test checks that the cover shows before
 * the shuffled 4x4 board, that a swap scores by the tiles it sends home, that a home tile cannot
 * be picked, and that a peek costs time. The second test lays out a board one swap from solved to
 * check the solve bonus and round six's larger board and clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class NumberGameTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
	}

	/**
	 * Counts cells whose value equals their 1-based position, that is, tiles already home; {2, 1,
	 * 3} gives 1.
	 */
	static int home(int[] cells)
	{
		int count = 0;
		for (int i = 0; i < cells.length; i++)
			if (cells[i] == i + 1) count++;
		return count;
	}

	@Test
	public void pictureShowsFirstThenSwappingATileHomeScoresAndPeekingCostsTime()
	{
		GameHost.pointTo(mid, 2);
		GameHost.press(mid, GameHost.FIRE);
		GameHost.waitFor("the number game", () -> mid.cursor == 11 && mid.frameTick > 0);
		assertTrue(mid.boardCover.isVisible());
		assertFalse(mid.boardLayer.isVisible());
		GameHost.waitFor("the shuffled board", () -> mid.boardLayer.isVisible() && mid.busyState == 0);
		assertFalse(mid.boardCover.isVisible());
		assertEquals(4, mid.boardSize);
		int[] sorted = GameHost.board(mid);
		Arrays.sort(sorted);
		// Sorted cells reading 1 to 16 show the board is a permutation, with no tile lost or
		// doubled.
		for (int i = 0; i < 16; i++)
			assertEquals(i + 1, sorted[i]);
		int homeBefore = home(GameHost.board(mid));
		GameHost.swapFirstTileHome(mid);
		int[] swapped = GameHost.board(mid);
		// The score equals the gain in home tiles, so a swap that also sends the other tile home
		// scores 2.
		assertEquals(home(swapped) - homeBefore, mid.numberScore);
		assertTrue(mid.numberScore >= 1);
		// The cursor now stands on the tile it took home, which cannot be picked again.
		GameHost.press(mid, GameHost.FIRE);
		assertEquals(0, mid.pickedValue);
		assertFalse(mid.pickSprite.isVisible());
		assertTrue(Arrays.equals(swapped, GameHost.board(mid)));
		int time = mid.timeLeft;
		// GAME_B starts a peek. The key counts as taken once busyState turns 2.
		GameHost.press(GameHost.GAME_B, () -> mid.busyState == 2);
		assertTrue(mid.boardCover.isVisible());
		// A peek takes 25 seconds, with one more allowed for a clock tick during the press.
		assertTrue(time - mid.timeLeft >= 25 && time - mid.timeLeft <= 26);
		GameHost.waitFor("the end of the peek", () -> mid.busyState == 0);
		assertFalse(mid.boardCover.isVisible());
	}

	@Test
	public void solvedBoardAddsFiftyAndRoundSixGetsA6x6BoardAnd400Seconds()
	{
		GameHost.choose(mid, 2);
		// Round 5 is the one being finished, so solving it leads to round 6.
		mid.round = 5;
		for (int i = 0; i < 16; i++)
			mid.boardLayer.setCell(i % 4, i / 4, i + 1);
		// Values 2 and 3 are swapped, so picking (1, 0) and swapping one cell right solves the
		// board.
		mid.boardLayer.setCell(1, 0, 3);
		mid.boardLayer.setCell(2, 0, 2);
		GameHost.moveTo(mid, 1, 0);
		GameHost.press(mid, GameHost.FIRE);
		GameHost.press(mid, GameHost.RIGHT);
		GameHost.press(mid, GameHost.FIRE);
		GameHost.waitFor("the level banner", () -> mid.phase == 2);
		assertTrue(mid.levelButton.isVisible());
		// 52 is 2 for both tiles going home plus 50 for solving the board.
		assertEquals(52, mid.numberScore);
		GameHost.waitFor("round 6", () -> mid.round == 6 && mid.revealed == 0);
		assertEquals(6, mid.boardSize);
		// 400 seconds, less one tick that may pass before the check.
		assertTrue(mid.timeLeft >= 399 && mid.timeLeft <= 400);
		assertTrue(mid.boardCover.isVisible());
		GameHost.waitFor("the shuffled board", () -> mid.boardLayer.isVisible() && mid.busyState == 0);
		assertTrue(mid.grid2Sprite.isVisible());
	}
}
