/*
 * Shows a splash canvas, asks whether to turn sound on, plays a short logo animation, then hands
 * the display to the next screen. The constructor loads the images and sound, makes the canvas
 * current and starts a thread running run. run repaints the logo and sound prompt until a left or
 * right key or touch clears waitingForInput. It then steps frameIndex through frameTable, sleeping
 * each row's duration, and paint draws the row that frameIndex points to. When the last row is
 * done, or on any exception, run frees its resources and shows nextDisplayable. The state flags
 * and frameIndex are static and are not reset here, so they carry over from one instance to the
 * next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {
	/**
	 * paint centres this 176x208 area on the screen by translating, and all logo coordinates are
	 * relative to it.
	 */
	int designWidth;

	int designHeight;

	int screenWidth;

	int screenHeight;

	MIDlet midlet;

	Displayable nextDisplayable;

	/**
	 * This is set only by keyPressed and read once, by updateSound, at the first animation row.
	 */
	public static boolean soundOn = false;

	public static boolean animating = true;

	public static boolean showingLogo = false;

	public static boolean waitingForInput = true;

	Image logoImage;

	Image soundPromptImage;

	public static boolean started = false;

	/**
	 * This is compared with the key code after its sign is dropped, so 6 and -6 both match, and 7
	 * and -7 both match rightKey.
	 */
	int leftKey = 6;

	int rightKey = 7;

	int lastKeyCode;

	private volatile Thread animThread;

	/**
	 * A value of 0 means no frame has been timed yet, so the first pass only records the time.
	 */
	long lastFrameTime = 0;

	public static int frameDelayMs = 100;

	Image logo51Image = null;

	Image logo52Image = null;

	Player soundPlayer;

	Image backgroundImage = null;

	Image[] logoImages;

	public static int frameIndex = 0;

	/**
	 * These are the centre x positions, in design coordinates, of the three logo columns.
	 */
	int[] columnX = { 0x23, 0x58, 0x8D };

	/**
	 * drawFrame adds these to y 100, so they are used as y offsets for the non-title logos. For
	 * example, 16 places a logo at y 116.
	 */
	int[] xOffsets = { 0x10, 14, 5, 1, -3, -2, 2 };

	int[] yOffsets = { 0x10, 12, 2, -8, -12 };

	/**
	 * In a title slot these values select what is drawn rather than a position. The first draws
	 * logo51, the second draws logoImages[5], the third draws logo52, and the fourth draws
	 * nothing.
	 */
	int[] kindCodes = { 0x12, 0xf, -2, 0 };

	int logoY = 0x48;

	// SplashScreen's animation data

	// layout, for each of the three columns c (0-2):
	// row[c * 2]     = logo image index (-1 = nothing drawn, 5 = title piece)
	// row[c * 2 + 1] = y offset of that logo
	// row[6]         = duration in ms

	// a logo index of 3 is drawn in column 0, 4 in column 2

	int[][] frameTable = {
			{2, xOffsets[6], 0, xOffsets[6], 1, xOffsets[6], 500},
			{2, xOffsets[2], 0, xOffsets[2], 1, xOffsets[2], frameDelayMs},
			{2, xOffsets[1], 0, xOffsets[1], 1, xOffsets[1], frameDelayMs},
			{2, xOffsets[0], 0, xOffsets[0], 1, xOffsets[0], frameDelayMs, 2},
			{-1, kindCodes[0], -1, kindCodes[0], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[0], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[1], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[2], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[3], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[0], -1, kindCodes[0], frameDelayMs},
			{-1, kindCodes[0], 5, kindCodes[1], 5, kindCodes[0], frameDelayMs, 1},
			{-1, kindCodes[0], 5, kindCodes[2], 5, kindCodes[1], frameDelayMs},
			{5, kindCodes[0], 5, kindCodes[3], 5, kindCodes[2], frameDelayMs},
			{5, kindCodes[1], 5, kindCodes[0], 5, kindCodes[3], frameDelayMs},
			{5, kindCodes[2], 5, kindCodes[1], 5, kindCodes[0], frameDelayMs},
			{5, kindCodes[3], 5, kindCodes[2], 5, kindCodes[1], frameDelayMs},
			{5, kindCodes[0], 5, kindCodes[3], 5, kindCodes[2], frameDelayMs},
			{5, kindCodes[1], 5, kindCodes[0], 5, kindCodes[3], frameDelayMs},
			{5, kindCodes[2], 2, xOffsets[0], 5, kindCodes[0], frameDelayMs},
			{5, kindCodes[3], 2, xOffsets[1], 5, kindCodes[1], frameDelayMs},
			{5, kindCodes[0], 2, xOffsets[2], 5, kindCodes[2], frameDelayMs},
			{5, kindCodes[1], 2, xOffsets[3], 5, kindCodes[3], frameDelayMs},
			{5, kindCodes[2], 2, xOffsets[4], 5, kindCodes[0], frameDelayMs},
			{5, kindCodes[3], 2, xOffsets[5], 5, kindCodes[1], frameDelayMs},
			{3, xOffsets[0], 2, xOffsets[6], 5, kindCodes[2], frameDelayMs},
			{3, xOffsets[1], 2, xOffsets[6], 5, kindCodes[3], frameDelayMs},
			{3, xOffsets[2], 2, xOffsets[6], 5, kindCodes[0], frameDelayMs},
			{3, xOffsets[3], 2, xOffsets[6], 5, kindCodes[1], frameDelayMs},
			{3, xOffsets[4], 2, xOffsets[6], 5, kindCodes[2], frameDelayMs},
			{3, xOffsets[5], 2, xOffsets[6], 5, kindCodes[3], frameDelayMs},
			{4, xOffsets[0], 2, xOffsets[6], 3, xOffsets[6], frameDelayMs},
			{4, xOffsets[1], 2, xOffsets[6], 3, xOffsets[6], frameDelayMs},
			{4, xOffsets[2], 2, xOffsets[6], 3, xOffsets[6], frameDelayMs},
			{4, xOffsets[6], 2, xOffsets[6], 3, xOffsets[6], 1000} };

	/**
	 * 构造函数
	 * 
	 * @param midlet
	 * @param nextDisplayable
	 */
	public SplashScreen(MIDlet midlet, Displayable nextDisplayable) {
		started = true;
		setFullScreenMode(true);
		this.midlet = midlet;
		this.nextDisplayable = nextDisplayable;
		// 使用176*208的设计尺寸
		this.designWidth = 176;
		this.designHeight = 208;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();

		loadImages(); // 加载图片
		loadSound(); // 加载音效

		// The canvas is made current before the thread starts, so the first repaint in run lands
		// on a shown canvas.
		Display.getDisplay(this.midlet).setCurrent(this);

		// 创建线程
		animThread = new Thread(this);
		animThread.start();
	}

	/**
	 * 按键处理逻辑
	 * 
	 * @param keyCode :按键值
	 */
	public void keyPressed(int keyCode) {
		// The raw code is stored before negative codes are folded to positive.
		this.lastKeyCode = keyCode;
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		// Only the first left or right key counts; other keys, and any key after the choice,
		// change nothing.
		if (waitingForInput) {
			if (keyCode == leftKey) {
				soundOn = true;
				animating = true;
				waitingForInput = false;
			} else if (keyCode == rightKey) {
				soundOn = false;
				animating = true;
				waitingForInput = false;
			}

		}
	}

	public void keyReleased(int keyCode) {
	}

	/**
	 * 触屏处理逻辑
	 * 
	 * @param x : x坐标
	 * @param y : y坐标
	 */
	protected void pointerPressed(int x, int y) {
		// On a 240-wide screen, a touch at x 100 acts as leftKey and turns sound on, and x 120 or
		// more turns it off.
		if (x < screenWidth / 2) {
			keyPressed(leftKey);
		} else {
			keyPressed(rightKey);
		}
	}

	/**
	 * This lock is the one run takes to advance frameIndex, so drawFrame never reads a row index
	 * past the table.
	 */
	public synchronized void paint(Graphics g) {
		// 设置clip，保证不会因为绘制导致画笔距离屏幕边缘太远
		g.setClip(0, 0, screenWidth, screenHeight + 20);
		// 清屏，设置画笔颜色为黑色
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// 将画笔平移到居中的设计区域原点
		g.translate((screenWidth - designWidth) / 2, (screenHeight - designHeight) / 2);
		// 重新设置clip，保证不会因为绘制导致画笔距离屏幕边缘太远
		g.setClip(0, 0, designWidth, designHeight + 20);

		if (showingLogo) {
			g.setColor(0x000000);

			g.fillRect(0, 0, designWidth, designHeight + 20);

			// 清屏结束

			// 将logo居中绘制
			g.drawImage(logoImage, designWidth / 2, designHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (waitingForInput) {
			// 绘制logo
			g.setColor(0x000000);

			g.fillRect(0, 0, designWidth, designHeight + 20);

			g.drawImage(logoImage, designWidth / 2, designHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			// 绘制按键提示
			g.drawImage(soundPromptImage, 0, designHeight, Graphics.LEFT | Graphics.BOTTOM);
		} else if (animating) {
			drawFrame(g);
		} else {
			// 绘制完毕，清屏，画笔平移回原位
			g.setColor(0x000000);

			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

			// This undoes the centring shift. On a 240x320 screen the shift is (32,56), and this
			// applies (-32,-56).
			g.translate((designWidth - screenWidth) / 2, (designHeight - screenHeight) / 2);
		}
	}

	public synchronized void stopThread() {
		if (animThread != null) {
			animThread = null;
		}
	}

	/**
	 * 线程运行，这里处理一下动画以及跳转到主界面的逻辑
	 */
	public void run() {
		try {
			// 这里是线程逻辑

			// 显示Logo的状态
			if (showingLogo) {
				// 请求重绘界面
				repaint();
				// 确保界面上的所有绘制都已经完成
				serviceRepaints();
				// This block runs only when showingLogo is already true as the thread starts; it
				// keeps the logo up for two seconds.
				Thread.sleep(2000);
				showingLogo = false; // 显示完logo后进入等待输入
			}

			// 等待用户输入的状态
			while (waitingForInput) {
				repaint();
				serviceRepaints();
				// The prompt is redrawn every 200 ms while the thread waits for keyPressed or
				// pointerPressed.
				Thread.sleep(200);
			}

			// 动画播放状态
			while (animating) {

				if (frameIndex == 0) {
					// The sound choice is fixed by now, so the player starts or is closed once,
					// before the first row is shown.
					updateSound();
				}

				repaint();
				serviceRepaints();

				// The first row lasts 500 ms, the last 1000 ms and the other 32 rows frameDelayMs
				// each, about 4.7 seconds in all.
				Thread.sleep(frameTable[frameIndex][6]);
				// paint holds the same lock, so it never sees the index past the last row.
				synchronized (this) {
					frameIndex++;
					if (frameIndex >= frameTable.length) {
						// The loop ends after the 34th row, and frameIndex is left at the table
						// length.
						animating = false;
					}
				}
				// 保证最小帧间隔
				if (lastFrameTime == 0) {
					lastFrameTime = System.currentTimeMillis();
				} else {
					long now = System.currentTimeMillis();
					long elapsed = now - lastFrameTime;
					// Each pass has already slept its row's duration, so this extra wait adds time
					// only when that duration is shorter than frameDelayMs.
					if (elapsed < frameDelayMs) {
						Thread.sleep(frameDelayMs - elapsed);
					}
					lastFrameTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		} finally {
			// The images and sound are freed in every case, including an early exit through the
			// swallowed exception.
			releaseResources(); // 释放资源，垃圾回收
			stopThread(); // 停止当前线程

			// 跳转到主界面
			if (nextDisplayable != null) {
				Display.getDisplay(midlet).setCurrent(nextDisplayable);
				// A second call does nothing more, because releaseResources only nulls fields and
				// checks soundPlayer before stopping it.
				releaseResources();
			}
		}
	}

	public void loadImages() {
		try {
			// If any load throws, the images after it stay null and the error is only printed.
			logoImage = Image.createImage("/gameLogo.png");
			soundPromptImage = Image.createImage("/soundAsk.png");

			// 加载动画相关的图片
			backgroundImage = Image.createImage("/bg.png");
			logoImages = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoImages[i] = Image.createImage("/logo" + i + ".png");
			}
			logo51Image = Image.createImage("/logo51.png");
			logo52Image = Image.createImage("/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	public void loadSound() {
		try {
			// 加载音乐
			soundPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/sound1.png"), "audio/midi");
			// Realizing and prefetching here lets start in updateSound begin playback without the
			// loading delay.
			soundPlayer.realize();
			soundPlayer.prefetch();
		} catch (Exception e) {
			// do nothing
		}
	}

	public void updateSound() {
		try {
			// 开启了音效就播放音乐，否则关闭播放器
			if (soundOn) {
				if (soundPlayer != null)
					soundPlayer.start();
			} else {
				// When loading failed, soundPlayer is null, and the exception this raises is
				// swallowed by the catch below.
				soundPlayer.close();
				soundPlayer = null;
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	public void releaseResources() {
		// 释放图片资源
		logoImage = null;
		soundPromptImage = null;
		backgroundImage = null;
		logoImages = null;
		logo51Image = null;
		logo52Image = null;

		// 释放音乐资源并关闭
		try {
			if (soundPlayer != null) {
				// The player is stopped before it is closed; releaseResources skips this when
				// sound was off, because updateSound already closed the player.
				soundPlayer.stop();
				soundPlayer.close();
			}
		} catch (Exception e) {
			// do nothing
		}
		soundPlayer = null;
	}

	public void drawFrame(Graphics g) {
		// 设置clip，保证不会因为绘制导致画笔距离屏幕边缘太远
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		// 清屏，设置画笔颜色为深灰色
		g.setColor(0x252525);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		// 绘制背景
		g.drawImage(backgroundImage, 0, 0, 0);

		// 绘制Logo
		// 绘制三列Logo
		for (int i = 0; i < 3; i++) {
			// A value of -1 leaves this column empty for the row.
			if (frameTable[frameIndex][i * 2] == -1) {
				// 这个Logo不需要绘制
				continue;
			}
			int logoX = columnX[i];
			// Logo 3 is drawn at column 0's x and logo 4 at column 2's x, whatever slot they are
			// in. Row {4,16,2,2,3,2} puts logo 4 at x 141, logo 2 at x 88 and logo 3 at x 35, with
			// each logo at 100 plus its offset.
			if (frameTable[frameIndex][i * 2] == 3) {
				logoX = columnX[0];
			} else if (frameTable[frameIndex][i * 2] == 4) {
				logoX = columnX[2];
			}

			/***
			 * logo索引为5时为游戏标题效果，按偏移值选择logo51、logo5或logo52
			 */
			if (frameTable[frameIndex][i * 2] == 5) {
				// The title pieces use fixed y values, and the offset slot only picks the image.
				int titleY = 73;
				int logo52Y = 72;

				// This gives the title pieces in the middle and right columns a one-pixel nudge to
				// the left.
				int[] shiftX = { 0, -1, -1 };

				if (frameTable[frameIndex][i * 2 + 1] == kindCodes[0]) {
					g.drawImage(logo51Image, logoX + shiftX[i], titleY, Graphics.HCENTER | Graphics.TOP);
				} else if (frameTable[frameIndex][i * 2 + 1] == kindCodes[1]) {
					g.drawImage(logoImages[frameTable[frameIndex][i * 2]], logoX, titleY + 27,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (frameTable[frameIndex][i * 2 + 1] == kindCodes[2]) {
					g.drawImage(logo52Image, logoX + shiftX[i], logo52Y, Graphics.HCENTER | Graphics.TOP);
				}

			} else {
				// For example, offset 16 draws the logo centred at y 116, and offset 2 draws it at
				// y 102.
				g.drawImage(
						logoImages[frameTable[frameIndex][i * 2]], logoX, 100
								+ frameTable[frameIndex][i * 2 + 1],
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

}
