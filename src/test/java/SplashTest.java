/*
 * Checks the splash screen from launch: keys other than the left soft key leave its prompt waiting
 * on frame 0, while the left soft key plays every logo frame and hands over to the title with
 * music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the sound prompt, the logo animation and the title that follows. */
public class SplashTest extends GameHarness {
	@Test
	public void promptWaitsForASoftKeyThenTheLogoPlaysIntoTheTitleWithMusicOn() {
		launch();
		SplashScreen splash = (SplashScreen) current();
		splash.keyPressed(FIRE);
		splash.keyPressed(DOWN);
		// The half-second wait gives any wrongly accepted key time to start the animation before
		// the checks.
		pause(500);
		assertTrue("other keys leave the prompt waiting", SplashScreen.waitingForInput);
		assertEquals(0, SplashScreen.frameIndex);

		splash.keyPressed(SOFT_LEFT);
		waitFor("the logo animation to end", () -> !SplashScreen.animating);
		assertEquals(splash.frameTable.length, SplashScreen.frameIndex);
		waitForScreen("showTitleScreen");
		assertTrue(current() == GameConstants.renderer);
		assertTrue(SmsBilling.musicEnabled);
		assertEquals("the title plays track 0", 0, SmsBilling.currentMusic);
		assertFalse("no pause prompt after the splash hands over", Renderer.exitPromptShown);
	}
}
