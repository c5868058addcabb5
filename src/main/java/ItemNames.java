/**
 * Builds Item records from the Tables rows.
 */
public class ItemNames {
	public static Item getItem(int page, int id) {
		return new Item();
	}

	public static Item[] getItems(int page, short[] ids, int unused) {
		return new Item[0];
	}
}
