import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn into a 240x320 off-screen buffer, and paint copies it to the screen. paint
 * shows one of four things: the exit prompt, a shaken frame, the slide transition, or the plain
 * buffer.
 */
public class Renderer extends Canvas {
	/**
	 * Set by the constructor, so the last Renderer built is the one used.
	 */
	public static Renderer instance;
	public static int frameCounter = 0;

	public static int screenHeight = 0;

	public static int lineHeight;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	private Image buffer;

	private Graphics bufferGraphics;

	public static int shakeFrames = 0;

	public static int shakeOffset = 0;

	public static int transitionFrame = 0;

	public static boolean transitioning = false;

	// Clip state for push/pop
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipWidth;
	public static int savedClipHeight;

	public static boolean exitPromptShown = false;

	private static int tickCount = 0;
	public static int keyState = 0;
	private static int newlyPressed = 0;
	private static int prevKeyState = 0;
	private static int releasedKeys = 0;

	final int softkeyLeftWidth = 54; // pixels from global left

	final int softkeyTopHeight = 30; // pixels from global top

	final int softkeyMidWidth = 94;

	final int softkeyRightStart = 156; // pixels from global left

	/**
	 * -1 means no pending touch; resetInput puts both coordinates back to -1.
	 */
	public static int pointerX = -1;

	public static int pointerY = -1;

	public static int lastTouchX = -1;

	public static int lastTouchY = -1;

	public static int repeatCounter = 0;

	/**
	 * Indexed by highestBitIndex of a key mask, so 14 slots cover masks 1 through 8192.
	 */
	public static int[] lastPressTick = new int[14];

	public static boolean[] tapFlag = new boolean[14];

	public static int[] pressInterval = new int[14];

	public static boolean doubleTapEnabled = false;

	public static final int probeCharWidth = font.charWidth('\u6655');

	public Renderer() {
		setFullScreenMode(true);
		screenHeight = 320;

		lineHeight = font.getHeight() + 2;

		// The buffer is always 240x320 whatever the real screen; every paint branch draws at those
		// sizes.
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);

