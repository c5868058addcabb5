/**
 * The party's side in battle and its bag: members, money, items and equipment.
 */
public class Inventory extends Fighter {
	public PlayerUnit[] members = new PlayerUnit[0];

	public int memberCount;

	public int money;

	public void addItem(int id, int count) {
	}

	public void removeItem(int id, int count) {
	}

	public void addEquipment(int id, int count) {
	}

	public void removeEquipment(int id, int count) {
	}

	public Item[] listEquipment(int[] slots) {
		return new Item[0];
	}

	public Item[] listItems(int[] slots, boolean owned) {
		return new Item[0];
	}

	public int maxTradeCount(int id, int kind, boolean selling) {
		return 0;
	}

	public void useSkill(SkillUnit dead, PlayerUnit killer) {
	}
}
