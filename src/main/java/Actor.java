import java.io.DataInputStream;
import java.io.IOException;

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
	public Sprite renderer;
	public Sprite overlay;
	public Sprite battleField;
	public int effectX;
	public int effectY;
	public int overlayX;
	public int overlayY;

	private int baseHp;
	private int baseMp;
	private int baseAccuracy;

	public Actor() {}

	public Actor(Actor other) {
	}

	/**
	 * The base record (layout in the README); PlayerUnit and SkillUnit read their tails after it.
	 */
	public void readState(DataInputStream in) {
		try {
			name = in.readUTF();
			gender = in.readByte();
			level = in.readShort();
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
		maxHp = baseHp + vitality * (level - baseLevel);
		maxMp = baseMp + magic * (level - baseLevel) / 10;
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
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	public void resetTurnState() {
	}

	public void prepareTurn() {
	}

	/** A skill (page 2) needs its mp and no seal; statusMessage tells why not. */
	public boolean canUse(int page, Item item) {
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
		hp = Math.min(maxHp, hp + item.hpAmount + maxHp * item.hpPercent / 100);
		mp = Math.min(maxMp, mp + item.mpAmount + maxMp * item.mpPercent / 100);
	}

	public int fight(Fighter enemy, Fighter other, boolean random) {
		return 1;
	}

	public void endRound() {
	}

	public abstract void onRound(Fighter attacker, Fighter enemy, Actor trigger);

	public abstract int chooseAction(boolean random);

	public abstract void playAnimation(int action);

	public abstract Item pickSkill(boolean random);

	public abstract Item pickItem(Fighter enemy, boolean random);

	public abstract int fightRound(Fighter enemy, Fighter other, boolean first);
}
