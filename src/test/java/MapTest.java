/*
 * Plays one game, started once in start() and shared by every test, through map play on maps 0 and
 * 1, mixing real key presses with state set while the game thread is held in paused. enter()
 * reloads a map at a chosen spot through GameConstants.changeState(1, map, x, y) and waits for the
 * new Stage, so each test places the player itself instead of depending on where an earlier test
 * left it. sprite() and chest() find the sprites a test acts on, by kind or by the chest flag bit.
 * Flags a test changes, such as hasKey or shieldActive, stay changed for the tests after it unless
 * it sets them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3-J9 on the first two maps, and the tile, chest and follower rules they rest on. */
public class MapTest extends GameHarness {
	/**
	 * The player's position just after the new game, read in start() before any test moves the
	 * player.
	 */
	static int spawnX, spawnY;

	@BeforeClass
	public static void start() {
		launchToTitle(SOFT_RIGHT);
		startNewGame();
		spawnX = GameConstants.world.player.posX;
		spawnY = GameConstants.world.player.posY;
	}

	/**
	 * Scans only the first spriteCount slots and returns the first sprite whose kind matches, or
	 * null when none does.
	 */
	static Sprite sprite(int kind) {
		for (int i = 0; i < GameConstants.world.spriteCount; i++) {
			if (GameConstants.world.sprites[i].kind == kind) {
				return GameConstants.world.sprites[i];
			}
		}
		return null;
	}

	/**
	 * Counts sprites carrying flag bit 4096 in sprite order; n++ compares before it increments, so
	 * index 0 is the first flagged sprite; returns null when there are fewer than index + 1.
	 */
	static Sprite chest(int index) {
		int n = 0;
		for (int i = 0; i < GameConstants.world.spriteCount; i++) {
			Sprite s = GameConstants.world.sprites[i];
			if ((s.flags & 4096) != 0 && n++ == index) {
				return s;
			}
		}
		return null;
	}

	/** Enters map at x, y afresh, as an exit or a go-to event does; events there may start. */
	static void enter(final int map, final int x, final int y) {
		// Kept so the wait can tell the fresh Stage from the old one, since re-entering the same
		// map leaves mapIndex unchanged.
		final Stage old = GameConstants.world;
		// Run under paused so the state change does not race a frame in progress.
		paused(() -> GameConstants.changeState(1, map, x, y));
		waitFor("the new map", () -> GameConstants.world != old && MenuScreens.mapIndex == map);
		pause(150);
	}

	@Test
	public void newGameOpensTheFirstMapWithTheParty() {
		assertEquals(0, MenuScreens.mapIndex);
		assertEquals(128, spawnX);
		assertEquals(300, spawnY);
		assertEquals(2, GameConstants.inventory.memberCount);
		for (int i = 0; i < 2; i++) {
			PlayerUnit member = GameConstants.inventory.members[i];
			assertTrue(member.maxHp > 0 && member.hp == member.maxHp);
			assertEquals(i, member.gender);
		}
		assertTrue(GameConstants.world.player == GameConstants.world.partySprites[0]);
		assertTrue(GameConstants.world.partySprites[1].enabled);
	}

	@Test
	public void arrowsWalkWallsStopTheCameraFollowsAndTheFollowerKeepsTwoStepsBehind() {
		enter(0, 184, 260);
		Sprite player = GameConstants.world.player;
		Sprite follower = GameConstants.world.partySprites[1];
		int y = player.posY;
		// UP stays down through the checks below, which run while the game thread is held, so the
		// positions are read mid-walk.
		GameConstants.renderer.keyPressed(UP);
		pause(300);
		paused(() -> {
			assertTrue(player.posY < y - 16);
			// Movement goes in steps of 8: the distance walked is a multiple of 8, and the
			// follower trails by 16 on the same column.
			assertEquals(0, (y - player.posY) % 8);
			assertEquals(player.posX, follower.posX);
			assertEquals("two steps of 8 behind", player.posY + 16, follower.posY);
		});
		GameConstants.renderer.keyReleased(UP);
		hold(LEFT, 2000);
		assertEquals("the left wall stops the player", 24, player.posX);
		hold(DOWN, 3000);
		// The expected values derive from the 240x320 host screen: the bottom stop is 368 - 5 - 1
		// = 362, and the camera clamps at 384 - 320 = 64 vertically.
		assertEquals("the bottom wall stops the player", 368 - 5 - 1, player.posY);
		assertEquals(0, GameConstants.world.cameraX);
		assertEquals("the camera stays inside the map", 384 - 320, GameConstants.world.cameraY);
		hold(RIGHT, 2500);
		assertEquals("the right wall stops the player", 240 - 8, player.posX);
		// With the player at the right wall, the camera clamps at 256 - 240 = 16, so the view
		// never shows past the map's right edge.
		assertEquals(256 - 240, GameConstants.world.cameraX);
		paused(() -> {
			// Picks whichever of animations 2 and 3 the follower is not playing, so the check
			// proves it switched; the low 10 bits of the first frame entry give the expected
			// frameId.
			int anim = follower.animIndex == 2 ? 3 : 2;
			player.setAnim(anim, true);
			follower.update();
			assertEquals(anim, follower.animIndex);
			assertEquals("a standing follower starts the player's animation afresh", follower.animation.frames[anim][0] & 1023, follower.frameId);
		});
	}

