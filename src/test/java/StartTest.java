/*
 * Starts the MIDlet from scratch and checks that it reaches the menu with the pointer on row 3, at
 * centerY + 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void hostStartsTheMidletThroughLoadingAndSplashesToTheMenu()
	{
		BrainPuzzle mid = GameHost.startToMenu();
		assertEquals(3, mid.cursor);
		assertEquals(true, mid.menuSprite.isVisible());
		assertEquals(mid.centerY + 10, mid.pointerSprite.getRefPixelY());
	}
}
