import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A unit in battle: the party's members (PlayerUnit) and the monsters (SkillUnit).
 */
public abstract class Actor {
	public String name;
	public int gender;
	public short level;
	public short baseLevel;
	public int levelProgress;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int vitality;
	public int speed;
	public int magic;
	public int luck;
	public int crit;
	public int dodge;
	public int accuracy;
	public int accuracyBonus;
	public int bonusAttack;
	public int bonusDefense;
	public int bonusMagic;
	public int bonusLuck;
	public int bonusSpeed;
	public int bonusDodge;
	public short initiative;
	public short baseInitiative;
	public short initiativeGrowth;
	public short[] learnedSkills = new short[0];
	public boolean alive = true;
	public boolean selected;
	public String statusMessage;
	public int[] ailments = new int[4];
	public int reverseTurns;
	public int sealTurns;
	public int stunTurns;
	public int freezeTurns;
	public boolean pendingAct;
	public boolean turnDone;
	public Sprite body;
	public Sprite overlay;
	public Sprite mark;
	public int bodyX;
	public int bodyY;
	public int overlayX;
	public int overlayY;

	private int baseHp;
	private int baseMp;
	private int baseAccuracy;

	public Actor() {}

	/** A copy of other's data and state, without its battle sprites. */
	public Actor(Actor other) {
		name = other.name;
		gender = other.gender;
		level = other.level;
		baseLevel = other.baseLevel;
		levelProgress = other.levelProgress;
		baseHp = other.baseHp;
		baseMp = other.baseMp;
		baseAccuracy = other.baseAccuracy;
		hp = other.hp;
		mp = other.mp;
		attack = other.attack;
		defense = other.defense;
		vitality = other.vitality;
		speed = other.speed;
		magic = other.magic;
		luck = other.luck;
		crit = other.crit;
		dodge = other.dodge;
		accuracy = other.accuracy;
		initiative = other.initiative;
		baseInitiative = other.baseInitiative;
		initiativeGrowth = other.initiativeGrowth;
		// Only the base values are copied; maxHp, maxMp and the bonus fields come from recalcStats
		// below, and hp and mp are never clamped here.
		learnedSkills = SmsBilling.cloneArray(other.learnedSkills);
		alive = other.alive;
		recalcStats();
	}

	/**
	 * The base record (layout in the README); PlayerUnit and SkillUnit read their tails after it.
	 */
	public void readState(DataInputStream in) {
		try {
			name = in.readUTF();
			gender = in.readByte();
			level = in.readShort();
			// The level the record was written at becomes the growth baseline, so a freshly read
			// unit has maxHp equal to baseHp.
			baseLevel = level;
			levelProgress = in.readInt();
			baseHp = in.readShort();
			baseMp = in.readShort();
			attack = in.readShort();
			speed = in.readShort();
			magic = in.readShort();
			luck = in.readShort();
			crit = in.readShort();
			dodge = in.readShort();
			baseAccuracy = in.readShort();
			baseInitiative = in.readShort();
			initiativeGrowth = in.readShort();
			initiative = baseInitiative;
			// A count, then that many skill ids; a count of 0 gives an empty array.
			learnedSkills = new short[in.readShort()];
			for (int i = 0; i < learnedSkills.length; i++) {
				learnedSkills[i] = in.readShort();
			}
		} catch (IOException ex) {
			SmsBilling.logError(ex);
		}
	}

	/**
	 * Totals from the base stats and the level: every level above the base one adds vitality to
	 * maxHp and a tenth of magic to maxMp.
	 */
	public void recalcStats() {
		// Example: baseHp 100, vitality 12, level 5 from base 3 gives 124; baseMp 20 and magic 25
		// give 20 + 50 / 10 = 25, as the division comes after the product.
		maxHp = baseHp + vitality * (level - baseLevel);
		maxMp = baseMp + magic * (level - baseLevel) / 10;
		// Each bonus starts again from its base stat, so anything added to the bonus fields before
		// this call is dropped.
		accuracyBonus = baseAccuracy;
		bonusAttack = attack;
		bonusDefense = defense;
		bonusMagic = magic;
		bonusLuck = luck;
		bonusSpeed = speed;
		bonusDodge = dodge;
	}