	@Test
	public void aWallBlocksHeadOnAndSlidesThePlayerAroundItsCorner() {
		enter(0, 96, 176);
		Sprite player = GameConstants.world.player;
		hold(UP, 500);
		// Walking up from 96,176, the player stops at y 170, the block's bottom edge at 160 plus
		// 10.
		assertEquals("the wall block's bottom edge stops the player", 160 + 10, player.posY);
		assertEquals(96, player.posX);
		enter(0, 120, 160);
		player = GameConstants.world.player;
		// A single tap moves one step: x stays 120 while y goes from 160 to 168, the slide past
		// the blocked side.
		press(LEFT);
		assertEquals(120, player.posX);
		assertEquals("blocked on the left, the player slides down", 168, player.posY);
		hold(LEFT, 500);
		assertTrue("past the corner the player walks on", player.posX < 104);
	}

	@Test
	public void npcTurnsToThePlayerAndTalksOncePerFirePress() {
		enter(0, 56, 250);
		Sprite npc = sprite(3);
		// A short step up brings the player next to the kind-3 NPC; animIndex 1 is taken as facing
		// the player.
		hold(UP, 100);
		waitFor("the NPC to face the player", () -> npc.animIndex == 1);
		press(FIRE);
		waitForScreen("showTypewriter");
		press(FIRE);
		waitForScreen("");
		// Standing still for 400 ms after closing must not reopen the dialogue; only the next FIRE
		// press does.
		pause(400);
		assertEquals("standing on, the dialogue does not show again", "", screen());
		press(FIRE);
		waitForScreen("showTypewriter");
		press(FIRE);
		waitForScreen("");

		Sprite quiet = sprite(20);
		// Stands 14 below the kind-20 sprite; its hint sprite is expected 25 above that sprite's
		// y.
		enter(0, quiet.posX, quiet.posY + 14);
		waitFor("the hint", () -> GameConstants.world.hintSprite.enabled);
		assertEquals(quiet.posY - 25, GameConstants.world.hintSprite.posY);
		press(FIRE);
		pause(300);
		assertEquals("an empty dialogue shows only the hint", "", screen());
	}

	@Test
	public void chestsGiveTheirContentOnceAndTheLockedOneWaitsForTheKey() {
		enter(0, 40, 70);
		int potions = GameConstants.inventory.itemCounts[0];
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		// The first chest adds one item 0 and switches to animIndex 1; opening it again still
		// shows a popup but gives nothing.
		assertEquals(potions + 1, GameConstants.inventory.itemCounts[0]);
		assertEquals(1, chest(0).animIndex);
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		assertEquals("an opened chest gives nothing more", potions + 1, GameConstants.inventory.itemCounts[0]);

		int money = GameConstants.inventory.money;
		enter(0, 104, 70);
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		assertEquals(money + 100, GameConstants.inventory.money);

		// hasKey is cleared first so the chest at 200,70 is locked whatever earlier tests did;
		// entering 216,110 then sets the key through that spot's event.
		GameConstants.hasKey = false;
		enter(0, 200, 70);
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		assertEquals("locked", 0, chest(3).animIndex);
		assertEquals(0, GameConstants.inventory.itemCounts[2]);
		enter(0, 216, 110);
		waitFor("the key", () -> GameConstants.hasKey);
		waitForScreen("");
		enter(0, 200, 70);
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		assertEquals(1, chest(3).animIndex);
		assertEquals(1, GameConstants.inventory.itemCounts[2]);
	}

