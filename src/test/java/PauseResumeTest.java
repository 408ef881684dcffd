import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest
{
	@Test
	public void resumeAfterPauseLoadsAgainToTheMenuWithTheSavedBestScores() throws Exception
	{
		BrainPuzzle mid = GameHost.startToMenu();
		mid.bestScore = 123;
		mid.bestNumber = 45;
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		GameHost.sleep(100);
		mid.bestScore = 0;
		mid.bestNumber = 0;
		host.startApp();
		GameHost.waitFor("loading", () -> mid.stage == 100);
		GameHost.waitFor("the menu again", () -> GameHost.atMenu(mid));
		assertEquals(3, mid.cursor);
		assertEquals(true, mid.menuSprite.isVisible());
		assertEquals(123, mid.bestScore);
		assertEquals(45, mid.bestNumber);
	}
}
