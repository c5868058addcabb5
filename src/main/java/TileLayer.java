import javax.microedition.lcdui.Image;

/**
 * A grid of one-byte cells: the map's tiles, or, in attributes, the codes Sprite reads.
 */
public class TileLayer {
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int rows;
	/**
	 * Row by row: the cell at column c, row r is cells[r * columns + c].
	 */
	public byte[] cells;
	public TileLayer attributes;
	/** The tileset: cells of tileWidth by tileHeight, numbered row by row. */
	public Image tiles;
}