		instance = this;
	}

	public Graphics getBufferGraphics() {
		return bufferGraphics;
	}

	/**
	 * Turning it on restarts from frame 0 even mid-transition.
	 */
	public static void setTransition(boolean on) {
		if (on) {
			transitionFrame = 0;
			transitioning = true;
		} else {
			transitioning = false;
		}
	}

	public void paint(Graphics graphics) {
		if (exitPromptShown) {
			graphics.setFont(font);
			// exit prompt background
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);

			String prompt = "\u662f\u5426\u8fd4\u56de\u6e38\u620f?";

			graphics.drawString(prompt, 120, 160, Graphics.HCENTER | Graphics.TOP);
			String returnToGame = "\u8fd4\u56de\u6e38\u620f";

			graphics.drawString(returnToGame, 240, 294, Graphics.RIGHT | Graphics.TOP);
			// Input is cleared on every repaint while the prompt shows, so keys pressed under it
			// never reach the game.
			resetInput();
		} else if (shakeFrames > 0) {
			shakeFrames--;
			// The parity of the remaining count alternates the offset; with shakeFrames 4 the
			// frames draw at -3, +3, -3, +3.
			shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
			graphics.drawImage(buffer, shakeOffset, 0, 0);
		} else if (transitioning) {
			// Incremented before drawing, so the first frame drawn is 1 and the transition ends
			// once drawSlideTransition reaches its 40th frame.
			transitionFrame++;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			boolean done = RotatingImageDrawer.drawSlideTransition(graphics, buffer, transitionFrame, 0, 0, 0);
			// Stays true until drawSlideTransition reports the last frame, so each repaint draws
			// one more step.
			transitioning = !done;
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(buffer, 0, 0, 0);
		}
	}

	// save current clip bounds, then set a new clip rectangle

	public static void clip(Graphics g, int x, int y, int w, int h) {
		// Only one level is saved: a second clip before resetClip overwrites these.
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
	}

	// restore clip bounds saved by the matching clip call

	public static void resetClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		g.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * serviceRepaints blocks until paint has run, so the buffer is on screen before the caller
	 * draws the next frame into it.
	 */
	public void flush() {
		repaint();
		serviceRepaints();
	}

	// test whether two rectangles overlap

	public static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping, e.g. right1 10
		// and left2 10.
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	// encode two flags as a 2-bit value (0-3)

	public static int transform(boolean a, boolean b) {
		// a gives bit 1 and b bit 0: a true and b false give 2.
		if (a) {
			if (b) {
				return 3;
			}
			return 2;
		}
		if (b) {
			return 1;
		}
		return 0;
	}

	/**
	 * Draws into the off-screen buffer. Only the right and bottom edges are clamped; sx and sy go
	 * through as given. For example, sx 20, sw 30 on a 40-wide image draws 20 pixels.
	 */
	public void drawRegion(Image src, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
		// clamp region to source image bounds
		if (sx + sw > src.getWidth()) {
			sw = src.getWidth() - sx;
		}
		if (sy + sh > src.getHeight()) {
			sh = src.getHeight() - sy;
		}

		bufferGraphics.drawRegion(src, sx, sy, sw, sh, transform, dx, dy, anchor);
	}

	protected void hideNotify() {
		// MicroEmulator also reports a hide when the canvas is set current while already shown,
		// as Midlet does after the splash has handed over; only a real hide shows the prompt.
		if (isShown()) {
			return;
		}
		resetInput();
		exitPromptShown = true;
		// currentMusic is kept, so dismissing the prompt can restart the same track.
		SmsBilling.stopMusic();
		repaint();
	}

	protected void showNotify() {
		repaint();
	}

	public static void resetInput() {
		tickCount = 0;
		keyState = 0;
		newlyPressed = 0;
		prevKeyState = 0;
		releasedKeys = 0;
		repeatCounter = 0;
		pointerX = -1;
		pointerY = -1;
	}

	/**
	 * Call once per frame: newlyPressed holds only the keys that went down since the previous
	 * call, and tickCount counts these calls.
	 */
	public static void pollInput() {
		computeKeyEdges();
	}

	/**
	 * Applies releases deferred by keyReleased; call after the frame has read its input.
	 */
	public static void clearInput() {
		clearReleasedKeys();
	}

	// compute newly pressed keys from state diff, advance tick

	private static void computeKeyEdges() {
		// A bit is set only for keys down now but not at the previous sample: prev 0101 and now
		// 0111 give 0010.
		newlyPressed = ~prevKeyState & keyState;
		prevKeyState = keyState;
		tickCount++;
	}

	// remove released keys from state

	private static void clearReleasedKeys() {
		// A release also resets repeatCounter, so the next hold starts a fresh repeat cycle.
		keyState &= ~releasedKeys;
		if (releasedKeys != 0) {
			repeatCounter = 0;
		}
		releasedKeys = 0;
	}

	protected void keyPressed(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		// The key is recorded even under the exit prompt; resetInput below clears it again.
		keyState |= mask;
		if (exitPromptShown) {
			// 8192 is the mask of key code 7, the only key that dismisses the prompt. Input is
			// cleared afterwards, so the dismissing press never reaches the game.
			if (mask == 8192) {
				exitPromptShown = false;
				SmsBilling.playMusic(SmsBilling.currentMusic, true);
			}

			resetInput();
		} else {
			// double-tap detection
			if (doubleTapEnabled && (mask == 64 || mask == 1 || mask == 16 || mask == 4)) {
				int index = highestBitIndex(mask);
				// Both ticks carry the same -5, which cancels out. The interval counts pollInput
				// calls between two presses of the same direction key.
				pressInterval[index] = tickCount - 5 - lastPressTick[index];
				lastPressTick[index] = tickCount - 5;
				tapFlag[index] = true;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		// A key already seen by computeKeyEdges is cleared at once. Otherwise the release waits
		// for clearInput, so a press and release between two samples still shows as newly
		// pressed for one frame.
		if ((prevKeyState & mask) != 0) {
			keyState &= ~mask;
			repeatCounter = 0;
		} else {
			releasedKeys |= mask;
		}
	}

	public static boolean isTapped(int buttonIndex) {
		// Rects rows are x, y, width, height, tested with strict bounds. A hit raises
		// repeatCounter, so no further hit is reported until a key release or resetInput clears
		// it.
		if (repeatCounter == 0) {
			if (pointerX > TouchAreas.rects[buttonIndex][0]
					&& pointerX < TouchAreas.rects[buttonIndex][0] + TouchAreas.rects[buttonIndex][2]
					&& pointerY > TouchAreas.rects[buttonIndex][1]
					&& pointerY < TouchAreas.rects[buttonIndex][1] + TouchAreas.rects[buttonIndex][3]) {
				repeatCounter++;
				return true;
			}
			return false;
		}
		return false;
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		// Touches in the bottom-left, bottom-right and top-left corners act as key codes 6, 7 and
		// KEY_NUM7.
		if (x < softkeyLeftWidth && y > 290) {
			keyPressed(6);
		}

		// The right corner starts after x 186, so it is 54 pixels wide, like the left one.
		if (x > 186 && y > 290) {
			keyPressed(7);
		}

		if (x < softkeyLeftWidth && y < softkeyTopHeight) {
			keyPressed(KEY_NUM7);
		}

		// Touch rectangle 27 acts as key code 5, mask 256. It is tested with the pointer just
		// stored, and lastTouch keeps the point only when the tap was not on that rectangle.
		if (isTapped(27)) {
			keyPressed(5);

			lastTouchX = -1;
			lastTouchY = -1;
		} else {
			lastTouchX = x;
			lastTouchY = y;
		}
	}

	protected void pointerReleased(int x, int y) {
		// resetInput clears keyState and prevKeyState first, so the keyReleased calls below only
		// add to releasedKeys.
		resetInput();
		if (x < softkeyLeftWidth && y > 290) {
			keyReleased(6);
		}

		if (x > 186 && y > 290) {
			keyReleased(7);
		}

		if (x < softkeyLeftWidth && y < softkeyTopHeight) {
			keyReleased(KEY_NUM7);
		}
	}

	public static boolean isHeld(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (newlyPressed & mask) != 0;
	}

	/**
	 * repeatCounter is shared by all keys and touch buttons. While a key is held this returns true
	 * on the first call, false on the next ten, then true on every call.
	 */
	public static boolean checkKeyRepeat(int mask) {
		if (repeatCounter == 0) {
			if ((keyState & mask) == 0) {
				return false;
			}
			repeatCounter++;
			return true;
		}
		// The counter is never lowered here; only a key release, clearInput or resetInput brings
		// it back to 0.
		if (repeatCounter > 10) {
			return (keyState & mask) != 0;
		}
		repeatCounter++;
		return false;
	}

	// MSB to bit-index via linear scan

	public static int highestBitIndex(int value) {
		// 0 and 1 both give 0; 8192 gives 13.
		int index = 0;
		while (value >> 1 != 0) {
			value >>= 1;
			index++;
		}
		return index;
	}

	public static boolean isAnyInputActive() {
		// 16383 covers bits 0-13, every mask keyCodeToMask returns; a pending touch also counts.
		return isPressed(16383) || pointerX != -1 && pointerY != -1;
	}

	/**
	 * Positive and negated device codes give the same mask: -6 and 6 both give 4096. The KEY_NUM
	 * codes and '*' and '#' are character codes, so they never collide with codes 1-7. Unknown
	 * codes give 0, which sets no bit.
	 */
	private static int keyCodeToMask(int keyCode) {
		// Negative codes fold onto positive ones.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		switch (keyCode) {
			case 1:
			case KEY_NUM2:
				return 1;
			case 2:
			case KEY_NUM8:
				return 16;
			case 3:
			case KEY_NUM4:
				return 64;
			case 4:
			case KEY_NUM6:
				return 4;
			case 5:
			case KEY_NUM5:
				return 256;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case KEY_POUND:
				return 512;
			case KEY_STAR:
				return 2048;
			case KEY_NUM0:
				return 1024;
			case KEY_NUM1:
				return 128;
			case KEY_NUM3:
				return 2;
			case KEY_NUM7:
				return 32;
			case KEY_NUM9:
				return 8;
			default:
				return 0;
		}
	}

	public static boolean isBack() {
		return isPressed(8192);
	}

	public static boolean isConfirm() {
		// True only on the sample where key code 5, 53 or 6 went down.
		return isPressed(256 | 0x1000);
	}

	public static boolean isSelect() {
		return isPressed(4096);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		int drawX = x;
		// Anchor bits follow Graphics. Vertical shifts are fixed at 16 and 8 whatever the font
		// height, and the text is then drawn top-left.
		if ((anchor & Graphics.RIGHT) != 0) {
			drawX -= g.getFont().stringWidth(text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			drawX -= g.getFont().stringWidth(text) >> 1;
		}

		// The text is drawn one pixel above y.
		int drawY = y - 1;
		if ((anchor & Graphics.BOTTOM) != 0) {
			drawY -= 16;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			drawY -= 8;
		}

		for (int i = 0; i < text.length(); i++) {
			// Text containing this bracket switches the colour to red, and it stays red for later
			// drawing on g.
			if (text.charAt(i) == '【') {
				g.setColor(255, 0, 0);
				break;
			}
		}

		g.drawString(text, drawX, drawY, Graphics.LEFT | Graphics.TOP);
	}
}
