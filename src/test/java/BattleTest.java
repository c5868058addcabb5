/*
 * Plays battles through the running game: each test presses keys, waits until a named screen
 * method is on the game's call stack, then checks party, inventory and monster fields. The class
 * setup starts one new game, and every test shares it. Tests that change shared state (the
 * experience table, the member list, active flags) do so inside paused calls and put it back
 * afterwards. The last two tests call chooseAction and fightRound directly on fresh units, with no
 * battle running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10 and J9: battles from the map to victory or defeat, and the rules they rest on. */
public class BattleTest extends GameHarness {
	static PlayerUnit hero, heroine;

	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
		startNewGame();
		hero = GameConstants.inventory.members[0];
		heroine = GameConstants.inventory.members[1];
	}

	/**
	 * Reads Battle's private monsters field by reflection and returns unit i, or null when no
	 * battle runs; field wraps any reflection failure in a RuntimeException.
	 */
	static Actor monster(int i) {
		return Battle.instance == null ? null : ((Fighter) field("monsters")).units[i];
	}

	static Object field(String name) {
		try {
			java.lang.reflect.Field f = Battle.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(Battle.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the command wheel of the next party member's turn. */
	static void waitForWheel() {
		waitFor("the command wheel", () -> inStack("runBattleCommand"));
		pause(100);
	}

	/** Waits for the target choice, past its first frame, which selects nothing yet. */
	static void waitForTargets() {
		waitFor("the targets", () -> inStack("selectPartyMembers"));
		pause(200);
	}

	/** Walks into monster sprite index of the field; the second one always starts battle 1. */
	static void meetMonster(int index) {
		// Teleporting onto the sprite's position makes contact, and the wait ends once
		// Battle.instance is set.
		final Sprite monster = GameConstants.world.sprites[index];
		teleport(monster.posX, monster.posY);
		waitFor("the battle", () -> Battle.instance != null);
	}

	@Test
	public void theWheelAttacksCastsUsesItemsBuysGoesBackAndTurnsOnAutoMode() {
		// One potion and 100 money for the shop, no mp for the failed cast, no crits and high
		// accuracy so the strike below deals plain formula damage, and hp 50 below max so the heal
		// shows.
		paused(() -> {
			GameConstants.inventory.itemCounts[0] = 1;
			GameConstants.inventory.money = 100;
			hero.mp = 0;
			hero.crit = 0;
			hero.accuracy = 1000;
			hero.hp = hero.maxHp - 50;
		});
		MapTest.enter(1, 200, 60);
		meetMonster(2);
		waitForWheel();
		// Soft right on the wheel goes back without acting, so monster 0 is still at full hp.
		press(SOFT_RIGHT);
		waitForWheel();
		assertEquals("back opens the wheel again", monster(0).maxHp, monster(0).hp);

		press(DOWN);
		press(FIRE);
		waitFor("the battle shop", () -> inStack("runItemList"));
		press(FIRE);
		waitFor("the trade", () -> inStack("showTradeDialog"));
		press(FIRE);
		waitFor("the shop again", () -> "runItemList".equals(screen()));
		assertEquals(2, GameConstants.inventory.itemCounts[0]);
		// Buying one potion takes the count from 1 to 2 and the money from 100 to 70, so it costs
		// 30.
		assertEquals(70, GameConstants.inventory.money);
		press(SOFT_RIGHT);

		waitForWheel();
		press(LEFT);
		press(FIRE);
		waitFor("the skills", () -> inStack("pickInventoryItem"));
		press(FIRE);
		waitFor("法力不足", () -> inStack("showPopup"));
		assertEquals("法力不足", hero.statusMessage);
		press(FIRE);
		waitFor("the skills", () -> inStack("pickInventoryItem"));
		// With mp 0 the first skill gives 法力不足; with mp 30 it casts and leaves 22, a cost of 8,
		// and hits both monsters.
		paused(() -> hero.mp = 30);
		press(FIRE);
		waitForTargets();
		press(FIRE);
		waitFor("the sweep", () -> hero.mp == 22);
		waitForWheel();
		assertTrue("横扫 hits every monster", monster(0).hp < monster(0).maxHp && monster(1).hp < monster(1).maxHp);
		int hp = hero.hp;
		press(RIGHT);
		press(FIRE);
		waitFor("the items", () -> inStack("pickInventoryItem"));
		press(FIRE);
		waitForTargets();
		press(FIRE);
		waitFor("the potion", () -> GameConstants.inventory.itemCounts[0] == 1);
		assertTrue(hero.hp > hp);

		waitForWheel();
		final int first = monster(0).hp, second = monster(1).hp;
		press(FIRE);
		waitForTargets();
		press(UP);
		pause(150);
		press(FIRE);
		waitFor("the strike", () -> monster(1).hp < second);
		assertEquals("up from the first target wraps to the last", first, monster(0).hp);
		// Damage is max(1, bonusAttack*100/(100+bonusDefense)); for example, attack 30 against
		// defense 50 gives 3000/150 = 20.
		int expected = Math.max(1, hero.bonusAttack * 100 / (100 + monster(1).bonusDefense));
		assertEquals("attack against defense", second - expected, monster(1).hp);

		waitForWheel();
		// Key 9 sets Battle.autoMode; after one target choice the battle plays out until
		// Battle.instance is null and map 1 returns.
		press(KEY_9);
		assertTrue(Battle.autoMode);
		waitForTargets();
		press(FIRE);
		waitFor("the end of the battle", () -> Battle.instance == null);
		waitForMap(1);
	}

	@Test
	public void aWonBattleGivesMoneyAndExperienceAcrossLevelsUpToTheCap() {
		final int[] table = GameConstants.expTable;
		paused(() -> {
			// Each level needs 5 experience until the last entry of 999 caps the climb; the
			// heroine is made inactive for this battle.
			GameConstants.expTable = new int[] { 5, 5, 5, 5, 5, 999 };
			heroine.active = false;
		});
		int money = GameConstants.inventory.money;
		int attack = hero.attack;
		MapTest.enter(1, 200, 60);
		paused(() -> GameConstants.world.sprites[1].params = new short[] { 1, 0 });
		meetMonster(1);
		// Recorded once the battle has started, so the check below shows the party returns to the
		// same spot.
		final int x = GameConstants.world.player.posX, y = GameConstants.world.player.posY;
		winBattle();
		waitForMap(1);
		paused(() -> {
			GameConstants.expTable = table;
			heroine.active = true;
		});
		assertEquals(money + 10, GameConstants.inventory.money);
		// Expected: 10 money, level 5 after three level-ups, progress held at 999, and attack up
		// by 3 per level, 9 in all.
		assertEquals("20 experience: three levels of 5, then the cap", 5, hero.level);
		assertEquals(999, hero.levelProgress);
		assertEquals("growth for the three levels below the cap", attack + 3 * 3, hero.attack);
		assertEquals(x, GameConstants.world.player.posX);
		assertEquals(y, GameConstants.world.player.posY);
	}

	@Test
	public void fourActiveMembersAllTakeABattleSlot() {
		// Swaps in four active members and restores the two-member array afterwards; the test
		// passes when the battle is won and map 1 returns.
		final PlayerUnit[] two = GameConstants.inventory.members;
		paused(() -> {
			PlayerUnit[] four = { hero, heroine, copy(hero), copy(heroine) };
			GameConstants.inventory.members = four;
			GameConstants.inventory.memberCount = 4;
		});
		MapTest.enter(1, 200, 60);
		meetMonster(2);
		winBattle();
		waitForMap(1);
		paused(() -> {
			GameConstants.inventory.members = two;
			GameConstants.inventory.memberCount = 2;
		});
	}

	/** A new member read from the same unit file. */
	static PlayerUnit copy(PlayerUnit member) {
		// Reads /unit<gender>.bin into a new unit, marks it active, recomputes its stats and fills
		// hp to maxHp.
		PlayerUnit unit = new PlayerUnit();
		unit.readState(new java.io.DataInputStream(BattleTest.class.getResourceAsStream("/unit" + member.gender + ".bin")));
		unit.active = true;
		unit.updateStats();
		unit.hp = unit.maxHp;
		return unit;
	}

	@Test
	public void aBeatenPartyGoesToTheTitle() {
		paused(() -> {
			hero.hp = 1;
			heroine.hp = 1;
		});
		// This spot starts a battle without a monster contact; auto mode plays it out, and at 1 hp
		// the party loses.
		MapTest.enter(1, 120, 330);
		waitForWheel();
		press(KEY_9);
		waitForTargets();
		press(FIRE);
		waitForTitle();
		assertFalse(hero.alive || heroine.alive);
		// A new game is started and hero and heroine are bound again, because later tests use
		// them.
		startNewGame();
		hero = GameConstants.inventory.members[0];
		heroine = GameConstants.inventory.members[1];
	}

	@Test
	public void monstersCastByTheirRatesUnlessReversedSealedOrShortOfMp() {
		SkillUnit unit = new SkillUnit();
		unit.learnedSkills = new short[] { 10, 11 };
		unit.rates = new short[] { 0, 100 };
		unit.mp = 50;
		// With rates 0 and 100 the unit casts (4) skill 11; too little mp, a seal or a reversal
		// each makes it attack (1) instead.
		assertEquals(4, unit.chooseAction(true));
		assertEquals("the second skill's rate always wins", 11, unit.chosenSkill);
		unit.mp = 5;
		assertEquals("too little mp for 妖火", 1, unit.chooseAction(true));
		unit.mp = 50;
		unit.sealTurns = 1;
		assertEquals(1, unit.chooseAction(true));
		unit.sealTurns = 0;
		unit.reverseTurns = 1;
		assertEquals(1, unit.chooseAction(true));
	}

	@Test
	public void statusTurnsCountDownEachRoundAndStunSkipsTheAction() {
		Fighter side = new Fighter();
		PlayerUnit member = new PlayerUnit();
		member.stunTurns = 2;
		member.sealTurns = 1;
		member.freezeTurns = 1;
		// A stunned member's round returns 1, and each status counter drops by one.
		assertEquals(1, member.fightRound(side, side, true));
		assertEquals(1, member.stunTurns);
		assertEquals(0, member.sealTurns);
		assertEquals(0, member.freezeTurns);
		SkillUnit monster = new SkillUnit();
		monster.stunTurns = 1;
		monster.freezeTurns = 1;
		assertEquals(1, monster.fightRound(side, side, true));
		assertEquals(0, monster.stunTurns);
		// A monster's stun drops by one, but its freeze counter is left at 1.
		assertEquals("a monster's freeze does not wear off", 1, monster.freezeTurns);
	}
}
