/**
 * One record of the tables: equipment (page 0), items (page 1) and skills (page 2).
 */
public class Item {
	public short id;
	public int kind;
	public int slot;
	public String name;
	public String description;
	/**
	 * ItemNames.getItem never sets count, so a record it builds starts at 0.
	 */
	public int count;
	public int price;
	public int sellPrice;
	/**
	 * Defaults to 4, the value ItemNames reads as fitting either gender; ItemNames.getItem
	 * overwrites it with the row's third number.
	 */
	public int gender = 4;
	public int requiredLevel;
	public boolean revives;
	public int target;
	public boolean battleOnly;
	public int skillId;
	/**
	 * Defaults to 2, read by ItemNames as any weapon; getItem overwrites it with the row's fourth
	 * number.
	 */
	public int weaponLimit = 2;
	public int hpAmount;
	public int hpPercent;
	public int mpAmount;
	public int mpPercent;
	public int hpBonus;
	public int hpPerAttack;
	public int mpBonus;
	public int mpPerDefense;
	public int accuracyBonus;
	public int attackBonus;
	public int defenseBonus;
	public int magicBonus;
	public int luckBonus;
	public int speedBonus;
	public int dodgeBonus;
	public int critBonus;

	public Item() {}
}
