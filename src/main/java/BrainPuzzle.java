/*
 * Runs two puzzle games on one full-screen canvas: a timed memory game that clears matching pairs
 * of face-down tiles on a 7x8 board, and a picture game where the player swaps tiles of a shuffled
 * image on a 4x4, 6x6 or 8x8 grid until it is whole again. GameScreen's loop thread, once per
 * frame, picks an update method (draws and advances timers) and a handle method (polls key states)
 * by the shared mode field. Every piece of state lives in BrainPuzzle fields that both classes
 * read and write; keyPressed only records keys and leaves the changes to the loop. Startup must
 * pass through loading, three splash screens and then the menu. pauseApp tears down the layers and
 * players, so a later startApp rebuilds them from stage 0, and best scores are kept in a record
 * store.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet that owns all game state as package fields, the record store for best scores, the
 * four sound players and the canvas; the host lifecycle methods start, pause and end the loop.
 */
public class BrainPuzzle extends  MIDlet
{
	/**
	 * Canvas and game loop that does all drawing and input handling, always through the shared
	 * fields of mid.
	 */
	public static class GameScreen extends  GameCanvas
			implements
				Runnable
	{
		private final BrainPuzzle mid;

		public GameScreen(BrainPuzzle md)
		{
			// Passing true suppresses key events for game-action keys, so arrows, FIRE and
			// GAME_A/B reach the game only through getKeyStates polling, and keyPressed mainly
			// sees other keys.
			super(true);
			mid = md;
		}

		public void startLoop()
		{
			// Storing the new thread in loopThread before starting it makes any older loop fail
			// its identity check and exit on its next pass.
			mid.loopThread = new Thread(this);
			mid.loopThread.start();
		}

		/**
		 * One frame per pass: draw and handle input for the current mode. The loop ends once
		 * paused is set, or once startLoop has started a newer loop. A Backspace taken by
		 * keyPressed is carried out here, between frames.
		 */
		public void run()
		{
			while (!mid.paused && mid.loopThread == Thread.currentThread())
			{
				if (mid.backPressed)
				{
					mid.backPressed = false;
					// hideAllSprites dereferences sprites that only exist after loading stage 5,
					// which is why the stage test guards it; the flag is cleared either way, so an
					// early Backspace is dropped.
					if (mid.stage >= 100) hideAllSprites();
				}
				// The mode tests are separate ifs, so a mode changed inside one block is already
				// served later in the same pass; for example, loading sets mode 2 at the end of
				// stage 102 and updateMenu then runs in that same frame.
				if (mid.mode == 1)
				{
					updateLoading(getGraphics());
				}
				if (mid.mode == 2)
				{
					updateMenu(getGraphics());
					handleMenu();
				}
				if (mid.mode == 3)
				{
					updateHelp(getGraphics());
					handleHelp();
				}
				if (mid.mode == 4)
				{
					updateTimedGame(getGraphics());
					handleTimedGame();
				}
				if (mid.mode == 5)
				{
					updateNumberGame(getGraphics());
					handleNumberGame();
				}
				try
				{
					// A 1 ms sleep lets other threads, such as the key event thread, run between
					// frames.
					Thread.sleep(1L);
				} catch (Exception ex)
				{
				}
			}

		}

		/**
		 * Leaves any game or the help screen by hiding every layer and restarting the loading mode
		 * at stage 102. The promo splash then plays again and goes on to menu setup at stage 103.
		 * Scores and timers are left as they are, because each game mode rebuilds them on its
		 * first frame.
		 */
		void hideAllSprites()
		{
			mid.crossSprite.setVisible(false);
			mid.hvdSprite.setVisible(false);
			mid.promoSprite.setVisible(false);
			mid.menuSprite.setVisible(false);
			mid.soundToggle.setVisible(false);
			mid.pointerSprite.setVisible(false);
			mid.page1Sprite.setVisible(false);
			mid.page2Sprite.setVisible(false);
			mid.page3Sprite.setVisible(false);
			mid.page4Sprite.setVisible(false);
			mid.arrowSprite.setVisible(false);
			mid.spicLayer.setVisible(false);
			mid.backSprite.setVisible(false);
			mid.squareSprite.setVisible(false);
			mid.timerLayer.setVisible(false);
			mid.bestScoreLayer.setVisible(false);
			mid.roundScoreLayer.setVisible(false);
			mid.roundLayer.setVisible(false);
			mid.levelButton.setVisible(false);
			mid.gameButton.setVisible(false);
			mid.boardCover.setVisible(false);
			mid.barSprite.setVisible(false);
			mid.grid1Sprite.setVisible(false);
			mid.grid2Sprite.setVisible(false);
			mid.grid3Sprite.setVisible(false);
			mid.selectSprite.setVisible(false);
			mid.boardLayer.setVisible(false);
			mid.pickSprite.setVisible(false);
			mid.pauseButton.setVisible(false);
			mid.stage = 102;
			mid.frameTick = 0;
			mid.mode = 1;
		}

		/**
		 * Key code -8 works only once loading is done (stage 100 and above). It runs on the host's
		 * event thread, so it leaves hideAllSprites to the game loop.
		 */
		public void keyPressed(int keyCode)
		{
			mid.lastAction = getGameAction(keyCode);
			if (keyCode == -8) mid.backPressed = true;
		}

		/**
		 * Must run before initGameSprites, because it creates the LayerManager that both methods
		 * append to. Centred reference pixels let each sprite be placed by its middle around
		 * centerX and centerY.
		 */
		void initMenuSprites(Graphics g)
		{
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			mid.layers = new LayerManager();
			try
			{
				mid.crossSprite = new Sprite(Image.createImage("/xing.gif"));
				mid.crossSprite.defineReferencePixel(
					mid.crossSprite.getWidth() / 2,
					mid.crossSprite.getHeight() / 2);
				mid.crossSprite.setRefPixelPosition(mid.centerX, mid.centerY);
				mid.crossSprite.setVisible(false);

				mid.hvdSprite = new Sprite(Image.createImage("/hvd.gif"));
				mid.hvdSprite.defineReferencePixel(
					mid.hvdSprite.getWidth() / 2,
					mid.hvdSprite.getHeight() / 2);
				mid.hvdSprite.setRefPixelPosition(mid.centerX, mid.centerY);
				mid.hvdSprite.setVisible(false);

				mid.promoSprite = new Sprite(Image.createImage("/promo.gif"));
				mid.promoSprite.defineReferencePixel(
					mid.promoSprite.getWidth() / 2,
					mid.promoSprite.getHeight() / 2);
				mid.promoSprite.setRefPixelPosition(mid.centerX, mid.centerY);
				mid.promoSprite.setVisible(false);

				mid.menuSprite = new Sprite(Image.createImage("/menu.gif"));
				mid.menuSprite.defineReferencePixel(
					mid.menuSprite.getWidth() / 2,
					mid.menuSprite.getHeight() / 2);
				mid.menuSprite.setRefPixelPosition(mid.centerX, mid.centerY);
				mid.menuSprite.setVisible(false);

				// The sheet is cut into 28x10 frames: frame 0 is shown while sound is on and frame
				// 1 while it is off, as toggleSound switches them.
				mid.soundToggle = new Sprite(Image.createImage("/onoff.gif"), 28, 10);
				mid.soundToggle.defineReferencePixel(
					mid.soundToggle.getWidth() / 2,
					mid.soundToggle.getHeight() / 2);
				mid.soundToggle.setFrame(0);
				mid.soundToggle.setVisible(false);

				mid.pointerSprite = new Sprite(Image.createImage("/pointer.gif"));
				mid.pointerSprite.defineReferencePixel(
					mid.pointerSprite.getWidth() / 2,
					mid.pointerSprite.getHeight() / 2);
				mid.pointerSprite.setVisible(false);

				mid.page1Sprite = new Sprite(Image.createImage("/page1.gif"));
				mid.page1Sprite.setPosition(mid.centerX - 80, mid.centerY - 80);
				mid.page1Sprite.setVisible(false);

				mid.page2Sprite = new Sprite(Image.createImage("/page2.gif"));
				mid.page2Sprite.setPosition(mid.centerX - 80, mid.centerY - 80);
				mid.page2Sprite.setVisible(false);

				mid.page3Sprite = new Sprite(Image.createImage("/page3.gif"));
				mid.page3Sprite.setPosition(mid.centerX - 80, mid.centerY - 80);
				mid.page3Sprite.setVisible(false);

				mid.page4Sprite = new Sprite(Image.createImage("/page4.gif"));
				mid.page4Sprite.setPosition(mid.centerX - 80, mid.centerY - 80);
				mid.page4Sprite.setVisible(false);

				mid.arrowSprite = new Sprite(Image.createImage("/arrow.gif"));
				mid.arrowSprite.defineReferencePixel(
					mid.arrowSprite.getWidth() / 2,
					mid.arrowSprite.getHeight() / 2);
				mid.arrowSprite.setRefPixelPosition(mid.centerX, mid.centerY + 75);
				mid.arrowSprite.setVisible(false);

			} catch (IOException ex)
			{
			}
			// LayerManager paints index 0 on top, so these menu and splash layers, appended first,
			// cover everything that initGameSprites appends later.
			mid.layers.append(mid.crossSprite);
			mid.layers.append(mid.hvdSprite);
			mid.layers.append(mid.pointerSprite);
			mid.layers.append(mid.soundToggle);
			mid.layers.append(mid.menuSprite);
			mid.layers.append(mid.promoSprite);
			mid.layers.append(mid.page1Sprite);
			mid.layers.append(mid.page2Sprite);
			mid.layers.append(mid.page3Sprite);
			mid.layers.append(mid.page4Sprite);
			mid.layers.append(mid.arrowSprite);
			mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
		}

		/**
		 * Needs layers and the centre coordinates to be set already. It also builds the three
		 * TiledLayer groups through the helpers, and these must succeed before the appends below,
		 * which use the fields they set.
		 */
		void initGameSprites()
		{
			try
			{
				mid.backSprite = new Sprite(Image.createImage("/back.gif"));
				mid.backSprite.defineReferencePixel(
					mid.backSprite.getWidth() / 2,
					mid.backSprite.getHeight() / 2);
				mid.backSprite.setRefPixelPosition(mid.centerX, mid.centerY);
				mid.backSprite.setVisible(false);

				mid.gameButton = new Sprite(Image.createImage("/game.gif"));
				mid.gameButton.defineReferencePixel(
					mid.gameButton.getWidth() / 2,
					mid.gameButton.getHeight() / 2);
				mid.gameButton.setRefPixelPosition(mid.centerX + 15, mid.centerY);
				mid.gameButton.setVisible(false);

				mid.levelButton = new Sprite(Image.createImage("/level.gif"));
				mid.levelButton.defineReferencePixel(
					mid.levelButton.getWidth() / 2,
					mid.levelButton.getHeight() / 2);
				mid.levelButton.setRefPixelPosition(mid.centerX + 17, mid.centerY);
				mid.levelButton.setVisible(false);

				mid.pauseButton = new Sprite(Image.createImage("/pause.gif"));
				mid.pauseButton.defineReferencePixel(
					mid.pauseButton.getWidth() / 2,
					mid.pauseButton.getHeight() / 2);
				mid.pauseButton.setRefPixelPosition(mid.centerX + 17, mid.centerY);
				mid.pauseButton.setVisible(false);

				mid.squareSprite = new Sprite(Image.createImage("/square.gif"));
				mid.squareSprite.setVisible(false);

				mid.boardCover = new Sprite(Image.createImage("/temp1.gif"));
				mid.boardCover.setRefPixelPosition(
					mid.centerX - 58,
					mid.centerY - 80);
				mid.boardCover.setVisible(false);

				mid.barSprite = new Sprite(Image.createImage("/bar.gif"));
				mid.barSprite.setRefPixelPosition(mid.centerX - 58, mid.centerY - 80);
				mid.barSprite.setVisible(false);

				mid.grid1Sprite = new Sprite(Image.createImage("/grid1.gif"));
				mid.grid1Sprite.defineReferencePixel(
					mid.grid1Sprite.getWidth() / 2,
					mid.grid1Sprite.getHeight() / 2);
				mid.grid1Sprite.setRefPixelPosition(mid.centerX + 14, mid.centerY - 8);
				mid.grid1Sprite.setVisible(false);

				mid.grid2Sprite = new Sprite(Image.createImage("/grid2.gif"));
				mid.grid2Sprite.defineReferencePixel(
					mid.grid2Sprite.getWidth() / 2,
					mid.grid2Sprite.getHeight() / 2);
				mid.grid2Sprite.setRefPixelPosition(mid.centerX + 14, mid.centerY - 8);
				mid.grid2Sprite.setVisible(false);

				mid.grid3Sprite = new Sprite(Image.createImage("/grid3.gif"));
				mid.grid3Sprite.defineReferencePixel(
					mid.grid3Sprite.getWidth() / 2,
					mid.grid3Sprite.getHeight() / 2);
				mid.grid3Sprite.setRefPixelPosition(mid.centerX + 14, mid.centerY - 8);
				mid.grid3Sprite.setVisible(false);

				// A 36x36 frame matches the tile size of the 4x4 board. Frame 0 is the cursor and
				// frame 1 the pick marker; setupBoard replaces both sprites with sheets cut to the
				// current tile size.
				mid.selectSprite = new Sprite(Image.createImage("/s1.gif"), 36, 36);
				mid.selectSprite.setRefPixelPosition(
					mid.centerX - 58,
					mid.centerY - 80);
				mid.selectSprite.setFrame(0);
				mid.selectSprite.setVisible(false);

				mid.pickSprite = new Sprite(Image.createImage("/s1.gif"), 36, 36);
				mid.pickSprite.setRefPixelPosition(mid.centerX - 58, mid.centerY - 80);
				mid.pickSprite.setFrame(1);
				mid.pickSprite.setVisible(false);
				initBoardLayer();
				initDigitLayers();
				initNumberBoardLayer();
			} catch (IOException ex)
			{
			}
			mid.layers.append(mid.gameButton);
			mid.layers.append(mid.levelButton);
			mid.layers.append(mid.pauseButton);
			mid.layers.append(mid.squareSprite);
			mid.layers.append(mid.timerLayer);
			mid.layers.append(mid.bestScoreLayer);
			mid.layers.append(mid.roundScoreLayer);
			mid.layers.append(mid.roundLayer);
			mid.layers.append(mid.pickSprite);
			mid.layers.append(mid.selectSprite);
			mid.layers.append(mid.barSprite);
			mid.layers.append(mid.grid3Sprite);
			mid.layers.append(mid.grid2Sprite);
			mid.layers.append(mid.grid1Sprite);
			mid.layers.append(mid.boardCover);
			mid.layers.append(mid.boardLayer);
			mid.layers.append(mid.spicLayer);
			mid.layers.append(mid.backSprite);
		}

		/**
		 * Stage drives a fixed sequence: stage 0 sets up full screen, stages 1 to 4 only paint the
		 * loading text, stage 5 loads everything in one frame, and stages 100 to 102 are three
		 * timed splash screens.
		 */
		private void updateLoading(Graphics g)
		{
			if (mid.stage == 0)
			{
				// Full-screen mode can change the canvas size, so the centre is taken here and
				// taken again at stage 5, just before the sprites are placed.
				setFullScreenMode(true);
				try
				{
					Thread.sleep(1L);
				} catch (Exception ex)
				{
				}
				mid.centerX = getWidth() / 2;
				mid.centerY = getHeight() / 2;
				mid.startTime = System.currentTimeMillis();
			}
			// Counting up to 5 makes sure several frames with the loading text are painted and
			// flushed before the stage 5 frame, which blocks while it loads images and sounds.
			if (mid.stage < 5) mid.stage++;
			if (mid.stage == 5)
			{
				mid.centerX = getWidth() / 2;
				mid.centerY = getHeight() / 2;
				initMenuSprites(g);
				initGameSprites();
				mid.initMusic();
				// loadTime records how many milliseconds passed from stage 0 to the end of
				// loading.
				mid.loadEnd = System.currentTimeMillis();
				mid.loadTime = mid.loadEnd - mid.startTime;
				mid.stage = 100;
				mid.lastTick = System.currentTimeMillis();
			}
			if (mid.stage == 100)
			{
				mid.crossSprite.setVisible(true);
				mid.now = System.currentTimeMillis();
				if (mid.now - mid.lastTick >= 100L)
				{
					mid.frameTick++;
					mid.lastTick = System.currentTimeMillis();
				}
				// frameTick rises by one every 100 ms, so with loadingFrames at 15 each splash
				// stays up for about 1.5 seconds before the next stage.
				if (mid.frameTick == mid.loadingFrames)
				{
					mid.lastTick = System.currentTimeMillis();
					mid.frameTick = 0;
					mid.crossSprite.setVisible(false);
					mid.stage = 101;
				}
			}
			if (mid.stage == 101)
			{
				mid.hvdSprite.setVisible(true);
				mid.now = System.currentTimeMillis();
				if (mid.now - mid.lastTick >= 100L)
				{
					mid.frameTick++;
					mid.lastTick = System.currentTimeMillis();
				}
				if (mid.frameTick == mid.loadingFrames)
				{
					mid.lastTick = System.currentTimeMillis();
					mid.frameTick = 0;
					mid.hvdSprite.setVisible(false);
					mid.stage = 102;
				}
			}
			if (mid.stage == 102)
			{
				mid.promoSprite.setVisible(true);
				mid.now = System.currentTimeMillis();
				if (mid.now - mid.lastTick >= 100L)
				{
					mid.frameTick++;
					mid.lastTick = System.currentTimeMillis();
				}
				if (mid.frameTick == mid.loadingFrames)
				{
					mid.lastTick = System.currentTimeMillis();
					mid.frameTick = 0;
					mid.promoSprite.setVisible(false);
					mid.stage = 103;
					// Stage 103 together with mode 2 makes updateMenu set up the menu on its next
					// call.
					mid.mode = 2;
				}
			}
			if (mid.stage < 100)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0);
				g.drawString("Loading ...", 10, 10, Graphics.TOP | Graphics.LEFT);
			}
			if (mid.stage >= 100)
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
				mid.layers.paint(g, 0, 0);
				g.setColor(0xd5db24);
				mid.timeText = Long.toString(mid.loadTime);
			}
			flushGraphics();
		}

		/**
		 * On the first call after the splash (stage 103) it shows the menu with the pointer on
		 * item 3, then moves to stage 104 so this setup does not repeat.
		 */
		private void updateMenu(Graphics g)
		{
			if (mid.stage == 103)
			{
				mid.menuSprite.setVisible(true);
				mid.soundToggle.setRefPixelPosition(
					mid.centerX + 45,
					mid.centerY + 9);
				mid.soundToggle.setVisible(true);
				mid.pointerSprite.setRefPixelPosition(
					mid.centerX - 47,
					mid.centerY + 10);
				mid.pointerSprite.setVisible(true);
				mid.stage = 104;
				mid.frameTick = 0;
				mid.cursor = 3;
				mid.lastStepTime = System.currentTimeMillis();
			}
			mid.now = System.currentTimeMillis();
			// Key-repeat gate shared by every mode: frameTick climbs once per 100 ms up to
			// repeatDelay, handlers act only when it equals repeatDelay, and each accepted key
			// resets it to 0. With repeatDelay 3, that allows about one key every 300 ms.
			if (mid.now - mid.lastStepTime >= 100L)
			{
				mid.lastStepTime = System.currentTimeMillis();
				if (mid.frameTick < mid.repeatDelay) mid.frameTick++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
			mid.layers.paint(g, 0, 0);
			flushGraphics();
		}

		/**
		 * Menu items sit 18 px apart, from centerY-26 for item 1 to centerY+46 for item 5. The
		 * marker values 10 and 11 match no case, so the pointer stays where it is.
		 */
		void moveCursorSprite()
		{
			switch (mid.cursor)
			{
				case 1 :
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY - 26);
					break;
				case 2 :
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY - 8);
					break;
				case 3 :
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY + 10);
					break;
				case 4 :
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY + 28);
					break;
				case 5 :
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY + 46);
					break;
			}
		}

		/**
		 * Turning sound on also plays levelMusic once. Turning it off only changes the flag and
		 * frame, so a player already running is not stopped.
		 */
		void toggleSound()
		{
			if (mid.soundOn)
			{
				mid.soundOn = false;
				mid.soundToggle.setFrame(1);
			} else
			{
				mid.soundOn = true;
				mid.soundToggle.setFrame(0);
				try
				{
					mid.levelMusic.start();
				} catch (MediaException ex)
				{
				}
			}
		}

		private void handleMenu()
		{
			int ks = getKeyStates();
			if (mid.frameTick == mid.repeatDelay)
			{
				if ((ks & UP_PRESSED) != 0)
				{
					if (mid.cursor > 1) mid.cursor--;
					if (mid.cursor < 5) moveCursorSprite();
					mid.frameTick = 0;
				} else
				if ((ks & DOWN_PRESSED) != 0)
				{
					if (mid.cursor < 5) mid.cursor++;
					moveCursorSprite();
					mid.frameTick = 0;
				} else
				if ((ks & FIRE_PRESSED) != 0)
				{
					// Menu items: 1 starts the timed game (mode 4), 2 the picture game (mode 5), 3
					// switches sound, 4 opens help (mode 3), and 5 hands over to the showAtEnd
					// path.
					if (mid.cursor == 3) toggleSound();
					if (mid.cursor == 5)
					{
						// The static table is rebuilt and handed, with this MIDlet, to a new
						// VservManager for showAtEnd. The early return skips the frameTick reset
						// at the end.
						configHashTable = new Hashtable();
				        configHashTable.put("showAt", "both");
				        configHashTable.put("appId", "YOUR_APP_ID");
				        configHashTable.put("viewMandatory", "true");
				        
				        new VservManager(mid, configHashTable).showAtEnd();
						return;
					}
					// This test sits before the blocks that set cursor to 10; placed after them,
					// the same press would switch mode and at once undo the menu hiding.
					if (mid.cursor == 10)
					{
						mid.menuSprite.setVisible(true);
						mid.soundToggle.setVisible(true);
						mid.pointerSprite.setVisible(true);
						mid.cursor = 3;
						moveCursorSprite();
					}
					if (mid.cursor == 4)
					{
						mid.promoSprite.setVisible(false);
						mid.menuSprite.setVisible(false);
						mid.soundToggle.setVisible(false);
						mid.pointerSprite.setVisible(false);
						// Setting cursor to 10 tells the next mode's update method to run its
						// one-time setup on its first frame, and that setup then sets 11.
						mid.cursor = 10;
						mid.mode = 3;
					}
					if (mid.cursor == 1)
					{
						if (mid.soundOn)
							try
							{
								mid.gameMusic.start();
							} catch (MediaException ex)
							{
							}
						mid.menuSprite.setVisible(false);
						mid.soundToggle.setVisible(false);
						mid.pointerSprite.setVisible(false);
						mid.cursor = 10;
						mid.mode = 4;
					}
					if (mid.cursor == 2)
					{
						if (mid.soundOn)
							try
							{
								mid.gameMusic.start();
							} catch (MediaException ex)
							{
							}
						mid.menuSprite.setVisible(false);
						mid.soundToggle.setVisible(false);
						mid.pointerSprite.setVisible(false);
						mid.cursor = 10;
						mid.mode = 5;
					}
					mid.frameTick = 0;
				}
			}
		}

		/**
		 * helpPage 0 restores the menu. 1-4 each show one help page and hide the others.
		 */
		void showPage()
		{
			switch (mid.helpPage)
			{
				case 0 :
					mid.page1Sprite.setVisible(false);
					mid.page2Sprite.setVisible(false);
					mid.page3Sprite.setVisible(false);
					mid.page4Sprite.setVisible(false);
					mid.arrowSprite.setVisible(false);
					mid.menuSprite.setVisible(true);
					mid.soundToggle.setVisible(true);
					mid.pointerSprite.setRefPixelPosition(
						mid.centerX - 47,
						mid.centerY + 10);
					mid.pointerSprite.setVisible(true);
					break;
				case 1 :
					mid.page1Sprite.setVisible(true);
					mid.page2Sprite.setVisible(false);
					mid.page3Sprite.setVisible(false);
					mid.page4Sprite.setVisible(false);
					break;
				case 2 :
					mid.page1Sprite.setVisible(false);
					mid.page2Sprite.setVisible(true);
					mid.page3Sprite.setVisible(false);
					mid.page4Sprite.setVisible(false);
					break;
				case 3 :
					mid.page1Sprite.setVisible(false);
					mid.page2Sprite.setVisible(false);
					mid.page3Sprite.setVisible(true);
					mid.page4Sprite.setVisible(false);
					break;
				case 4 :
					mid.page1Sprite.setVisible(false);
					mid.page2Sprite.setVisible(false);
					mid.page3Sprite.setVisible(false);
					mid.page4Sprite.setVisible(true);
					break;
			}
		}

		/**
		 * LEFT and RIGHT wrap around the four pages: left from page 1 gives 0, which becomes 4,
		 * and right from page 4 gives 5, which becomes 1. FIRE sets page 0, which restores the
		 * menu with the pointer on item 3.
		 */
		private void handleHelp()
		{
			int ks = getKeyStates();
			if (mid.frameTick == mid.repeatDelay)
			{
				if ((ks & FIRE_PRESSED) != 0)
				{
					mid.helpPage = 0;
					showPage();
					mid.cursor = 3;
					mid.mode = 2;
					mid.frameTick = 0;
				}
				if ((ks & LEFT_PRESSED) != 0)
				{
					mid.helpPage--;
					if (mid.helpPage == 0) mid.helpPage = 4;
					showPage();
					mid.frameTick = 0;
				}
				if ((ks & RIGHT_PRESSED) != 0)
				{
					mid.helpPage++;
					if (mid.helpPage == 5) mid.helpPage = 1;
					showPage();
					mid.frameTick = 0;
				}
			}
		}

		/**
		 * One-time setup that opens help at page 1, keyed on the cursor value 10 left by the menu.
		 */
		private void updateHelp(Graphics g)
		{
			if (mid.cursor == 10)
			{
				mid.helpPage = 1;
				showPage();
				mid.arrowSprite.setVisible(true);
				mid.cursor = 11;
				mid.frameTick = 0;
				mid.lastStepTime = System.currentTimeMillis();
			}
			mid.now = System.currentTimeMillis();
			if (mid.now - mid.lastStepTime >= 100L)
			{
				mid.lastStepTime = System.currentTimeMillis();
				if (mid.frameTick < mid.repeatDelay) mid.frameTick++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
			mid.layers.paint(g, 0, 0);
			flushGraphics();
		}

		/**
		 * GAME_A toggles pause only while no reveal or level change is running (busyState 0).
		 * While paused, the other keys are ignored.
		 */
		private void handleTimedGame()
		{
			int ks = getKeyStates();
			if ((ks & GAME_A_PRESSED) != 0 && mid.busyState == 0)
				if (mid.frameTick == mid.repeatDelay)
				{
					if (mid.gamePaused == 0)
					{
						mid.gamePaused = 1;
						mid.pauseButton.setVisible(true);
					} else
					{
						mid.gamePaused = 0;
						mid.pauseButton.setVisible(false);
					}
					mid.frameTick = 0;
				}
			if (mid.frameTick == mid.repeatDelay && mid.busyState == 0)
				if (mid.gamePaused == 0)
				{
					if ((ks & FIRE_PRESSED) != 0)
					{
						// Cell value 1 is a face-down tile. Walls are 2, and face-up or cleared
						// cells keep their face value, so the first pick cannot be picked again as
						// its own partner.
						if (mid.spicLayer.getCell(mid.cursorX, mid.cursorY)
							== 1)
						{
							mid.busyState = 10;
							// tiles is row-major with 7 columns; for example, cursor (3,2) gives
							// index 2*7+3 = 17.
							int tileIndex = mid.cursorY * 7 + mid.cursorX;
							if (mid.pickedValue == 0)
							{
								mid.spicLayer.setCell(mid.cursorX, mid.cursorY, mid.tiles[tileIndex]);
								mid.pickedValue = mid.tiles[tileIndex];
								mid.pickedIndex = tileIndex;
								mid.pickedX = mid.cursorX;
								mid.pickedY = mid.cursorY;
								mid.busyState = 0;
							} else
							{
								mid.spicLayer.setCell(mid.cursorX, mid.cursorY, mid.tiles[tileIndex]);
								if (mid.pickedValue == mid.spicLayer.getCell(mid.cursorX, mid.cursorY)) 
								{
									if (mid.soundOn)
										try
										{
											mid.getMusic.start();
										} catch (MediaException ex)
										{
										}
									// Only the tiles array is cleared. The board keeps showing
									// both faces, which stops them being picked again, while
									// checkSolved counts the zeros.
									mid.tiles[tileIndex] = 0;
									mid.tiles[mid.pickedIndex] = 0;
									mid.score++;
									// The 9999 cap keeps the score within the four digit cells and
									// within the two bytes per score that saveRecords writes.
									if (mid.score > 9999) mid.score = 9999;
									mid.roundScore = mid.score;
									drawRoundScore();
									if (mid.score > mid.bestScore)
									{
										mid.bestScore = mid.score;
										mid.shownBest = mid.bestScore;
										drawBestScore();
									}
									// tile 26 adds time, tile 27 reshuffles the remaining tiles
									if (mid.pickedValue == 26)
									{
										mid.timeLeft += 50;
										drawCountdown();
									}
									if (mid.pickedValue == 27) shuffleTiles();
									else mid.pickedValue = 0;
									mid.busyState = 0;
								} else
								{
									// A mismatch hands over to updateTimedGame, which plays the
									// miss sound and turns both cards back after 300 ms. busyState
									// stays non-zero in between, so no key is taken.
									mid.busyState = 1;
								}
							}
						}
						mid.frameTick = 0;
					}
					if ((ks & UP_PRESSED) != 0)
					{
						// Each move steps, clamps to columns 0-6 and rows 0-7, and steps back if
						// it lands on a wall (2). The square moves 20 px per cell from boardX and
						// boardY.
						mid.cursorY--;
						if (mid.cursorY < 0) mid.cursorY = 0;
						if (mid.spicLayer.getCell(mid.cursorX, mid.cursorY) != 2) mid.squareSprite.setPosition(
							mid.boardX + 20 * mid.cursorX,
							mid.boardY + 20 * mid.cursorY);
						else mid.cursorY++;
						mid.frameTick = 0;
					}
					if ((ks & DOWN_PRESSED) != 0)
					{
						mid.cursorY++;
						if (mid.cursorY > 7) mid.cursorY = 7;
						if (mid.spicLayer.getCell(mid.cursorX, mid.cursorY) != 2) mid.squareSprite.setPosition(
							mid.boardX + 20 * mid.cursorX,
							mid.boardY + 20 * mid.cursorY);
						else mid.cursorY--;
						mid.frameTick = 0;
					}
					if ((ks & LEFT_PRESSED) != 0)
					{
						mid.cursorX--;
						if (mid.cursorX < 0) mid.cursorX = 0;
						if (mid.spicLayer.getCell(mid.cursorX, mid.cursorY) != 2) mid.squareSprite.setPosition(
							mid.boardX + 20 * mid.cursorX,
							mid.boardY + 20 * mid.cursorY);
						else mid.cursorX++;
						mid.frameTick = 0;
					}
					if ((ks & RIGHT_PRESSED) != 0)
					{
						mid.cursorX++;
						if (mid.cursorX > 6) mid.cursorX = 6;
						if (mid.spicLayer.getCell(mid.cursorX, mid.cursorY) != 2) mid.squareSprite.setPosition(
							mid.boardX + 20 * mid.cursorX,
							mid.boardY + 20 * mid.cursorY);
						else mid.cursorX--;
						mid.frameTick = 0;
					}
				}
		}

		/**
		 * Runs the timed game's one-time setup on the first frame (cursor 10), then each frame
		 * does mismatch flips, the one-second countdown, the time-up and solved checks and round
		 * advance, and finally paints.
		 */
		private void updateTimedGame(Graphics g)
		{
			if (mid.cursor == 10)
			{
				mid.cursor = 11;
				mid.frameTick = 0;
				mid.busyState = 0;
				mid.round = 1;
				drawRound();
				setupLevel();
				mid.squareSprite.setVisible(true);
				mid.backSprite.setVisible(true);
				mid.spicLayer.setVisible(true);
				mid.timerLayer.setVisible(true);
				mid.bestScoreLayer.setVisible(true);
				mid.roundScoreLayer.setVisible(true);
				mid.roundLayer.setVisible(true);
				// Each round starts with 300 seconds; a matched time tile adds 50.
				mid.timeLeft = 300;
				drawCountdown();
				mid.score = 0;
				mid.roundScore = 0;
				drawRoundScore();
				mid.phase = 0;
				mid.pickedValue = 0;
				mid.shownBest = mid.bestScore;
				drawBestScore();
				mid.gamePaused = 0;
				mid.lastStepTime = System.currentTimeMillis();
				mid.lastSecondTime = System.currentTimeMillis();
			}
			mid.now = System.currentTimeMillis();
			if (mid.now - mid.lastStepTime >= 100L)
			{
				mid.lastStepTime = System.currentTimeMillis();
				if (mid.frameTick < mid.repeatDelay) mid.frameTick++;
			}
			if (mid.gamePaused == 0)
			{
				// busyState 1 becomes 2 here so the miss sound and its timestamp happen once per
				// mismatch.
				if (mid.busyState == 1)
				{
					mid.busyState = 2;
					if (mid.soundOn)
						try
						{
							mid.missMusic.start();
						} catch (MediaException ex)
						{
						}
					mid.flashTime = System.currentTimeMillis();
				}
				// Flips both the first pick and the current cell back to face-down (1) once 300 ms
				// have passed since the miss.
				if (mid.now - mid.flashTime >= 300L)
					if (mid.busyState == 2)
					{
						mid.spicLayer.setCell(mid.pickedX, mid.pickedY, 1);
						mid.spicLayer.setCell(mid.cursorX, mid.cursorY, 1);
						mid.busyState = 0;
						mid.pickedValue = 0;
					}
				// The countdown runs only in phase 0, so it stops during the level-up pause (2)
				// and after time runs out (10).
				if (mid.phase == 0 && mid.now - mid.lastSecondTime >= 1000L)
				{
					mid.lastSecondTime = System.currentTimeMillis();
					mid.timeLeft--;
					if (mid.timeLeft < 0) mid.timeLeft = 0;
					drawCountdown();
				}
				// Time up: phase 10 stops the countdown and the solved check, and busyState 10
				// blocks every key, pause included, so only Backspace leaves the game. timeLeft is
				// set back to 300 so this block runs just once.
				if (mid.timeLeft == 0)
				{
					mid.timeLeft = 300;
					mid.busyState = 10;
					mid.phase = 10;
					mid.squareSprite.setVisible(false);
					mid.levelButton.setVisible(false);
					mid.gameButton.setVisible(true);
					if (mid.soundOn)
						try
						{
							mid.gameMusic.start();
						} catch (MediaException ex)
						{
						}
				}
				if (mid.phase == 0) checkSolved();
				// Phase 1, set by checkSolved, adds a 50-point bonus once and then moves to phase
				// 2, which waits one second before building the next round.
				if (mid.phase == 1)
				{
					mid.score += 50;
					if (mid.score > 9999) mid.score = 9999;
					mid.roundScore = mid.score;
					drawRoundScore();
					if (mid.score > mid.bestScore)
					{
						mid.bestScore = mid.score;
						mid.shownBest = mid.bestScore;
						drawBestScore();
					}
					mid.busyState = 10;
					mid.phase = 2;
					mid.gameButton.setVisible(false);
					mid.levelButton.setVisible(true);
					if (mid.soundOn)
						try
						{
							mid.levelMusic.start();
						} catch (MediaException ex)
						{
						}
					mid.flashTime = System.currentTimeMillis();
				}
				if (mid.phase == 2)
				{
					if (mid.now - mid.flashTime >= 1000L)
					{
						mid.levelButton.setVisible(false);
						mid.round++;
						if (mid.round > 999) mid.round = 999;
						drawRound();
						setupLevel();
						mid.timeLeft = 300;
						drawCountdown();
						mid.busyState = 0;
						mid.phase = 0;
						mid.pickedValue = 0;
					}
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
			mid.layers.paint(g, 0, 0);
			flushGraphics();
		}

		/**
		 * The round is cleared when all 56 entries are 0; setupLevel also writes 0 for wall cells,
		 * so walls never block this.
		 */
		void checkSolved()
		{
			int blanks = 0;
			for (int i = 0; i < 56; i++)
				if (mid.tiles[i] == 0) blanks++;
			if (blanks == 56) mid.phase = 1;
		}

		/**
		 * Splits round into hundreds, tens and units for a three-cell layer. Cell value 0 leaves a
		 * TiledLayer cell empty, so a zero digit is drawn with tile 10 and digits 1-9 with tiles
		 * 1-9. For example, 105 gives the cells 1, 10, 5.
		 */
		void drawRound()
		{
			int h = mid.round / 100;
			int r = mid.round - h * 100;
			int t = r / 10;
			int u = r - t * 10;
			if (h == 0) h = 10;
			mid.roundLayer.setCell(0, 0, h);
			if (t == 0) t = 10;
			mid.roundLayer.setCell(1, 0, t);
			if (u == 0) u = 10;
			mid.roundLayer.setCell(2, 0, u);
		}

		/**
		 * Same digit scheme with four cells; for example, 2047 gives 2, 10, 4, 7. It draws
		 * shownBest, so the same layer shows whichever best score belongs to the current game.
		 */
		void drawBestScore()
		{
			int th = mid.shownBest / 1000;
			int r = mid.shownBest - th * 1000;
			int h = r / 100;
			r = r - h * 100;
			int t = r / 10;
			int u = r - t * 10;
			if (th == 0) th = 10;
			mid.bestScoreLayer.setCell(0, 0, th);
			if (h == 0) h = 10;
			mid.bestScoreLayer.setCell(1, 0, h);
			if (t == 0) t = 10;
			mid.bestScoreLayer.setCell(2, 0, t);
			if (u == 0) u = 10;
			mid.bestScoreLayer.setCell(3, 0, u);
		}

		/**
		 * Draws roundScore, which each game sets to its own running score before calling this.
		 */
		void drawRoundScore()
		{
			int th = mid.roundScore / 1000;
			int r = mid.roundScore - th * 1000;
			int h = r / 100;
			r = r - h * 100;
			int t = r / 10;
			int u = r - t * 10;
			if (th == 0) th = 10;
			mid.roundScoreLayer.setCell(0, 0, th);
			if (h == 0) h = 10;
			mid.roundScoreLayer.setCell(1, 0, h);
			if (t == 0) t = 10;
			mid.roundScoreLayer.setCell(2, 0, t);
			if (u == 0) u = 10;
			mid.roundScoreLayer.setCell(3, 0, u);
		}

		/**
		 * For example, 300 gives 3, 10, 10 and 59 gives 10, 5, 9. The countdown is always clamped
		 * at 0 from below.
		 */
		void drawCountdown()
		{
			int h = mid.timeLeft / 100;
			int r = mid.timeLeft - h * 100;
			int t = r / 10;
			int u = r - t * 10;
			if (h == 0) h = 10;
			mid.timerLayer.setCell(0, 0, h);
			if (t == 0) t = 10;
			mid.timerLayer.setCell(1, 0, t);
			if (u == 0) u = 10;
			mid.timerLayer.setCell(2, 0, u);
		}

		/**
		 * Reshuffles only the tiles still on the board (values above 2, since faces are 3-27).
		 * They go back into the same cells, so cleared cells and walls keep their places and the
		 * face-down look of the board does not change.
		 */
		void shuffleTiles()
		{
			mid.busyState = 10;
			int shuffledTiles[] =
			{
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0
			};
			int tempTiles[] =
			{
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0
			};
			int tileCount = 0;
			int i;
			for (i = 0; i < 56; i++)
				if (mid.tiles[i] > 2)
				{
					tileCount++;
					tempTiles[tileCount - 1] = mid.tiles[i];
				}

			int remaining = tileCount;
			for (i = 0; i < tileCount; i++)
			{
				// Picks from the part not yet used and moves the last unused entry into the slot
				// just taken. For example, with remaining 5 and pick 1, tempTiles[1] is used and
				// tempTiles[4] takes its place.
				int pick = mid.random.nextInt(remaining);
				shuffledTiles[i] = tempTiles[pick];
				tempTiles[pick] = tempTiles[remaining - 1];
				remaining--;
			}

			int j = 0;
			for (i = 0; i < 56; i++)
				if (mid.tiles[i] > 2)
				{
					j++;
					mid.tiles[i] = shuffledTiles[j - 1];
				}

			mid.busyState = 0;
			mid.pickedValue = 0;
		}

		void setupLevel()
		{
			// A 7x8 row-major map: a ring of walls (2) around a 6x6 block of open cells (1) in
			// columns 1-6 and rows 1-6, which gives 36 open cells.
			int boardLayout[] =
			{
				2, 2, 2, 2, 2, 2, 2, 2, 1, 1,
				1, 1, 1, 1, 2, 1, 1, 1, 1, 1,
				1, 2, 1, 1, 1, 1, 1, 1, 2, 1,
				1, 1, 1, 1, 1, 2, 1, 1, 1, 1,
				1, 1, 2, 1, 1, 1, 1, 1, 1, 2,
				2, 2, 2, 2, 2, 2
			};
			int m = 0;
			for (int row = 0; row < 8; row++)
			{
				for (int col = 0; col < 7; col++)
				{
					mid.spicLayer.setCell(col, row, boardLayout[m]);
					m++;
				}

			}

			mid.boardX = mid.centerX - 56;
			mid.boardY = mid.centerY - 80;
			// (1,1) is the top-left open cell, so the cursor never starts on a wall.
			mid.cursorX = 1;
			mid.cursorY = 1;
			mid.squareSprite.setPosition((mid.boardX + 20 * mid.cursorX), (mid.boardY + 20 * mid.cursorY));
			// The first 36 entries hold two copies each of 27, 26 and 3-18, and entries 36-49 are
			// adjacent pairs of 19-25, so any even-length prefix holds whole pairs.
			int pairTiles[] =
			{
				27, 26, 3, 4, 5, 6, 7, 8, 9, 10, 
				11, 12, 13, 14, 15, 16, 17, 18, 27, 26, 
				3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 
				13, 14, 15, 16, 17, 18, 19, 19, 20, 20, 
				21, 21, 22, 22, 23, 23, 24, 24, 25, 25
			};
			int shuffledTiles[] =
			{
				27, 26, 3, 4, 5, 6, 7, 8, 9, 10, 
				11, 12, 13, 14, 15, 16, 17, 18, 27, 26, 
				3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 
				13, 14, 15, 16, 17, 18, 19, 19, 20, 20, 
				21, 21, 22, 22, 23, 23, 24, 24, 25, 25
			};
			// Two more tiles every three rounds: round 1 has 36, round 3 has 38, and round 21
			// reaches 50.
			int tileCount = 36 + mid.round / 3 * 2;
			// the board has at most 50 open cells
			if (tileCount > 50) tileCount = 50;
			// Each step opens two wall cells (left column, then top and bottom rows) so that the
			// number of open cells always equals tileCount, the number of tiles placed below.
			if (tileCount > 36)
			{
				mid.spicLayer.setCell(0, 3, 1);
				mid.spicLayer.setCell(0, 4, 1);
			}
			if (tileCount > 38)
			{
				mid.spicLayer.setCell(0, 2, 1);
				mid.spicLayer.setCell(0, 5, 1);
			}
			if (tileCount > 40)
			{
				mid.spicLayer.setCell(0, 1, 1);
				mid.spicLayer.setCell(0, 6, 1);
			}
			if (tileCount > 42)
			{
				mid.spicLayer.setCell(1, 0, 1);
				mid.spicLayer.setCell(2, 0, 1);
			}
			if (tileCount > 44)
			{
				mid.spicLayer.setCell(1, 7, 1);
				mid.spicLayer.setCell(2, 7, 1);
			}
			if (tileCount > 46)
			{
				mid.spicLayer.setCell(3, 0, 1);
				mid.spicLayer.setCell(4, 0, 1);
			}
			if (tileCount > 48)
			{
				mid.spicLayer.setCell(3, 7, 1);
				mid.spicLayer.setCell(4, 7, 1);
			}
			// One more pair of 27 (the reshuffle tile) every five rounds, up to three pairs. It
			// replaces the last pair in the prefix; for example, round 5 has tileCount 38 and
			// turns entries 36 and 37 (the 19s) into 27.
			int reshufflePairs = mid.round / 5;
			if (reshufflePairs > 0)
			{
				pairTiles[tileCount - 1] = 27;
				pairTiles[tileCount - 2] = 27;
			}
			if (reshufflePairs > 1)
			{
				pairTiles[tileCount - 3] = 27;
				pairTiles[tileCount - 4] = 27;
			}
			if (reshufflePairs > 2)
			{
				pairTiles[tileCount - 5] = 27;
				pairTiles[tileCount - 6] = 27;
			}
			int total = tileCount;
			for (int i = 0; i < total; i++)
			{
				// Swap-with-last shuffle over the first tileCount entries; it counts tileCount
				// down to 0, which is why total holds the loop bound.
				int pick = mid.random.nextInt(tileCount);
				shuffledTiles[i] = pairTiles[pick];
				pairTiles[pick] = pairTiles[tileCount - 1];
				tileCount--;
			}

			// Deals the shuffled tiles in row-major order onto the open cells and zeroes every
			// other entry of tiles.
			m = -1;
			for (int p = 0; p < 56; p++)
			{
				int row = p / 7;
				int col = p % 7;
				mid.tiles[p] = 0;
				if (mid.spicLayer.getCell(col, row) == 1)
				{
					m++;
					mid.tiles[p] = shuffledTiles[m];
				}
			}

		}

		/**
		 * Every digit layer uses 5x5 cells from the same strip. All cells start at 10 (a drawn
		 * zero), so the round counter first reads 001.
		 */
		void initDigitLayers() throws IOException
		{
			mid.timerLayer =
				new TiledLayer(3, 1, Image.createImage("/number.png"), 5, 5);
			mid.timerLayer.setCell(0, 0, 10);
			mid.timerLayer.setCell(1, 0, 10);
			mid.timerLayer.setCell(2, 0, 10);
			mid.timerLayer.setPosition(mid.centerX - 79, mid.centerY - 37);
			mid.timerLayer.setVisible(false);
			mid.bestScoreLayer =
				new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
			mid.bestScoreLayer.setCell(0, 0, 10);
			mid.bestScoreLayer.setCell(1, 0, 10);
			mid.bestScoreLayer.setCell(2, 0, 10);
			mid.bestScoreLayer.setCell(3, 0, 10);
			mid.bestScoreLayer.setPosition(mid.centerX - 82, mid.centerY - 12);
			mid.bestScoreLayer.setVisible(false);
			mid.roundScoreLayer =
				new TiledLayer(4, 1, Image.createImage("/number.png"), 5, 5);
			mid.roundScoreLayer.setCell(0, 0, 10);
			mid.roundScoreLayer.setCell(1, 0, 10);
			mid.roundScoreLayer.setCell(2, 0, 10);
			mid.roundScoreLayer.setCell(3, 0, 10);
			mid.roundScoreLayer.setPosition(mid.centerX - 82, mid.centerY + 13);
			mid.roundScoreLayer.setVisible(false);
			mid.roundLayer =
				new TiledLayer(3, 1, Image.createImage("/number.png"), 5, 5);
			mid.roundLayer.setCell(0, 0, 10);
			mid.roundLayer.setCell(1, 0, 10);
			mid.roundLayer.setCell(2, 0, 1);
			mid.roundLayer.setPosition(mid.centerX - 79, mid.centerY + 38);
			mid.roundLayer.setVisible(false);
		}

		/**
		 * A 7x8 grid of 20 px cells whose origin matches boardX and boardY, so cursor positions
		 * line up with the cells.
		 */
		void initBoardLayer() throws IOException
		{
			mid.spicLayer =
				new TiledLayer(7, 8, Image.createImage("/spic.gif"), 20, 20);
			mid.spicLayer.setPosition(mid.centerX - 56, mid.centerY - 80);
			mid.spicLayer.setVisible(false);
		}

		/**
		 * Number-game input. Swaps two tiles of the picture, GAME_A toggles pause, and GAME_B asks
		 * for a peek at the whole picture.
		 */
		private void handleNumberGame()
		{
			int ks = getKeyStates();
			if ((ks & GAME_A_PRESSED) != 0 && mid.busyState == 0)
				if (mid.frameTick == mid.repeatDelay)
				{
					if (mid.gamePaused == 0)
					{
						mid.gamePaused = 1;
						mid.pauseButton.setVisible(true);
					} else
					{
						mid.gamePaused = 0;
						mid.pauseButton.setVisible(false);
					}
					mid.frameTick = 0;
				}
			if (mid.frameTick == mid.repeatDelay && mid.busyState == 0)
				if (mid.gamePaused == 0)
				{
					// GAME_B only raises the request; updateNumberGame runs the peek on the next
					// frame.
					if ((ks & GAME_B_PRESSED) != 0) mid.busyState = 1;
					if ((ks & FIRE_PRESSED) != 0)
					{
						mid.targetValue = mid.boardLayer.getCell(mid.cursorX, mid.cursorY);
						// The cell that belongs at (x,y) holds y*boardSize+x+1; on a 4x4 board,
						// (2,1) should hold 7.
						mid.targetIndex = mid.cursorY * mid.boardSize + mid.cursorX + 1;
						// A tile already in place cannot be picked, either as the first or the
						// second choice; only the miss sound plays.
						if (mid.targetValue == mid.targetIndex)
						{
							if (mid.soundOn)
								try
								{
									mid.missMusic.start();
								} catch (MediaException ex)
								{
								}
						} else
							if (mid.pickedValue == 0)
							{
								mid.pickSprite.setPosition((mid.boardX + mid.tileSize * mid.cursorX), (mid.boardY + mid.tileSize * mid.cursorY));
								mid.pickSprite.setVisible(true);
								mid.pickedValue = mid.boardLayer.getCell(mid.cursorX, mid.cursorY);
								mid.pickedX = mid.cursorX;
								mid.pickedY = mid.cursorY;
							} else
							{
								mid.pickSprite.setVisible(false);
								// Choosing the first pick again cancels it without a swap.
								if (mid.cursorX == mid.pickedX && mid.cursorY == mid.pickedY)
								{
									mid.pickedValue = 0;
								} else
								{
									if (mid.soundOn)
										try
										{
											mid.getMusic.start();
										} catch (MediaException ex)
										{
										}
									int tmp = mid.boardLayer.getCell(mid.cursorX, mid.cursorY);
									mid.boardLayer.setCell(mid.pickedX, mid.pickedY, tmp);
									mid.boardLayer.setCell(mid.cursorX, mid.cursorY, mid.pickedValue);
									// Each cell that ends up correct after the swap scores one
									// point. For example, on a 4x4 board, swapping 7 at (1,0) with
									// 2 at (2,1) puts 2 at (1,0) and 7 at (2,1), which scores 2.
									if (mid.pickedY * mid.boardSize + mid.pickedX + 1 == tmp)
									{
										mid.numberScore++;
										if (mid.numberScore > 9999) mid.numberScore = 9999;
										mid.roundScore = mid.numberScore;
										drawRoundScore();
										if (mid.numberScore > mid.bestNumber)
										{
											mid.bestNumber = mid.numberScore;
											mid.shownBest = mid.bestNumber;
											drawBestScore();
										}
									}
									if (mid.cursorY * mid.boardSize + mid.cursorX + 1 == mid.pickedValue)
									{
										mid.numberScore++;
										if (mid.numberScore > 9999) mid.numberScore = 9999;
										mid.roundScore = mid.numberScore;
										drawRoundScore();
										if (mid.numberScore > mid.bestNumber)
										{
											mid.bestNumber = mid.numberScore;
											mid.shownBest = mid.bestNumber;
											drawBestScore();
										}
									}
									checkComplete();
									mid.pickedValue = 0;
								}
							}
						mid.frameTick = 0;
					}
					if ((ks & UP_PRESSED) != 0)
					{
						mid.cursorY--;
						if (mid.cursorY < 0) mid.cursorY = 0;
						mid.selectSprite.setPosition(mid.boardX + mid.tileSize * mid.cursorX, mid.boardY + mid.tileSize * mid.cursorY);
						mid.frameTick = 0;
					}
					if ((ks & DOWN_PRESSED) != 0)
					{
						mid.cursorY++;
						// The cursor is clamped to 0..boardSize-1 on both axes; picture boards
						// have no walls.
						if (mid.cursorY > mid.boardSize - 1) mid.cursorY = mid.boardSize - 1;
						mid.selectSprite.setPosition(mid.boardX + mid.tileSize * mid.cursorX, mid.boardY + mid.tileSize * mid.cursorY);
						mid.frameTick = 0;
					}
					if ((ks & LEFT_PRESSED) != 0)
					{
						mid.cursorX--;
						if (mid.cursorX < 0) mid.cursorX = 0;
						mid.selectSprite.setPosition(mid.boardX + mid.tileSize * mid.cursorX, mid.boardY + mid.tileSize * mid.cursorY);
						mid.frameTick = 0;
					}
					if ((ks & RIGHT_PRESSED) != 0)
					{
						mid.cursorX++;
						if (mid.cursorX > mid.boardSize - 1) mid.cursorX = mid.boardSize - 1;
						mid.selectSprite.setPosition(mid.boardX + mid.tileSize * mid.cursorX, mid.boardY + mid.tileSize * mid.cursorY);
						mid.frameTick = 0;
					}
				}
		}

		/**
		 * The first frame builds a new board and shows the finished picture (boardCover) with
		 * busyState 10, so no key counts until the picture is hidden 1.5 s later.
		 */
		private void updateNumberGame(Graphics g)
		{
			if (mid.cursor == 10)
			{
				mid.cursor = 11;
				mid.frameTick = 0;
				mid.backSprite.setVisible(true);
				mid.timerLayer.setVisible(true);
				mid.bestScoreLayer.setVisible(true);
				mid.roundScoreLayer.setVisible(true);
				mid.roundLayer.setVisible(true);
				mid.barSprite.setVisible(true);
				mid.timeLeft = 300;
				drawCountdown();
				mid.numberScore = 0;
				mid.roundScore = 0;
				drawRoundScore();
				mid.round = 1;
				drawRound();
				setupBoard();
				mid.boardCover.setVisible(true);
				mid.revealed = 0;
				mid.busyState = 10;
				mid.pickedValue = 0;
				mid.phase = 0;
				mid.shownBest = mid.bestNumber;
				drawBestScore();
				mid.gamePaused = 0;
				mid.lastStepTime = System.currentTimeMillis();
				mid.flashTime = System.currentTimeMillis();
				mid.lastSecondTime = System.currentTimeMillis();
			}
			mid.now = System.currentTimeMillis();
			if (mid.now - mid.lastStepTime >= 100L)
			{
				mid.lastStepTime = System.currentTimeMillis();
				if (mid.frameTick < mid.repeatDelay) mid.frameTick++;
			}
			if (mid.gamePaused == 0)
			{
				// the finished picture is shown first, then replaced by the shuffled board
				if (mid.revealed == 0 && mid.now - mid.flashTime >= 1500L)
				{
					mid.revealed = 1;
					mid.boardCover.setVisible(false);
					mid.boardLayer.setVisible(true);
					mid.grid1Sprite.setVisible(true);
					mid.grid2Sprite.setVisible(false);
					mid.grid3Sprite.setVisible(false);
					// The grid overlay follows the board size set in setupBoard: grid1 for rounds
					// 1-5 (4x4), grid2 for rounds 6-10 (6x6) and grid3 from round 11 (8x8).
					if (mid.round > 5)
					{
						mid.grid1Sprite.setVisible(false);
						mid.grid2Sprite.setVisible(true);
						mid.grid3Sprite.setVisible(false);
					}
					if (mid.round > 10)
					{
						mid.grid1Sprite.setVisible(false);
						mid.grid2Sprite.setVisible(false);
						mid.grid3Sprite.setVisible(true);
					}
					mid.selectSprite.setVisible(true);
					mid.busyState = 0;
				}
				// peeking at the picture costs 25 seconds
				if (mid.busyState == 1)
				{
					mid.phase = 10;
					mid.busyState = 2;
					mid.boardCover.setVisible(true);
					// Phase 10 stops the countdown while the picture is shown. The 25-second cost
					// is clamped at 0, which then ends the game through the time-up block.
					mid.timeLeft -= 25;
					if (mid.timeLeft < 0) mid.timeLeft = 0;
					drawCountdown();
					mid.selectSprite.setVisible(false);
					mid.pickSprite.setVisible(false);
					mid.grid1Sprite.setVisible(false);
					mid.grid2Sprite.setVisible(false);
					mid.grid3Sprite.setVisible(false);
					mid.flashTime = System.currentTimeMillis();
				}
				// After 2 s the board comes back and any half-made pick is dropped.
				if (mid.busyState == 2 && mid.now - mid.flashTime >= 2000L)
				{
					mid.boardCover.setVisible(false);
					mid.selectSprite.setVisible(true);
					mid.grid1Sprite.setVisible(true);
					mid.grid2Sprite.setVisible(false);
					mid.grid3Sprite.setVisible(false);
					if (mid.round > 5)
					{
						mid.grid1Sprite.setVisible(false);
						mid.grid2Sprite.setVisible(true);
						mid.grid3Sprite.setVisible(false);
					}
					if (mid.round > 10)
					{
						mid.grid1Sprite.setVisible(false);
						mid.grid2Sprite.setVisible(false);
						mid.grid3Sprite.setVisible(true);
					}
					mid.pickedValue = 0;
					mid.phase = 0;
					mid.busyState = 0;
				}
				if (mid.phase == 1)
				{
					if (mid.soundOn)
						try
						{
							mid.levelMusic.start();
						} catch (MediaException ex)
						{
						}
					mid.numberScore += 50;
					if (mid.numberScore > 9999) mid.numberScore = 9999;
					mid.roundScore = mid.numberScore;
					drawRoundScore();
					if (mid.numberScore > mid.bestNumber)
					{
						mid.bestNumber = mid.numberScore;
						mid.shownBest = mid.bestNumber;
						drawBestScore();
					}
					mid.busyState = 10;
					mid.phase = 2;
					mid.gameButton.setVisible(false);
					mid.levelButton.setVisible(true);
					mid.flashTime = System.currentTimeMillis();
				}
				if (mid.phase == 2 && mid.now - mid.flashTime >= 1000L)
				{
					mid.levelButton.setVisible(false);
					mid.round++;
					if (mid.round > 999) mid.round = 999;
					drawRound();
					mid.phase = 0;
					mid.pickedValue = 0;
					setupBoard();
					// Larger boards get more time: 300 seconds for rounds up to 5, 400 up to 10,
					// and 500 after that.
					if (mid.round < 6) mid.timeLeft = 300;
					else if (mid.round < 11) mid.timeLeft = 400;
					else mid.timeLeft = 500;
					drawCountdown();
					mid.grid1Sprite.setVisible(false);
					mid.grid2Sprite.setVisible(false);
					mid.grid3Sprite.setVisible(false);
					mid.boardCover.setVisible(true);
					mid.flashTime = System.currentTimeMillis();
					mid.revealed = 0;
				}
				if (mid.phase == 0 && mid.now - mid.lastSecondTime >= 1000L)
				{
					mid.lastSecondTime = System.currentTimeMillis();
					mid.timeLeft--;
					if (mid.timeLeft < 0) mid.timeLeft = 0;
					drawCountdown();
				}
				// Time up: busyState 10 and phase 10 freeze the board and the countdown, and
				// timeLeft goes back to 300 so this runs once; only Backspace leaves.
				if (mid.timeLeft == 0)
				{
					mid.timeLeft = 300;
					mid.busyState = 10;
					mid.phase = 10;
					mid.selectSprite.setVisible(false);
					mid.pickSprite.setVisible(false);
					mid.levelButton.setVisible(false);
					mid.gameButton.setVisible(true);
					if (mid.soundOn)
						try
						{
							mid.gameMusic.start();
						} catch (MediaException ex)
						{
						}
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			mid.layers.setViewWindow(0, 0, getWidth(), getHeight());
			mid.layers.paint(g, 0, 0);
			flushGraphics();
		}

		/**
		 * Counts cells that hold their own row-major index plus one; for example, a 6x6 board is
		 * complete when all 36 cells match.
		 */
		void checkComplete()
		{
			int total = mid.boardSize * mid.boardSize;
			int count = 0;
			for (int i = 0; i < total; i++)
			{
				int row = i / mid.boardSize;
				int col = i % mid.boardSize;
				if (mid.boardLayer.getCell(col, row) == i + 1) count++;
			}

			if (count == total) mid.phase = 1;
		}

		/**
		 * A first 4x4 board of 36 px tiles, so the field is set before initGameSprites appends it;
		 * setupBoard swaps it for a board sized to the round.
		 */
		void initNumberBoardLayer() throws IOException
		{
			mid.boardLayer =
				new TiledLayer(
					4,
					4,
					Image.createImage("/temp1.gif"),
					36,
					36);
			mid.boardLayer.setPosition(mid.centerX - 58, mid.centerY - 80);
			mid.boardLayer.setVisible(false);
		}

		/**
		 * Board size by round: 4 for rounds 1-5, 6 for rounds 6-10 and 8 after that. tileSize =
		 * 144 / boardSize gives 36, 24 or 18 px, so every board covers 144 px.
		 */
		void setupBoard()
		{
			mid.boardSize = 8;
			if (mid.round < 11) mid.boardSize = 6;
			if (mid.round < 6) mid.boardSize = 4;
			mid.boardX = mid.centerX - 58;
			mid.boardY = mid.centerY - 80;
			mid.cursorX = 0;
			mid.cursorY = 0;
			mid.tileSize = 144 / mid.boardSize;
			// The old board, cover, cursor and pick marker must leave the LayerManager before
			// their replacements go in at fixed indices; otherwise those indices would point to
			// the wrong places.
			if (mid.boardLayer != null) mid.layers.remove(mid.boardLayer);
			if (mid.selectSprite != null) mid.layers.remove(mid.selectSprite);
			if (mid.pickSprite != null) mid.layers.remove(mid.pickSprite);
			if (mid.boardCover != null) mid.layers.remove(mid.boardCover);
			String coverFile = null;
			String selectFile = null;
			// The picture repeats every five rounds: round 1 uses temp1, round 5 uses temp5, and
			// round 6 uses temp1 again.
			int tempType = mid.round % 5;
			if (tempType == 1) coverFile = "/temp1.gif";
			else if (tempType == 2) coverFile = "/temp2.gif";
			else if (tempType == 3) coverFile = "/temp3.gif";
			else if (tempType == 4) coverFile = "/temp4.gif";
			else if (tempType == 0) coverFile = "/temp5.gif";
			if (mid.boardSize == 4) selectFile = "/s1.gif";
			else if (mid.boardSize == 6) selectFile = "/s2.gif";
			else if (mid.boardSize == 8) selectFile = "/s3.gif";
			try
			{
				mid.boardLayer =
					new TiledLayer(
						mid.boardSize,
						mid.boardSize,
						Image.createImage(coverFile),
						mid.tileSize,
						mid.tileSize);
				mid.boardLayer.setPosition(mid.centerX - 58, mid.centerY - 80);
				mid.boardLayer.setVisible(false);
				// LayerManager paints lower indices on top. These indices depend on the append
				// order in initMenuSprites and initGameSprites. 23 puts the board just above
				// spicLayer, 22 puts the cover over grid1, and 18 and 17 put the cursor and pick
				// marker among the digit layers, above the bar and the grids. Changing either
				// append list moves these positions.
				mid.layers.insert(mid.boardLayer, 23);
				// The cover is the whole image the tiles are cut from, so showing it over the
				// board shows the solved picture.
				mid.boardCover = new Sprite(Image.createImage(coverFile));
				mid.boardCover.setRefPixelPosition(
					mid.centerX - 58,
					mid.centerY - 80);
				mid.boardCover.setVisible(false);
				mid.layers.insert(mid.boardCover, 22);
				mid.selectSprite =
					new Sprite(
						Image.createImage(selectFile),
						mid.tileSize,
						mid.tileSize);
				mid.selectSprite.setRefPixelPosition(
					mid.centerX - 58,
					mid.centerY - 80);
				mid.selectSprite.setFrame(0);
				mid.selectSprite.setVisible(false);
				mid.layers.insert(mid.selectSprite, 18);
				mid.pickSprite =
					new Sprite(
						Image.createImage(selectFile),
						mid.tileSize,
						mid.tileSize);
				mid.pickSprite.setRefPixelPosition(
					mid.centerX - 58,
					mid.centerY - 80);
				mid.pickSprite.setFrame(1);
				mid.pickSprite.setVisible(false);
				mid.layers.insert(mid.pickSprite, 17);
			} catch (IOException ex)
			{
			}
			int fullTiles[] =
			{
				1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
				11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
				21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
				31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
				41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
				51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
				61, 62, 63, 64
			};
			int shuffledTiles[] =
			{
				1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
				11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
				21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
				31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
				41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
				51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
				61, 62, 63, 64
			};
			int tileCount = mid.boardSize * mid.boardSize;
			int total = tileCount;
			// Shuffles 1..boardSize² with swap-with-last and writes each result to the board in
			// row-major order as it is drawn.
			for (int i = 0; i < total; i++)
			{
				int pick = mid.random.nextInt(tileCount);
				shuffledTiles[i] = fullTiles[pick];
				fullTiles[pick] = fullTiles[tileCount - 1];
				tileCount--;
				int row = i / mid.boardSize;
				int col = i % mid.boardSize;
				mid.boardLayer.setCell(col, row, shuffledTiles[i]);
			}

		}
	}

	/**
	 * Random whose nextInt(n) returns a uniform value in 0..n-1, built on next(31).
	 */
	public static class PuzzleRandom extends Random
	{
		private final BrainPuzzle mid;
		public PuzzleRandom(BrainPuzzle md){
			mid=md;
		};
		public int nextInt(int n)
		{
			if (n <= 0) throw new IllegalArgumentException("n must be positive");
			// For a power of two, the top bits are scaled by multiplying: with n = 8, next(31)*8
			// >> 31 lands in 0-7.
			if ((n & -n) == n) return (int)((long)n * next(31) >> 31);
			int nb;
			int res;
			do
			{
				nb = next(31);
				res = nb % n;
			} while (nb - res + (n - 1) < 0);
			return res;
		}

	}

	
	public PuzzleRandom random;
	LayerManager layers;
	Player gameMusic;
	Player levelMusic;
	Player getMusic;
	Player missMusic;
	/**
	 * Loading progress: 0-5 load, 100-102 are the three splash screens, 103 asks for menu setup,
	 * and 104 means the menu is running.
	 */
	int stage;
	/**
	 * During the splash screens it counts 100 ms ticks; elsewhere it is the key-repeat counter
	 * that runs up to repeatDelay.
	 */
	int frameTick;
	int lastAction;
	boolean backPressed;
	int centerX;
	int centerY;
	boolean paused;
	boolean soundOn;
	long loadTime;
	long startTime;
	long loadEnd;
	long lastTick;
	long now;
	long lastStepTime;
	long flashTime;
	long lastSecondTime;
	/**
	 * Menu item 1-5 while the menu is shown; 10 asks the newly entered mode to set itself up and
	 * 11 means it has done so.
	 */
	int cursor;
	int helpPage;
	/**
	 * 1 is loading or splash, 2 the menu, 3 help, 4 the timed game and 5 the picture game.
	 */
	int mode;
	int repeatDelay;
	int loadingFrames;
	String timeText;
	Sprite crossSprite;
	Sprite hvdSprite;
	Sprite promoSprite;
	Sprite menuSprite;
	Sprite soundToggle;
	Sprite pointerSprite;
	Sprite page1Sprite;
	Sprite page2Sprite;
	Sprite page3Sprite;
	Sprite page4Sprite;
	Sprite arrowSprite;
	Sprite backSprite;
	Sprite squareSprite;
	Sprite gameButton;
	Sprite levelButton;
	TiledLayer spicLayer;
	TiledLayer timerLayer;
	TiledLayer bestScoreLayer;
	TiledLayer roundScoreLayer;
	TiledLayer roundLayer;

	int boardX;
	int boardY;
	int cursorX;
	int cursorY;
	int pickedValue;
	int pickedIndex;
	int pickedX;
	int pickedY;
	/**
	 * 0 accepts input, 1 is a pending mismatch or peek request, 2 is that reveal in progress, and
	 * 10 locks input.
	 */
	int busyState;
	int timeLeft;
	int round;
	int roundScore;
	int score;
	/**
	 * 0 is play with the countdown running, 1 is round solved, 2 is the one-second level-up pause,
	 * and 10 is stopped (time up or peek).
	 */
	int phase;
	/**
	 * 56 entries, row-major over the 7x8 board: 0 is a wall or a cleared cell, and 3-27 are tile
	 * faces.
	 */
	int tiles[];
	TiledLayer boardLayer;
	Sprite boardCover;
	Sprite barSprite;
	Sprite grid1Sprite;
	Sprite grid2Sprite;
	Sprite grid3Sprite;
	Sprite selectSprite;
	Sprite pickSprite;
	Sprite pauseButton;
	int tileSize;
	int boardSize;
	int revealed;
	int numberScore;
	int targetValue;
	int targetIndex;
	int gamePaused;
	String recordName;
	RecordStore recordStore;
	int bestHigh;
	int bestLow;
	int bestNumberHigh;
	int bestNumberLow;
	int bestScore;
	int bestNumber;
	/**
	 * The value drawBestScore shows, set to bestScore or bestNumber depending on the game running.
	 */
	int shownBest;
	GameScreen canvas;
	Thread loopThread;
	/**
	 * Each player is set to play once per start() and is prefetched, so later starts during play
	 * begin without loading. The first failure stops the rest and is printed.
	 */
	void initMusic()
	{
		try
		{
			gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/game.mid"), "audio/midi");
			gameMusic.setLoopCount(1);
			gameMusic.prefetch();
			gameMusic.realize();
			missMusic = Manager.createPlayer(getClass().getResourceAsStream("/miss.mid"), "audio/midi");
			missMusic.setLoopCount(1);
			missMusic.prefetch();
			missMusic.realize();
			levelMusic = Manager.createPlayer(getClass().getResourceAsStream("/level.mid"), "audio/midi");
			levelMusic.setLoopCount(1);
			levelMusic.prefetch();
			levelMusic.realize();
			getMusic = Manager.createPlayer(getClass().getResourceAsStream("/get.mid"), "audio/midi");
			getMusic.setLoopCount(1);
			getMusic.prefetch();
			getMusic.realize();
		} catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Stage 0 and mode 1 make the next loop run the whole loading sequence again, which creates a
	 * new LayerManager, sprites and players.
	 */
	void resetState()
	{
		paused = false;
		stage = 0;
		frameTick = 0;
		mode = 1;
	}

	/**
	 * Creates the store if it does not exist; if opening fails the field stays null, and
	 * startMainApp then sets both best scores to 0.
	 */
	void openRecordStore()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(recordName, true);
		} catch (RecordStoreException ex)
		{
		}
	}

	void closeRecordStore()
	{
		if (recordStore != null) try
		{
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException ex)
		{
		}
	}

	/**
	 * Splits each best score into hundreds and remainder so each part fits a byte; for example,
	 * 1234 is written as 12 and 34. The same four bytes go into records 1-4.
	 */
	void saveRecords()
	{
		if (recordStore == null) return;
		bestHigh = bestScore / 100;
		bestLow = bestScore % 100;
		bestNumberHigh = bestNumber / 100;
		bestNumberLow = bestNumber % 100;
		byte b[] = new byte[4];
		b[0] = (byte)bestHigh;
		b[1] = (byte)bestLow;
		b[2] = (byte)bestNumberHigh;
		b[3] = (byte)bestNumberLow;
		try
		{
			recordStore.setRecord(1, b, 0, b.length);
			recordStore.setRecord(2, b, 0, b.length);
			recordStore.setRecord(3, b, 0, b.length);
			recordStore.setRecord(4, b, 0, b.length);
		} catch (InvalidRecordIDException ex1)
		{
			try
			{
				recordStore.addRecord(b, 0, b.length);
				recordStore.addRecord(b, 0, b.length);
				recordStore.addRecord(b, 0, b.length);
				recordStore.addRecord(b, 0, b.length);
			} catch (RecordStoreException ex2)
			{
			}
		} catch (RecordStoreException ex)
		{
		}
	}

	/**
	 * Reads one byte from each record: byte 0 of record 1 and byte 1 of record 2 for the timed
	 * best, bytes 2 and 3 of records 3 and 4 for the picture best. For example, 12 and 34 give
	 * 1234. If a read fails, the current values stay.
	 */
	void loadRecords()
	{
		if (recordStore != null) try
		{
			bestHigh = recordStore.getRecord(1)[0];
			bestLow = recordStore.getRecord(2)[1];
			bestScore = bestHigh * 100 + bestLow;
			bestNumberHigh = recordStore.getRecord(3)[2];
			bestNumberLow = recordStore.getRecord(4)[3];
			bestNumber = bestNumberHigh * 100 + bestNumberLow;
		} catch (RecordStoreException ex)
		{
		}
	}

	/**
	 * Resets the stage so loading runs again, then starts a new loop, which ends any old one, and
	 * shows the canvas. Best scores are read afterwards, before the menu and games that use them.
	 */
	public void startMainApp()
	{
		Display d = Display.getDisplay(this);
		resetState();
		canvas.startLoop();
		d.setCurrent(canvas);
		openRecordStore();
		if (recordStore != null) loadRecords();
		else
		{
			bestScore = 0;
			bestNumber = 0;
		}
	}

	/**
	 * Removes every layer, ends the loop through paused, saves and closes the store, and closes
	 * the players. A later startMainApp rebuilds all of these through the loading stages.
	 */
	public void pauseApp()
	{
		if (crossSprite != null) layers.remove(crossSprite);
		if (hvdSprite != null) layers.remove(hvdSprite);
		if (promoSprite != null) layers.remove(promoSprite);
		if (menuSprite != null) layers.remove(menuSprite);
		if (soundToggle != null) layers.remove(soundToggle);
		if (pointerSprite != null) layers.remove(pointerSprite);
		if (page1Sprite != null) layers.remove(page1Sprite);
		if (page2Sprite != null) layers.remove(page2Sprite);
		if (page3Sprite != null) layers.remove(page3Sprite);
		if (page4Sprite != null) layers.remove(page4Sprite);
		if (arrowSprite != null) layers.remove(arrowSprite);
		if (spicLayer != null) layers.remove(spicLayer);
		if (backSprite != null) layers.remove(backSprite);
		if (squareSprite != null) layers.remove(squareSprite);
		if (timerLayer != null) layers.remove(timerLayer);
		if (bestScoreLayer != null) layers.remove(bestScoreLayer);
		if (roundScoreLayer != null) layers.remove(roundScoreLayer);
		if (roundLayer != null) layers.remove(roundLayer);
		if (levelButton != null) layers.remove(levelButton);
		if (gameButton != null) layers.remove(gameButton);
		if (boardCover != null) layers.remove(boardCover);
		if (barSprite != null) layers.remove(barSprite);
		if (grid1Sprite != null) layers.remove(grid1Sprite);
		if (grid2Sprite != null) layers.remove(grid2Sprite);
		if (grid3Sprite != null) layers.remove(grid3Sprite);
		if (selectSprite != null) layers.remove(selectSprite);
		if (boardLayer != null) layers.remove(boardLayer);
		if (pickSprite != null) layers.remove(pickSprite);
		if (pauseButton != null) layers.remove(pauseButton);
		paused = true;
		saveRecords();
		closeRecordStore();
		if (gameMusic != null) gameMusic.close();
		if (getMusic != null) getMusic.close();
		if (levelMusic != null) levelMusic.close();
		if (missMusic != null) missMusic.close();
	}

	/**
	 * Does the same teardown as pauseApp, so best scores are saved when the app ends too.
	 */
	public void destroyApp(boolean unconditional)
	{
		if (crossSprite != null) layers.remove(crossSprite);
		if (hvdSprite != null) layers.remove(hvdSprite);
		if (promoSprite != null) layers.remove(promoSprite);
		if (menuSprite != null) layers.remove(menuSprite);
		if (soundToggle != null) layers.remove(soundToggle);
		if (pointerSprite != null) layers.remove(pointerSprite);
		if (page1Sprite != null) layers.remove(page1Sprite);
		if (page2Sprite != null) layers.remove(page2Sprite);
		if (page3Sprite != null) layers.remove(page3Sprite);
		if (page4Sprite != null) layers.remove(page4Sprite);
		if (arrowSprite != null) layers.remove(arrowSprite);
		if (spicLayer != null) layers.remove(spicLayer);
		if (backSprite != null) layers.remove(backSprite);
		if (squareSprite != null) layers.remove(squareSprite);
		if (timerLayer != null) layers.remove(timerLayer);
		if (bestScoreLayer != null) layers.remove(bestScoreLayer);
		if (roundScoreLayer != null) layers.remove(roundScoreLayer);
		if (roundLayer != null) layers.remove(roundLayer);
		if (levelButton != null) layers.remove(levelButton);
		if (gameButton != null) layers.remove(gameButton);
		if (boardCover != null) layers.remove(boardCover);
		if (barSprite != null) layers.remove(barSprite);
		if (grid1Sprite != null) layers.remove(grid1Sprite);
		if (grid2Sprite != null) layers.remove(grid2Sprite);
		if (grid3Sprite != null) layers.remove(grid3Sprite);
		if (selectSprite != null) layers.remove(selectSprite);
		if (boardLayer != null) layers.remove(boardLayer);
		if (pickSprite != null) layers.remove(pickSprite);
		if (pauseButton != null) layers.remove(pauseButton);
		paused = true;
		saveRecords();
		closeRecordStore();
		if (gameMusic != null) gameMusic.close();
		if (getMusic != null) getMusic.close();
		if (levelMusic != null) levelMusic.close();
		if (missMusic != null) missMusic.close();
	}

	/**
	 * The host creates the MIDlet through this constructor.
	 */
	public BrainPuzzle()
	{
		constructorMainApp();
	}

	/**
	 * Sets the fixed timing values and creates the canvas; sprites and sounds are made later, at
	 * loading stage 5.
	 */
	public void constructorMainApp()
	{
		random = new PuzzleRandom(this);
		soundOn = true;
		mode = 1;
	    // Keys are accepted at most once per repeatDelay ticks of 100 ms, so about every 300 ms.
	    repeatDelay = 3;
		// Each splash screen lasts loadingFrames ticks of 100 ms, so about 1.5 seconds.
		loadingFrames = 15;
		cursorX = 0;
		cursorY = 0;
		pickedValue = 0;
		tiles = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0};
		recordName = "BrainRec";
		canvas = new GameScreen(this);
	}

	/**
	 * Static, so it keeps its value across startApp calls on this class.
	 */
	static boolean isStartInstanceRunning;
	protected void startApp() {

		// Only the first call takes the showAtStart path, and it does not start the loop itself;
		// every later call, such as a resume after pauseApp, goes straight to startMainApp.
		if(isStartInstanceRunning) {
			
			startMainApp();
			
		}
		else {
				

			    isStartInstanceRunning = true;
				configHashTable = new Hashtable();
				
		    	/*show at start*/
		    	configHashTable.put("showAt", "both");
			    configHashTable.put("appId", "YOUR_APP_ID");
			    configHashTable.put("viewMandatory", "true");
			    new 	VservManager(this, configHashTable).showAtStart();
	}
	}
	/**
	 * Shared by startApp and the menu's item 5; each of them fills it with the same three keys
	 * before use.
	 */
	static Hashtable configHashTable;
}
