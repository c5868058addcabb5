/*
 * Walks the party onto event spots of maps 0 and 1 through MapTest.enter and checks the screen or
 * game state each record's action produces in Stage.fireEvent. The class setup starts one new
 * game, and every test shares it. The last test ends at the title and starts a new game again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8: every map event action is reached by a record of the two maps, and how records match. */
public class EventTest extends GameHarness {
	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
		startNewGame();
	}

	@Test
	public void townEventsNarrateGiveTheQuestAndOpenTheShopOnFire() {
		MapTest.enter(0, 128, 130);
		waitForScreen("showTypedWindow");
		press(FIRE);
		press(FIRE);
		waitForScreen("");
		// After a record other than code 5, fireEvent disables every sprite of that kind, so
		// sprite 12 is off until the map is entered again.
		assertFalse("a walk-on event runs once per visit", MapTest.sprite(12).enabled);

		MapTest.enter(0, 168, 130);
		waitFor("the quest", () -> GameConstants.questStates[4] == 1);
		assertEquals("前往镇外山林查看妖物", GameConstants.mainQuest);

		MapTest.enter(0, 40, 166);
		pause(300);
		// Code 5 records also need a fire press, and they stay enabled, so the shop opens again on
		// the next press.
		assertEquals("touching the shopkeeper alone opens nothing", "", screen());
		press(FIRE);
		waitFor("the shop", () -> inStack("runShop"));
		press(SOFT_RIGHT);
		waitForScreen("");
		press(FIRE);
		waitFor("the shop again", () -> inStack("runShop"));
		press(SOFT_RIGHT);
		waitForScreen("");
	}

	@Test
	public void fieldEventsShowTheStoryMoveTheParty() {
		MapTest.enter(1, 64, 210);
		waitForScreen("showHelpPages");
		pause(1800);
		press(FIRE);
		waitForScreen("");

		final Stage before = GameConstants.world;
		// Action 0 moves the party to another map and spot; the test waits for a new Stage with
		// the player at 192, 48.
		MapTest.enter(1, 344, 210);
		waitFor("the go-to spot", () -> GameConstants.world != before && GameConstants.world.player.posY == 48);
		assertEquals(192, GameConstants.world.player.posX);
	}

	@Test
	public void theTrialGateStaysShutUnpaidAndPushesThePlayerBack() {
		MapTest.enter(1, 192, 204);
		hold(DOWN, 200);
		waitForScreen("showInfoPage");
		press(SOFT_LEFT);
		waitFor("开启失败: no SMS gateway", () -> inStack("showPopup"));
		press(FIRE);
		waitForScreen("showInfoPage");
		press(SOFT_RIGHT);
		waitFor("开启失败", () -> inStack("showPopup"));
		press(FIRE);
		waitForScreen("");
		assertEquals("nothing sent, nothing carried", 0, SmsBilling.carriedCount);
		Sprite player = GameConstants.world.player;
		// An unpaid gate restores the player's previous position and skips the disable step, so
		// sprite 16 stays enabled.
		assertTrue("pushed back north of the gate", player.posY + 5 < 224);
		assertEquals(1, GameConstants.unlockLevel);
		assertTrue(MapTest.sprite(16).enabled);
	}

	@Test
	public void theBossRecordsRunInOrderAndTheEndGoesToTheTitle() {
		MapTest.enter(1, 120, 330);
		winBattle();
		// After the boss battle is won, a quest record sets quest 5 to 2 and replaces mainQuest
		// with the record's text.
		waitFor("the quest done", () -> GameConstants.questStates[5] == 2);
		assertEquals("返回小镇向村长报告", GameConstants.mainQuest);
		waitForScreen("");

		MapTest.enter(1, 280, 330);
		// Action 8 shows the ending screen, then goes to the title.
		waitForScreen("showToBeContinued");
		pause(3500);
		press(FIRE);
		waitForTitle();
		startNewGame();
	}
}
