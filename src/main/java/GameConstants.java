import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game: its state, data, image caches and frame pacing, and the loop that runs the title and
 * the maps on its own thread.
 */
public class GameConstants implements Runnable {
	public static Renderer renderer;

	public static Graphics graphics;

	public static Stage world;

	public static Inventory inventory = new Inventory();

	/** Experience for each level; the last entry is the cap, where progress is pinned. */
	public static int[] expTable = { 30, 60, 100, 150, 210, 280, 360, 450, 550, 999 };

	/** Quest states; the side quests of GameMessages.relationshipEvents start at index 4. */
	public static int[] questStates = new int[8];

	public static String mainQuest = "";

	/** Per shop: the category (0 equipment, 1 items), then the ids on sale. */
	public static short[][][] shopTables = { { { 0 }, { 1, 11, 21, 31, 41, 51, 61, 71 } }, { { 1 }, { 0, 1, 2, 3, 4, 5 } } };

	public static int tipIndex = 0;

	/** One bit per chest, one int per map. */
	public static int[] chestFlags = new int[2];

	public static boolean hasKey = false;

	public static int flags = 0;

	/** Shop prices are divided by this; the discount reward makes it 2. */
	public static int discountLevel = 1;

	/** 1 while the game is a trial; the unlock reward raises it. */
	public static int unlockLevel = 1;

	public static boolean shieldUnlocked = false;

	/** The shield is on: no monster starts a battle. */
	public static boolean shieldActive = false;

	private static final int FRAME_MS = 50;

	private static final Hashtable[] imageGroups = { new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable() };

	private static boolean running;

	/** 0 the title, 1 the maps. */
	private static int scene = 0;

	/** The map to enter at the next frame, or -1; a spot of -1 is where the map puts the party. */
	private static int nextMap = -1;

	private static int nextX;

	private static int nextY;

	private static long frameTime;

	static {
		renderer = new Renderer();
		graphics = renderer.getBufferGraphics();
	}

	public static GameConstants createGame() {
		// The billing state is read before the game starts, so unlocks and the discount apply from
		// the title on.
		loadBilling();
		return new GameConstants();
	}

	public void run() {
		MenuScreens.initLayout();
		running = true;
		scene = 0;
		while (running) {
			if (scene == 0) {
				MenuScreens.showTitleScreen(graphics);
			} else {
				// A pending map is entered at the start of a frame, before input and update run
				// against it.
				if (nextMap >= 0) {
					enterMap();
				}
				Renderer.pollInput();
				world.update();
				world.paint(graphics);
				renderer.flush();
				// Input is cleared after each frame, so a press counts in one frame only.
				Renderer.clearInput();
				nextFrame();
			}
		}
		if (Midlet.game != null) {
			Midlet.instance.destroyApp(true);
		}
	}

	/** 0 enters the map after the title, 3 walks on after a battle with the map's music. */
	public static void setState(int mode) {
		if (mode == 0) {
			scene = 1;
		} else if (world != null) {
			// Any mode but 0 restarts the map's music; at the title world is null and nothing
			// plays.
			SmsBilling.playMusic(world.music, true);
		}
		Renderer.resetInput();
	}

	/** Scene 0 goes back to the title; scene 1 goes to map at x, y at the next frame. */
	public static void changeState(int newScene, int map, int x, int y) {
		scene = newScene;
		// Going back to the title leaves any pending map as it is.
		if (newScene != 0) {
			nextMap = map;
			nextX = x;
			nextY = y;
		}
	}

	private static void enterMap() {
		// The tip is picked before the loading screen shows it.
		tipIndex = SmsBilling.randomBelow(GameMessages.tips.length);
		MenuScreens.showLoadingScreen(0);
		MenuScreens.mapIndex = nextMap;
		try {
			world = new Stage(nextMap, nextX, nextY);
		} catch (IOException e) {
			// A map that fails to load ends the loop with an error naming the map.
			throw new RuntimeException("map " + nextMap);
		}
		// Cleared so the map is entered once.
		nextMap = -1;
		MenuScreens.showLoadingScreen(100);
		SmsBilling.playMusic(world.music, true);
		Renderer.resetInput();
	}

