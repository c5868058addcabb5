import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and its animations. The sheet /name.png (or /name<id>.png for id above 0) is a
 * grid of equal cells; /name.ani gives the cell size, the point of a cell drawn at the sprite's
 * position, and the animations (see README). A cached sheet is shared until release(mode).
 */
public class Animation {
	private static final Hashtable cache = new Hashtable();

	/** Per animation, its frames: the cell in the low 10 bits, the ticks it shows from bit 10. */
	public int[][] frames;

	private Image image;

	private int cellWidth;

	private int cellHeight;

	private int anchorX;

	private int anchorY;

	private String key;

	private int mode;

	public Animation(String name, int id, boolean cached, int mode) throws IOException {
		this.mode = mode;
		// The cache key and image name carry the id, but every id reads the same /name.ani.
		key = id > 0 ? name + id : name;
		// On a cache hit nothing is loaded; every field is taken from the cached sheet below.
		Animation sheet = cached ? (Animation) cache.get(key) : null;
		if (sheet == null) {
			sheet = this;
			image = Image.createImage("/" + key + ".png");
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".ani"));
			cellWidth = in.readShort();
			cellHeight = in.readShort();
			anchorX = in.readShort();
			anchorY = in.readShort();
			frames = new int[in.readByte()][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new int[in.readByte()];
				for (int j = 0; j < frames[i].length; j++) {
					// Unsigned, so a frame holds cells 0 to 1023 and up to 63 ticks.
					frames[i][j] = in.readUnsignedShort();
				}
			}
			in.close();
			if (cached) {
				cache.put(key, this);
			}
		}
		image = sheet.image;
		frames = sheet.frames;
		cellWidth = sheet.cellWidth;
		cellHeight = sheet.cellHeight;
		anchorX = sheet.anchorX;
		anchorY = sheet.anchorY;
	}

	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId) {
		// Cells count row by row: with 4 columns, cell 6 is column 2 of row 1.
		int columns = image.getWidth() / cellWidth;
		g.drawRegion(image, frameId % columns * cellWidth, frameId / columns * cellHeight, cellWidth, cellHeight,
				Renderer.transform(flipX, flipY), x - anchorX, y - anchorY, 0);
	}

	/** Drops this sheet from the cache when it was loaded for mode. */
	public void release(int mode) {
		// A sheet cached for another mode stays; Animations already holding the image keep using
		// it.
		if (mode == this.mode) {
			cache.remove(key);
		}
	}
}
