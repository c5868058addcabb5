/*
 * Pays for the trial gate through the test's sms: connection, which accepts and records each
 * payload. smsCountFor(4) = (4+1)/2 = 2 messages are needed. The first visit sends one, which is
 * carried over. The second visit sends one more, and that opens the gate and saves the unlock
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** J16 paid: with the test's own sms: protocol taking messages, the trial gate opens. */
public class BillingTest extends GameHarness {
	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
		startNewGame();
	}

	/** Walks into the trial gate and waits for its purchase page. */
	static void atTheGate() {
		MapTest.enter(1, 192, 204);
		hold(DOWN, 200);
		waitForScreen("showInfoPage");
	}

	@Test
	public void sendsCarryOverUntilTheRewardIsPaidThenItIsSavedAndTheGateOpens() {
		// Connection.accepting lets the send succeed; Connection.sent keeps each payload, here
		// "RPG" + price code 4 + index 0.
		Connection.accepting = true;
		atTheGate();
		press(SOFT_LEFT);
		waitFor("the first message", () -> Connection.sent.size() == 1);
		press(SOFT_RIGHT);
		waitFor("开启失败", () -> inStack("showPopup"));
		press(FIRE);
		waitForScreen("");
		assertEquals("one of two messages paid: still shut", 1, GameConstants.unlockLevel);
		assertEquals(1, SmsBilling.carriedCount);

		atTheGate();
		// On the new page, sentCount starts from the one message carried over.
		assertEquals("the carried message counts on the new page", 1, SmsBilling.sentCount);
		press(SOFT_LEFT);
		waitFor("完整版已开启!", () -> inStack("showPopup"));
		press(FIRE);
		waitForScreen("");
		assertEquals(Arrays.asList("RPG40", "RPG40"), Connection.sent);
		assertEquals(2, GameConstants.unlockLevel);
		assertEquals("the reward used the carried messages up", 0, SmsBilling.carriedCount);
		hold(DOWN, 400);
		assertTrue("through the gate", GameConstants.world.player.posY > 230);
		assertFalse("no page once paid", inStack("showInfoPage"));

		// Resetting the field and then running createGame shows that the unlock level comes back
		// from the saved game.
		paused(() -> GameConstants.unlockLevel = 1);
		GameConstants.createGame();
		assertEquals("the reward was saved", 2, GameConstants.unlockLevel);
	}
}
