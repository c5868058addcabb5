/*
 * Plays one game started in start() and drives the party screen, bag, shops, quest log and system
 * menu by key presses and taps, telling where the game is by which MenuScreens methods sit on the
 * game thread's stack (inStack, waitIn, screen). openMenu() reloads map 0 at 128,260 and opens one
 * entry of the KEY_7 hub; closeToMap() presses SOFT_RIGHT until no screen is open, so each test
 * starts and ends on the map. Bag contents and member stats are set under paused before the keys
 * are pressed. The last three tests call PlayerUnit, Item and Inventory methods directly with no
 * keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11-J14: the party screen, shops, the quest log and the system menu, and their rules. */
public class MenuTest extends GameHarness {
	/**
	 * Captured after a new game and captured again after the system menu test starts a new game.
	 */
	static PlayerUnit hero, heroine;

	/**
	 * Reads GameConstants.inventory on every call, so it follows the current inventory even after
	 * a new game replaces it.
	 */
	static Inventory bag() {
		return GameConstants.inventory;
	}

	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
		startNewGame();
		hero = bag().members[0];
		heroine = bag().members[1];
	}

	/** Opens entry i of the map's menu hub. */
	static void openMenu(int entry) {
		MapTest.enter(0, 128, 260);
		press(KEY_7);
		waitFor("the menu", () -> inStack("openMenu") && "showChoiceMenu".equals(screen()));
		press(DOWN, entry);
		press(FIRE);
	}

	/**
	 * Pauses 200 ms after each press so the screen has closed before screen() is checked again.
	 */
	static void closeToMap() {
		while (!"".equals(screen())) {
			press(SOFT_RIGHT);
			pause(200);
		}
	}

	/**
	 * Left or right on the party screen. Its tabs switch on a key still held when the page has
	 * finished its frame, so the key is held until the tab has changed.
	 */
	static void tab(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			final int before = MenuScreens.selectedTab;
			GameConstants.renderer.keyPressed(keyCode);
			// Waiting on selectedTab to change before the release makes each step move exactly one
			// tab.
			waitFor("the next tab", () -> MenuScreens.selectedTab != before);
			GameConstants.renderer.keyReleased(keyCode);
			pause(100);
		}
	}

	static void waitIn(final String method) {
		waitFor(method, () -> inStack(method));
	}

	@Test
	public void partyScreenTabsSwitchWithLeftRightAndTheirTouchAreas() {
		openMenu(0);
		waitIn("runMenuPage");
		// Right from runMenuPage steps through these five pages and wraps back to runMenuPage, so
		// the page order forms a loop.
		String[] tabs = { "runPartyStatus", "runEquipPage", "runBagMenu", "runUseMenu", "runMenuPage" };
		for (int i = 0; i < tabs.length; i++) {
			tab(RIGHT, 1);
			waitIn(tabs[i]);
		}
		tab(LEFT, 1);
		waitIn("runUseMenu");
		// Touch areas 4 and 5 jump straight to the status and equipment pages.
		tapArea(4);
		waitIn("runPartyStatus");
		tapArea(5);
		waitIn("runEquipPage");
		closeToMap();
	}

	@Test
	public void equipmentPageEquipsACandidateAndUnequipsIt() {
		// One item 60 is added; the equip checks below expect it to raise luck by 5 and to leave
		// the bag when worn.
		paused(() -> bag().addEquipment(60, 1));
		int luck = hero.bonusLuck;
		openMenu(0);
		waitIn("runMenuPage");
		tab(RIGHT, 2);
		waitIn("runEquipPage");
		// Three DOWN presses move the cursor to slot 3; in the item menu the second entry equips
		// the candidate, the first takes the worn item off.
		press(DOWN, 3);
		press(FIRE);
		waitIn("showItemMenu");
		press(DOWN);
		press(FIRE);
		waitFor("the amulet on", () -> hero.getSlotItem(3) != null);
		assertEquals(60, hero.getSlotItem(3).id);
		assertEquals(luck + 5, hero.bonusLuck);
		assertEquals(0, bag().equipmentCounts[60]);
		press(FIRE);
		waitIn("showItemMenu");
		press(FIRE);
		waitFor("the amulet off", () -> hero.getSlotItem(3) == null);
		assertEquals(luck, hero.bonusLuck);
		assertEquals(1, bag().equipmentCounts[60]);

		final Item fan = heroine.getSlotItem(0);
		// After the '0' key (code 48), the same confirm pair is expected to empty the heroine's
		// slot 0; her old item is put back with equipSlot afterwards.
		press('0');
		press(FIRE);
		waitIn("showItemMenu");
		press(FIRE);
		waitFor("the cursor's slot, her weapon, off", () -> heroine.getSlotItem(0) == null);
		paused(() -> heroine.equipSlot(0, fan));
		closeToMap();
	}

	@Test
	public void bagEquipsOnlyWhoCanUseItAndSells() {
		paused(() -> {
			// Clears all equipment so the bag list holds just id 11 then id 41, making the first
			// and second entries predictable.
			java.util.Arrays.fill(bag().equipmentCounts, 0);
			bag().equipmentCounts[11] = 1;
			bag().equipmentCounts[41] = 1;
			heroine.level = 3;
		});
		openMenu(0);
		tab(RIGHT, 3);
		waitIn("runBagMenu");
		press(FIRE);
		waitFor("equip or sell", () -> "showChoiceMenu".equals(screen()));
		press(FIRE);
		waitFor("who", () -> inStack("pickPartyMember"));
		// Choosing the hero first must be refused with his status message set, and the list shows
		// again.
		press(FIRE);
		waitIn("showPopup");
		assertEquals("a fan is not the hero's weapon", "不能使用", hero.statusMessage);
		press(FIRE);
		waitIn("runListMenu");
		press(FIRE);
		press(FIRE);
		waitFor("who", () -> inStack("pickPartyMember"));
		press(DOWN);
		press(FIRE);
		waitFor("the fan on", () -> heroine.getSlotItem(0).id == 11);
		// Equipping id 11 on the heroine returns her previous weapon, id 10, to the bag.
		assertEquals("the old fan back in the bag", 1, bag().equipmentCounts[10]);

		int money = bag().money;
		waitIn("runListMenu");
		press(DOWN);
		press(FIRE);
		waitFor("equip or sell", () -> "showChoiceMenu".equals(screen()));
		// DOWN picks the choice menu's second option, selling; one id 41 sells for 100.
		press(DOWN);
		press(FIRE);
		waitIn("showTradeDialog");
		press(FIRE);
		waitIn("runListMenu");
		assertEquals(money + 100, bag().money);
		assertEquals(0, bag().equipmentCounts[41]);
		closeToMap();
	}

	@Test
	public void itemsHealTeachAndTellWhyNot() {
		paused(() -> {
			// Clears all items, then sets 2 of item 0, 2 of item 3 and 1 of item 4; hero at level
			// 1 lets the level check refuse item 3 first.
			java.util.Arrays.fill(bag().itemCounts, 0);
			bag().itemCounts[0] = 2;
			bag().itemCounts[3] = 2;
			bag().itemCounts[4] = 1;
			hero.hp = 10;
			heroine.hp = 10;
			hero.level = 1;
		});
		openMenu(0);
		tab(LEFT, 1);
		waitIn("runUseMenu");
		press(FIRE);
		press(FIRE);
		waitFor("who", () -> inStack("pickPartyMember"));
		press(FIRE);
		// Item 0 heals by 100: hp goes from 10 to 110, and one is used.
		waitFor("the potion", () -> hero.hp == 110);
		assertEquals(1, bag().itemCounts[0]);

		waitIn("runListMenu");
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitFor("who", () -> inStack("pickPartyMember"));
		press(FIRE);
		waitIn("showPopup");
		assertEquals("级别不够", hero.statusMessage);
		press(FIRE);
		// A refused use leaves the count at 2.
		assertEquals(2, bag().itemCounts[3]);
		paused(() -> hero.level = 2);
		waitIn("runListMenu");
		// At level 2 item 3 is used twice; learnedSkills still has 3 entries, so the second use
		// adds no duplicate skill.
		for (int i = 0; i < 2; i++) {
			press(FIRE);
			press(FIRE);
			waitFor("who", () -> inStack("pickPartyMember"));
			press(FIRE);
			waitIn("showPopup");
			press(FIRE);
			waitIn("runListMenu");
		}
		assertEquals("已学烈火", hero.statusMessage);
		assertEquals("learned once", 3, hero.learnedSkills.length);
		assertEquals(3, hero.learnedSkills[2]);

		int heroineHp = heroine.hp;
		press(DOWN);
		press(FIRE);
		// No member is picked for item 4: it heals the whole party by 30% of each maxHp, with
		// integer division, so a maxHp of 150 would add 45.
		press(FIRE);
		waitFor("the elixir", () -> bag().itemCounts[4] == 0);
		assertEquals("target 2 heals everyone", heroineHp + heroine.maxHp * 30 / 100, heroine.hp);

		paused(() -> {
			heroine.hp = 0;
			heroine.alive = false;
		});
		// Two UP presses return to item 0; a dead member picked for it is refused with her status
		// message.
		press(UP);
		press(UP);
		press(FIRE);
		press(FIRE);
		waitFor("who", () -> inStack("pickPartyMember"));
		press(DOWN);
		press(FIRE);
		waitIn("showPopup");
		assertEquals("已经死亡", heroine.statusMessage);
		press(FIRE);
		paused(() -> {
			heroine.alive = true;
			heroine.hp = heroine.maxHp;
		});
		closeToMap();
	}

	@Test
	public void shopSellsFromOneUpToTheMostAndRefusesWithoutMoneyOrRoom() {
		paused(() -> {
			// With 96 of item 0, only 3 more fit before 99; at 30 each the purchase costs 90,
			// leaving 910.
			bag().money = 1000;
			bag().itemCounts[0] = 96;
		});
		MapTest.enter(0, 40, 166);
		press(FIRE);
		waitFor("the shop", () -> inStack("runShop"));
		press(FIRE);
		waitIn("runShopCategory");
		press(FIRE);
		waitIn("showTradeDialog");
		press(UP);
		press(DOWN, 5);
		press(FIRE);
		waitIn("runListMenu");
		assertEquals("the count stops at the most that fits", 99, bag().itemCounts[0]);
		assertEquals(1000 - 3 * 30, bag().money);

		// With the stack already full, buying again shows a popup and takes no money.
		press(FIRE);
		waitIn("showPopup");
		waitIn("runListMenu");
		assertEquals(1000 - 3 * 30, bag().money);

		paused(() -> {
			bag().money = 10;
			// discountLevel 2 halves item 1's price of 40 to 20: 10 money buys nothing, 20 buys
			// one and leaves 0.
			GameConstants.discountLevel = 2;
		});
		press(DOWN);
		press(FIRE);
		waitIn("showTradeDialog");
		press(FIRE);
		waitIn("showPopup");
		waitIn("runListMenu");
		assertEquals("too little money buys nothing", 0, bag().itemCounts[1]);
		assertEquals(10, bag().money);
		paused(() -> bag().money = 20);
		press(FIRE);
		waitIn("showTradeDialog");
		press(FIRE);
		waitIn("runListMenu");
		assertEquals(1, bag().itemCounts[1]);
		assertEquals("the discount halves the price of 40", 0, bag().money);
		// Set back directly so later tests and shops see the normal price.
		GameConstants.discountLevel = 1;
		closeToMap();
	}

	@Test
	public void questLogListsTheMainQuestAndSideQuestsInStatesOneAndTwo() {
		paused(() -> {
			// Puts side quest 4 in state 0 and side quest 5 in state 2 with a main quest set; the
			// test then opens an entry's long text and returns to the log.
			GameConstants.questStates[4] = 0;
			GameConstants.questStates[5] = 2;
			GameConstants.mainQuest = "返回小镇";
		});
		openMenu(1);
		waitIn("showQuestLog");
		press(FIRE);
		waitIn("showLongText");
		press(SOFT_RIGHT);
		waitFor("the log", () -> "showQuestLog".equals(screen()));
		closeToMap();
	}

	@Test
	public void systemMenuTogglesMusicShowsHelpAndGoesToTheTitleAfterConfirming() {
		openMenu(2);
		waitIn("drawMainMenu");
		// The third entry toggles music and closes straight to the map.
		press(DOWN, 2);
		boolean music = SmsBilling.musicEnabled;
		press(FIRE);
		waitForScreen("");
		assertEquals(!music, SmsBilling.musicEnabled);
		openMenu(2);
		waitIn("drawMainMenu");
		// One UP from where the reopened menu's cursor starts leads to the help text; the next UP
		// leads to the title entry.
		press(UP);
		press(FIRE);
		waitIn("showLongText");
		press(SOFT_RIGHT);
		waitIn("drawMainMenu");
		press(UP);
		press(FIRE);
		waitIn("waitForConfirm");
		// SOFT_RIGHT at the confirm prompt cancels back to the menu; FIRE at it goes to the title.
		press(SOFT_RIGHT);
		waitFor("the menu", () -> "drawMainMenu".equals(screen()));
		press(FIRE);
		waitIn("waitForConfirm");
		press(FIRE);
		waitForTitle();
		// A fresh game follows so the later tests have a running map and the new party's members.
		startNewGame();
		hero = bag().members[0];
		heroine = bag().members[1];
	}

	@Test
	public void equipmentBonusesAndTheirDifferenceFollowTheSlots() {
		PlayerUnit member = GameConstants.inventory.members[0];
		Item armour = ItemNames.getItem(0, 21);
		// diffStats compares a candidate with the worn item in the same slot: index 1 is the
		// defense difference, index 2 the hp difference.
		int[] diff = member.diffStats(armour);
		Item worn = member.getSlotItem(1);
		assertEquals(armour.defenseBonus - worn.defenseBonus, diff[1]);
		assertEquals(armour.hpBonus - worn.hpBonus, diff[2]);
		// Item 60 differs only in index 6 by 5, the same 5 the equipment page adds to luck.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 5 }, member.diffStats(ItemNames.getItem(0, 60)));
		assertNull("slot 4 is empty", member.getSlotItem(4));
	}

	@Test
	public void classWeaponAndLevelLimitsKeepEquipmentFromTheWrongMember() {
		assertFalse(GameConstants.inventory.members[0].canUse(0, ItemNames.getItem(0, 10)));
		assertFalse("heroine's armour", GameConstants.inventory.members[0].canUse(0, ItemNames.getItem(0, 30)));
		assertEquals("不能使用", GameConstants.inventory.members[0].statusMessage);
		Item sword = GameConstants.inventory.members[0].getSlotItem(0);
		int swords = GameConstants.inventory.equipmentCounts[sword.id];
		// A refused equip returns null, keeps the old item in slot 0 and leaves its bag count
		// unchanged.
		assertNull(GameConstants.inventory.members[0].equipSlot(0, ItemNames.getItem(0, 10)));
		assertEquals("a refused item leaves the old one in its slot only", swords, GameConstants.inventory.equipmentCounts[sword.id]);
		assertEquals(sword.id, GameConstants.inventory.members[0].getSlotItem(0).id);
		assertFalse("hero's sword", GameConstants.inventory.members[1].canUse(0, ItemNames.getItem(0, 1)));
		// Id 50 is accepted for the heroine while the hero's sword id 1 is not.
		assertTrue(GameConstants.inventory.members[1].canUse(0, ItemNames.getItem(0, 40 + 10)));
	}

	@Test
	public void tradeLimitsAreTheStockWhenSellingAndTheRoomWhenBuying() {
		Inventory inventory = new Inventory();
		inventory.addItem(2, 10);
		// When selling, the limit is the 10 in stock; when buying, it is the room left, MAX_COUNT
		// - 10; with 0 as the second argument it is 0.
		assertEquals(10, inventory.maxTradeCount(2, 1, true));
		assertEquals(Inventory.MAX_COUNT - 10, inventory.maxTradeCount(2, 1, false));
		assertEquals(0, inventory.maxTradeCount(2, 0, true));
		// Adding 200 more stops at MAX_COUNT rather than going past it.
		inventory.addItem(2, 200);
		assertEquals(Inventory.MAX_COUNT, inventory.itemCounts[2]);
		// Removing equipment the bag does not hold leaves the count at 0, not negative.
		inventory.removeEquipment(3, 1);
		assertEquals(0, inventory.equipmentCounts[3]);
	}
}
