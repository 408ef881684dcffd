/*
 * Pauses and resumes the started MIDlet through the host's access object. It checks that resuming
 * loads again to the menu and reads the saved best scores back, and that a resume straight after a
 * pause leaves one game-loop thread and an unchanged layer count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest
{
	static BrainPuzzle mid;

	@BeforeClass
	public static void start()
	{
		mid = GameHost.startToMenu();
	}

	@Test
	public void resumeAfterPauseLoadsAgainToTheMenuWithTheSavedBestScores() throws Exception
	{
		mid.bestScore = 123;
		mid.bestNumber = 45;
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		GameHost.sleep(100);
		// Zeroed after the pause, so the values checked at the end can only come from the record
		// store.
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

	@Test
	public void resumeRightAfterPauseLeavesOneGameLoopAndOneSetOfLayers() throws Exception
	{
		int layers = mid.layers.getSize();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		// startApp follows pauseApp with no wait, the case in which a second loop or layer set
		// could appear.
		host.pauseApp();
		host.startApp();
		GameHost.waitFor("loading", () -> mid.stage == 100);
		GameHost.waitFor("the menu again", () -> GameHost.atMenu(mid));
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("BrainPuzzle$GameScreen") && frame.getMethodName().equals("run")) loops++;
		assertEquals(1, loops);
		// setupBoard's insert indices rest on the layer list that one loading builds.
		assertEquals(layers, mid.layers.getSize());
	}
}
