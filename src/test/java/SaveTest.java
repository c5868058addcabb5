import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J15 with J7 and J14: saves in the host's file record store, which outlasts a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {
	@BeforeClass
	public static void start() throws Exception {
		// user.home moves to a new temporary directory before the host starts, and the first test
		// expects no saved record at that point.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		recordStore = "file";
		launchToTitle(SOFT_RIGHT);
	}

	/** Opens entry of the system menu on map 0. */
	static void systemMenu(int entry) {
		MenuTest.openMenu(2);
		MenuTest.waitIn("drawMainMenu");
		press(DOWN, entry);
		press(FIRE);
	}

	@Test
	public void aSaveOutlastsARestartAndContinueGoesBackToIt() {
		// Continue with no save shows a popup and returns to the title; LEFT then moves to new
		// game.
		press(RIGHT);
		press(FIRE);
		waitFor("没有记录!", () -> inStack("showPopup"));
		waitForScreen("showTitleScreen");
		press(LEFT);
		startNewGame();

		final PlayerUnit hero = GameConstants.inventory.members[0];
		// Distinctive values are saved at the save point, then changed under paused, so the reload
		// must bring back the saved values, not the current ones.
		paused(() -> {
			GameConstants.inventory.money = 1234;
			GameConstants.inventory.itemCounts[2] = 5;
			GameConstants.inventory.equipmentCounts[21] = 1;
			GameConstants.chestFlags[1] = 6;
			GameConstants.questStates[4] = 2;
			GameConstants.mainQuest = "返回小镇向村长报告";
			GameConstants.hasKey = true;
			hero.levelProgress = 20;
		});
		MapTest.enter(0, 200, 300);
		press(FIRE);
		waitForScreen("waitForConfirm");
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		final int x = GameConstants.world.player.posX, y = GameConstants.world.player.posY;
		paused(() -> {
			GameConstants.inventory.money = 0;
			GameConstants.chestFlags[1] = 0;
			GameConstants.questStates[4] = 0;
			GameConstants.hasKey = false;
		});

		// System menu entry 3 returns to the title; the exit confirm and exit prompt then end the
		// MIDlet before a new host starts.
		systemMenu(3);
		waitForScreen("waitForConfirm");
		press(FIRE);
		waitForTitle();
		press(LEFT);
		press(FIRE);
		waitForScreen("confirmExit");
		press(FIRE);
		waitForScreen("showExitPrompt");
		press(SOFT_RIGHT);
		waitFor("the MIDlet to end", () -> Midlet.game == null);

		startHost();
		waitForTitle();
		press(RIGHT);
		press(FIRE);
		waitForMap(0);
		assertEquals(x, GameConstants.world.player.posX);
		assertEquals(y, GameConstants.world.player.posY);
		Inventory bag = GameConstants.inventory;
		assertEquals(1234, bag.money);
		assertEquals(5, bag.itemCounts[2]);
		assertEquals(1, bag.equipmentCounts[21]);
		assertEquals(2, bag.memberCount);
		assertEquals(hero.level, bag.members[0].level);
		assertEquals(20, bag.members[0].levelProgress);
		assertEquals(hero.attack, bag.members[0].attack);
		assertEquals(hero.maxHp, bag.members[0].maxHp);
		assertEquals("saved before the save point heals", hero.hp, bag.members[0].hp);
		assertEquals(6, GameConstants.chestFlags[1]);
		assertEquals(2, GameConstants.questStates[4]);
		assertEquals("返回小镇向村长报告", GameConstants.mainQuest);
		assertTrue(GameConstants.hasKey);
	}

	@Test
	public void loadInGameBringsBackTheDeadAsDeadAndTheEquipmentInItsSlots() {
		final PlayerUnit hero = GameConstants.inventory.members[0];
		final PlayerUnit heroine = GameConstants.inventory.members[1];
		final Item charm = ItemNames.getItem(0, 60);
		// The dead heroine and the worn charm are saved, then undone, so the load must restore
		// both; the loaded members are new objects, hence the wait.
		paused(() -> {
			heroine.hp = 0;
			heroine.alive = false;
			GameConstants.inventory.addEquipment(60, 1);
			hero.equipSlot(3, charm);
		});
		final int luck = hero.bonusLuck;
		systemMenu(0);
		waitForScreen("waitForConfirm");
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		paused(() -> {
			heroine.hp = heroine.maxHp;
			heroine.alive = true;
			hero.unequipSlot(3);
		});

		systemMenu(1);
		waitForScreen("waitForConfirm");
		press(FIRE);
		waitFor("the loaded game", () -> GameConstants.inventory.members[0] != hero);
		waitForMap(0);
		PlayerUnit[] members = GameConstants.inventory.members;
		assertFalse(members[1].alive);
		assertEquals(0, members[1].hp);
		assertEquals(60, members[0].getSlotItem(3).id);
		assertEquals(luck, members[0].bonusLuck);
	}
}