	/** The party, money and quests a new game starts with; the story cards, then map 0. */
	public static void startNewGame() {
		inventory = new Inventory();
		inventory.memberCount = 2;
		inventory.members = new PlayerUnit[inventory.memberCount];
		for (int i = 0; i < inventory.memberCount; i++) {
			PlayerUnit member = readMember(i);
			member.active = true;
			member.updateStats();
			// Filled only after updateStats has set the maxima.
			member.hp = member.maxHp;
			member.mp = member.maxMp;
			// accuracyBonus holds the base accuracy after recalcStats.
			member.accuracy = member.accuracyBonus;
			inventory.members[i] = member;
		}
		inventory.money = 200;
		inventory.addItem(0, 3);
		// Fresh arrays of the same length, as the save writes and reads these lengths without a
		// prefix.
		chestFlags = new int[chestFlags.length];
		questStates = new int[questStates.length];
		mainQuest = "去镇子北边见村长";
		hasKey = false;
		MenuScreens.showHelpPages(0);
		changeState(1, 0, -1, -1);
	}

	/** Member i's base data, /unit<i>.bin. */
	private static PlayerUnit readMember(int i) {
		PlayerUnit member = new PlayerUnit();
		DataInputStream in = new DataInputStream(GameConstants.class.getResourceAsStream("/unit" + i + ".bin"));
		member.readState(in);
		try {
			in.close();
		} catch (IOException e) {
			SmsBilling.logError(e);
		}
		return member;
	}

	/**
	 * Reads the saved game: money, the bag, the party, chests, quests and the key; the saved map
	 * and spot are entered at the next frame. False when there is no save.
	 */
	public static boolean loadGame() {
		DataInputStream in = readRecord(1);
		if (in == null) {
			return false;
		}
		try {
			// The current inventory is replaced only after every field was read; chestFlags and
			// questStates are filled in place, so a failure after them leaves them changed.
			Inventory saved = new Inventory();
			saved.money = in.readInt();
			readInts(in, saved.itemCounts);
			readInts(in, saved.equipmentCounts);
			saved.memberCount = in.readByte();
			saved.members = new PlayerUnit[saved.memberCount];
			for (int i = 0; i < saved.memberCount; i++) {
				// Each member is rebuilt from its base file, then its saved data is read over it.
				saved.members[i] = readMember(i);
				saved.members[i].loadSaveData(in);
			}
			// The order here must match saveGame(1) field for field.
			int map = in.readShort();
			int x = in.readShort();
			int y = in.readShort();
			readInts(in, chestFlags);
			readInts(in, questStates);
			mainQuest = in.readUTF();
			hasKey = in.readBoolean();
			inventory = saved;
			changeState(1, map, x, y);
			return true;
		} catch (IOException e) {
			SmsBilling.logError(e);
			return false;
		}
	}

	/** From the in-game menu: the map on screen closes before the loaded one is entered. */
	public static void applyLoadedGame() {
		world.transition(graphics, 5, 0);
	}

