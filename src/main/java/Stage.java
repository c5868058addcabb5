import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map, read from /map<index>.bin (layout in the README): its tiles and attribute
 * codes, sprites, camera, dialogues, exit and event records.
 */
public class Stage implements Backdrop {
	/** The dialogue a talking sprite selected this frame; -1 when none. */
	public static int dialogueIndex = -1;
	public TileLayer map;
	public Sprite[] sprites;
	public int spriteCount;
	public Sprite[] partySprites = new Sprite[2];
	public Sprite player;
	public Sprite hintSprite;
	public int width;
	public int height;
	public int viewWidth = 240;
	public int viewHeight = 320;
	public int cameraX;
	public int cameraY;
	public String[] dialogues;
	public int eventKind;
	public int eventSubKind;
	public int eventAnim;
	public int otherKind;
	public int otherSubKind;
	public int otherAnim;
	public int music;

	private String[] speakers;

	private int exitMap;

	private int exitX;

	private int exitY;

	/** Per event record: code, sprite kind, action, then three arguments. */
	private short[][] events;

	private String[] eventTexts;

	/**
	 * Reads map index and puts the party at x, y, or where the map places it when x is negative.
	 */
	public Stage(int index, int x, int y) throws IOException {
		// Fields are read in file order. Counts and coordinates are big-endian signed shorts, and
		// texts use readUTF's length-prefixed modified UTF-8.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map" + index + ".bin"));
		map = new TileLayer();
		map.columns = in.readShort();
		map.rows = in.readShort();
		map.tileWidth = in.readShort();
		map.tileHeight = in.readShort();
		map.tiles = Image.createImage("/tiles" + index + ".png");
		map.cells = new byte[map.columns * map.rows];
		in.readFully(map.cells);
		map.attributes = new TileLayer();
		// The attribute layer only gets cells, the same length as the tiles; its sizes stay 0, so
		// index it with map's columns.
		map.attributes.cells = new byte[map.cells.length];
		in.readFully(map.attributes.cells);
		width = map.columns * map.tileWidth;
		height = map.rows * map.tileHeight;
		music = in.readShort();
		spriteCount = in.readShort();
		sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			sprites[i] = new Sprite(this);
			sprites[i].readFrom(in);
			sprites[i].animation = new Animation("spr", sprites[i].kind, true, 1);
		}
		dialogues = new String[in.readShort()];
		speakers = new String[dialogues.length];
		for (int i = 0; i < dialogues.length; i++) {
			speakers[i] = in.readUTF();
			dialogues[i] = in.readUTF();
		}
		exitMap = in.readShort();
		exitX = in.readShort();
		exitY = in.readShort();
		events = new short[in.readShort()][6];
		eventTexts = new String[events.length];
		for (int i = 0; i < events.length; i++) {
			for (int j = 0; j < 6; j++) {
				events[i][j] = in.readShort();
			}
			eventTexts[i] = in.readUTF();
		}
		in.close();
		Sprite.chestIndex = 0;
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].init();
		}
		// Both partySprites entries must be set by the init calls above, since this line and the
		// follower loop use them.
		player = partySprites[0];
		if (x >= 0) {
			player.posX = x;
			player.posY = y;
		}
		for (int i = 1; i < partySprites.length; i++) {
			partySprites[i].followTarget(player);
		}
		// refresh runs before the camera is placed, so follower visibility and the aura are right
		// on the first frame.
		refresh();
		trackTarget(player);
	}

	/**
	 * One frame of map play: every enabled sprite acts, moves and animates; a dialogue selected by
	 * a talking sprite shows once per fire press.
	 */
	public void update() {
		Sprite talker = null;
		dialogueIndex = -1;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].enabled) {
				sprites[i].interact();
				sprites[i].update();
				sprites[i].advanceFrame();
				if (dialogueIndex >= 0 && talker == null) {
					talker = sprites[i];
				}
			}
		}
		trackTarget(player);
		// isPressed is true only on the sample the key went down, so holding fire does not repeat
		// the dialogue.
		if (talker != null && Renderer.isPressed(256)) {
			paint(GameConstants.graphics);
			MenuScreens.showTypewriter(GameConstants.graphics, speakers[dialogueIndex], dialogues[dialogueIndex], 5, 10, 200, 220,
					100, false, talker);
		}
	}

	public void paint(Graphics g) {
		int firstColumn = cameraX / map.tileWidth;
		int firstRow = cameraY / map.tileHeight;
		int tileColumns = map.tiles.getWidth() / map.tileWidth;
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		// The bounds include one extra row and column to cover tiles the camera cuts partly:
		// 16-pixel tiles over a 240 view draw 16 columns.
		for (int row = firstRow; row < map.rows && row <= firstRow + viewHeight / map.tileHeight; row++) {
			for (int column = firstColumn; column < map.columns && column <= firstColumn + viewWidth / map.tileWidth; column++) {
				int tile = map.cells[row * map.columns + column];
				// Tileset position of tile t: column t % tileColumns, row t / tileColumns. With 4
				// tileset columns, tile 5 is column 1, row 1.
				g.drawRegion(map.tiles, tile % tileColumns * map.tileWidth, tile / tileColumns * map.tileHeight, map.tileWidth,
						map.tileHeight, 0, column * map.tileWidth - cameraX, row * map.tileHeight - cameraY, 0);
			}
		}
		// The player is drawn last, over the other sprites.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].enabled && sprites[i] != player) {
				sprites[i].draw(g, cameraX, cameraY);
			}
		}
		player.draw(g, cameraX, cameraY);
		if (player.auraState > 0) {
			g.setColor(0x9fd0ff);
			// auraState 8 gives a ring of radius 16, centred 6 pixels above the player's position.
			int r = player.auraState * 2;
			g.drawArc(player.posX - cameraX - r, player.posY - cameraY - r - 6, r * 2, r * 2, 0, 360);
		}
	}

	/** Centres the camera on target, kept inside the map. */
	public void trackTarget(Sprite target) {
		// Math.max keeps a map smaller than the view at camera 0. For a 480-wide map, a target at
		// x 400 gives 280, clamped to 240.
		cameraX = SmsBilling.clamp(target.posX - viewWidth / 2, 0, Math.max(0, width - viewWidth));
		cameraY = SmsBilling.clamp(target.posY - viewHeight / 2, 0, Math.max(0, height - viewHeight));
	}

	/** Re-syncs what the map draws with the game: followers of the active party, the shield aura. */
	public void refresh() {
		Inventory party = GameConstants.inventory;
		for (int i = 1; i < partySprites.length; i++) {
			// Follower i shows only when party member i exists and is active.
			partySprites[i].enabled = i < party.memberCount && party.members[i].active;
		}
		player.auraState = GameConstants.shieldActive ? 8 : 0;
	}

	/** Closes the screen with bands of color over the map, before a battle. */
	public void transition(Graphics g, int frames, int color) {
		g.setColor(color);
		for (int i = 1; i <= frames; i++) {
			// Each band grows from its edge until both meet at the middle on the last frame: 5
			// frames over 320 pixels cover 32 pixels per end on frame 1.
			g.fillRect(0, 0, viewWidth, viewHeight * i / frames / 2);
			g.fillRect(0, viewHeight - viewHeight * i / frames / 2, viewWidth, viewHeight);
			GameConstants.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/** Goes through this map's exit to the map and spot its data names. */
	public void leave(Graphics g) {
		GameConstants.changeState(1, exitMap, exitX, exitY);
	}

	/**
	 * Runs each event record of this code whose sprite kind is eventKind. A record of code 5 (the
	 * player in the sprite's touch box) waits for a fire press and stays; after any other record
	 * its sprite is disabled, so it runs once per visit. A shut trial gate stays and pushes the
	 * player back.
	 */
	public void fireEvent(int code) {
		Graphics g = GameConstants.graphics;
		for (int i = 0; i < events.length; i++) {
			short[] event = events[i];
			if (event[0] != code || event[1] != eventKind || code == 5 && !Renderer.isPressed(256)) {
				continue;
			}
			// Clears the fire press so the action does not fire again from the same press.
			Renderer.resetInput();
			paint(g);
			switch (event[2]) {
				case 0:
					GameConstants.changeState(1, event[3], event[4], event[5]);
					break;
				case 1:
					MenuScreens.runShop(g, event[3], this);
					break;
				case 2:
					transition(g, 5, 0);
					SmsBilling.playMusic(5, true);
					if (2 == new Battle().start(event[3], 2, 0)) {
						GameConstants.changeState(0, -1, -1, -1);
					}
					GameConstants.setState(3);
					break;
				case 3:
					MenuScreens.showTypedWindow(this, g, eventTexts[i], 5, 0, 24, 80, 192, 160, 16, 20);
					break;
				case 4:
					MenuScreens.showHelpPages(event[3]);
					break;
				case 5:
					// event[3] must be a valid questStates index. An empty text leaves mainQuest
					// unchanged.
					GameConstants.questStates[event[3]] = event[4];
					if (eventTexts[i].length() > 0) {
						GameConstants.mainQuest = eventTexts[i];
					}
					break;
				case 6:
					GameConstants.hasKey = true;
					MenuScreens.showPopup(g, eventTexts[i], 15, 1);
					break;
				case 7:
					if (GameConstants.unlockLevel <= 1 && !MenuScreens.showInfoPage(g, 0, eventTexts[i], SmsBilling.priceCode)) {
						player.posX = player.prevX;
						player.posY = player.prevY;
						// continue skips the disabling loop below, so the gate sprite stays
						// enabled and the player, moved back to the previous position, meets it
						// again.
						continue;
					}
					break;
				case 8:
					MenuScreens.showToBeContinued(g);
					GameConstants.changeState(0, -1, -1, -1);
					break;
			}
			// Every sprite of eventKind is disabled, not only the one that triggered the event.
			for (int j = 0; j < spriteCount && code != 5; j++) {
				if (sprites[j].kind == eventKind) {
					sprites[j].enabled = false;
				}
			}
		}
	}
}
