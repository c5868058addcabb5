import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A battle between the party and a group of monsters, fought in rounds in initiative order.
 */
public class Battle {
	/** The battle running now, or null. */
	public static Battle instance;

	/** The party acts by itself. */
	public static boolean autoMode;

	public static boolean active;

	public static boolean pendingMenu;

	/** Per battle id: the monsters, by the id of their /monster<id>.bin. */
	private static final short[][] BATTLES = { { 0 }, { 0, 1 }, { 2 } };

	private Fighter party;

	private Fighter monsters;

	/**
	 * Fights battle battleId; returns lost when the party is beaten, won when the monsters are.
	 */
	public int start(int battleId, int lost, int won) {
		instance = this;
		active = true;
		party = GameConstants.inventory;
		monsters = new Fighter();
		monsters.units = new Actor[BATTLES[battleId].length];
		for (int i = 0; i < monsters.units.length; i++) {
			int id = BATTLES[battleId][i];
			SkillUnit template = new SkillUnit();
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/monster" + id + ".bin"));
			template.readState(in);
			try {
				in.close();
			} catch (IOException e) {
				SmsBilling.logError(e);
			}
			monsters.units[i] = new SkillUnit(template);
			// The body sheet is 10 plus the monster id; every second monster stands 30 pixels
			// lower.
			place(monsters.units[i], 10 + id, 60 + 70 * i, 130 + 30 * (i % 2));
		}
		int count = 0;
		// Only active members fight, in their order in the bag.
		for (int i = 0; i < GameConstants.inventory.memberCount; i++) {
			count += GameConstants.inventory.members[i].active ? 1 : 0;
		}
		party.units = new Actor[count];
		for (int i = 0, j = 0; i < GameConstants.inventory.memberCount; i++) {
			if (GameConstants.inventory.members[i].active) {
				party.units[j] = GameConstants.inventory.members[i];
				place(party.units[j], 1 + party.units[j].gender, 150 + 45 * j, 225);
				j++;
			}
		}
		party.cannotAct = false;
		MenuScreens.initBattle();
		// The party comes first so that the insertion sort, which swaps only on a strictly higher
		// initiative, leaves it ahead of monsters on a tie.
		Actor[] order = new Actor[party.units.length + monsters.units.length];
		System.arraycopy(party.units, 0, order, 0, party.units.length);
		System.arraycopy(monsters.units, 0, order, party.units.length, monsters.units.length);
		for (int i = 0; i < order.length; i++) {
			order[i].prepareTurn();
			order[i].playAnimation(0);
		}
		// initiative order, the party first on a tie
		for (int i = 1; i < order.length; i++) {
			for (int j = i; j > 0 && order[j].initiative > order[j - 1].initiative; j--) {
				Actor swap = order[j];
				order[j] = order[j - 1];
				order[j - 1] = swap;
			}
		}
		int result = 1;
		// Rounds repeat until a unit reports an end; first is true only in the opening round.
		for (boolean first = true; result == 1; first = false) {
			for (int i = 0; i < order.length && result == 1; i++) {
				// A fallen unit keeps its place in the order but is skipped.
				if (order[i].alive) {
					boolean member = order[i] instanceof PlayerUnit;
					result = order[i].fightRound(member ? monsters : party, member ? party : monsters, first);
				}
			}
		}
		MenuScreens.endBattle();
		instance = null;
		// Any result other than 2 counts as won.
		return result == 2 ? lost : won;
	}

	/** Gives unit its battle sprites at x, y: the body from sheet /bat<sheet>.png, an effect and a target mark. */
	private static void place(Actor unit, int sheet, int x, int y) {
		unit.body = new Sprite("bat", sheet, true, 3);
		unit.overlay = new Sprite("fx", 0, true, 3);
		unit.mark = new Sprite("mark", 0, true, 3);
		unit.mark.reset(0, true, false, true, false, x, y - 40);
		unit.body.posX = unit.bodyX = unit.overlayX = x;
		unit.body.posY = unit.bodyY = unit.overlayY = y;
		unit.overlay.posX = x;
		unit.overlay.posY = y;
	}

	/**
	 * Draws and animates each unit's sprites; the mark shows over the units being targeted. The
	 * strip above the background, where the battle message goes, is cleared first.
	 */
	public void paintField() {
		Graphics g = GameConstants.graphics;
		g.setColor(0xe8e0c8);
		g.fillRect(0, 0, 240, 28);
		Fighter[] sides = { monsters, party };
		for (int s = 0; s < sides.length; s++) {
			for (int i = 0; i < sides[s].units.length; i++) {
				Actor unit = sides[s].units[i];
				// The mark shows exactly while the unit is selected.
				unit.mark.active = unit.selected;
				Sprite[] sprites = { unit.body, unit.overlay, unit.mark };
				for (int j = 0; j < sprites.length; j++) {
					// Monsters are drawn before the party, and each unit's mark over its body.
					if (sprites[j].enabled && sprites[j].active) {
						sprites[j].draw(g, 0, 0);
						sprites[j].advanceFrame();
					}
				}
			}
		}
	}
}
