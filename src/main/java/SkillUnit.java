/*
 * A computer-controlled fighter built on Actor. readState loads its skills, costs, level
 * requirements, drop ids and per-skill rates. prepareTurn refills hp, mp and accuracy.
 * chooseAction rolls against the rates and records the winner in chosenSkill, which pickSkill
 * returns. On death, onHit plays the death animation and passes the unit to the inventory's
 * reward. The copy constructor takes each array through SmsBilling.cloneArray.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SkillUnit
  extends Actor {
  public short[] dropIds;
  
  public short[] rates;
  
  public int hpBonus;
  
  public short[] skillIds;
  
  public short[] costs;
  
  public short[] levelReqs;
  
  public short type;
  
  public short chosenSkill = 0;
  
  public SkillUnit() {}
  
  public SkillUnit(SkillUnit other) {
    super(other);
    hpBonus = other.hpBonus;
    skillIds = SmsBilling.cloneArray(other.skillIds);
    costs = SmsBilling.cloneArray(other.costs);
    levelReqs = SmsBilling.cloneArray(other.levelReqs);
    dropIds = SmsBilling.cloneArray(other.dropIds);
    rates = SmsBilling.cloneArray(other.rates);
  }
  
  /**
   * Only a dead unit reacts. When enemy is the party's inventory, reward gets the trigger if it is a
   * PlayerUnit, otherwise null.
   */
  public void onHit(Fighter attacker, Fighter enemy, Actor trigger) {
    if (hp > 0)
      return;
    playAnimation(4);
    MenuScreens.paintBattleFrames(body.getAnimDuration());
    body.setActive(false);
    if (enemy == GameConstants.inventory)
      if (trigger instanceof PlayerUnit) {
        GameConstants.inventory.reward(this, (PlayerUnit)trigger);
      } else {
        GameConstants.inventory.reward(this, null);
      }  
  }
  
  /**
   * When bit 0x40 of GameConstants.flags is set, magic and speed are multiplied by ten and skill
   * rolls in chooseAction always pass.
   */
  public void readState(DataInputStream in) {
    super.readState(in);
    if ((GameConstants.flags & 0x40) != 0) {
      magic *= 10;
      speed *= 10;
    } 
    // Defense comes from level. For example, level 3 gives 3*20+140 = 200.
    defense = level * 20 + 140;
    vitality = 100;
    try {
      hpBonus = in.readShort();
      type = in.readShort();
      // Each array is preceded by its short count, and the three shorts at the end are read only
      // to advance the stream.
      skillIds = new short[in.readShort()];
      int j;
      for (j = 0; j < skillIds.length; j++)
        skillIds[j] = in.readShort(); 
      costs = new short[in.readShort()];
      for (j = 0; j < costs.length; j++)
        costs[j] = in.readShort(); 
      levelReqs = new short[in.readShort()];
      for (j = 0; j < levelReqs.length; j++)
        levelReqs[j] = in.readShort(); 
      dropIds = new short[in.readShort()];
      for (j = 0; j < dropIds.length; j++)
        dropIds[j] = in.readShort(); 
      rates = new short[in.readShort()];
      for (j = 0; j < rates.length; j++)
        rates[j] = in.readShort(); 
      in.readShort();
      in.readShort();
      in.readShort();
    } catch (IOException ex) {
      SmsBilling.logError(ex);
    } 
  }
  
  /**
   * Refills hp, mp and accuracy to their maxima after Actor's preparation.
   */
  public void prepareTurn() {
    super.prepareTurn();
    hp = maxHp;
    mp = maxMp;
    accuracy = accuracyBonus;
  }
  
  public int chooseAction(boolean random) {
    if (random) {
      // rates[i] belongs to learnedSkills[i]. The first entry whose roll falls below its rate
      // wins, and its id is kept in chosenSkill for pickSkill.
      for (int i = 0; i < rates.length; i++) {
        // A reversed unit always returns command 1, and so does a unit with no rates.
        if (reverseTurns > 0)
          return 1; 
        // A rate of 0 can still win when flag 0x40 is set, and a skill canUse rejects is passed
        // over for the next entry.
        if ((SmsBilling.randomBelow(99) < rates[i] || (GameConstants.flags & 0x40) != 0) && canUse(2, ItemNames.getItem(2, learnedSkills[i]))) {
          chosenSkill = learnedSkills[i];
          return 4;
        } 
      } 
      return 1;
    } 
    // Outside random mode the result is always 0.
    return 0;
  }
  
  /**
   * Actions 0 and 3 return the body to its home position bodyX/bodyY, while other actions keep its
   * current position. Action 8 plays animation 2 with the fourth flag set.
   */
  public void playAnimation(int action) {
    switch (action) {
      case 0:
        body.reset(action, false, false, true, false, bodyX, bodyY);
        break;
      case 3:
        body.reset(action, false, false, false, false, bodyX, bodyY);
        break;
      case 8:
        body.reset(2, false, false, true, false, bodyX, bodyY);
        break;
      default:
        body.reset(action, false, false, false, false, body.posX, body.posY);
        break;
    } 
  }
  
  /**
   * Returns the skill chooseAction recorded in chosenSkill.
   */
  public Item pickSkill(boolean random) { return ItemNames.getItem(2, chosenSkill); }
  
  /**
   * This unit never uses bag items.
   */
  public Item pickItem(Fighter enemy, boolean random) { return null; }
  
  /**
   * Always fights in auto mode, and the freeze counter is not ticked here.
   */
  public int fightRound(Fighter enemy, Fighter other, boolean first) {
    if (alive && stunTurns <= 0) {
      if (reverseTurns > 0) {
        // while reversed the two fighters trade places
        Fighter tmp = enemy;
        enemy = other;
        other = tmp;
      } 
      mark.setActive(false);
      int result = fight(enemy, other, true);
      endRound();
      if (result != 1)
        return result; 
      pendingAct = false;
    } 
    if (enemy.cannotAct) {
      turnDone = true;
      return 1;
    } 
    if (reverseTurns > 0)
      reverseTurns--; 
    if (sealTurns > 0)
      sealTurns--; 
    if (stunTurns > 0)
      stunTurns--; 
    turnDone = true;
    return 1;
  }
}
