/*
 * Runs one MIDlet to its menu and checks pointer movement over the rows, the sound toggle and the
 * help pages. Each test first reaches the menu through pointTo or choose, so the tests do not rest
 * on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
	}

	@Test
	public void downAndUpMoveThePointerOverTheFiveRowsAndStopAtTheEnds()
	{
		// Expected row after each key. A 0 key only checks the starting row, and the repeated 5
		// and 1 show the pointer stopping at both ends.
		int[] rows = {3, 4, 5, 5, 4, 3, 2, 1, 1};
		int[] keys = {0, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.UP, GameHost.UP,
			GameHost.UP, GameHost.UP, GameHost.UP};
		GameHost.pointTo(mid, 3);
		for (int i = 0; i < rows.length; i++)
		{
			if (keys[i] != 0) GameHost.press(mid, keys[i]);
			assertEquals(rows[i], mid.cursor);
			// Rows are 18 pixels apart with row 1 at centerY - 26, so row 3 is centerY + 10 and
			// row 5 is centerY + 46.
			assertEquals(mid.centerY - 26 + 18 * (rows[i] - 1), mid.pointerSprite.getRefPixelY());
		}
	}

	@Test
	public void fireOnTheSoundRowTurnsSoundOffAndOnAgain()
	{
		// Choosing the sound row is FIRE on it.
		GameHost.choose(mid, 3);
		// The FIRE inside choose turned sound off, shown by frame 1 of the toggle; a second FIRE
		// turns it back on at frame 0.
		assertFalse(mid.soundOn);
		assertEquals(1, mid.soundToggle.getFrame());
		GameHost.press(mid, GameHost.FIRE);
		assertTrue(mid.soundOn);
		assertEquals(0, mid.soundToggle.getFrame());
	}

	@Test
	public void helpPagesStepAndWrapBothWaysAndFireGoesBackToTheMenu()
	{
		GameHost.choose(mid, 4);
		assertEquals(3, mid.mode);
		// The four pages form a ring: RIGHT from page 4 gives 1, and LEFT from 1 gives 4.
		int[] pages = {1, 2, 3, 4, 1, 4, 3};
		int[] keys = {0, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT,
			GameHost.LEFT, GameHost.LEFT};
		for (int i = 0; i < pages.length; i++)
		{
			if (keys[i] != 0) GameHost.press(mid, keys[i]);
			assertEquals(pages[i], mid.helpPage);
			assertEquals(pages[i] == 1, mid.page1Sprite.isVisible());
			assertEquals(pages[i] == 2, mid.page2Sprite.isVisible());
			assertEquals(pages[i] == 3, mid.page3Sprite.isVisible());
			assertEquals(pages[i] == 4, mid.page4Sprite.isVisible());
		}
		GameHost.press(mid, GameHost.FIRE);
		assertEquals(2, mid.mode);
		assertEquals(3, mid.cursor);
		assertTrue(mid.menuSprite.isVisible());
		assertFalse(mid.page3Sprite.isVisible());
		// Row 3 is at centerY - 26 + 18 * 2 = centerY + 10.
		assertEquals(mid.centerY + 10, mid.pointerSprite.getRefPixelY());
	}
}