	/** Saves kind 1, the player's game, or kind 2, the billing state, in the record store. */
	public static void saveGame(int kind) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			if (kind == 1) {
				out.writeInt(inventory.money);
				writeInts(out, inventory.itemCounts);
				writeInts(out, inventory.equipmentCounts);
				out.writeByte(inventory.memberCount);
				for (int i = 0; i < inventory.memberCount; i++) {
					inventory.members[i].writeState(out);
				}
				out.writeShort(MenuScreens.mapIndex);
				out.writeShort(world.player.posX);
				out.writeShort(world.player.posY);
				writeInts(out, chestFlags);
				writeInts(out, questStates);
				out.writeUTF(mainQuest);
				out.writeBoolean(hasKey);
			} else {
				out.writeByte(unlockLevel);
				out.writeByte(discountLevel);
				out.writeBoolean(shieldUnlocked);
				out.writeShort(SmsBilling.carriedCount);
			}
			RecordStore store = RecordStore.openRecordStore("save" + kind, true);
			byte[] data = bytes.toByteArray();
			// Each store holds one record: the first save adds record 1, later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			SmsBilling.logError(e);
		}
	}

	/** The billing state saveGame(2) kept, read as the game starts. */
	private static void loadBilling() {
		DataInputStream in = readRecord(2);
		if (in != null) {
			try {
				unlockLevel = in.readByte();
				discountLevel = in.readByte();
				shieldUnlocked = in.readBoolean();
				SmsBilling.carriedCount = in.readShort();
			} catch (IOException e) {
				SmsBilling.logError(e);
			}
		}
	}

	/** Record 1 of store save<kind>, or null when it was never saved. */
	private static DataInputStream readRecord(int kind) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + kind, false);
			// A store without record 1 throws a RecordStoreException here too, so it also yields
			// null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (RecordStoreException e) {
			// Also reached when the store does not exist, as openRecordStore was asked not to
			// create it.
			return null;
		}
	}

	/**
	 * No length is written; reading needs an array of the same length.
	 */
	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/** A paid reward of GameMessages.rewardDescriptions: the full game, money, half prices, the shield. */
	public static void grantReward(int index) {
		if (index == 0) {
			unlockLevel = 2;
		} else if (index == 1) {
			// Added without a cap.
			inventory.money += 10000;
		} else if (index == 2) {
			discountLevel = 2;
		} else if (index == 3) {
			shieldUnlocked = true;
		}
	}

	/** The title's options: music on or off. */
	public static void openOptions() {
		// Any other choice leaves the music as it is.
		int choice = MenuScreens.showChoiceMenu(graphics, "音乐", new String[] { "开", "关" }, true, false);
		if (choice == 0) {
			SmsBilling.musicEnabled = true;
			SmsBilling.playMusic(SmsBilling.currentMusic, true);
		} else if (choice == 1) {
			SmsBilling.musicEnabled = false;
			SmsBilling.stopMusic();
		}
	}

	/** Ends the game loop; the MIDlet closes once the loop has returned. */
	public static void quit() {
		// The loop stops after the frame in progress.
		running = false;
		SmsBilling.stopMusic();
	}

	public static Image getUiImage(String name) {
		return getImage(name, 2);
	}

	public static Image getBattleImage(String name) {
		return getImage(name, 3);
	}

	/**
	 * Group 2 holds UI images, group 3 battle images; each stays cached until
	 * releaseImages(group).
	 */
	private static Image getImage(String name, int group) {
		Image image = (Image) imageGroups[group].get(name);
		if (image == null) {
			try {
				image = Image.createImage(name);
			} catch (IOException e) {
				throw new RuntimeException(name);
			}
			imageGroups[group].put(name, image);
		}
		return image;
	}

	public static void releaseImages(int group) {
		imageGroups[group].clear();
	}

	/** Paces one frame, and holds while the pause prompt shows. */
	public static void nextFrame() {
		// Example: with 20 ms of work since frameTime, the wait is 30 ms; an overlong frame still
		// sleeps 1 ms.
		long wait = frameTime + FRAME_MS - System.currentTimeMillis();
		sleep(wait > 1 ? wait : 1);
		while (Renderer.exitPromptShown) {
			sleep(100);
		}
		// Taken after the pause, so paused time is not charged to the next frame.
		frameTime = System.currentTimeMillis();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Waits for a new key press or a touch. */
	public static void waitKey() {
		// Clears input first, so a key already held does not end the wait.
		Renderer.pollInput();
		Renderer.clearInput();
		do {
			nextFrame();
			Renderer.pollInput();
		} while (!Renderer.isAnyInputActive());
		Renderer.clearInput();
	}

	/** Waits until a key of mask is pressed or ms have passed. */
	public static void waitKeyTimeout(int ms, int mask) {
		long end = System.currentTimeMillis() + ms;
		do {
			nextFrame();
			Renderer.pollInput();
		} while (!Renderer.isPressed(mask) && System.currentTimeMillis() < end);
		Renderer.clearInput();
	}
}
