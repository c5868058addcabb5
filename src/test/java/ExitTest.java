import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: exit asks to confirm, then the closing prompt ends the MIDlet. */
public class ExitTest extends GameHarness {
	@Test
	public void exitConfirmsThenTheClosingPromptEndsTheMidlet() {
		launchToTitle(SOFT_RIGHT);
		press(LEFT);
		press(FIRE);
		waitForScreen("confirmExit");
		// Soft right declines and goes back to the title.
		press(SOFT_RIGHT);
		waitForScreen("showTitleScreen");
		press(FIRE);
		waitForScreen("confirmExit");
		// Confirming leads on to the closing prompt, with the game still running.
		press(FIRE);
		waitForScreen("showExitPrompt");
		assertTrue(Midlet.game != null);
		press(SOFT_RIGHT);
		// Soft right on the closing prompt ends the MIDlet, which sets game to null.
		waitFor("the MIDlet to end", () -> Midlet.game == null);
	}
}
