import javax.microedition.lcdui.Graphics;

/**
 * Something a window can repaint behind itself, such as the current map.
 */
public interface Backdrop {
	/**
	 * Paints the whole backdrop into g; the window draws over it afterwards.
	 */
	void paint(Graphics g);
}
