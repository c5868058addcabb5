import javax.microedition.lcdui.Graphics;

/**
 * The current map: its tiles, sprites, camera, dialogues and events.
 */
public class Stage implements Backdrop {
	public static int dialogueIndex = -1;
	public TileLayer map;
	public Sprite[] sprites = new Sprite[0];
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
	public String[] dialogues = new String[0];
	public int eventKind;
	public int eventSubKind;
	public int eventAnim;
	public int otherKind;
	public int otherSubKind;
	public int otherAnim;

	public void paint(Graphics g) {
	}

	public void trackTarget(Sprite target) {
	}

	public void refresh() {
	}

	public void transition(Graphics g, int frames, int color) {
	}

	public void leave(Graphics g) {
	}

	public void fireEvent(int code) {
	}
}
