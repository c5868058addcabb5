/*
 * Draws the wipe-in transition used by Renderer.paint. drawSlideTransition rebuilds a 360-entry
 * fixed-point sine table on each call, then drawRotatedStrip paints the image one pixel line at a
 * time. Each line is clipped to a centred band that widens with the frame number and is shifted
 * sideways by a sine wave whose amplitude shrinks to zero at the last frame. Each line's clip goes
 * through Renderer.clip and Renderer.resetClip, which save only one level, so every clip must be
 * undone before the next. The sine table and its derived sizes are static and shared, and sin
 * works only after initSinTable has filled the table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片绘制辅助类：正弦表以及按条带波动的过渡效果
 */

public class RotatingImageDrawer {
	/** 绘制图片的x坐标偏移量，用于调整图片绘制位置 */
	private static int offsetX;

	/** 绘制图片的y坐标偏移量，用于调整图片绘制位置 */
	private static int offsetY;

	/** 正弦 */
	public static short[] sinTable = null;
	// 角度掩码
	public static int angleMask = 0;
	public static int angleCount = 360;
	// 半角度
	public static int halfAngles = 0;
	// 四分之一角度
	public static int quarterAngles = 0;
	// 八分之一角度
	public static int eighthAngles = 0;

	/**
	 * 在指定位置绘制图片,与drawImageOffset类似
	 */
	public static void drawImageAt(Graphics g, Image image, int x, int y) {
		drawImageOffset(g, image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 在指定位置使用特定锚点绘制图片
	 * @param g 图形上下文
	 * @param image 要绘制的图片
	 * @param x 绘制的x坐标
	 * @param y 绘制的y坐标
	 * @param anchor 锚点位置
	 */
	public static void drawImageOffset(Graphics g, Image image, int x, int y, int anchor) {
		// 1）设置画笔颜色为黑色
		g.setColor(0x000000);
		// 2）用黑色填充绘制区域，确保不会露出下方的背景图像
		g.fillRect(x + offsetX, y + offsetY, image.getWidth(), image.getHeight());
		// 3）绘制图像
		g.drawImage(image, x + offsetX, y + offsetY, anchor);
	}

	public static void initSinTable() {
	    int k = 1024;
	    halfAngles = angleCount >> 1;
	    quarterAngles = halfAngles >> 1;
	    eighthAngles = quarterAngles >> 1;
	    angleMask = angleCount - 1;
	    sinTable = new short[angleCount];

	    // m works out to 57: 360*10000/2 = 1800000, and 1800000/31415 = 57.
	    int m = angleCount * 10000 / 2 / 31415;
	    // This is an integer recurrence on a 1024 scale: delta starts at 1024*57 = 58368, each
	    // entry is accum/57, and delta shrinks by that entry. Index 0 gets 0, accum becomes 1024,
	    // and index 1 gets 1024/57 = 17.
	    int delta = k * m;
	    int accum = 0;
	    for (int n = 0; n < angleCount; ++n) {
	        int val = accum / m;
	        sinTable[n] = (short) val;
	        delta -= val;
	        accum += delta / m;
	    }

	    sinTable[180] = 0;      // sin(180) == 0
	    sinTable[270] = -1024;  // sin(270) == -1024
	}

	public static void drawRotatedStrip(Graphics graphics, int index, int maxIndex, int orientation, int x, int y, int stepCount, Image rotatedImage) {
		int imageWidth;
		int imageHeight;

		if (orientation == 0) {
			imageWidth = rotatedImage.getWidth();
			imageHeight = rotatedImage.getHeight();
		} else {
			imageWidth = rotatedImage.getHeight();
			imageHeight = rotatedImage.getWidth();
		}

		int centeredX = imageWidth / 2;
		int stripSize = 1;
		int stripCount = imageHeight / stripSize;

		// With a 240-wide image at index 10 of 40, the band is 240*10/40 = 60 pixels wide. The
		// wave amplitude is 240*30/160 = 45. At index 40 these are 240 and 0, so the last frame is
		// the whole image and does not move.
		int stripWidth = imageWidth * index / maxIndex;
		int variableWidth = imageWidth * (maxIndex - index) / (maxIndex * 4);
		int startAngle = 360 * index / maxIndex;
		// Each line advances the phase by this amount. For 320 lines and stepCount 4 it is
		// 1440/320 = 4 degrees, so the wave runs through about 1280 degrees down the image.
		int stepSize = 360 * stepCount / stripCount;

		for (int i = 0; i < stripCount; ++i) {
			// The table is on a 1024 scale, so the shift right by 10 turns amplitude*sin into
			// pixels.
			int angleStrip = variableWidth * sin(startAngle) >> 10;
			if (orientation == 0) {
				int xx = x + centeredX - stripWidth / 2 + angleStrip;
				int yy = y + i * stripSize;
				Renderer.clip(graphics, xx, yy, stripWidth, stripSize);
				// The whole image is drawn shifted by the same amount as the band, so only this
				// line's slice shows, displaced sideways.
				RotatingImageDrawer.drawImageAt(graphics, rotatedImage, x + angleStrip, y);
				Renderer.resetClip(graphics);
			} else {
				int yy = y + centeredX - stripWidth / 2 + angleStrip;
				Renderer.clip(graphics, x + i * stripSize, yy, stripSize, stripWidth);
				RotatingImageDrawer.drawImageAt(graphics, rotatedImage, x, y + angleStrip);
				Renderer.resetClip(graphics);
			}
			startAngle += stepSize;
		}
	}

	public static short sin(int index) {
		// Callers pass angles of zero or more; only then does the remainder stay in 0-359.
		index %= 360;
		return sinTable[index];
	}

	public static boolean drawSlideTransition(Graphics g, Image image, int frameCount, int x, int y, int direction) {
		boolean complete = false;

		initSinTable();

		final int totalFrames = 40;
		if (direction == 0) {
			// Direction 0 finishes at frame 40 and is clamped there, so the last frame is full
			// width and still. Direction 1 finishes at 0 or below and is clamped to 0; other
			// values never finish.
			if (frameCount >= totalFrames) {
				complete = true;
				frameCount = totalFrames;
			}
		} else if (direction == 1 && frameCount <= 0) {
			complete = true;
			frameCount = 0;
		}

		// Renderer.paint passes a frame count that rises by one per paint, so the transition lasts
		// 40 paints.
		drawRotatedStrip(g, frameCount, totalFrames, 0, x, y, 4, image);
		return complete;
	}

}
