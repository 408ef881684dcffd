/*
 * Drives both games on one MIDlet started once. It checks that GAME_A pauses and resumes and that
 * the clock halts meanwhile, and that BACK leaves a game through the promo splash to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameKeysTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
	}

	@Test
	public void gameAPausesAndResumesEachGameAndTheClockStopsMeanwhile()
	{
		// Row 1 starts the timed game and row 2 the number game. choose first goes back to the
		// menu with BACK when a game is open.
		for (int row = 1; row <= 2; row++)
		{
			GameHost.choose(mid, row);
			GameHost.press(mid, GameHost.GAME_A);
			assertEquals(1, mid.gamePaused);
			assertTrue(mid.pauseButton.isVisible());
			int time = mid.timeLeft;
			// A 1.5 s wait is long enough for a running clock to tick, so an unchanged timeLeft
			// shows it stopped.
			GameHost.sleep(1500);
			assertEquals(time, mid.timeLeft);
			GameHost.press(mid, GameHost.GAME_A);
			assertEquals(0, mid.gamePaused);
			assertFalse(mid.pauseButton.isVisible());
			GameHost.waitFor("the clock", () -> mid.timeLeft < time);
		}
	}

	@Test
	public void backspaceLeavesAGameThroughThePromoSplashForTheMenu()
	{
		GameHost.choose(mid, 2);
		GameHost.press(GameHost.BACK, () -> mid.mode == 1);
		GameHost.waitFor("the promo splash", () -> mid.promoSprite.isVisible());
		assertFalse(mid.boardLayer.isVisible());
		assertFalse(mid.backSprite.isVisible());
		GameHost.waitFor("the menu", () -> GameHost.atMenu(mid));
		assertFalse(mid.promoSprite.isVisible());
		assertTrue(mid.menuSprite.isVisible());
		// Leaving a game puts the pointer back on row 3.
		assertEquals(3, mid.cursor);
	}
}
