import java.util.Vector;

/**
 * The party's side in battle and its bag: members, money, and the count owned of each item and
 * each piece of equipment.
 */
public class Inventory extends Fighter {
	/** The most of one item or one piece of equipment the bag holds. */
	public static final int MAX_COUNT = 99;

	public PlayerUnit[] members = new PlayerUnit[0];

	public int memberCount;

	public int money;

	public int[] itemCounts = new int[Tables.items.length];

	public int[] equipmentCounts = new int[Tables.equipment.length];

	public void addItem(int id, int count) {
		// Example: 95 plus 10 gives 99; the rest is lost.
		itemCounts[id] = Math.min(MAX_COUNT, itemCounts[id] + count);
	}

	public void removeItem(int id, int count) {
		// Never below 0, even when more is removed than owned.
		itemCounts[id] = Math.max(0, itemCounts[id] - count);
	}

	public void addEquipment(int id, int count) {
		equipmentCounts[id] = Math.min(MAX_COUNT, equipmentCounts[id] + count);
	}

	public void removeEquipment(int id, int count) {
		equipmentCounts[id] = Math.max(0, equipmentCounts[id] - count);
	}

	/** Owned equipment for these slots, with count set. */
	public Item[] listEquipment(int[] slots) {
		return list(0, equipmentCounts, slots, true);
	}

	/** Items of these slots (items all have slot 0), with count set; only owned ones if owned. */
	public Item[] listItems(int[] slots, boolean owned) {
		return list(1, itemCounts, slots, owned);
	}

	private Item[] list(int page, int[] counts, int[] slots, boolean owned) {
		Vector found = new Vector();
		for (int id = 0; id < counts.length; id++) {
			// && binds first: skipped when unowned in an owned-only listing, or when the table has
			// no entry for the id.
			if (counts[id] == 0 && owned || (page == 0 ? Tables.equipment : Tables.items)[id] == null) {
				continue;
			}
			Item item = ItemNames.getItem(page, id);
			for (int i = 0; i < slots.length; i++) {
				// An item matching several of the slots is added once per match.
				if (item.slot == slots[i]) {
					item.count = counts[id];
					found.addElement(item);
				}
			}
		}
		Item[] items = new Item[found.size()];
		found.copyInto(items);
		return items;
	}

	/** How many can be sold (all owned) or bought (up to a full stack) of id; kind 0 is equipment. */
	public int maxTradeCount(int id, int kind, boolean selling) {
		int owned = kind == 0 ? equipmentCounts[id] : itemCounts[id];
		// Example: with 30 owned, 69 more can be bought.
		return selling ? owned : MAX_COUNT - owned;
	}

	/**
	 * The party's reward for a fallen monster: its experience for the member who felled it (for
	 * every fighting member when no member did), ten coins a level, and each item it carries one
	 * time in three. A notice over the battle tells what was gained.
	 */
	public void reward(SkillUnit dead, PlayerUnit killer) {
		// Example: a level 4 monster gives 40 coins.
		int coins = dead.level * 10;
		money += coins;
		StringBuffer notice = new StringBuffer().append("获得").append(coins).append("文钱");
		for (int i = 0; i < dead.dropIds.length; i++) {
			// Each drop is rolled on its own.
			if (SmsBilling.randomBelow(3) == 0) {
				addItem(dead.dropIds[i], 1);
				notice.append(",").append(Tables.items[dead.dropIds[i]][0]);
			}
		}
		// The notice holds for 20 frames, about a second at the 50 ms pace.
		for (int i = 0; i < 20; i++) {
			MenuScreens.paintBattleScreen(GameConstants.graphics);
			MenuScreens.drawLabelWithIcon(GameConstants.graphics, null, notice.toString(), 20, 120, 200, 40, false);
			GameConstants.renderer.flush();
			GameConstants.nextFrame();
		}
		for (int i = 0; i < units.length; i++) {
			// units holds only the members in battle; a null killer shares the monster's
			// levelProgress with every one of them.
			if (killer == null || units[i] == killer) {
				((PlayerUnit) units[i]).addExperience(dead.levelProgress);
			}
		}
	}
}
