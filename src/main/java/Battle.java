/**
 * A battle between the party and a group of monsters.
 */
public class Battle {
	public static Battle instance;

	public static boolean autoMode;

	public static boolean active;

	public static boolean pendingMenu;

	public int start(int battleId, int a, int b) {
		return 0;
	}

	public void paintField() {
	}
}
