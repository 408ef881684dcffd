/*
 * Sets known best scores, moves the menu pointer to the exit row and presses FIRE, then checks
 * that the MIDlet ends and its best scores are in the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitRowEndsTheMidletThroughTheAdStandInAndSavesTheBestScores() throws Exception
	{
		BrainPuzzle mid = GameHost.startToMenu();
		mid.bestScore = 1234;
		mid.bestNumber = 56;
		GameHost.press(mid, GameHost.DOWN);
		GameHost.press(mid, GameHost.DOWN);
		// The menu opens with the pointer on row 3, so two DOWN presses reach row 5.
		assertEquals(5, mid.cursor);
		GameHost.press(GameHost.FIRE, () -> mid.paused);
		GameHost.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != mid);
		RecordStore store = RecordStore.openRecordStore("BrainRec", false);
		assertEquals(4, store.getNumRecords());
		// Record 1 holds 1234 as 12 and 34, then 56 as 0 and 56.
		assertArrayEquals(new byte[] {12, 34, 0, 56}, store.getRecord(1));
	}
}