	public void updateStats() {
		recalcStats();
		// Only lowers hp and mp when a maximum shrank; never raises them.
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	/** Clears the status turns and the turn flags. */
	public void resetTurnState() {
		reverseTurns = 0;
		sealTurns = 0;
		stunTurns = 0;
		freezeTurns = 0;
		pendingAct = false;
		turnDone = false;
		selected = false;
	}

	/** Readies the unit as a battle starts. */
	public void prepareTurn() {
		resetTurnState();
	}

	/** A skill (page 2) is cast, not passive, and needs its mp and no seal; statusMessage tells why not. */
	public boolean canUse(int page, Item item) {
		// Only page 2 is checked; other pages always pass. The order decides which reason shows
		// when several apply.
		if (page == 2 && item.kind == 2) {
			statusMessage = "被动技能";
			return false;
		}
		if (page == 2 && sealTurns > 0) {
			statusMessage = "被封印";
			return false;
		}
		if (page == 2 && mp < item.mpAmount) {
			statusMessage = "法力不足";
			return false;
		}
		return true;
	}

	/** Restores hp and mp by the item's amounts and percents of the maximum; revives if it can. */
	public void useItem(Inventory inventory, Item item) {
		if (item.revives) {
			alive = true;
		}
		// Example: maxHp 200, hp 50, hpAmount 30, hpPercent 10 gives 50 + 30 + 20 = 100.
		hp = Math.min(maxHp, hp + item.hpAmount + maxHp * item.hpPercent / 100);
		mp = Math.min(maxMp, mp + item.mpAmount + maxMp * item.mpPercent / 100);
	}

	/**
	 * One action, chosen by chooseAction: 1 attacks, 4 casts a skill, 2 uses an item on the own
	 * side, 3 opens the battle shop; any other choice, or a cancelled target, asks again. Returns 1
	 * while both sides stand, 2 when the party is down, 0 when the monsters are.
	 */
	public int fight(Fighter enemy, Fighter other, boolean random) {
		// Every continue asks for a new choice; only a carried-out action leaves the loop.
		while (true) {
			int action = chooseAction(random);
			Item item = null;
			Actor[] targets;
			if (action == 1) {
				targets = choose(enemy, 1, random, false);
			} else if (action == 4) {
				item = pickSkill(random);
				if (item == null || !canUse(2, item)) {
					continue;
				}
				// Kind 1 skills act on the own side; a count of 99 is above any side's size, so
				// choose takes every unit when picking at random.
				targets = choose(item.kind == 1 ? other : enemy, item.target == 1 ? 99 : 1, random, false);
			} else if (action == 2) {
				item = pickItem(enemy, random);
				if (item == null) {
					continue;
				}
				// Items may reach fallen units too, so a reviving item can be used on them.
				targets = choose(other, item.target == 2 ? 99 : 1, random, true);
			} else if (action == 3) {
				// The cast means only a PlayerUnit may choose 3.
				MenuScreens.runItemList((PlayerUnit) this, ItemNames.getItems(1, GameConstants.shopTables[1][1], 0));
				continue;
			} else {
				continue;
			}
			if (targets == null || targets.length == 0) {
				continue;
			}
			if (action == 1) {
				playAnimation(1);
				MenuScreens.paintBattleFrames(body.getAnimDuration());
				for (int i = 0; i < targets.length; i++) {
					strike(targets[i], damage(bonusAttack, targets[i]), other, true);
				}
			} else if (action == 4) {
				// The mp is paid once per cast, whatever the number of targets.
				mp -= item.mpAmount;
				MenuScreens.showMessage(name + ":" + item.name);
				playAnimation(2);
				if (item.kind == 3) {
					MenuScreens.setScreenBlank(true);
					MenuScreens.paintBattleFrames(2);
					MenuScreens.setScreenBlank(false);
				} else if (item.kind == 0) {
					MenuScreens.setShake(true, false);
					MenuScreens.startFlash(2, 0xffffff);
				}
				MenuScreens.paintBattleFrames(body.getAnimDuration());
				for (int i = 0; i < targets.length; i++) {
					Actor target = targets[i];
					if (item.kind == 1) {
						// A kind 1 skill heals by its hpAmount plus the caster's bonusMagic,
						// capped at maxHp, and applies no status or damage.
						target.hp = Math.min(target.maxHp, target.hp + item.hpAmount + bonusMagic);
						continue;
					}
					// A status replaces the turns left rather than adding to them.
					if (item.skillId == 1) {
						target.sealTurns = 3;
					} else if (item.skillId == 2) {
						target.stunTurns = 2;
					} else if (item.skillId == 3) {
						target.freezeTurns = 2;
					} else if (item.skillId == 4) {
						target.reverseTurns = 2;
					}
					if (item.hpAmount > 0) {
						// Skill damage passes attack as false, so it never misses and never hits
						// critically.
						strike(target, damage(bonusMagic + item.hpAmount, target), other, false);
					}
				}
			} else {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i].canUse(1, item)) {
						targets[i].useItem(GameConstants.inventory, item);
					}
				}
				// One item is used up however many targets it reached.
				GameConstants.inventory.removeItem(item.id, 1);
				MenuScreens.showMessage(name + ":" + item.name);
				MenuScreens.paintBattleFrames(4);
			}
			enemy.cannotAct = living(enemy, false).length == 0;
			other.cannotAct = living(other, false).length == 0;
			// The party's side is GameConstants.inventory, so a downed party returns 2 even when
			// the monsters fell in the same action.
			if (GameConstants.inventory.cannotAct) {
				return 2;
			}
			return enemy.cannotAct || other.cannotAct ? 0 : 1;
		}
	}

	/** Damage of power against target's defense: 100 defense halves it; at least 1. */
	private static int damage(int power, Actor target) {
		// Example: power 60 against bonusDefense 50 gives 6000 / 150 = 40; against 100 it gives
		// 30.
		return Math.max(1, power * 100 / (100 + target.bonusDefense));
	}

	/**
	 * Hits target for damage; an attack may miss (accuracy against dodge, none while frozen) or hit
	 * critically (twice the damage). A target that falls goes through onHit.
	 */
	private void strike(Actor target, int damage, Fighter side, boolean attack) {
		// A hit needs the roll below the attacker's accuracy minus the target's bonusDodge: 90
		// against 15 hits three times in four.
		if (attack && target.freezeTurns <= 0 && SmsBilling.randomBelow(100) >= accuracy - target.bonusDodge) {
			MenuScreens.showMessage(target.name + "闪避");
			MenuScreens.paintBattleFrames(4);
			return;
		}
		// The critical roll is separate and comes only after the hit roll passed.
		if (attack && SmsBilling.randomBelow(100) < crit) {
			damage *= 2;
			MenuScreens.startFlash(1, 0xff0000);
		}
		target.hp = Math.max(0, target.hp - damage);
		target.alive = target.hp > 0;
		MenuScreens.showMessage(target.name + "-" + damage);
		target.playAnimation(3);
		MenuScreens.paintBattleFrames(target.body.getAnimDuration());
		// A fallen target keeps its hit pose.
		if (target.alive) {
			target.playAnimation(0);
		}
		// Called after every hit that lands, fallen or not, with the struck unit's side as both
		// sides.
		target.onHit(side, side, this);
	}

	/** The units of side to act on: one (or all, for a count above one) picked by the player or at random. */
	private Actor[] choose(Fighter side, int count, boolean random, boolean dead) {
		Actor[] units = living(side, dead);
		// The selection menu opens even when no unit qualifies.
		if (!random || units.length == 0) {
			return MenuScreens.selectPartyMembers(units, count, true);
		}
		// A count below the number of units still yields a single random unit.
		if (count >= units.length) {
			return units;
		}
		return new Actor[] { units[SmsBilling.randomBelow(units.length)] };
	}

	/** The living units of side, or all of them when dead ones count too. */
	private static Actor[] living(Fighter side, boolean dead) {
		Vector found = new Vector();
		for (int i = 0; i < side.units.length; i++) {
			if (side.units[i].alive || dead) {
				found.addElement(side.units[i]);
			}
		}
		Actor[] units = new Actor[found.size()];
		found.copyInto(units);
		return units;
	}

	/** After the unit's action: back to its idle pose unless it fell. */
	public void endRound() {
		selected = false;
		if (alive) {
			playAnimation(0);
		}
	}

	public abstract void onHit(Fighter attacker, Fighter enemy, Actor trigger);

	public abstract int chooseAction(boolean random);

	public abstract void playAnimation(int action);

	public abstract Item pickSkill(boolean random);

	public abstract Item pickItem(Fighter enemy, boolean random);

	public abstract int fightRound(Fighter enemy, Fighter other, boolean first);
}
