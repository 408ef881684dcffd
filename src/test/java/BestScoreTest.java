/*
 * Checks that a best number-game score earned in play outlives the MIDlet's end and is read back
 * by a fresh start in the same host, whose record stores persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BestScoreTest
{
	@Test
	public void bestMadeInAGameIsSavedOnExitAndLoadedByANewStart() throws Exception
	{
		BrainPuzzle mid = GameHost.startToMenu();
		GameHost.choose(mid, 2);
		GameHost.swapFirstTileHome(mid);
		// One tile swapped home scores, so the best must already be above 0.
		int best = mid.bestNumber;
		assertTrue(best > 0);
		// The host closes the MIDlet, as closing it in the emulator's window does.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		MIDletBridge.notifyDestroyed();
		BrainPuzzle again = GameHost.startAgainToMenu();
		assertNotSame(mid, again);
		assertEquals(best, again.bestNumber);
	}
}
