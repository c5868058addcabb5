/**
 * Touch rectangles, one row of x, y, width, height per area. The screens set the areas they draw;
 * an area never set stays empty and is never hit.
 */
public class TouchAreas {
	public static final int[][] rects = new int[28][4];

	/**
	 * index must be below 28, the row count; a larger one throws.
	 */
	public static void set(int index, int x, int y, int width, int height) {
		rects[index][0] = x;
		rects[index][1] = y;
		rects[index][2] = width;
		rects[index][3] = height;
	}
}
