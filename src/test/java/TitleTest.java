/*
 * Tests the title from one shared session, reached once with the right soft key at the splash;
 * each navigating test starts on entry 0 and returns there by pressing LEFT as often as RIGHT.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2 browsing and texts, J17 pause, J18 music, and the text rules the title rests on. */
public class TitleTest extends GameHarness {
	/** Positions on the title of: help 2, about 3, options 5, exit 6. */
	static final int HELP = 2, ABOUT = 3, OPTIONS = 5, EXIT = 6;

	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
	}

	@Test
	public void leftAndRightWrapAroundTheSevenEntries() {
		// From entry 0, LEFT wraps to the last entry, EXIT at 6, whose FIRE opens the exit
		// confirmation.
		press(LEFT);
		press(FIRE);
		waitForScreen("confirmExit");
		press(SOFT_RIGHT);
		waitForScreen("showTitleScreen");
		// Cancelling leaves the cursor on 6, so three RIGHT presses go 6, 0, 1, 2 and land on
		// HELP.
		press(RIGHT, 1 + HELP);
		press(FIRE);
		waitForScreen("showLongText");
		press(SOFT_RIGHT);
		waitForScreen("showTitleScreen");
		press(LEFT, HELP);
	}

	@Test
	public void helpAndAboutShowTheirLongTextUntilBack() {
		for (int entry = HELP; entry <= ABOUT; entry++) {
			press(RIGHT, entry);
			press(FIRE);
			waitForScreen("showLongText");
			// DOWN and FIRE are taken without leaving the text; only SOFT_RIGHT goes back.
			press(DOWN);
			press(FIRE);
			assertEquals("showLongText", screen());
			press(SOFT_RIGHT);
			waitForScreen("showTitleScreen");
			press(LEFT, entry);
		}
	}

	@Test
	public void musicFollowsTheSplashChoiceAndTheOptions() {
		assertFalse("F2 at the splash turned music off", SmsBilling.musicEnabled);
		press(RIGHT, OPTIONS);
		press(FIRE);
		waitForScreen("showChoiceMenu");
		press(FIRE);
		waitForScreen("showTitleScreen");
		assertTrue(SmsBilling.musicEnabled);
		assertEquals(0, SmsBilling.currentMusic);
		// The cursor is still on OPTIONS, so FIRE reopens the menu and DOWN then FIRE picks the
		// second choice, which turns music off.
		press(FIRE);
		waitForScreen("showChoiceMenu");
		press(DOWN);
		press(FIRE);
		waitForScreen("showTitleScreen");
		assertFalse(SmsBilling.musicEnabled);
		press(LEFT, OPTIONS);
	}

	@Test
	public void hidingTheAppShowsThePromptUntilF2() {
		Display display = Display.getDisplay(Midlet.instance);
		// Showing another screen hides the renderer, which raises the pause prompt.
		display.setCurrent(new Form("call"));
		waitFor("the pause prompt", () -> Renderer.exitPromptShown);
		display.setCurrent(GameConstants.renderer);
		press(FIRE);
		press(RIGHT);
		assertTrue("only F2 dismisses the prompt", Renderer.exitPromptShown);
		press(SOFT_RIGHT);
		assertFalse(Renderer.exitPromptShown);
		// Opening help checks that the title takes keys again once the prompt is gone.
		press(RIGHT, HELP);
		press(FIRE);
		waitForScreen("showLongText");
		press(SOFT_RIGHT);
		waitForScreen("showTitleScreen");
		press(LEFT, HELP);
	}

	@Test
	public void slideStripsGiveTheClipBackAndAReverseSlideEndsAtZero() {
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		RotatingImageDrawer.initSinTable();
		RotatingImageDrawer.drawRotatedStrip(g, 20, 40, 1, 0, 0, 4, Image.createImage(240, 320));
		// After the strip, the clip is back to the whole 240 by 320 image.
		assertEquals(240, g.getClipWidth());
		assertEquals(320, g.getClipHeight());
		assertTrue(RotatingImageDrawer.drawSlideTransition(g, screen, -5, 0, 0, 1));
	}

	@Test
	public void splitLinesBreaksAtTheSeparatorAndTheWidth() {
		assertArrayEquals(new String[] { "ab", "", "cd" }, SmsBilling.splitLines("ab||cd", '|', 200));
		assertArrayEquals(new String[] { "" }, SmsBilling.splitLines("", '|', 200));
		String text = "很久以前山下的小镇一直过着平静的日子";
		// Four characters' width plus one pixel fits four of these characters per line, so the 18
		// characters split 4, 4, 4, 4, 2 and rejoin unchanged.
		int width = Renderer.font.stringWidth("很久以前") + 1;
		String[] lines = SmsBilling.splitLines(text, '|', width);
		StringBuffer joined = new StringBuffer();
		assertEquals(5, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertEquals(i < 4 ? 4 : 2, lines[i].length());
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
	}

	@Test
	public void wrapGoesRoundAtBothEnds() {
		// Values outside the inclusive range 0 to 4 jump to the other end: -1 gives 4 and 5 gives
		// 0.
		assertEquals(4, SmsBilling.wrap(-1, 0, 4));
		assertEquals(0, SmsBilling.wrap(5, 0, 4));
		assertEquals(3, SmsBilling.wrap(3, 0, 4));
	}
}
