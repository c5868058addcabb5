import java.util.Vector;

/**
 * Builds Item records from the Tables rows: page 0 equipment, 1 items, 2 skills.
 */
public class ItemNames {
	/**
	 * The numbers of a row, in this order: kind, slot, gender (4 either), weaponLimit (2 any),
	 * requiredLevel, price, sellPrice, target, battleOnly, skillId, revives, hpAmount, hpPercent,
	 * mpAmount, mpPercent, attackBonus, defenseBonus, hpBonus, mpBonus, magicBonus, speedBonus,
	 * luckBonus, dodgeBonus, critBonus, accuracyBonus, hpPerAttack, mpPerDefense.
	 */
	private static final int COLUMNS = 27;

	public static Item getItem(int page, int id) {
		// Any page other than 0 or 1 reads the skills table. id must index a row, and row[2] holds
		// the comma-separated numbers.
		String[] row = (page == 0 ? Tables.equipment : page == 1 ? Tables.items : Tables.skills)[id];
		int[] v = new int[COLUMNS];
		int column = 0;
		int start = 0;
		String numbers = row[2];
		// The loop runs one step past the end so the last number, which has no trailing comma, is
		// parsed too: "3,0,4" gives 3, 0, 4. Fewer than 27 numbers leave the rest 0. More throw
		// ArrayIndexOutOfBoundsException, and an empty field throws NumberFormatException.
		for (int i = 0; i <= numbers.length(); i++) {
			if (i == numbers.length() || numbers.charAt(i) == ',') {
				v[column++] = Integer.parseInt(numbers.substring(start, i));
				start = i + 1;
			}
		}
		Item item = new Item();
		item.id = (short) id;
		item.name = row[0];
		item.description = row[1];
		item.kind = v[0];
		item.slot = v[1];
		item.gender = v[2];
		item.weaponLimit = v[3];
		item.requiredLevel = v[4];
		item.price = v[5];
		item.sellPrice = v[6];
		item.target = v[7];
		item.battleOnly = v[8] != 0;
		item.skillId = v[9];
		item.revives = v[10] != 0;
		item.hpAmount = v[11];
		item.hpPercent = v[12];
		item.mpAmount = v[13];
		item.mpPercent = v[14];
		item.attackBonus = v[15];
		item.defenseBonus = v[16];
		item.hpBonus = v[17];
		item.mpBonus = v[18];
		item.magicBonus = v[19];
		item.speedBonus = v[20];
		item.luckBonus = v[21];
		item.dodgeBonus = v[22];
		item.critBonus = v[23];
		item.accuracyBonus = v[24];
		item.hpPerAttack = v[25];
		item.mpPerDefense = v[26];
		return item;
	}

	/** The records of ids, skipping ids of -1; mode is not used. */
	public static Item[] getItems(int page, short[] ids, int mode) {
		// Records keep the order of ids; an all -1 array gives an empty array.
		Vector found = new Vector();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != -1) {
				found.addElement(getItem(page, ids[i]));
			}
		}
		Item[] items = new Item[found.size()];
		found.copyInto(items);
		return items;
	}
}