	@Test
	public void chestsStayOpenAcrossVisitsWithOneBitPerChestAndMap() {
		enter(1, 344, 54);
		int town = GameConstants.chestFlags[0];
		int equipment = GameConstants.inventory.equipmentCounts[11];
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		assertEquals(equipment + 1, GameConstants.inventory.equipmentCounts[11]);
		// Map 1's first chest sets bit 1 of chestFlags[1], one int per map and one bit per chest,
		// and leaves map 0's int untouched.
		assertEquals(1, GameConstants.chestFlags[1] & 1);
		assertEquals("other maps' chests keep their bits", town, GameConstants.chestFlags[0]);
		enter(0, 128, 200);
		// Leaving for map 0 and coming back rebuilds map 1's sprites, so the open chest must come
		// from the saved bit.
		enter(1, 192, 48);
		assertEquals("opened on an earlier visit", 1, chest(0).animIndex);
	}

	@Test
	public void savePointAsksThenHealsTheParty() {
		enter(0, 200, 300);
		// hp set to 1 so the heal after the confirm prompt is visible as hp back at maxHp.
		paused(() -> GameConstants.inventory.members[0].hp = 1);
		press(FIRE);
		waitForScreen("waitForConfirm");
		press(FIRE);
		waitForScreen("showPopup");
		waitForScreen("");
		PlayerUnit member = GameConstants.inventory.members[0];
		assertEquals(member.maxHp, member.hp);
	}

	@Test
	public void exitsLeadToTheMapTheirDataNames() {
		// Walking down off 128,340 lands on map 1 at 192,48, and walking up from there returns to
		// exactly 128,340.
		enter(0, 128, 340);
		hold(DOWN, 800);
		waitForMap(1);
		assertEquals(192, GameConstants.world.player.posX);
		assertEquals(48, GameConstants.world.player.posY);
		hold(UP, 800);
		waitForMap(0);
		assertEquals(128, GameConstants.world.player.posX);
		assertEquals(340, GameConstants.world.player.posY);
	}

	@Test
	public void theMenuKeyOpensPartyQuestsAndSystemOverTheMap() {
		enter(0, 128, 260);
		String[] screens = { "runPartyScreen", "showQuestLog", "drawMainMenu" };
		for (int i = 0; i < screens.length; i++) {
			// KEY_7 opens the hub; entry i is reached with i DOWN presses from the top, and
			// SOFT_RIGHT backs out to the map.
			press(KEY_7);
			waitFor("the menu", () -> inStack("openMenu") && "showChoiceMenu".equals(screen()));
			press(DOWN, i);
			press(FIRE);
			final String name = screens[i];
			waitFor(name, () -> inStack(name));
			press(SOFT_RIGHT);
			waitForScreen("");
		}
	}

	@Test
	public void monstersPatrolChaseAndStartABattleUnlessTheShieldIsOn() {
		enter(1, 200, 340);
		final Sprite monster = GameConstants.world.sprites[1];
		final int x = monster.posX, y = monster.posY;
		int farthest = 0;
		// Samples the monster every 50 ms for 2 s and keeps the largest step away from its start
		// on either axis, which must stay within 48.
		for (int i = 0; i < 40; i++) {
			pause(50);
			farthest = Math.max(farthest, Math.max(Math.abs(monster.posX - x), Math.abs(monster.posY - y)));
		}
		assertTrue("patrolling", farthest > 0);
		assertTrue("within its patrol range", farthest <= 48);
		assertEquals(2, monster.speed);

		// Placed 36 right of the monster, the player is close enough to start the chase, seen as
		// speed rising from 2 to 6.
		teleport(monster.posX + 36, monster.posY);
		waitFor("the chase", () -> monster.speed == 6);
		winBattle();
		waitForMap(1);
		assertFalse("a beaten monster is gone", monster.active);

		GameConstants.shieldActive = true;
		Sprite other = GameConstants.world.sprites[2];
		// Standing on the second monster with the shield on, it must still be active after 500 ms.
		teleport(other.posX, other.posY);
		pause(500);
		assertTrue("the shield keeps the monster from fighting", other.active);
		// Off the field in the same pause, so the monster under the player starts no battle.
		paused(() -> {
			GameConstants.shieldActive = false;
			GameConstants.changeState(1, 0, 128, 260);
		});
		waitForMap(0);
	}
}
