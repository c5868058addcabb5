/*
 * A party member's fighter built on Actor. It tracks experience and levels, per-level stat growth,
 * permanent extra bonuses, equipment slots and learned skills. recalcStats layers the extras,
 * equipped items and kind-2 skills on top of Actor's stats. equipSlot and unequipSlot move items
 * between the slots and GameConstants.inventory and return stat deltas. readState loads the
 * character definition, while writeState and loadSaveData carry progress in one shared field
 * order. In battle, the pick methods either choose automatically or defer to MenuScreens, and
 * fightRound runs one turn and counts down status effects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerUnit
  extends Actor {
  /**
   * The extra fields are added to the matching max or bonus stats in recalcStats, and writeState
   * and loadSaveData persist them.
   */
  public short extraHp = 0;
  
  public short extraMp = 0;
  
  public short extraAccuracy = 0;
  
  public short extraAttack = 0;
  
  public short extraDefense = 0;
  
  public short extraMagic = 0;
  
  public short extraLuck = 0;
  
  public short extraSpeed = 0;
  
  public int exp = 0;
  
  public byte skillFlag;
  
  public byte rareFlag;
  
  /**
   * Holds one page-0 item id per slot, and -1 marks an empty slot.
   */
  private short[] equipSlots;
  
  boolean active;
  
  public short growthRate;
  
  /**
   * canUse compares this against an item's weaponLimit.
   */
  private short weaponType;
  
  /**
   * The growth fields are added once per level by applyGrowth, or multiplied by a level count in
   * applyGrowthScaled.
   */
  private short attackGrowth;
  
  private short defenseGrowth;
  
  private short vitalityGrowth;
  
  private short speedGrowth;
  
  private short magicGrowth;
  
  private short luckGrowth;
  
  private short critGrowth;
  
  private short dodgeGrowth;
  
  /**
   * Reacts only once hp has reached 0 or below, playing animation 4, the same one playAnimation
   * forces for dead units.
   */
  public void onHit(Fighter attacker, Fighter enemy, Actor trigger) {
    if (hp > 0)
      return;
    playAnimation(4);
  }
  
  public void addExperience(int exp) {
    // Dead units and units already at the cap level (expTable.length - 1) gain nothing.
    if (!alive || level >= GameConstants.expTable.length - 1)
      return; 
    levelProgress += exp;
    int[] oldStats = getStats();
    short oldLevel = level;
    // One award can cross several levels. For example, with expTable[level] 100, progress 80 and
    // 50 gained, progress becomes 130, then 30 after one level up.
    while (levelProgress >= GameConstants.expTable[level]) {
      levelProgress -= GameConstants.expTable[level];
      level++;
      // Reaching the cap pins progress at the last table entry and stops before growth is applied
      // for that level.
      if (level >= GameConstants.expTable.length - 1) {
        levelProgress = GameConstants.expTable[GameConstants.expTable.length - 1];
        break;
      } 
      applyGrowth();
      updateStats();
      // This override also clears exp.
      resetTurnState();
    } 
    // The level-up messages appear once, however many levels were gained.
    if (level > oldLevel) {
      MenuScreens.showScrollableText(GameConstants.graphics, name + "升级到", level + "级", true);
      MenuScreens.showScrollableText(GameConstants.graphics, name, "全部技能升至" + level + "级", true);
      MenuScreens.paintBattleFrames(1);
      int[] newStats = getStats();
      int j;
      for (j = 0; j < newStats.length; j++)
        newStats[j] -= oldStats[j]; 
    } 
    MenuScreens.paintBattleFrames(1);
  }
  
  public void applyGrowth() {
    attack += attackGrowth;
    defense += defenseGrowth;
    vitality += vitalityGrowth;
    speed += speedGrowth;
    magic += magicGrowth;
    luck += luckGrowth;
    crit += critGrowth;
    dodge += dodgeGrowth;
  }
  
  /**
   * loadSaveData uses this to rebuild stats above baseLevel. For example, 3 levels with
   * attackGrowth 5 add 15 attack.
   */
  public void applyGrowthScaled(int levels) {
    attack += levels * attackGrowth;
    defense += levels * defenseGrowth;
    vitality += levels * vitalityGrowth;
    speed += levels * speedGrowth;
    magic += levels * magicGrowth;
    luck += levels * luckGrowth;
    crit += levels * critGrowth;
    dodge += levels * dodgeGrowth;
  }
  
  private void applyEquipBonus(Item item) {
    // The hp bonus also scales with current attack as a percentage, with integer division. For
    // example, attack 250 and hpPerAttack 10 give +25.
    maxHp += item.hpBonus + item.hpPerAttack * attack / 100;
    maxMp += item.mpBonus + item.mpPerDefense * defense / 100;
    accuracyBonus += item.accuracyBonus;
    bonusAttack += item.attackBonus;
    bonusDefense += item.defenseBonus;
    bonusMagic += item.magicBonus;
    bonusLuck += item.luckBonus;
    bonusSpeed += item.speedBonus;
    // critBonus is folded into bonusDodge.
    bonusDodge += item.dodgeBonus + item.critBonus;
  }
  
  public void recalcStats() {
    // Actor's recalculation runs first, and everything below adds on top of its result.
    super.recalcStats();
    maxHp += extraHp;
    maxMp += extraMp;
    accuracyBonus += extraAccuracy;
    bonusAttack += extraAttack;
    bonusDefense += extraDefense;
    bonusMagic += extraMagic;
    bonusLuck += extraLuck;
    bonusSpeed += extraSpeed;
    // Initiative grows by initiativeGrowth per ten levels. For example, base 20, growth 5 and
    // level 14 give 20 + 70/10 = 27.
    initiative = (short)(baseInitiative + initiativeGrowth * level / 10);
    for (int j = 0; j < equipSlots.length; j++) {
      if (equipSlots[j] <= -1)
        continue; 
      Item item = ItemNames.getItem(0, equipSlots[j]);
      applyEquipBonus(item);
    } 
    // Among learned skills, only those whose item kind is 2 contribute bonuses.
    for (int i = 0; i < learnedSkills.length; i++) {
      if (learnedSkills[i] <= -1)
        continue; 
      Item passive = ItemNames.getItem(2, learnedSkills[i]);
      if (passive.kind != 2)
        continue; 
      applyEquipBonus(passive);
    } 
  }
  
  public void resetTurnState() {
    super.resetTurnState();
    exp = 0;
  }
  
  /**
   * Reads this class's part of the character definition right after Actor's fields, so the stream
   * order must match the data exactly. If an IOException occurs, it is logged and later fields
   * keep their prior values.
   */
  public void readState(DataInputStream in) {
    super.readState(in);
    try {
      defense = in.readShort();
      vitality = in.readShort();
      // Going through byte keeps only the low 8 bits, sign-extended.
      weaponType = (short)(byte)in.readShort();
      growthRate = in.readShort();
      defenseGrowth = in.readShort();
      // This short, a counted block below, the trailing block and the final UTF string are read
      // only to advance the stream.
      in.readShort();
      speedGrowth = in.readShort();
      magicGrowth = in.readShort();
      luckGrowth = in.readShort();
      critGrowth = in.readShort();
      dodgeGrowth = in.readShort();
      attackGrowth = in.readShort();
      short count = in.readShort();
      int j;
      for (j = 0; j < count; j++)
        in.readShort(); 
      // default equipment depends on the character
      equipSlots = new short[5];
      for (j = 0; j < equipSlots.length; j++) {
        // Gender 0 starts with ids 0, 20 and 40 and two empty slots, and other genders start with
        // 10, 30, 50 and 70 and one empty slot.
        if (gender == 0) {
          equipSlots[0] = 0;
          equipSlots[1] = 20;
          equipSlots[2] = 40;
          equipSlots[3] = -1;
          equipSlots[4] = -1;
        } else {
          equipSlots[0] = 10;
          equipSlots[1] = 30;
          equipSlots[2] = 50;
          equipSlots[3] = 70;
          equipSlots[4] = -1;
        } 
      } 
      short[] flags = new short[equipSlots.length];
      for (j = 0; j < flags.length; j++)
        flags[j] = 0; 
      count = in.readShort();
      int[] bonus = new int[count];
      for (j = 0; j < bonus.length; j++)
        bonus[j] = in.readShort(); 
      in.readUTF();
    } catch (IOException ex) {
      SmsBilling.logError(ex);
    } 
  }
  
  /**
   * Layout: a byte count before each short array, level as a byte, progress as an int, eight
   * extras, attack, hp, mp, accuracy, and then active. loadSaveData must read in the same order,
   * and write errors are ignored.
   */
  public void writeState(DataOutputStream out) {
    try {
      out.writeByte(equipSlots.length);
      int j;
      for (j = 0; j < equipSlots.length; j++)
        out.writeShort(equipSlots[j]); 
      out.writeByte(learnedSkills.length);
      for (j = 0; j < learnedSkills.length; j++)
        out.writeShort(learnedSkills[j]); 
      out.writeByte(level);
      out.writeInt(levelProgress);
      out.writeShort(extraAttack);
      out.writeShort(extraDefense);
      out.writeShort(extraMagic);
      out.writeShort(extraSpeed);
      out.writeShort(extraLuck);
      out.writeShort(extraHp);
      out.writeShort(extraMp);
      out.writeShort(extraAccuracy);
      out.writeShort(attack);
      out.writeShort(hp);
      out.writeShort(mp);
      out.writeShort(accuracy);
      out.writeBoolean(active);
    } catch (IOException e) {}
  }
  
  /**
   * Arrays are sized from the saved byte counts, so the slot and skill counts follow the save, not
   * readState's defaults.
   */
  public void loadSaveData(DataInputStream in) {
    try {
      equipSlots = new short[in.readByte()];
      for (int j = 0; j < equipSlots.length; j++)
        equipSlots[j] = in.readShort(); 
      learnedSkills = new short[in.readByte()];
      for (int j2 = 0; j2 < learnedSkills.length; j2++)
        learnedSkills[j2] = in.readShort(); 
      level = in.readByte();
      // Growth for the levels above baseLevel is applied before updateStats, so the derived stats
      // include it. For example, level 5 with baseLevel 1 applies four levels.
      applyGrowthScaled(level - baseLevel);
      levelProgress = in.readInt();
      extraAttack = in.readShort();
      extraDefense = in.readShort();
      extraMagic = in.readShort();
      extraSpeed = in.readShort();
      extraLuck = in.readShort();
      extraHp = in.readShort();
      extraMp = in.readShort();
      extraAccuracy = in.readShort();
      attack = in.readShort();
      updateStats();
      resetTurnState();
      // hp, mp and accuracy are read after updateStats and resetTurnState, so the saved current
      // values are what remains.
      hp = in.readShort();
      mp = in.readShort();
      accuracy = in.readShort();
      // A saved hp of 0 restores the unit as dead.
      if (hp == 0)
        alive = false; 
      active = in.readBoolean();
    } catch (IOException e) {}
  }
  
  /**
   * Auto mode always returns command 1, and otherwise the menu's chosen command is returned.
   */
  public int chooseAction(boolean random) {
    MenuScreens.showMessage(name);
    if (random)
      return 1; 
    return MenuScreens.runBattleCommand(this);
  }
  
  public void playAnimation(int action) {
    // Dead units always play action 4.
    if (!alive)
      action = 4; 
    switch (action) {
      case 0:
        body.reset(action, false, false, true, false, bodyX, bodyY);
        if (gender == 0)
          overlay.reset(action, false, false, true, false, overlayX, overlayY); 
        // Below a third of maxHp the idle pose switches to animation 9. For example, with maxHp
        // 300, any hp under 100 triggers it.
        if (hp < maxHp / 3)
          body.reset(9, false, false, true, false, bodyX, bodyY); 
        break;
      case 1:
        if (gender == 0)
          overlay.reset(1, false, false, false, false, overlay.posX, overlay.posY); 
        break;
      case 2:
        body.reset(action, false, false, false, false, body.posX, body.posY);
        if (gender == 0)
          overlay.reset(3, false, false, false, false, overlay.posX, overlay.posY); 
        break;
      case 3:
        body.reset(action, false, false, false, false, body.posX, body.posY);
        break;
      default:
        body.reset(action, false, false, false, false, body.posX, body.posY);
        break;
    } 
  }
  
  /**
   * A skill already known only sets a message. Otherwise the array grows by one with the new id at
   * the end.
   */
  public void learnSkill(int skill) {
    Item newSkill = ItemNames.getItem(2, skill);
    if (SmsBilling.contains((short)skill, learnedSkills)) {
      statusMessage = "已学" + newSkill.name;
      return;
    } 
    statusMessage = "学习" + newSkill.name;
    short[] newSkills = new short[learnedSkills.length + 1];
    SmsBilling.copyArray(learnedSkills, 0, newSkills, 0, learnedSkills.length);
    newSkills[learnedSkills.length] = (short)skill;
    learnedSkills = newSkills;
  }
  
  public Item pickSkill(boolean random) {
    // The filtered list is used only by the menu, and auto mode always returns page-2 skill 0.
    Item[] items = ItemNames.getItems(2, learnedSkills, 12582912);
    if (random)
      return ItemNames.getItem(2, 0); 
    return MenuScreens.pickInventoryItem(items, this, 2);
  }
  
  /**
   * Entries of -1 are left null in the same-length result.
   */
  public Item[] getSkills() {
    Item[] skills = new Item[learnedSkills.length];
    for (int j = 0; j < learnedSkills.length; j++) {
      if (learnedSkills[j] != -1)
        skills[j] = ItemNames.getItem(2, learnedSkills[j]); 
    } 
    return skills;
  }
  
  public Item pickItem(Fighter enemy, boolean random) {
    // Auto mode picks a random page-0 bag item. With an empty bag, even auto mode falls through to
    // the menu.
    Item[] items = GameConstants.inventory.listItems(new int[] { 0 }, true);
    if (random && items.length > 0)
      return items[SmsBilling.randomInt(0, items.length - 1)]; 
    return MenuScreens.pickInventoryItem(items, this, 1);
  }
  
  public void useItem(Inventory pack, Item item) {
    // Kind-1 items teach their skillId instead of taking Actor's effect, and stats are refreshed
    // in both cases.
    if (item.kind != 1) {
      super.useItem(pack, item);
    } else {
      learnSkill(item.skillId);
    } 
    updateStats();
  }
  
  /**
   * The index order (attack, defense, maxHp, maxMp, magic, speed, luck) is shared by diffStats and
   * the equip deltas.
   */
  public int[] getStats() { return new int[] { bonusAttack, bonusDefense, maxHp, maxMp, bonusMagic, bonusSpeed, bonusLuck }; }
  
  public Item getSlotItem(int slot) {
    if (equipSlots[slot] == -1)
      return null; 
    return ItemNames.getItem(0, equipSlots[slot]);
  }
  
  /**
   * Compares a candidate with the item currently in its slot, using getStats' indices. For
   * example, attackBonus 12 against 8 gives diff[0] = 4.
   */
  public int[] diffStats(Item item) {
    int[] diff = getStats();
    Item prev = getSlotItem(item.slot);
    // An empty slot is compared against a new Item().
    if (prev == null)
      prev = new Item(); 
    diff[0] = item.attackBonus - prev.attackBonus;
    diff[1] = item.defenseBonus - prev.defenseBonus;
    diff[2] = item.hpBonus - prev.hpBonus;
    diff[3] = item.mpBonus - prev.mpBonus;
    diff[4] = item.magicBonus - prev.magicBonus;
    diff[5] = item.speedBonus - prev.speedBonus;
    diff[6] = item.luckBonus - prev.luckBonus;
    return diff;
  }
  
  /**
   * Skips the item with the same id as prev and anything page-0 canUse rejects. Each rejection
   * also overwrites statusMessage.
   */
  public Item[] findUsable(Item prev, int kind) {
    Item[] all = GameConstants.inventory.listEquipment(new int[] { kind });
    Vector usable = new Vector();
    for (int j = 0; j < all.length; j++) {
      if ((prev != null && prev.id == all[j].id) || !canUse(0, all[j]))
        continue; 
      usable.addElement(all[j]);
    } 
    Item[] result = new Item[usable.size()];
    for (int j2 = 0; j2 < result.length; j2++)
      result[j2] = (Item)usable.elementAt(j2); 
    return result;
  }
  
  /**
   * Returns after-minus-before stats, so lost bonuses come out negative; a non-empty slot's item
   * goes back to the bag.
   */
  public int[] unequipSlot(int slot) {
    int[] stats = getStats();
    short itemId = equipSlots[slot];
    equipSlots[slot] = -1;
    if (itemId > -1)
      GameConstants.inventory.addEquipment(itemId, 1);
    updateStats();
    int[] after = getStats();
    int j;
    for (j = 0; j < stats.length; j++)
      after[j] -= stats[j]; 
    return after;
  }
  
  /**
   * Returns null when the item is unusable. The old item goes back to the bag before the new one
   * is removed, a null item just empties the slot, and the result is an after-minus-before delta
   * as in unequipSlot.
   */
  public int[] equipSlot(int slot, Item item) {
    if (item != null && !canUse(0, item))
      return null; 
    int[] stats = getStats();
    short itemId = equipSlots[slot];
    if (itemId > -1)
      GameConstants.inventory.addEquipment(itemId, 1); 
    if (item == null) {
      equipSlots[slot] = -1;
    } else {
      equipSlots[slot] = item.id;
      GameConstants.inventory.removeEquipment(item.id, 1);
    } 
    updateStats();
    int[] after = getStats();
    int j;
    for (j = 0; j < stats.length; j++)
      after[j] -= stats[j]; 
    return after;
  }
  
  /**
   * Actor's check runs first. Page 0 adds gender and weapon checks, and every page then checks
   * death against revives and the required level. Each failure leaves its reason in statusMessage.
   */
  public boolean canUse(int page, Item item) {
    if (!super.canUse(page, item))
      return false; 
    if (page == 0) {
      // gender 4 allows either gender and weaponLimit 2 allows any weapon type; both checks
      // apply only to page 0.
      if (item.gender != 4 && item.gender != gender) {
        statusMessage = "不能使用";
        return false;
      } 
      if (item.weaponLimit != 2 && weaponType != item.weaponLimit) {
        statusMessage = "不能使用";
        return false;
      } 
    } else if (page == 1 && item.kind == 1) {}
    if (!alive && !item.revives) {
      statusMessage = "已经死亡";
      return false;
    } 
    if (level < item.requiredLevel) {
      statusMessage = "级别不够";
      return false;
    } 
    return true;
  }
  
  /**
   * The unit acts only when alive and not stunned, using Battle.autoMode. A fight result other
   * than 1 returns at once without ticking the counters.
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
      int result = fight(enemy, other, Battle.autoMode);
      endRound();
      if (result != 1)
        return result; 
      pendingAct = false;
    } 
    // When the enemy cannot act, the turn ends without decrementing any counter.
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
    if (freezeTurns > 0)
      freezeTurns--; 
    turnDone = true;
    return 1;
  }
}
