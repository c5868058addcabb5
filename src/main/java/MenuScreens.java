/*
 * Draws and runs the game's menus and dialogs on a fixed 240x320 screen: framed boxes tiled from
 * UI images, glyph numbers, popups, typed text, the title screen, the map menus, party pages,
 * shops, trades and the battle HUD. Most screens are blocking loops that poll Renderer input,
 * update a selection, redraw, flush and call GameConstants.nextFrame until a choice ends them.
 * Static fields carry shared state: wrapX, wrapY and textColor hold the text cursor, and cursorRow
 * and cursorScroll hold the list cursor. initLayout, loadParty and initBattle must run before the
 * screens that read their fields. The TouchAreas ids set while drawing are the ids that
 * Renderer.isTapped checks.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreens {
	/**
	 * Colour for unselected rows; highlightColor marks the selected row and the titles in every
	 * list loop here.
	 */
	public static int normalColor;
	public static int highlightColor;
	/**
	 * Colour that typed and labelled characters are drawn in. parseColorCode overwrites it on each
	 * '#RRGGBB' code and nothing in this class resets it, so a colour code in one string carries
	 * over into every later string drawn with textColor.
	 */
	public static int textColor;
	public static int whiteColor;
	/**
	 * Shared text cursor: the room left on the current line (wrapX) and on the current page
	 * (wrapY), in pixels. showTypewriter and showTypedWindow count them down per character, and
	 * parseColorCode shrinks one of them on '|' to force a wrap, so only one text loop can use
	 * them at a time.
	 */
	public static int wrapX;
	public static int wrapY;
	/**
	 * Milliseconds showTypewriter waits for a key at each page break and at the end. That method
	 * sets it to speed * 80 on every call, so the 10000 set below only holds until the first call.
	 */
	public static int delayMs;
	public static Renderer renderer;

	/**
	 * Outline colours for drawFramedBox, outermost first. Each entry adds one pixel of border, so
	 * these four give a 4 px frame.
	 */
	private static int[] borderColors = new int[] { 2047301, 5411487, 8239815, 3370361 };
	private static int fillColor = 0x52929f;
	public static int[] palette = new int[] { 1319728, 8239815, 2047301, 4028805 };
	public static int panelFillColor = 0x52929f;
	/**
	 * Glyph cell size per font as {width, height}. drawGlyphString indexes this array and
	 * charImages with the same font number, so only fonts 0 to 2 have a glyph sheet.
	 */
	public static final byte[][] charSizes = { { 7, 10 }, { 5, 8 }, { 5, 8 }, { 12, 16 }, { 13, 19 } };
	private static final String[] charImages = { "/u_14.png", "/u_15.png", "/u_16.png" };
	/**
	 * Created by the first showLoadingScreen call and kept for later calls.
	 */
	private static Sprite loadingBar;
	private static int panelX;
	private static int panelY;
	private static int innerX;
	private static int innerY;
	private static int innerWidth;
	private static int footerY;
	private static int listY;
	/**
	 * Maps each title-screen position to a row of the stacked label image and to the action
	 * showTitleScreen runs. It stays null until initLayout fills it.
	 */
	private static byte[] menuOrder;

	private static final String[] mainMenuItems = GameMessages.menuLabels;
	/**
	 * Maps a row of the in-map system menu to the action number drawMainMenu switches on; the
	 * fifth row runs action 8.
	 */
	private static byte[] optionActions = { 0, 1, 2, 3, 8 };
	/**
	 * Party members copied by loadParty and read by the party pages, the bag actions and
	 * pickPartyMember. releaseParty sets it back to null.
	 */
	private static PlayerUnit[] partySlots;
	private static final String[] categoryLabels = GameMessages.categoryNames;
	/**
	 * Party screen tab 0 to 4. The sub-pages set it when one of their tab touch areas is tapped,
	 * and runPartyScreen dispatches on it.
	 */
	public static int selectedTab;
	private static int selectedIndex;
	private static int maxCols;
	private static int rowHeight;
	private static int rowGap;
	private static int bottomY;
	/**
	 * List cursor shared by the party pages and runListMenu. cursorRow is the selected entry and
	 * cursorScroll is the first visible one. A cursorRow of -1 means nothing is selected, which is
	 * why the down-key handlers test cursorRow > -1.
	 */
	private static int cursorRow;
	private static int cursorScroll;
	private static final String[] menuNames = GameMessages.equipActions;
	private static final String[] itemMenuNames = GameMessages.itemActions;
	private static Sprite battleWindow;
	/**
	 * Members shown in the battle HUD. initBattle fills it and endBattle sets it to null, so
	 * drawBattleSlots only works between those two calls.
	 */
	private static PlayerUnit[] activeSlots;
	/**
	 * Battle images loaded by initBattle. A non-null backgroundImage also tells showPopup whether
	 * it can repaint the battle screen behind a popup.
	 */
	private static Image backgroundImage;
	private static Image panelImage;
	private static Image frameImage;
	/**
	 * Battle background number read by initBattle; values outside 1..4 fall back to 1.
	 */
	public static int mapIndex;
	private static int battleLevel;
	public static int menuPage;
	/**
	 * Battle caption drawn by drawMessage each battle frame; null draws nothing.
	 */
	private static String message;
	/**
	 * Per-frame screen offsets for a shake. drawBackground increments shakeFrame before it
	 * indexes, so the offsets are applied in the order 0, -9, 0, 6, 0, -3, 15.
	 */
	private static final int[] shakeOffsets = new int[7];
	private static int tabCount;
	/**
	 * State for 120 snowflakes, one slot per flake: position, sideways drift per frame and a size
	 * flag. drawSnow fills these on its first call.
	 */
	public static int[] snowX;
	public static int[] snowY;
	public static int[] snowSpeedX;
	public static int[] snowDrift;
	public static byte[] snowSize;
	public static int snowPhase;
	public static int snowTimer;
	public static boolean snowInitialized;
	public static boolean snowPaused;
	public static boolean snowEnabled;
	public static int snowMode;
	public static int snowLimit;
	public static int snowCap;
	private static boolean screenBlank;
	private static int shakeFrame;
	private static boolean shakeHorizontal;
	private static boolean shakeVertical;
	/**
	 * Countdown for a full-screen colour flash. startFlash sets it to twice the flash count, and
	 * drawBackground shows the flash colour on every second tick.
	 */
	private static int flashTicks;
	private static int flashColor;
	private static short anchorX;
	private static short anchorY;
	private static short originX;
	private static short screenWidth;
	private static short screenHeight;
	private static final byte[][] rowTable = new byte[][] { { 0, 0, 15, 13 },
			{ 0, 13, 15, 14 }, { 0, 26, 17, 9 }, { 15, 0, 12, 10 },
			{ 15, 10, 13, 8 }, { 17, 18, 11, 8 } };
	public static boolean audioOn;
	static {
		// Defaults before initLayout runs. The panel position stays at 0,0 until then, so
		// panel-based screens drawn earlier sit at the origin.
		MenuScreens.normalColor = 2711428;
		MenuScreens.highlightColor = 16055278;
		MenuScreens.textColor = MenuScreens.highlightColor;
		MenuScreens.whiteColor = 16777215;
		MenuScreens.wrapX = 0;
		MenuScreens.wrapY = 0;
		MenuScreens.delayMs = 10000;
		MenuScreens.renderer = GameConstants.renderer;
		MenuScreens.panelX = 0;
		MenuScreens.panelY = 0;
		MenuScreens.innerX = 0;
		MenuScreens.innerY = 0;
		MenuScreens.innerWidth = 0;
		MenuScreens.footerY = 0;
		MenuScreens.listY = 0;
		MenuScreens.optionActions = new byte[] { 0, 1, 2, 3, 8 };
		MenuScreens.partySlots = null;
		MenuScreens.selectedTab = 0;
		MenuScreens.selectedIndex = 0;
		MenuScreens.maxCols = 2;
		MenuScreens.rowHeight = 18;
		MenuScreens.rowGap = 5;
		// Evaluates to 128 - 18 - 4 - 13 = 93.
		MenuScreens.bottomY = 128 - MenuScreens.rowHeight - 4 - 13;
		MenuScreens.cursorRow = 0;
		MenuScreens.cursorScroll = 0;
		MenuScreens.activeSlots = new PlayerUnit[0];
		MenuScreens.mapIndex = 1;
		MenuScreens.battleLevel = 0;
		MenuScreens.menuPage = 0;
		MenuScreens.shakeOffsets[0] = 15;
		MenuScreens.shakeOffsets[1] = 0;
		MenuScreens.shakeOffsets[2] = -9;
		MenuScreens.shakeOffsets[3] = 0;
		MenuScreens.shakeOffsets[4] = 6;
		MenuScreens.shakeOffsets[5] = 0;
		MenuScreens.shakeOffsets[6] = -3;
		MenuScreens.tabCount = 3;
		// 120 flakes. drawSnow loops over exactly this count, so all five snow arrays must keep
		// this length.
		MenuScreens.snowX = new int[120];
		MenuScreens.snowY = new int[120];
		MenuScreens.snowSpeedX = new int[120];
		MenuScreens.snowDrift = new int[120];
		MenuScreens.snowSize = new byte[120];
		MenuScreens.snowPhase = 0;
		MenuScreens.snowTimer = 0;
		MenuScreens.snowInitialized = false;
		MenuScreens.snowPaused = false;
		MenuScreens.snowEnabled = true;
		MenuScreens.snowMode = 1;
		MenuScreens.snowLimit = 0;
		MenuScreens.snowCap = 20;
		MenuScreens.screenBlank = false;
		MenuScreens.shakeFrame = 0;
		MenuScreens.shakeHorizontal = false;
		MenuScreens.shakeVertical = false;
		MenuScreens.flashTicks = 0;
		MenuScreens.flashColor = 0;
		MenuScreens.anchorX = 50;
		MenuScreens.anchorY = 0;
		MenuScreens.originX = 0;
		MenuScreens.screenWidth = 240;
		MenuScreens.screenHeight = 320;
		MenuScreens.audioOn = true;
	}

	/**
	 * Returns the pixel width of text in the current font. It adds spacing after every visible
	 * character and skips '|' and '#RRGGBB' codes. For example, "A#ff0000B" with 6 px glyphs and
	 * spacing 1 gives 7 + 7 = 14. It goes through parseColorCode, so measuring has the same side
	 * effects as drawing: a colour code changes textColor and '|' resets wrapX. Null text measures
	 * 0.
	 */
	public static int measureText(final Graphics graphics, final String text,
			final int spacing) {
		if (text == null) {
			return 0;
		}
		final int lineHeight = graphics.getFont().getHeight() + 2;
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			final int charWidth = graphics.getFont().charWidth(
					text.charAt(i));
			// Mode 0 makes a '|' change only wrapX here and leaves wrapY alone.
			final int skip = parseColorCode(text, 0, charWidth,
					lineHeight, i);
			if (skip != 0) {
				// skip counts the code's first character too, and the loop's own ++i adds the last
				// step. For a '#' at index 1, i becomes 7 and then 8, the character after the
				// code.
				i += skip - 1;
			}
			else {
				width += charWidth + spacing;
			}
		}
		return width;
	}

	// '|' forces a line break, '#RRGGBB' switches the text colour; returns the number of chars consumed
	private static int parseColorCode(final String text, final int mode, final int charWidth,
			final int lineHeight, final int index) {
		int consumed = 0;
		final char current = text.charAt(index);
		// In mode 0 (horizontal text), a '|' sets the line room to one pixel less than a
		// character. The next character of that width then fails the callers' wrapX < charWidth
		// test and starts a new line. Mode 1 does the same to wrapY for vertical columns.
		if (current == '|') {
			if (mode == 0) {
				MenuScreens.wrapX = charWidth - 1;
			}
			else {
				MenuScreens.wrapY = lineHeight - 1;
			}
			consumed = 1;
		}
		else if (current == '#') {
			// Needs six hex digits after '#'. substring throws if fewer characters follow, and
			// parseInt throws on a non-hex digit.
			MenuScreens.textColor = Integer.parseInt(
					text.substring(index + 1, index + 7), 16);
			consumed = 7;
		}
		return consumed;
	}

	/**
	 * Turns a number string into cell indices for drawGlyphString. Digits map to 0 to 9, '+' to
	 * 10, '-' to 11, '/' to 12 and one special character to 13. A space maps to 0, the same cell
	 * as the digit zero. For example, "12/30" gives {1, 2, 12, 3, 0}. Other characters fall to the
	 * default and get whatever char - '0' yields, so only these characters have a defined cell.
	 */
	public static byte[] toGlyphIndices(final String s) {
		final byte[] array = new byte[s.length()];
		for (int i = 0; i < array.length; ++i) {
			final char current = s.charAt(i);
			switch (current) {
			case ' ': {
				array[i] = 0;
				break;
			}
			case '+': {
				array[i] = 10;
				break;
			}
			case '-': {
				array[i] = 11;
				break;
			}
			case '/': {
				array[i] = 12;
				break;
			}
			case '\u95ea': {
				array[i] = 13;
				break;
			}
			default: {
				array[i] = (byte) (current - '0');
				break;
			}
			}
		}
		return array;
	}

	/**
	 * Draws the full-screen framed backdrop. With compact set it draws the 176x208 panel at
	 * panelX, panelY that initLayout places instead. withArrows adds the two bottom arrow buttons,
	 * with their touch areas 1 and 2, inside a 4 px margin.
	 */
	private static void drawDialogBox(final Graphics graphics,
			final boolean withArrows, final boolean compact) {
		int x = 0;
		int y = 0;
		int width = 240;
		int height = 320;
		if (compact && width > 176) {
			width = 176;
			height = 208;
			x = MenuScreens.panelX;
			y = MenuScreens.panelY;
		}
		drawFramedBox(graphics, x, y, width,
				height, true, MenuScreens.borderColors,
				MenuScreens.fillColor);
		if (withArrows) {
			drawSideArrows(graphics, x + 4, y + 4,
					width - 8, height - 8, true, true);
		}
	}

	/**
	 * Draws one 1 px outline per entry of colors, each inset one pixel further, then fills the
	 * space inside them. A fill of 0 or below is skipped, so pure black cannot be used as a fill.
	 * With withCorners the u_1 corner image is stamped at all four corners, mirrored through
	 * Renderer.transform so one image serves every corner.
	 */
	public static void drawFramedBox(final Graphics graphics, final int x, final int y,
			final int width, final int height, final boolean withCorners, final int[] colors,
			final int fill) {
		final int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			graphics.drawRect(x + i, y + i, width - i * 2 - 1, height - i * 2 - 1);
		}
		if (fill > 0) {
			graphics.setColor(fill);
			// Example: four colours on a 100x60 box give a 92x52 fill starting 4 px in.
			graphics.fillRect(x + length, y + length, width - length * 2, height - length * 2);
		}
		if (!withCorners) {
			return;
		}
		final Image corner = GameConstants.getUiImage("/u_1.png");
		final int cornerWidth = corner.getWidth();
		final int cornerHeight = corner.getHeight();
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(false, false), x, y, 0);
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, false), x + width - cornerWidth,
				y, 0);
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(false, true), x,
				y + height - cornerHeight, 0);
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, true), x + width - cornerWidth,
				y + height - cornerHeight, 0);
	}

	/**
	 * Draws a tab-like bar whose bottom edge sits at y, so it extends upward by the corner image's
	 * height. It draws a colour fill, then top and bottom edge images tiled across and clipped to
	 * stop before the right corner, then the corner on the left and its mirror on the right.
	 * drawSideArrows and drawPortraitFrame pass the y where the bar should end.
	 */
	private static void drawTopBar(final Graphics graphics, final int x, final int y,
			final int width, final int color) {
		final Image corner = GameConstants.getUiImage("/u_5.png");
		final Image topEdge = GameConstants.getUiImage("/u_6.png");
		final Image bottomEdge = GameConstants.getUiImage("/u_62.png");
		final int cornerWidth = corner.getWidth();
		final int cornerHeight = corner.getHeight();
		final int edgeWidth = topEdge.getWidth();
		final int edgeHeight = topEdge.getHeight();
		final int inset = 1;
		final int top = y - cornerHeight;
		// Integer division drops a partial tile, and the clip keeps the tiles from running into
		// the right corner.
		final int tiles = width / edgeWidth;
		graphics.setColor(color);
		// 2 * cornerWidth / 2 equals cornerWidth, so the fill starts half a corner in and spans
		// width - cornerWidth + 2.
		graphics.fillRect(x + cornerWidth / 2 - inset, top + edgeHeight, width - 2 * cornerWidth / 2 + 2 * inset,
				cornerHeight - 2 * edgeHeight);
		for (int i = 0; i < tiles; ++i) {
			Renderer.clip(graphics, x, top, width - cornerWidth, edgeHeight);
			graphics.drawImage(topEdge, x + i * edgeWidth + cornerWidth, top, 0);
			Renderer.resetClip(graphics);
			Renderer.clip(graphics, x, top + cornerHeight - edgeHeight, width - cornerWidth, edgeHeight);
			graphics.drawImage(bottomEdge, x + i * edgeWidth + cornerWidth, top + cornerHeight - edgeHeight, 0);
			Renderer.resetClip(graphics);
		}
		graphics.drawImage(corner, x, top, 0);
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, false), x + width - cornerWidth, top,
				0);
	}

	/**
	 * Draws the u_4 image at x, y and its horizontal mirror ending at x + width. This caps both
	 * ends of a strip without filling the space between.
	 */
	private static void drawCornerImage(final Graphics graphics, final int x, final int y,
			final int width) {
		final Image corner = GameConstants.getUiImage("/u_4.png");
		final int cornerWidth = corner.getWidth();
		final int cornerHeight = corner.getHeight();
		graphics.drawImage(corner, x, y, 0);
		MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, false), x + width - cornerWidth, y,
				0);
	}

	/**
	 * Works like drawFramedBox, but covers the inside with the u_35 tile pattern and then stamps
	 * the u_29 corners. bottomCorners draws all four corners; otherwise only the top two are
	 * drawn. The battle HUD bar draws itself through this method with the palette colours.
	 */
	public static void drawFramedBoxWithCorners(final Graphics graphics,
			final int x, final int y, final int width, final int height, final boolean bottomCorners,
			final int[] colors, final int fill) {
		final int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			graphics.drawRect(x + i, y + i, width - i * 2 - 1, height - i * 2 - 1);
		}
		if (fill > 0) {
			graphics.setColor(fill);
			graphics.fillRect(x + length, y + length, width - length * 2, height - length * 2);
		}
		final Image corner = GameConstants.getUiImage("/u_29.png");
		final int cornerWidth = corner.getWidth();
		final int cornerHeight = corner.getHeight();
		final Image tile = GameConstants.getUiImage("/u_35.png");
		final int tileWidth = tile.getWidth();
		final int tileHeight = tile.getHeight();
		// One extra row and column cover a size that is not a multiple of the tile, and the clip
		// set next trims the overflow to the area inside the outlines. Example: height 55 with 16
		// px tiles gives 4 rows, with the last one cut short.
		final int rows = height / tileHeight + 1;
		final int cols = width / tileWidth + 1;
		Renderer.clip(graphics, x + length, y + length, width - 2 * length, height - 2
				* length);
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				graphics.drawImage(tile, x + tileWidth * col + length, y + tileHeight * row
						+ length, 0);
			}
		}
		Renderer.resetClip(graphics);
		if (bottomCorners) {
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(false, true), x, y + height
					- cornerHeight, 0);
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, true), x + width - cornerWidth,
					y + height - cornerHeight, 0);
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(false, false), x, y, 0);
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, false), x + width - cornerWidth, y,
					0);
		}
		else {
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(false, false), x, y, 0);
			MenuScreens.renderer.drawRegion(corner, 0, 0, cornerWidth, cornerHeight, Renderer.transform(true, false), x + width - cornerWidth, y,
					0);
		}
	}

	/**
	 * The frame behind nearly every box and button here. It draws a solid fill inset 2 px, then
	 * edge images tiled along all four sides from a 3 px offset and clipped to the box, then
	 * corner images, with the right-hand ones mirrored. Width and height are outer sizes, so
	 * content should stay inside the 2 px inset.
	 */
	public static void drawButtonFrame(final Graphics graphics, final int x, final int y,
			final int width, final int height, final int color) {
		final Image topCorner = GameConstants.getUiImage("/u_7.png");
		final Image sideCorner = GameConstants.getUiImage("/u_8.png");
		final Image horizontalEdge = GameConstants.getUiImage("/u_9.png");
		final Image leftEdge = GameConstants.getUiImage("/u_10.png");
		final Image rightEdge = GameConstants.getUiImage("/u_102.png");
		final int insetX = 2;
		final int insetY = 2;
		graphics.setColor(color);
		graphics.fillRect(x + insetX, y + insetY, width - 2 * insetX, height - 2 * insetY);
		// One extra column covers the remainder, and each edge pass is clipped so tiles cannot
		// spill past the box. Example: width 118 with 10 px edge tiles draws 12 columns.
		final int columns = width / horizontalEdge.getWidth() + 1;
		final int offsetX = 3;
		for (int i = 0; i < columns; ++i) {
			Renderer.clip(graphics, x, y, width - 2, horizontalEdge.getHeight());
			graphics.drawImage(horizontalEdge, x + i * horizontalEdge.getWidth() + offsetX, y, 0);
			Renderer.resetClip(graphics);
			Renderer.clip(graphics, x, y + height - horizontalEdge.getHeight(), width - 2,
					horizontalEdge.getHeight());
			graphics.drawImage(horizontalEdge, x + i * horizontalEdge.getWidth() + offsetX, y + height - horizontalEdge.getHeight(), 0);
			Renderer.resetClip(graphics);
		}
		final int rows = height / leftEdge.getHeight() + 1;
		final int offsetY = 3;
		for (int i = 0; i < rows; ++i) {
			Renderer.clip(graphics, x, y, leftEdge.getWidth(), height);
			graphics.drawImage(leftEdge, x, y + i * leftEdge.getHeight() + offsetY, 0);
			Renderer.resetClip(graphics);
			Renderer.clip(graphics, x + width - leftEdge.getWidth(), y, leftEdge.getWidth(), height);
			graphics.drawImage(rightEdge, x + width - leftEdge.getWidth(),
					y + i * leftEdge.getHeight() + offsetY, 0);
			Renderer.resetClip(graphics);
		}
		graphics.drawImage(topCorner, x, y, 0);
		MenuScreens.renderer.drawRegion(sideCorner, 0, 0, sideCorner.getWidth(), sideCorner.getHeight(), Renderer.transform(true, true), x + width
				- sideCorner.getWidth(), y, 0);
		graphics.drawImage(sideCorner, x, y + height - sideCorner.getHeight(), 0);
		MenuScreens.renderer.drawRegion(topCorner, 0, 0, topCorner.getWidth(), topCorner.getHeight(), Renderer.transform(true, true), x + width
				- topCorner.getWidth(), y + height - topCorner.getHeight(), 0);
	}

	/**
	 * Draws two 50x23 buttons on the bottom edge of the given area. Each is a drawTopBar ending at
	 * y + height with one half of the u_17 arrow sheet inside it. They are registered as touch
	 * areas 1 (left) and 2 (right). waitForConfirm reads tap 1 as yes and tap 2 as no, and the
	 * menu loops read tap 2 as back.
	 */
	public static void drawSideArrows(final Graphics graphics, final int x, final int y,
			final int width, final int height, final boolean left, final boolean right) {
		final int buttonWidth = 50;
		final Image arrows = GameConstants.getUiImage("/u_17.png");
		final int arrowWidth = arrows.getWidth() / 2;
		final int arrowHeight = arrows.getHeight();
		final int leftArrowX = x + (buttonWidth - arrowWidth) / 2;
		// Example: a 12 px tall arrow sheet puts the arrow's top edge 19 px above the area's
		// bottom edge.
		final int arrowY = y + height - 2 * arrowHeight + (23 - arrowHeight) / 2;
		final int arrowOffset = (buttonWidth - arrowWidth) / 2;
		final int buttonHeight = 23;
		if (left) {
			drawTopBar(graphics, x, y + height, buttonWidth, 924987);
			MenuScreens.renderer.drawRegion(arrows, 0, 0, arrowWidth, arrowHeight, Renderer.transform(false, false), leftArrowX, arrowY, 0);
			TouchAreas.set(1, x, y + height - buttonHeight, buttonWidth, buttonHeight);
		}
		if (right) {
			drawTopBar(graphics, x + width - buttonWidth, y + height, buttonWidth, 924987);
			MenuScreens.renderer.drawRegion(arrows, arrowWidth, 0, arrowWidth, arrowHeight, Renderer.transform(false, false), x + width - buttonWidth
					+ arrowOffset, arrowY, 0);
			TouchAreas.set(2, x + width - buttonWidth, y + height - buttonHeight, buttonWidth, buttonHeight);
		}
	}

	/**
	 * Draws two arrows in a box's lower corners, 6 px in from the sides and 6 px up from the
	 * bottom. leftFrame and rightFrame choose which half of the arrow sheet each arrow shows, and
	 * -1 omits that arrow and its touch area. confirmMessage passes frames 0 and 1, so tap 1
	 * answers yes and tap 2 answers no.
	 */
	public static void drawArrowPair(final Graphics graphics, final int x, final int y,
			final int width, final int height, final int leftFrame, final int rightFrame) {
		final int left = x + 6;
		final int innerWidth = width - 12;
		final int innerHeight = height - 6;
		final Image arrows = GameConstants.getUiImage("/u_17.png");
		final int arrowWidth = arrows.getWidth() / 2;
		final int arrowHeight = arrows.getHeight();
		if (leftFrame != -1) {
			MenuScreens.renderer.drawRegion(arrows, arrowWidth * leftFrame, 0, arrowWidth, arrowHeight, 0, left, y + innerHeight - arrowHeight, 0);
			TouchAreas.set(1, left, y + innerHeight - arrowHeight, arrowWidth, arrowHeight);
		}
		if (rightFrame != -1) {
			MenuScreens.renderer.drawRegion(arrows, arrowWidth * rightFrame, 0, arrowWidth, arrowHeight, 0, left + innerWidth - arrowWidth, y + innerHeight
					- arrowHeight, 0);
			TouchAreas.set(2, left + innerWidth - arrowWidth, y + innerHeight - arrowHeight, arrowWidth, arrowHeight);
		}
	}

	/**
	 * Draws a button frame with an optional icon and one line of text, centred together as a unit.
	 * The content width is the icon slot plus the text width from measureText at spacing 1, which
	 * matches the 1 px pen advance used below. Colour codes in the text switch colour mid-line.
	 */
	public static void drawLabelWithIcon(final Graphics graphics, final Image image,
			final String text, final int x, final int y, final int width, final int height,
			final boolean flag) {
		drawButtonFrame(graphics, x, y, width, height, 924987);
		graphics.setColor(MenuScreens.whiteColor);
		int iconWidth = 0;
		int iconHeight = 0;
		if (image != null) {
			iconWidth = image.getWidth() + 2;
			iconHeight = image.getHeight();
		}
		final int contentWidth = iconWidth + measureText(graphics, text, 1);
		final int lineHeight = 20;
		int penX = x + (width - contentWidth) / 2;
		final int iconY = y + (height - iconHeight) / 2;
		// Centring assumes a 20 px text line and adds one pixel.
		final int textY = y + (height - lineHeight) / 2 + 1;
		if (image != null) {
			graphics.drawImage(image, penX, iconY, 0);
			// The pen moves past the icon and a 2 px gap.
			penX += iconWidth;
		}
		// A null label still gets its frame and icon.
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); ++i) {
			final int charWidth = graphics.getFont().charWidth(
					text.charAt(i));
			final int skip = parseColorCode(text, 0, charWidth,
					lineHeight, i);
			if (skip != 0) {
				i += skip - 1;
			}
			else {
				graphics.setColor(MenuScreens.textColor);
				graphics.drawChar(text.charAt(i), penX, textY, 0);
				penX += charWidth + 1;
			}
		}
	}

	/**
	 * Draws glyphs from the sprite strip of the given font, each glyphWidth + spacing apart. align
	 * 1 treats x as the right edge, 2 as the centre, and any other value as the left edge. The
	 * string is (glyphWidth + spacing) * n - spacing wide. For example, three font 1 glyphs at
	 * spacing 0 are 15 px wide, so with align 1 at x = 150 they start at 135.
	 */
	public static void drawGlyphString(final Graphics graphics, final int font, final int spacing,
			final byte[] glyphs, int x, final int y, final int align) {
		if (glyphs == null || glyphs.length == 0) {
			return;
		}
		final byte glyphWidth = MenuScreens.charSizes[font][0];
		final byte glyphHeight = MenuScreens.charSizes[font][1];
		switch (align) {
		case 1: {
			x -= (glyphWidth + spacing) * glyphs.length - spacing;
			break;
		}
		case 2: {
			x -= ((glyphWidth + spacing) * glyphs.length - spacing) / 2;
			break;
		}
		default: {
			break;
		}
		}
		for (int i = 0; i < glyphs.length; ++i) {
			// Cell 13 is a 22 px glyph read from x 90 in the strip. Every other index reads
			// glyphIndex * glyphWidth.
			MenuScreens.renderer.drawRegion(GameConstants.getUiImage(MenuScreens.charImages[font]),
					(glyphs[i] == 13) ? 90 : (glyphs[i] * glyphWidth),
					0, (glyphs[i] == 13) ? 22 : glyphWidth, glyphHeight, 0, x + i * glyphWidth + spacing * i,
					y, 0);
		}
	}

	public static boolean drawScrollList(final Graphics graphics, final int tick, final String[] lines,
			final int x, final int y, final int width, final int height,
			final int background, final int foreground) {
		boolean finished = false;
		final int rowStep = 21;
		final int speed = 1;
		if (lines == null) {
			return finished;
		}
		final int position = tick % ((lines.length * rowStep + height) / speed);
		final int offset = position * speed - height;
		Renderer.clip(graphics, x, y, width, height);
		graphics.setColor(background);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(foreground);
		for (int i = 0; i < lines.length; ++i) {
			// Only rows within 10 px of the visible band are drawn. The clip hides whatever
			// overlaps the box edges.
			if (i * rowStep - offset > -10 && i * rowStep - offset < height + 10) {
				SmsBilling.drawOutlinedString(graphics, lines[i], x,
						y - offset + i * rowStep, background, foreground, Graphics.LEFT | Graphics.TOP);
			}
		}
		Renderer.resetClip(graphics);
		if (position >= (lines.length * rowStep + height) / speed - 1) {
			finished = true;
		}
		return finished;
	}

	/**
	 * Plays the story card set storyCards[page]. Each card pairs an image that slides in at the
	 * top with text that drawScrollList scrolls below it. The next card starts when the text
	 * finishes. Input is read only after 30 ticks into a card; from then a skip label shows, and
	 * confirm or back leaves at once. Returns after the last card.
	 */
	public static void showHelpPages(final int page) {
		final Graphics graphics = GameConstants.graphics;
		boolean done = false;
		final String[][][] storyCards = GameMessages.storyCards;
		final String[] imageNames = storyCards[page][0];
		final String[] texts = storyCards[page][1];
		final Image[] images = new Image[imageNames.length];
		for (int i = 0; i < images.length; ++i) {
			images[i] = GameConstants.getUiImage(imageNames[i]);
		}
		int index = 0;
		final int top = 10;
		int tick = 0;
		final int gap = 5;
		while (!done) {
			drawFade(graphics, 0);
			final String[] lines = SmsBilling.splitLines(texts[index], '|', 180);
			++tick;
			// The text box starts 5 px below the image and leaves 21 px at the bottom, where the
			// skip label is drawn.
			final boolean finished = drawScrollList(graphics, tick, lines, 30, images[index].getHeight() + top + gap,
					240, 320 - (top + images[index].getHeight() + gap) - 16 - 5, 0, 5411487);
			final int imageX = (240 - images[index].getWidth()) / 2;
			RotatingImageDrawer.drawSlideTransition(graphics, images[index], tick, imageX, 10, 0);
			if (tick > 30) {
				Renderer.resetClip(graphics);
				drawSkipLabel(graphics);
				Renderer.pollInput();
				if (Renderer.isConfirm()) {
					return;
				}
				if (Renderer.isBack()) {
					return;
				}
				Renderer.clearInput();
			}
			if (finished) {
				// tick restarts for each card, so the 30-tick wait before skipping applies to
				// every card.
				tick = 0;
				++index;
				if (index >= images.length) {
					done = true;
				}
			}
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/**
	 * Draws one frame of the loading screen and returns after a 50 ms sleep, so a loader calls it
	 * repeatedly. progress goes to drawStatBars at the loading scale, where a progress of 50 shows
	 * the gradient unshifted.
	 */
	public static void showLoadingScreen(final int progress) {
		final Graphics graphics = GameConstants.graphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (MenuScreens.loadingBar == null) {
			MenuScreens.loadingBar = new Sprite("loading", 0, true, 1);
		}
		MenuScreens.loadingBar.posX = 120;
		MenuScreens.loadingBar.posY = 160;
		MenuScreens.loadingBar.draw(graphics, 0, 0);
		MenuScreens.loadingBar.advanceFrame();
		drawStatBars(GameConstants.graphics, progress, true);
		graphics.setColor(13750698);
		MenuScreens.renderer.drawText(graphics, GameMessages.tips[GameConstants.tipIndex],
				120, 64, Graphics.HCENTER | Graphics.VCENTER);
		MenuScreens.renderer.flush();
		GameConstants.sleep(50L);
	}

	/**
	 * Blocks until an answer: confirm or tap 1 returns true, and back or tap 2 returns false. Both
	 * tests run every frame and the confirm test comes second, so when both arrive in the same
	 * frame the answer is true.
	 */
	private static boolean waitForConfirm(final boolean flag) {
		boolean result = false;
		boolean done = false;
		Renderer.resetInput();
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isBack() || Renderer.isTapped(2)) {
				done = true;
				result = false;
			}
			if (Renderer.isConfirm() || Renderer.isTapped(1)) {
				done = true;
				result = true;
			}
			Renderer.clearInput();
			GameConstants.nextFrame();
		}
		return result;
	}

	/**
	 * Runs the count picker for buying or selling one item and applies the trade to
	 * GameConstants.inventory. mode sets the direction and the store: 0 sells equipment, 1 sells
	 * an item, 2 and 4 buy equipment, and 3 and 5 buy items. Mode 5 sends its popups over the
	 * battle screen. Returns true when a trade went through, and false on back, when there is no
	 * room to buy, or when money is short.
	 */
	private static boolean showTradeDialog(final Graphics graphics, final int mode,
			final Item item) {
		final Inventory inventory = GameConstants.inventory;
		boolean selling = false;
		if (mode == 0 || mode == 1) {
			selling = true;
		}
		int kind = 1;
		if (mode == 2 || mode == 0 || mode == 4) {
			kind = 0;
		}
		final String title = ((selling ? "出售" : "购买") + item.name);
		// Buying divides the list price by discountLevel, so price 100 at level 2 costs 50 each.
		// Selling uses the item's sell price.
		final int unitPrice = selling ? item.sellPrice : (item.price / GameConstants.discountLevel);
		// maxTradeCount bounds the picker to 1..maxCount. When buying, a result of 0 or less means
		// no room, and the dialog ends before it opens.
		int maxCount = inventory.maxTradeCount(item.id, kind, selling);
		if (!selling && maxCount <= 0) {
			showPopup(graphics, "已经最大数量", 10, (mode == 5) ? 3 : 2);
			return false;
		}
		int count = 1;
		final int money = inventory.money;
		// Glyph arrays are rebuilt only when count changes. Price and money stay fixed while the
		// dialog is open, because money changes only on confirm, which ends the loop.
		final byte[] priceGlyphs = toGlyphIndices(String.valueOf(unitPrice));
		byte[] countGlyphs = toGlyphIndices("" + count + "/" + maxCount);
		byte[] totalGlyphs = toGlyphIndices(String.valueOf(unitPrice * count));
		final byte[] moneyGlyphs = toGlyphIndices(String.valueOf(money));
		boolean result = false;
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			// Key mask 1 or tap 19 lowers the count and key mask 16 or tap 20 raises it, clamped
			// to 1..maxCount. Example: maxCount 5 at unit price 50 shows 1/5 and total 50; two
			// raises give 3/5 and 150.
			if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (count > 1) {
					--count;
					countGlyphs = toGlyphIndices("" + count + '/' + maxCount);
					totalGlyphs = toGlyphIndices("" + unitPrice * count);
				}
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (count < maxCount) {
					++count;
					countGlyphs = toGlyphIndices("" + count + '/' + maxCount);
					totalGlyphs = toGlyphIndices("" + unitPrice * count);
				}
			}
			else if (Renderer.isConfirm() || Renderer.isTapped(23) || Renderer.isTapped(1)) {
				// Selling credits the money first, then removes the stock from the store that kind
				// selects, equipment or items.
				if (selling) {
					inventory.money += unitPrice * count;
					if (kind == 0) {
						inventory.removeEquipment(item.id, count);
					}
					else {
						inventory.removeItem(item.id, count);
					}
				}
				else {
					if (inventory.money < unitPrice * count) {
						showPopup(graphics, "金钱不足!", 10, (mode == 5) ? 3 : 2);
						if (inventory.money < unitPrice * count) {
							return false;
						}
					}
					// Stock is added before the price is deducted; both happen only after the
					// money check has passed.
					if (kind == 0) {
						inventory.addEquipment(item.id, count);
					}
					else {
						inventory.addItem(item.id, count);
					}
					inventory.money -= unitPrice * count;
					maxCount = inventory.maxTradeCount(item.id, kind, selling);
					showPopup(graphics, "交易成功!", 10, (mode == 5) ? 3 : 0);
				}
				result = true;
				done = true;
			}
			else if (Renderer.isBack() || Renderer.isTapped(24) || Renderer.isTapped(2)) {
				result = false;
				done = true;
			}
			Renderer.clearInput();
			// Four stacked 118x26 frames make up the dialog. The title sits in the first frame,
			// and the count and price, total, and money rows sit in the next three at 26 px steps.
			for (int i = 0; i < 4; ++i) {
				drawButtonFrame(graphics, 61, 100 + 26 * i, 118, 26, 924987);
			}
			graphics.setColor(MenuScreens.highlightColor);
			MenuScreens.renderer.drawText(graphics, title, 120, 112, Graphics.HCENTER | Graphics.VCENTER);
			int top = 87;
			top += 10;
			final int labelX = 30;
			final int labelOffset = 1;
			drawGlyphString(graphics, 1, 0, countGlyphs, 95, top + 37, 2);
			drawGlyphString(graphics, 1, 0, priceGlyphs, 145, top + 37, 2);
			graphics.setColor(MenuScreens.highlightColor);
			MenuScreens.renderer.drawText(graphics, "总价:", 40 + labelX, top + 52 + 13 + labelOffset, Graphics.LEFT | Graphics.VCENTER);
			drawGlyphString(graphics, 1, 0, totalGlyphs, 150, top + 37 + 26, 1);
			graphics.setColor(MenuScreens.highlightColor);
			MenuScreens.renderer.drawText(graphics, "金钱:", 40 + labelX, top + 78 + 13 + labelOffset, Graphics.LEFT | Graphics.VCENTER);
			drawGlyphString(graphics, 1, 0, moneyGlyphs, 150, top + 37 + 52, 1);
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return result;
	}

	private static void drawMessageBox(final Graphics graphics, final String s,
			final boolean centered) {
		final int lineStep = 22;
		drawButtonFrame(graphics, 44, 91, 152, 146, 924987);
		if (s != null) {
			graphics.setColor(MenuScreens.whiteColor);
			final String[] lines = SmsBilling.splitLines(s, '|', 135);
			for (int i = 0; i < lines.length; ++i) {
				if (centered) {
					MenuScreens.renderer.drawText(graphics, lines[i], 120, 107 + i * lineStep, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					MenuScreens.renderer.drawText(graphics, lines[i], 50, 107 + i * lineStep, Graphics.LEFT | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Shows s in the message box with yes and no arrows, then blocks in waitForConfirm. The screen
	 * is flushed once, so the box stays as drawn while it waits.
	 */
	public static boolean confirmMessage(final Graphics graphics, final String s) {
		drawMessageBox(graphics, s, true);
		drawArrowPair(graphics, 42, 91, 156, 146, 0, 1);
		MenuScreens.renderer.flush();
		return waitForConfirm(false);
	}

	public static void showScrollableText(final Graphics graphics, final String title,
			final String text, final boolean flag) {
		final int lineStep = 24;
		final String[] lines = SmsBilling.splitLines(text, '|', 160);
		if (lines.length <= 0) {
			return;
		}
		final int min = Math.min(4, lines.length);
		final int height = min * lineStep + 40;
		final int top = (320 - height >> 1);
		int scroll = 0;
		boolean done = false;
		while (!done) {
			drawButtonFrame(graphics, 40, top - 4, 160, height + 8, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			if (title != null && title.length() > 0) {
				MenuScreens.renderer.drawText(graphics, title, 120, top + 6, Graphics.HCENTER | Graphics.TOP);
			}
			for (int i = 0; i < min; ++i) {
				MenuScreens.renderer.drawText(graphics, lines[scroll + i], 120, top + lineStep * i + 40, Graphics.HCENTER | Graphics.VCENTER);
			}
			MenuScreens.renderer.flush();
			Renderer.pollInput();
			if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (scroll > 0) {
					--scroll;
				}
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (scroll + min < lines.length) {
					++scroll;
				}
			}
			else if (Renderer.isConfirm() || Renderer.isBack() || Renderer.isTapped(23) || Renderer.isTapped(24)) {
				done = true;
			}
			Renderer.clearInput();
			GameConstants.nextFrame();
		}
	}

	/**
	 * Blocks on a vertical menu with up to four visible options and returns the chosen index, or
	 * -1 when cancelled. allowCancel gates only the back key; taps 2 and 24 cancel even when it is
	 * false. The box is rows * 20 tall plus 60 with a title or 18 without, and without a title the
	 * rows move up 25 px. Example: three untitled options give a 78 px box at top 121 and rows at
	 * y 136, 156 and 176.
	 */
	public static int showChoiceMenu(final Graphics graphics, final String title,
			final String[] options, final boolean allowCancel, final boolean flag) {
		final int rowStep = 20;
		final int min = Math.min(4, options.length);
		final int height = min * rowStep
				+ ((title != null && title.length() > 0) ? 60 : 18);
		final int x = 45;
		final int top = 320 - height >> 1;
		final int textTop = (title != null && title.length() > 0) ? top : (top - 25);
		int selected = 0;
		int scroll = 0;
		final int listOffset = 40;
		boolean done = false;
		while (!done) {
			// Input is handled before drawing, so each frame shows the state after this frame's
			// key.
			Renderer.pollInput();
			if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				// Moving above the first visible row pulls the window up one row, and moving below
				// the last pulls it down, so the selection always stays on screen.
				if (selected > 0 && --selected < scroll) {
					--scroll;
				}
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (selected < options.length - 1) {
					++selected;
					if (selected >= scroll + min) {
						++scroll;
					}
				}
			}
			else if (Renderer.isConfirm() || Renderer.isTapped(1) || Renderer.isTapped(23)) {
				done = true;
			}
			else if ((allowCancel && Renderer.isBack()) || Renderer.isTapped(2) || Renderer.isTapped(24)) {
				return -1;
			}
			drawButtonFrame(graphics, x, top, 150, height, 924987);
			if (title != null && title.length() > 0) {
				graphics.setColor(MenuScreens.highlightColor);
				MenuScreens.renderer.drawText(graphics, title, 120, textTop + 10, Graphics.HCENTER | Graphics.TOP);
			}
			for (int i = 0; i < min; ++i) {
				final int row = i + scroll;
				if (selected == row) {
					graphics.setColor(MenuScreens.highlightColor);
					MenuScreens.renderer.drawText(graphics, options[row], 120, textTop + rowStep * i + listOffset, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					graphics.setColor(MenuScreens.normalColor);
					MenuScreens.renderer.drawText(graphics, options[row], 120, textTop + rowStep * i + listOffset, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return selected;
	}

	/**
	 * Equipment picker for one slot. Row 0 is a fixed unequip entry and row k shows items[k - 1],
	 * so the result is 0 to unequip, k to equip items[k - 1], or -1 when cancelled with
	 * allowCancel. Below the list, one box shows stat values for the highlighted item and another
	 * shows its description, scrolling as a marquee when too wide. Only keys are read here, not
	 * taps.
	 */
	public static int showItemMenu(final Graphics graphics, final String title,
			final Item[] items, final PlayerUnit member, final boolean allowCancel, final int x,
			final int y, final int width, final int height) {
		final String[] labels = new String[items.length + 1];
		labels[0] = "卸掉装备";
		for (int i = 0; i < items.length; ++i) {
			labels[i + 1] = items[i].name;
		}
		final int rowStep = 20;
		final int min = Math.min(4, labels.length);
		final int textTop = (title != null && title.length() > 0) ? y : (y - 25);
		int selected = 0;
		int scroll = 0;
		boolean done = false;
		int marquee = 0;
		final int statWidth = 60;
		final int statX = x;
		final int descX = statX + statWidth;
		// The two info boxes hang below the list and together span x to 240 - x. For x = 40, the
		// stat box covers 40..100 and the description box 100..200.
		final int infoY = y + height;
		final int descWidth = 240 - 2 * statX - statWidth;
		final int infoHeight = 32;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isPressed(1)) {
				if (selected > 0 && --selected < scroll) {
					--scroll;
				}
				marquee = 0;
			}
			else if (Renderer.isPressed(16)) {
				if (selected < labels.length - 1) {
					++selected;
					if (selected >= scroll + min) {
						++scroll;
					}
				}
				marquee = 0;
			}
			else if (Renderer.isConfirm()) {
				done = true;
			}
			else if (allowCancel && Renderer.isBack()) {
				return -1;
			}
			drawButtonFrame(graphics, x, y, width, height, 924987);
			drawButtonFrame(graphics, statX, infoY, statWidth, infoHeight, 924987);
			drawButtonFrame(graphics, descX, infoY, descWidth, infoHeight, 924987);
			if (items.length != 0 && selected > 0) {
				// Of the values diffStats returns, only entries 1 and 4 are shown, each beside the
				// top or bottom half of the u_23 icon image. A zero value draws nothing.
				final int[] diff = member.diffStats(items[selected - 1]);
				final int valueX = statX + statWidth / 2 - 2;
				final String description = items[selected - 1].description;
				final Image icons = GameConstants.getUiImage("/u_23.png");
				if (diff[1] != 0) {
					// Positive values use font 1 with a '+' prefix and negative ones use font 0;
					// String.valueOf already supplies the '-' sign.
					drawGlyphString(graphics, (diff[1] > 0) ? 1 : 0, 1, toGlyphIndices(((diff[1] > 0) ? "+" : "")
							+ String.valueOf(diff[1])), valueX, infoY + 4, 0);
					MenuScreens.renderer.drawRegion(icons, 0, 0, icons.getWidth(),
							icons.getHeight() / 2, Renderer.transform(false, false), statX + 10, infoY + 3, 0);
				}
				if (diff[4] != 0) {
					drawGlyphString(graphics, (diff[4] > 0) ? 1 : 0, 1, toGlyphIndices(((diff[4] > 0) ? "+" : "")
							+ String.valueOf(diff[4])), valueX, infoY + 18, 0);
					MenuScreens.renderer.drawRegion(icons, 0,
							icons.getHeight() / 2, icons.getWidth(), icons.getHeight() / 2, Renderer.transform(false, false),
							statX + 10, infoY + 16, 0);
				}
				graphics.setColor(MenuScreens.highlightColor);
				if (description != null) {
					final int centerX = descX + descWidth / 2;
					final int centerY = infoY + infoHeight / 2;
					// Width is estimated as the character count times the width of one full-width
					// glyph, rather than measured.
					final int textWidth = description.length() * Renderer.font.charWidth('单');
					// The marquee moves 2 px per frame and restarts once it has moved past the
					// text and box widths combined. Text narrower than the box is centred instead.
					if (marquee > textWidth + descWidth) {
						marquee = 0;
					}
					if (textWidth < descWidth) {
						Renderer.clip(graphics, descX + 4, infoY, descWidth - 8, infoHeight);
						MenuScreens.renderer.drawText(graphics, description, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
						Renderer.resetClip(graphics);
					}
					else {
						marquee += 2;
						Renderer.clip(graphics, descX + 4, infoY, descWidth - 8, infoHeight);
						MenuScreens.renderer.drawText(graphics, description, centerX - marquee, centerY, Graphics.LEFT | Graphics.VCENTER);
						Renderer.resetClip(graphics);
					}
				}
			}
			if (title != null && title.length() > 0) {
				SmsBilling.drawOutlinedString(graphics, title, x + width / 2, textTop + 10, MenuScreens.highlightColor, MenuScreens.normalColor, Graphics.HCENTER | Graphics.TOP);
			}
			for (int i = 0; i < min; ++i) {
				final int row = i + scroll;
				if (selected == row) {
					graphics.setColor(MenuScreens.highlightColor);
					MenuScreens.renderer.drawText(graphics, labels[row], x + width / 2, textTop + rowStep * i + 40, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					graphics.setColor(MenuScreens.normalColor);
					MenuScreens.renderer.drawText(graphics, labels[row], x + width / 2, textTop + rowStep * i + 40, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return selected;
	}

	/**
	 * Shows a message box for duration frames, or until confirm when duration is negative.
	 * background 1 repaints the map, and 3 repaints the battle screen when a battle background is
	 * loaded; other values draw over the current screen. The box grows in over three frames first.
	 * With a positive duration, confirm closes it only after more than five frames. Duration 0
	 * shows only the growing animation.
	 */
	public static void showPopup(final Graphics graphics, final String text, final int duration, final int background) {
		if (text == null || text.length() == 0) {
			return;
		}
		final int lineStep = 16;
		final int minTicks = 5;
		final int boxWidth = 176;
		final int boxX = 32;
		final String[] lines = SmsBilling.splitLines(text, '|', 140);
		final int length = lines.length;
		final int height = 10 + length * lineStep;
		// The box sits two fifths of the way down the free space. Two lines give height 42 and top
		// 111.
		final int top = (320 - height) * 2 / 5;
		int shown = 0;
		if (background == 1) {
			GameConstants.world.paint(graphics);
		}
		else if (background == 3 && MenuScreens.backgroundImage != null) {
			paintBattleFrames(1);
		}
		// grow the box in three steps before showing the text
		for (int i = 1; i < 4; ++i) {
			// Steps 1 to 3 draw boxes 44, 88 and 132 px wide at a quarter, half and three quarters
			// of the final height, all placed by the same two-fifths rule.
			drawButtonFrame(graphics, (240 - 44 * i) / 2, (320 - height / 4 * i) * 2 / 5, 44 * i, height / 4 * i,
					924987);
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		// shown counts the frames drawn. With duration 10 the loop runs 10 frames; a negative
		// duration never ends on the count.
		while (shown++ < duration || duration < 0) {
			drawButtonFrame(graphics, boxX, top, boxWidth, height, 924987);
			for (int j = 0; j < lines.length; ++j) {
				graphics.setColor(MenuScreens.highlightColor);
				// A single line is centred in the box; multiple lines start 10 px down and are 16
				// px apart.
				MenuScreens.renderer.drawText(
						graphics,
						lines[j],
						120,
						top
								+ ((lines.length == 1) ? (height / 2)
										: (10 + j * lineStep)), Graphics.HCENTER | Graphics.VCENTER);
			}
			Renderer.pollInput();
			if (Renderer.isConfirm() && (duration <= 0 || shown > minTicks)) {
				break;
			}
			Renderer.clearInput();
			GameConstants.nextFrame();
			MenuScreens.renderer.flush();
		}
	}

	/**
	 * Types text into a framed box one character at a time, 80 ms apart. It can add a name tab
	 * above the box's right end and a speaker sprite animated at the bottom left between
	 * characters. wrapX and wrapY track the room left. When a page is full it waits for a key or
	 * delayMs (speed * 80 ms), redraws the box and continues. Confirm makes the rest of the
	 * current page appear at once; the next page types normally again.
	 */
	public static void showTypewriter(final Graphics graphics, final String title, final String text,
			final int speed, final int x, final int y, final int width,
			final int height, final boolean flag, final Sprite speaker) {
		if (text == null || text.length() == 0) {
			return;
		}
		// A box too small for one line, or narrower than the first character, makes the method
		// return without drawing.
		if (height < graphics.getFont().getHeight()) {
			return;
		}
		if (width < graphics.getFont().charWidth(text.charAt(0))) {
			return;
		}
		MenuScreens.delayMs = speed * 80;
		drawButtonFrame(graphics, x, y, width, height, 924987);
		final int lineHeight = 16;
		if (title != null && title.length() > 0) {
			drawButtonFrame(graphics, x + width - 86, y - 28, 86, 28, 924987);
			graphics.setColor(MenuScreens.whiteColor);
			MenuScreens.renderer.drawText(graphics, title, x + width - 43, y - 14, Graphics.HCENTER | Graphics.VCENTER);
		}
		// 12 px of padding is taken on each axis; the pen starts 8 px in and 6 px down.
		MenuScreens.wrapX = width - 12;
		MenuScreens.wrapY = height - 12;
		int penX = x + 6 + 2;
		int penY = y + 6;
		boolean skip = false;
		for (int i = 0; i < text.length(); ++i) {
			Renderer.pollInput();
			if (Renderer.isConfirm()) {
				skip = true;
			}
			final int charWidth = graphics.getFont().charWidth(
					text.charAt(i));
			final int consumed = parseColorCode(text, 0, charWidth,
					lineHeight, i);
			if (consumed != 0) {
				i += consumed - 1;
			}
			else {
				// A character that does not fit on the line moves the pen down 18 px and takes 18
				// px off the page room. Example: a box 80 px high starts at wrapY 68, which drops
				// to 50, 32 and then 14; 14 is at or below 16 and forces a page break, so three
				// lines fit per page.
				if (MenuScreens.wrapX < charWidth) {
					MenuScreens.wrapY -= lineHeight + 2;
					MenuScreens.wrapX = width - 12;
					penX = x + 6 + 2;
					penY += 18;
				}
				// The page check runs after the wrap, so the character that overflowed becomes the
				// first character of the new page.
				if (MenuScreens.wrapY <= lineHeight) {
					skip = false;
					MenuScreens.renderer.flush();
					GameConstants.waitKeyTimeout(MenuScreens.delayMs, 12544);
					drawButtonFrame(graphics, x, y, width, height, 924987);
					graphics.setColor(MenuScreens.whiteColor);
					MenuScreens.wrapY = height - 12;
					MenuScreens.wrapX = width - 12;
					penX = x + 6 + 2;
					penY = y + 6;
				}
				if (!skip) {
					// This body runs once per character; with a speaker it also advances the
					// speaker's animation by one frame.
					for (int j = 1; j > 0; --j) {
						if (speaker != null) {
							speaker.animation.draw(GameConstants.graphics, 0, 267, false, false,
									speaker.frameIndex);
							speaker.advanceFrame();
							GameConstants.nextFrame();
						}
						graphics.setColor(MenuScreens.textColor);
						graphics.drawChar(text.charAt(i), penX, penY, 0);
						MenuScreens.renderer.flush();
					}
					GameConstants.sleep(80L);
				}
				else {
					graphics.setColor(MenuScreens.textColor);
					graphics.drawChar(text.charAt(i), penX, penY, 0);
				}
				// Advances 2 px past the glyph so characters keep a fixed gap, and charges the
				// same amount to the line room.
				penX += charWidth + 2;
				MenuScreens.wrapX -= charWidth + 2;
			}
		}
		MenuScreens.renderer.flush();
		GameConstants.waitKeyTimeout(MenuScreens.delayMs, 12544);
	}

	/**
	 * Reveals text in fixed charWidth x charHeight cells over a Backdrop, in rows (direction 0) or
	 * in columns (direction 1). Each character is drawn outlined in two fixed colours through
	 * SmsBilling.drawOutlinedString and revealed through a widening clip. When the window is full
	 * it waits for a key, repaints backdrop and starts again at the first cell. Confirm skips the
	 * reveal until the next page.
	 */
	public static void showTypedWindow(final Backdrop backdrop, final Graphics graphics,
			final String text, final int speed, final int direction, final int x, final int y, final int width,
			final int height, final int charWidth, final int charHeight) {
		if (text == null) {
			return;
		}
		if (height < graphics.getFont().getHeight()) {
			return;
		}
		if (width < graphics.getFont().charWidth(text.charAt(0))) {
			return;
		}
		MenuScreens.wrapX = width;
		MenuScreens.wrapY = height;
		int penX = x;
		int penY = y;
		if (direction == 1) {
			// Vertical text starts in the rightmost cell column.
			penX = x + width - charWidth;
		}
		boolean skip = false;
		for (int i = 0; i < text.length(); ++i) {
			final int consumed = parseColorCode(text, direction, charWidth, charHeight, i);
			if (consumed != 0) {
				i += consumed - 1;
			}
			else {
				if (direction == 0) {
					// In rows the line room runs out first. Example: width 100 with 16 px cells
					// fits six characters, since wrapX goes 100, 84, ..., 4 and 4 < 16 forces the
					// wrap.
					if (MenuScreens.wrapX < charWidth) {
						MenuScreens.wrapY -= charHeight;
						MenuScreens.wrapX = width;
						penX = x;
						penY += charHeight;
					}
					if (MenuScreens.wrapY < charHeight) {
						skip = false;
						MenuScreens.renderer.flush();
						GameConstants.waitKey();
						backdrop.paint(graphics);
						MenuScreens.wrapY = height;
						MenuScreens.wrapX = width;
						penX = x;
						penY = y;
					}
				}
				else {
					// vertical text runs in columns from right to left
					if (MenuScreens.wrapY < charHeight) {
						MenuScreens.wrapX -= charWidth;
						MenuScreens.wrapY = height;
						penY = y;
						penX -= charWidth;
					}
					if (MenuScreens.wrapX < charWidth) {
						skip = false;
						MenuScreens.renderer.flush();
						GameConstants.waitKey();
						backdrop.paint(graphics);
						MenuScreens.wrapY = height;
						MenuScreens.wrapX = width;
						penX = x + width - charWidth;
						penY = y;
					}
				}
				Renderer.pollInput();
				if (Renderer.isConfirm()) {
					skip = true;
				}
				Renderer.clearInput();
				final int glowColor = 16765952;
				final int shadeColor = 9712389;
				if (!skip) {
					for (int j = 3; j > 0; --j) {
						// The clip widens from a third to a half to the whole cell plus a 1 px
						// border, so a 16 px cell is shown 6, 9 and then 18 px wide.
						Renderer.clip(graphics, penX - 1, penY - 1, (charWidth + 2) / j,
								(charHeight + 2) / j);
						SmsBilling.drawOutlinedString(graphics, text.substring(i, i + 1), penX, penY, shadeColor, glowColor, 0);
						Renderer.resetClip(graphics);
						MenuScreens.renderer.flush();
					}
					GameConstants.sleep(100L);
				}
				else {
					SmsBilling.drawOutlinedString(graphics, text.substring(i, i + 1), penX, penY, shadeColor, glowColor, 0);
				}
				// Only the axis being written advances; the other axis changes only on a wrap.
				if (direction == 0) {
					penX += charWidth;
					MenuScreens.wrapX -= charWidth;
				}
				else {
					penY += charHeight;
					MenuScreens.wrapY -= charHeight;
				}
			}
		}
		// After the last character a skip label appears and the method waits for a key, so the
		// text stays on screen until dismissed.
		drawSkipLabel(graphics);
		MenuScreens.renderer.flush();
		GameConstants.waitKey();
	}

	/**
	 * Full-screen text reader. Text is split at '|' and 215 px, and as many lines as fit in 288 px
	 * are shown from top. Key masks 1 and 16 scroll one line per frame, stopping when the last
	 * line is on screen, and only the back key leaves. Example: with 18 px lines, 16 lines show at
	 * a time.
	 */
	public static void showLongText(final Graphics graphics, final String text, final boolean centered) {
		graphics.setFont(Renderer.font);
		final String[] lines = SmsBilling.splitLines(text, '|', 215);
		final int pageLines = 288 / Renderer.lineHeight;
		int top = 0;
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			drawButtonFrame(graphics, 0, 0, 240, 320, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			for (int i = 0; i < pageLines && top + i < lines.length; ++i) {
				if (centered) {
					MenuScreens.renderer.drawText(graphics, lines[top + i], 240 / 2, 10 + i * Renderer.lineHeight, Graphics.HCENTER);
				}
				else {
					MenuScreens.renderer.drawText(graphics, lines[top + i], 7, 10 + i * Renderer.lineHeight, 0);
				}
			}
			drawSideArrows(graphics, 0, 0, 240, 320, false, true);
			// The down test is joined to the back test by else, so in a frame where that key is
			// pressed back is not checked.
			if (Renderer.isPressed(1) && top > 0) {
				--top;
			}
			if (Renderer.isPressed(16)) {
				if (top + pageLines < lines.length) {
					++top;
				}
			}
			else if (Renderer.isBack()) {
				done = true;
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.sleep(60L);
		}
	}

	/**
	 * Places the in-map panel at 32, 56 and derives the other offsets from it: innerY 92, listY
	 * 92, footerY 148, innerX 40 and innerWidth 160. It must run before showTitleScreen, which
	 * indexes menuOrder, and before the panel screens, which otherwise draw at the origin.
	 */
	public static void initLayout() {
		MenuScreens.panelX = 32;
		MenuScreens.panelY = 56;
		MenuScreens.innerY = MenuScreens.panelY + 36;
		MenuScreens.listY = 208 - MenuScreens.innerY - 80 + MenuScreens.panelY;
		MenuScreens.footerY = 208 - MenuScreens.innerY - 24 + MenuScreens.panelY;
		MenuScreens.innerX = MenuScreens.panelX + 8;
		MenuScreens.innerWidth = 240 - MenuScreens.innerX * 2;
		// Title-screen positions in display order. Each value is both a label row in the logo_3
		// image and an action number in showTitleScreen.
		MenuScreens.menuOrder = new byte[] { 0, 1, 3, 2, 6, 4, 5 };
	}

	/**
	 * Shows the description for paid unlock index with a notice built from the price code. Select
	 * sends a message through SmsBilling.sendSms, and each success is counted and followed by
	 * saveGame(2). Once sentCount reaches requiredCount, the reward is granted and saved and the
	 * method returns true. A failed send shows a failure popup and stays; back shows it and
	 * returns false.
	 */
	public static boolean showInfoPage(final Graphics graphics, final int index,
			final String prefix, final String code) {
		boolean done = false;
		// sentCount starts from carriedCount. For example, with two messages required and one
		// carried, one more successful send completes the unlock.
		SmsBilling.sentCount = 0;
		SmsBilling.requiredCount = SmsBilling.smsCountFor(Integer.parseInt(code));
		SmsBilling.sentCount += SmsBilling.carriedCount;
		final int pageLines = 290 / Renderer.lineHeight;
		int scroll = 0;
		final boolean centered = false;
		while (!done) {
			final StringBuffer buffer = new StringBuffer();
			if (prefix != null) {
				buffer.append(prefix);
			}
			buffer.append(GameMessages.rewardDescriptions[index]);
			buffer.append(GameMessages.buildSmsNotice(code));
			final String[] lines = SmsBilling.splitLines(buffer.toString(), '|', 195);
			drawButtonFrame(graphics, 0, 0, 240, 320, 924987);
			drawDialogBox(graphics, true, false);
			graphics.setColor(MenuScreens.textColor);
			// Text shorter than a page is centred vertically in whole lines; longer text shows one
			// page and scrolls a line at a time.
			if (lines.length < pageLines) {
				final int top = 15 + (pageLines - lines.length) / 2 * Renderer.lineHeight;
				for (int i = 0; i < lines.length; ++i) {
					if (centered) {
						if (lines[i].endsWith("#0xff0000")) {
							graphics.setColor(16711680);
						}
						MenuScreens.renderer.drawText(graphics, lines[i], 120, top
								+ i * Renderer.lineHeight, Graphics.HCENTER | Graphics.TOP);
					}
					else {
						MenuScreens.renderer.drawText(graphics, lines[i], 18, top + i
								* Renderer.lineHeight, 0);
					}
				}
			}
			else {
				final int top = 15;
				for (int j = 0; j < pageLines; ++j) {
					if (centered) {
						MenuScreens.renderer.drawText(graphics, lines[scroll + j], 120, top
								+ j * Renderer.lineHeight, Graphics.HCENTER | Graphics.TOP);
					}
					else {
						MenuScreens.renderer.drawText(graphics, lines[scroll + j], 18, top
								+ j * Renderer.lineHeight, 0);
					}
				}
				if (scroll > 0 && Renderer.isPressed(1)) {
					--scroll;
				}
				if (scroll < lines.length - pageLines && Renderer.isPressed(16)) {
					++scroll;
				}
			}
			Renderer.pollInput();
			if (Renderer.isSelect()) {
				if (SmsBilling.sendSms(index)) {
					++SmsBilling.sentCount;
					if (SmsBilling.sentCount >= SmsBilling.requiredCount) {
						// Only the part of carriedCount beyond one full price is kept.
						SmsBilling.carriedCount %= SmsBilling.smsCountFor(Integer.parseInt(code));
						GameConstants.grantReward(index);
						showPopup(graphics, GameMessages.achievementMessages[index], -1, 2);
						GameConstants.saveGame(2);
						return true;
					}
					GameConstants.saveGame(2);
				}
				else {
					showPopup(graphics, "开启失败", -1, 2);
				}
			}
			else if (Renderer.isBack()) {
				showPopup(graphics, "开启失败", -1, 2);
				return false;
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return false;
	}

	/**
	 * Title-screen loop. Each frame draws the background, snow and the current label from the
	 * stacked logo_3 image between two animated arrows. The selection wraps at both ends, and
	 * confirm or a tap on the label runs that entry's action. Actions that leave done false, such
	 * as help texts, options or a load with no save, return to the menu. On leaving it ends the
	 * transition, sets game state 0 and frees image group 2.
	 */
	public static void showTitleScreen(final Graphics graphics) {
		SmsBilling.playMusic(0, true);
		int selected = 0;
		final Image menuImage = GameConstants.getUiImage("/logo_3.png");
		final int itemWidth = menuImage.getWidth();
		// logo_3 holds seven labels stacked vertically, one per menuOrder value.
		final int itemHeight = menuImage.getHeight() / 7;
		final Image background = GameConstants.getUiImage("/logo_1.png");
		final Image footer = GameConstants.getUiImage("/logo_4.png");
		final int menuY = 320 - footer.getHeight() / 4 + 2 * itemHeight;
		final int menuX = (240 - menuImage.getWidth()) / 2;
		final int leftArrowX = menuX - 10;
		final int leftArrowY = menuY + 7;
		final int rightArrowX = 240 - leftArrowX;
		final int rightArrowY = leftArrowY;
		final Sprite leftArrow = new Sprite("logo_2", 0, true, 2);
		final Sprite rightArrow = leftArrow.copy();
		leftArrow.reset(0, false, false, true, false, leftArrowX, leftArrowY);
		rightArrow.reset(1, false, false, true, false, rightArrowX, rightArrowY);
		boolean done = false;
		int tick = 0;
		final int arrowWidth = 33;
		final int arrowHeight = 14;
		Renderer.setTransition(true);
		while (!done) {
			Renderer.pollInput();
			++tick;
			// Confirm or a tap on the label acts on the current entry unless the title is still
			// sliding in; otherwise this branch only moves the selection and redraws.
			if (!Renderer.isConfirm() && !Renderer.isTapped(16) || Renderer.transitioning) {
				if (!Renderer.isBack()) {
					// Key mask 65 or tap 25 steps back and key mask 20 or tap 26 steps forward;
					// both wrap around the seven entries.
					if (Renderer.isPressed(65) || Renderer.isTapped(25)) {
						if (selected > 0) {
							--selected;
						}
						else {
							selected = MenuScreens.menuOrder.length - 1;
						}
					}
					else if (Renderer.isPressed(20) || Renderer.isTapped(26)) {
						if (selected < MenuScreens.menuOrder.length - 1) {
							++selected;
						}
						else {
							selected = 0;
						}
					}
				}
				Renderer.clearInput();
				graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				tick %= 28;
				drawSnow(graphics);
				MenuScreens.renderer.drawRegion(menuImage, 0, MenuScreens.menuOrder[selected] * itemHeight, itemWidth, itemHeight, 0, menuX, menuY, 0);
				// Touch areas 16, 25 and 26 are re-registered every frame: the label and the two
				// strips beside it.
				TouchAreas.set(16, menuX, menuY, itemWidth, itemHeight);
				leftArrow.draw(graphics, 0, 0);
				leftArrow.advanceFrame();
				rightArrow.draw(graphics, 0, 0);
				rightArrow.advanceFrame();
				TouchAreas.set(25, menuX - arrowWidth, menuY, arrowWidth, arrowHeight);
				TouchAreas.set(26, menuX + itemWidth, menuY, arrowWidth, arrowHeight);
				MenuScreens.renderer.flush();
				GameConstants.nextFrame();
			}
			else {
				switch (MenuScreens.menuOrder[selected]) {
				case 0: {
					GameConstants.startNewGame();
					done = true;
					break;
				}
				case 1: {
					// When loadGame returns false, the menu stays open behind a no-save popup.
					if (GameConstants.loadGame()) {
						done = true;
						break;
					}
					showPopup(graphics, "没有记录!", 10, 0);
					break;
				}
				case 2: {
					showLongText(graphics, SmsBilling.getText(1), true);
					break;
				}
				case 3: {
					showLongText(graphics, SmsBilling.getText(0), false);
					break;
				}
				case 4: {
					GameConstants.openOptions();
					break;
				}
				case 5: {
					// Exit asks for confirmation first, and a yes goes on to the closing screen.
					done = confirmExit(graphics);
					if (done) {
						showExitPrompt(graphics);
					}
					break;
				}
				case 6: {
					done = SmsBilling.openUrl("http://portal.example/?from=game", true);
					if (done) {
						GameConstants.quit();
					}
					break;
				}
				case 7: {
					done = SmsBilling.openLink(SmsBilling.getText(20), true);
					if (done) {
						GameConstants.quit();
					}
					break;
				}
				case 10: {
					done = SmsBilling.openLink(SmsBilling.getText(21), true);
					if (done) {
						GameConstants.quit();
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		Renderer.setTransition(false);
		GameConstants.setState(0);
		GameConstants.releaseImages(2);
	}

	/**
	 * Closing screen after a confirmed exit. Confirm quits and then opens a web address through
	 * SmsBilling.openUrl; back quits and destroys the MIDlet. It repaints every 60 ms until one of
	 * the two arrives.
	 */
	public static void showExitPrompt(final Graphics graphics) {
		boolean done = false;
		final Image image = GameConstants.getUiImage("/last.png");
		while (!done) {
			Renderer.pollInput();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(MenuScreens.whiteColor);
			final String[] lines = SmsBilling.splitLines("更多精彩游戏|尽在游戏频道|portal.example", '|', 220);
			for (int i = 0; i < lines.length; ++i) {
				graphics.drawString(lines[i], 120, 160 + 20 * i, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawString("确定", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("退出", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
			if (Renderer.isConfirm()) {
				GameConstants.quit();
				SmsBilling.openUrl("http://portal.example/?from=game", true);
				done = true;
			}
			else if (Renderer.isBack()) {
				GameConstants.quit();
				done = true;
				Midlet.instance.destroyApp(true);
			}
			Renderer.clearInput();
			GameConstants.renderer.flush();
			GameConstants.sleep(60L);
		}
	}

	/**
	 * Asks whether to exit on a black screen with soft-key labels in the bottom corners. Returns
	 * true on confirm and false on back, and blocks until one arrives.
	 */
	public static boolean confirmExit(final Graphics graphics) {
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(MenuScreens.whiteColor);
			final String[] lines = SmsBilling.splitLines("确认退出", '|', 220);
			for (int i = 0; i < lines.length; ++i) {
				graphics.drawString(lines[i], 120, 160, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawString("是", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("否", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
			if (Renderer.isConfirm()) {
				return true;
			}
			if (Renderer.isBack()) {
				return false;
			}
			Renderer.clearInput();
			GameConstants.renderer.flush();
			GameConstants.sleep(60L);
		}
		return false;
	}

	/**
	 * In-map system menu. It lists GameMessages.menuLabels over the map, and optionActions maps
	 * the row to an action: save, load, music toggle, return to title, help text, or, for actions
	 * 4 to 7, a paid unlock through showInfoPage. A completed save, load or return, any music
	 * toggle, and back close the menu; the other actions come back to it. The world is refreshed
	 * after every confirm and the party is released on exit.
	 */
	public static void drawMainMenu(final Graphics graphics, final Backdrop backdrop) {
		final int lineStep = 24;
		final int length = MenuScreens.mainMenuItems.length;
		// Five items give top 100, centring the 24 px rows on the screen.
		final int top = (320 - lineStep * length) / 2;
		int selected = 0;
		int scroll = 0;
		// visible equals the item count, so every row is drawn and the scroll arithmetic below
		// keeps scroll at 0.
		final int visible = MenuScreens.mainMenuItems.length;
		boolean done = false;
		int idle = 0;
		while (!done) {
			Renderer.pollInput();
			++idle;
			if (Renderer.isConfirm()) {
				switch (MenuScreens.optionActions[selected]) {
				case 0: {
					if (confirmMessage(graphics, "是否确定要存档?")) {
						GameConstants.saveGame(1);
						showPopup(graphics, "存盘完成!", 10, 0);
						done = true;
					}
					break;
				}
				case 1: {
					if (confirmMessage(graphics, "是否确定要读取记录?")) {
						if (GameConstants.loadGame()) {
							GameConstants.applyLoadedGame();
							done = true;
							break;
						}
						showPopup(graphics, "没有记录!", 10, 0);
					}
					break;
				}
				case 2: {
					if (SmsBilling.musicEnabled) {
						SmsBilling.musicEnabled = false;
						SmsBilling.stopMusic();
						showPopup(graphics, "已经关闭音乐!", 10, 0);
					}
					else {
						SmsBilling.musicEnabled = true;
						SmsBilling.playMusic(SmsBilling.currentMusic, true);
						showPopup(graphics, "已经打开音乐!", 10, 0);
					}
					done = true;
					break;
				}
				case 3: {
					if (confirmMessage(graphics, "是否确定回主菜单?")) {
						GameConstants.changeState(0, -1, -1, -1);
						done = true;
					}
					break;
				}
				case 4: {
					// An unlock level above 1 counts as already unlocked and only shows a popup.
					if (GameConstants.unlockLevel > 1) {
						showPopup(graphics, "已经开通", 10, 0);
						break;
					}
					showInfoPage(graphics, 0, null, SmsBilling.priceCode);
					break;
				}
				case 5: {
					showInfoPage(graphics, 1, null, SmsBilling.priceCode);
					break;
				}
				case 6: {
					if (GameConstants.discountLevel > 1) {
						showPopup(graphics, "已经开通", 10, 0);
						break;
					}
					showInfoPage(graphics, 2, null, SmsBilling.priceCode);
					break;
				}
				case 7: {
					// Once unlocked, action 7 toggles the aura on the player instead of opening
					// the unlock page again.
					if (GameConstants.shieldUnlocked) {
						if (GameConstants.shieldActive) {
							GameConstants.world.player.clearAura();
							GameConstants.shieldActive = false;
							showPopup(graphics, "阴气护体已关闭", 10, 0);
							break;
						}
						GameConstants.world.player.auraState = 8;
						GameConstants.shieldActive = true;
						showPopup(graphics, "阴气护体已打开", 10, 0);
						break;
					}
					showInfoPage(graphics, 3, null, SmsBilling.priceCode);
					break;
				}
				case 8: {
					showLongText(graphics, SmsBilling.getText(0), false);
					break;
				}
				default: {
					break;
				}
				}
				GameConstants.world.refresh();
			}
			else {
				if (Renderer.isBack() || Renderer.isTapped(2)) {
					done = true;
					continue;
				}
				if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
					idle = 0;
					if (selected > 0) {
						if (scroll >= --selected && scroll > 0) {
							--scroll;
						}
					}
					else {
						selected = MenuScreens.mainMenuItems.length - 1;
						scroll = MenuScreens.mainMenuItems.length - visible;
					}
				}
				else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
					idle = 0;
					if (selected < MenuScreens.mainMenuItems.length - 1) {
						++selected;
						if (selected > scroll + 1 && scroll < MenuScreens.mainMenuItems.length - visible) {
							++scroll;
						}
					}
					else {
						selected = 0;
						scroll = 0;
					}
				}
			}
			GameConstants.world.paint(graphics);
			drawButtonFrame(graphics, MenuScreens.panelX, MenuScreens.panelY, 240 - MenuScreens.panelX * 2, 208, 924987);
			for (int j = 0; j < visible; ++j) {
				if (scroll + j != selected) {
					graphics.setColor(MenuScreens.normalColor);
					MenuScreens.renderer.drawText(graphics, MenuScreens.mainMenuItems[scroll + j], 120, top
							+ j * lineStep, Graphics.HCENTER | Graphics.TOP);
				}
				else {
					graphics.setColor(MenuScreens.highlightColor);
					MenuScreens.renderer.drawText(graphics, MenuScreens.mainMenuItems[scroll + j], 120, top
							+ j * lineStep, Graphics.HCENTER | Graphics.TOP);
				}
			}
			drawSideArrows(graphics, 4, 4, 232, 312, true, true);
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		releaseParty();
	}

	/**
	 * Copies references to the first memberCount party members into partySlots and resets the
	 * selected member to 0. The party pages and pickPartyMember index partySlots, so this must run
	 * first and releaseParty must follow.
	 */
	private static void loadParty() {
		MenuScreens.partySlots = new PlayerUnit[GameConstants.inventory.memberCount];
		for (int i = 0; i < MenuScreens.partySlots.length; ++i) {
			MenuScreens.partySlots[i] = GameConstants.inventory.members[i];
		}
		MenuScreens.selectedIndex = 0;
	}

	public static void releaseParty() {
		SmsBilling.releaseMembers(MenuScreens.partySlots);
		MenuScreens.partySlots = null;
		GameConstants.releaseImages(2);
	}

	/**
	 * Tabbed party screen. Each pass draws the panel and tabs, then hands control to the page for
	 * selectedTab: a stat card, the skill list, the equipment slots, the equipment bag or the item
	 * bag. A page returns true to close the whole screen, or false to switch tab after setting
	 * selectedTab itself for a tab tap. A held left or right key is then turned into a one-step
	 * tab change here.
	 */
	public static void runPartyScreen(final Graphics graphics, final Backdrop backdrop) {
		loadParty();
		boolean done = false;
		Battle.pendingMenu = false;
		MenuScreens.selectedTab = 0;
		while (!done) {
			drawDialogBox(graphics, true, true);
			drawPartyTabs(graphics, MenuScreens.selectedTab);
			Renderer.pollInput();
			// Each page starts with the list cursor at the top.
			MenuScreens.cursorRow = 0;
			MenuScreens.cursorScroll = 0;
			switch (MenuScreens.selectedTab) {
			case 0: {
				done = runMenuPage(graphics);
				break;
			}
			case 1: {
				done = runPartyStatus(graphics);
				break;
			}
			case 2: {
				done = runEquipPage(graphics);
				break;
			}
			case 3: {
				done = runBagMenu(graphics);
				break;
			}
			case 4: {
				done = runUseMenu(graphics);
				break;
			}
			default: {
				break;
			}
			}
			if (Renderer.isBack() || Renderer.isTapped(2)) {
				done = true;
			}
			else if (Renderer.isHeld(64) || Renderer.isTapped(21)) {
				MenuScreens.selectedTab = SmsBilling.wrap(MenuScreens.selectedTab - 1, 0, 4);
			}
			else if (Renderer.isHeld(4) || Renderer.isTapped(22)) {
				MenuScreens.selectedTab = SmsBilling.wrap(MenuScreens.selectedTab + 1, 0, 4);
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		releaseParty();
	}

	/**
	 * Lists the selected member's skills from getSkills, four rows at a time beside the portrait,
	 * with the highlighted skill's description below as a marquee. Key mask 1024 or tap 0 (the
	 * bottom banner) switches to the previous member and resets the cursor. Tab taps 3, 5, 6 and 7
	 * jump to tabs 0, 2, 3 and 4. Returns true on back and false when leaving for another tab.
	 */
	private static boolean runPartyStatus(final Graphics graphics) {
		boolean done = false;
		MenuScreens.cursorRow = 0;
		MenuScreens.cursorScroll = 0;
		int marquee = 0;
		while (!done) {
			final PlayerUnit member = MenuScreens.partySlots[MenuScreens.selectedIndex];
			drawDialogBox(graphics, true, true);
			drawPartyTabs(graphics, 1);
			final Item[] skills = member.getSkills();
			final String[] names = new String[skills.length];
			final String[] descriptions = new String[skills.length];
			final byte[] icons = new byte[skills.length];
			for (int i = 0; i < names.length; ++i) {
				final Item skill = skills[i];
				if (skill != null) {
					// Skill icons come from classifyItem mode 2, which maps ids 0 to 11 onto icons
					// 13 to 24.
					icons[i] = classifyItem(2, skill);
					names[i] = skill.name;
					descriptions[i] = skill.description;
				}
			}
			final int portraitX = MenuScreens.panelX + 6;
			final int portraitY = MenuScreens.panelY + 38;
			final int portraitHeight = 73;
			final int frameX = portraitX - 2;
			final int frameY = portraitY + portraitHeight + 26;
			if (member != null) {
				drawPortraitSlot(graphics, member, portraitX, portraitY, 56, 73);
			}
			drawTopBar(graphics, frameX, frameY, 62, 924987);
			drawPortraitFrame(member, frameX, frameY, 62, 23);
			final int min = Math.min(names.length, 4);
			final int rowX = portraitX + 56 + 4;
			final int rowY = portraitY - 3;
			final int iconSize = 20;
			final int boxX = rowX + 20 + 1;
			final int boxY = rowY - 3;
			final int boxWidth = 85;
			final int boxHeight = 26;
			final int gap = 6;
			final int textX = boxX + boxWidth / 2;
			final int textY = boxY + boxHeight / 2;
			final int infoX = frameX;
			final int infoY = frameY + 4;
			final int infoWidth = 240 - 2 * infoX;
			final int infoHeight = 32;
			final int infoRight = infoX + infoWidth;
			final int infoCenterY = infoY + infoHeight / 2;
			for (int j = 0; j < min; ++j) {
				// Null skill entries draw no row.
				if (names[j + MenuScreens.cursorScroll] != null) {
					drawCursorIcon(graphics, rowX, rowY + j * (iconSize + gap));
					if (icons != null) {
						drawKindIcon(icons[j + MenuScreens.cursorScroll], rowX, rowY + j * (iconSize + gap));
					}
					drawButtonFrame(graphics, boxX, boxY + j * (iconSize + gap), boxWidth, boxHeight, 924987);
					if (MenuScreens.cursorRow != -1 && MenuScreens.cursorRow - MenuScreens.cursorScroll == j) {
						graphics.setColor(MenuScreens.highlightColor);
					}
					else {
						graphics.setColor(MenuScreens.normalColor);
					}
					MenuScreens.renderer.drawText(graphics, names[j + MenuScreens.cursorScroll], textX, textY + j
							* (iconSize + gap), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			drawBottomBanner(graphics);
			drawButtonFrame(graphics, infoX, infoY, infoWidth, infoHeight, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			// cursorRow indexes descriptions directly; the up and down handlers keep it within the
			// skill count.
			if (descriptions.length != 0 && descriptions[MenuScreens.cursorRow] != null) {
				final int textWidth = descriptions[MenuScreens.cursorRow].length() * Renderer.font.charWidth('单');
				if (marquee > textWidth + infoWidth) {
					marquee = 0;
				}
				if (textWidth < infoWidth) {
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoX + infoWidth / 2, infoCenterY, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoRight - marquee, infoCenterY, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			Renderer.pollInput();
			if (Renderer.isBack() || Renderer.isTapped(2)) {
				return true;
			}
			if (Renderer.isPressed(1024) || Renderer.isTapped(0)) {
				MenuScreens.selectedIndex = SmsBilling.wrap(MenuScreens.selectedIndex - 1, 0, MenuScreens.partySlots.length - 1);
				MenuScreens.cursorRow = 0;
				MenuScreens.cursorScroll = 0;
			}
			else if (Renderer.isHeld(64) || Renderer.isHeld(4) || Renderer.isTapped(21) || Renderer.isTapped(22)) {
				done = true;
			}
			else if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (MenuScreens.cursorRow > 0) {
					--MenuScreens.cursorRow;
					if (MenuScreens.cursorRow < MenuScreens.cursorScroll) {
						--MenuScreens.cursorScroll;
					}
				}
				marquee = 0;
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (MenuScreens.cursorRow > -1 && MenuScreens.cursorRow < names.length - 1) {
					++MenuScreens.cursorRow;
					if (MenuScreens.cursorRow >= MenuScreens.cursorScroll + min) {
						++MenuScreens.cursorScroll;
					}
				}
				marquee = 0;
			}
			else if (Renderer.isTapped(3)) {
				done = true;
				MenuScreens.selectedTab = 0;
			}
			else if (Renderer.isTapped(5)) {
				done = true;
				MenuScreens.selectedTab = 2;
			}
			else if (Renderer.isTapped(6)) {
				done = true;
				MenuScreens.selectedTab = 3;
			}
			else if (Renderer.isTapped(7)) {
				done = true;
				MenuScreens.selectedTab = 4;
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return false;
	}

	/**
	 * Draws the u_11 cursor cell that every list row starts with.
	 */
	private static void drawCursorIcon(final Graphics graphics, final int x, final int y) {
		graphics.drawImage(GameConstants.getUiImage("/u_11.png"), x, y, 0);
	}

	/**
	 * Stat-card tab. It redraws the selected member's card every frame and only handles
	 * navigation: member switch through key mask 1024 or tap 0, tab taps 4 to 7 for tabs 1 to 4, a
	 * held left or right to leave for runPartyScreen's tab step, and back, which returns true to
	 * close the screen.
	 */
	private static boolean runMenuPage(final Graphics graphics) {
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isBack()) {
				return true;
			}
			if (Renderer.isTapped(2)) {
				return true;
			}
			if (Renderer.isPressed(1024) || Renderer.isTapped(0)) {
				MenuScreens.selectedIndex = SmsBilling.wrap(MenuScreens.selectedIndex - 1, 0, MenuScreens.partySlots.length - 1);
			}
			else if (Renderer.isHeld(64) || Renderer.isHeld(4) || Renderer.isTapped(21) || Renderer.isTapped(22)) {
				done = true;
			}
			else if (Renderer.isTapped(4)) {
				done = true;
				MenuScreens.selectedTab = 1;
			}
			else if (Renderer.isTapped(5)) {
				done = true;
				MenuScreens.selectedTab = 2;
			}
			else if (Renderer.isTapped(6)) {
				done = true;
				MenuScreens.selectedTab = 3;
			}
			else if (Renderer.isTapped(7)) {
				done = true;
				MenuScreens.selectedTab = 4;
			}
			Renderer.clearInput();
			drawDialogBox(graphics, true, true);
			drawPartyTabs(graphics, 0);
			drawPartyCard(graphics, MenuScreens.partySlots[MenuScreens.selectedIndex]);
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return false;
	}

	/**
	 * Equipment tab. Shows the member's four slots, and confirm opens showItemMenu with what
	 * findUsable offers for the highlighted slot. Row 0 empties the slot, row k equips
	 * candidates[k - 1], and cancel changes nothing. slot moves together with cursorRow, and both
	 * stay within 0..3.
	 */
	private static boolean runEquipPage(final Graphics graphics) {
		MenuScreens.cursorRow = 0;
		MenuScreens.cursorScroll = 0;
		final String[] names = new String[4];
		final String[] descriptions = new String[4];
		final byte[] icons = new byte[4];
		int slot = 0;
		boolean done = false;
		int marquee = 0;
		while (!done) {
			final PlayerUnit member = MenuScreens.partySlots[MenuScreens.selectedIndex];
			// Slot icons follow classifyItem mode 0: slot * 2 for gender 0 and slot * 2 + 1
			// otherwise.
			if (member.gender == 0) {
				icons[0] = 0;
				icons[1] = 2;
				icons[2] = 4;
				icons[3] = 6;
			}
			else {
				icons[0] = 1;
				icons[1] = 3;
				icons[2] = 5;
				icons[3] = 7;
			}
			// Names and descriptions are rebuilt from the member every frame, so an equip change
			// shows on the next frame.
			for (int i = 0; i < names.length; ++i) {
				final Item equipped = member.getSlotItem(i);
				if (equipped != null) {
					names[i] = equipped.name;
					descriptions[i] = equipped.description;
				}
				else {
					names[i] = "无";
					descriptions[i] = "";
				}
			}
			drawDialogBox(graphics, true, true);
			drawPartyTabs(graphics, 2);
			final int portraitX = MenuScreens.panelX + 6;
			final int portraitY = MenuScreens.panelY + 38;
			final int portraitHeight = 73;
			final int frameX = portraitX - 2;
			final int frameY = portraitY + portraitHeight + 26;
			if (member != null) {
				drawPortraitSlot(graphics, member, portraitX, portraitY, 56, 73);
			}
			drawTopBar(graphics, frameX, frameY, 62, 924987);
			drawPortraitFrame(member, frameX, frameY, 62, 23);
			final int rowX = portraitX + 56 + 4;
			final int rowY = portraitY - 3;
			final int iconSize = 20;
			final int boxX = rowX + 20 + 1;
			final int boxY = rowY - 3;
			final int boxWidth = 85;
			final int boxHeight = 26;
			final int gap = 6;
			final int textX = boxX + boxWidth / 2;
			final int textY = boxY + boxHeight / 2;
			final int infoX = frameX;
			final int infoY = frameY + 4;
			final int infoWidth = 240 - 2 * infoX;
			final int infoHeight = 32;
			final int infoRight = infoX + infoWidth;
			final int infoCenterY = infoY + infoHeight / 2;
			for (int j = 0; j < 4; ++j) {
				if (names[j + MenuScreens.cursorScroll] != null) {
					drawCursorIcon(graphics, rowX, rowY + j * (iconSize + gap));
					if (icons != null) {
						drawKindIcon(icons[j + MenuScreens.cursorScroll], rowX, rowY + j * (iconSize + gap));
					}
					drawButtonFrame(graphics, boxX, boxY + j * (iconSize + gap), boxWidth, boxHeight, 924987);
					if (MenuScreens.cursorRow != -1 && MenuScreens.cursorRow - MenuScreens.cursorScroll == j) {
						graphics.setColor(MenuScreens.highlightColor);
					}
					else {
						graphics.setColor(MenuScreens.normalColor);
					}
					MenuScreens.renderer.drawText(graphics, names[j + MenuScreens.cursorScroll], textX, textY + j
							* (iconSize + gap), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			drawBottomBanner(graphics);
			drawButtonFrame(graphics, infoX, infoY, infoWidth, infoHeight, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			if (descriptions.length != 0 && descriptions[MenuScreens.cursorRow] != null) {
				final int textWidth = descriptions[MenuScreens.cursorRow].length() * Renderer.font.charWidth('单');
				if (marquee > textWidth + infoWidth) {
					marquee = 0;
				}
				if (textWidth < infoWidth) {
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoX + infoWidth / 2, infoCenterY, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoRight - marquee, infoCenterY, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			Renderer.pollInput();
			if (Renderer.isBack() || Renderer.isTapped(2)) {
				return true;
			}
			if (Renderer.isConfirm() || Renderer.isTapped(1)) {
				final Item[] candidates = member.findUsable(member.getSlotItem(slot), slot);
				final String title = null;
				final int menuWidth = infoWidth;
				final int rowStep = 20;
				// Two candidates plus the unequip row give 3 * 20 + 18 = 78 px. This is placed at
				// y (320 - 78 - 32) / 2 = 105 so that showItemMenu's 32 px info boxes still fit
				// below.
				final int menuHeight = Math.min(4, candidates.length + 1) * rowStep
						+ ((title != null && title.length() > 0) ? 60 : 18);
				final int choice = showItemMenu(graphics, title, candidates, member, true, infoX,
						(320 - menuHeight - infoHeight) / 2, menuWidth, menuHeight);
				if (choice > 0) {
					member.equipSlot(slot, candidates[choice - 1]);
					names[slot] = candidates[choice - 1].name;
				}
				else if (choice == 0) {
					member.equipSlot(slot, null);
				}
			}
			else if (Renderer.isPressed(1024) || Renderer.isTapped(0)) {
				MenuScreens.selectedIndex = SmsBilling.wrap(MenuScreens.selectedIndex - 1, 0, MenuScreens.partySlots.length - 1);
				descriptions[MenuScreens.cursorRow] = null;
				MenuScreens.cursorRow = 0;
				MenuScreens.cursorScroll = 0;
				slot = 0;
			}
			else if (Renderer.isHeld(64) || Renderer.isHeld(4) || Renderer.isTapped(21) || Renderer.isTapped(22)) {
				done = true;
			}
			else if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (MenuScreens.cursorRow > 0) {
					--MenuScreens.cursorRow;
					if (MenuScreens.cursorRow < MenuScreens.cursorScroll) {
						--MenuScreens.cursorScroll;
					}
				}
				if (slot > 0) {
					--slot;
				}
				marquee = 0;
				descriptions[MenuScreens.cursorRow] = null;
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (MenuScreens.cursorRow > -1 && MenuScreens.cursorRow < names.length - 1) {
					++MenuScreens.cursorRow;
					if (MenuScreens.cursorRow >= MenuScreens.cursorScroll + 4) {
						++MenuScreens.cursorScroll;
					}
				}
				if (slot < 3) {
					++slot;
				}
				marquee = 0;
				descriptions[MenuScreens.cursorRow] = null;
			}
			else if (Renderer.isTapped(4)) {
				done = true;
				MenuScreens.selectedTab = 1;
			}
			else if (Renderer.isTapped(3)) {
				done = true;
				MenuScreens.selectedTab = 0;
			}
			else if (Renderer.isTapped(6)) {
				done = true;
				MenuScreens.selectedTab = 3;
			}
			else if (Renderer.isTapped(7)) {
				done = true;
				MenuScreens.selectedTab = 4;
			}
			Renderer.clearInput();
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return false;
	}

	/**
	 * Draws the five tabs from u_13, a sheet with two columns and five rows. The right column is
	 * drawn for every tab, then the left column over the selected one. Tab i is registered as
	 * touch area i + 3, which the party pages map back to selectedTab.
	 */
	private static void drawPartyTabs(final Graphics graphics, final int selected) {
		final Image tabs = GameConstants.getUiImage("/u_13.png");
		final int tabY = MenuScreens.panelY + 10;
		final int tabX = MenuScreens.panelX + 24;
		final int tabWidth = tabs.getWidth() / 2;
		final int tabHeight = tabs.getHeight() / 5;
		for (int i = 0; i < 5; ++i) {
			MenuScreens.renderer.drawRegion(tabs, tabWidth, i * tabHeight, tabWidth, tabHeight, Renderer.transform(false, false), tabX + i * tabWidth, tabY, 0);
			if (i == selected) {
				MenuScreens.renderer.drawRegion(tabs, 0, i * tabHeight, tabWidth, tabHeight, Renderer.transform(false, false), tabX + i * tabWidth, tabY, 0);
			}
			if (i == 0) {
				TouchAreas.set(3, tabX + i * tabWidth, tabY, tabWidth, tabHeight);
			}
			else if (i == 1) {
				TouchAreas.set(4, tabX + i * tabWidth, tabY, tabWidth, tabHeight);
			}
			else if (i == 2) {
				TouchAreas.set(5, tabX + i * tabWidth, tabY, tabWidth, tabHeight);
			}
			else if (i == 3) {
				TouchAreas.set(6, tabX + i * tabWidth, tabY, tabWidth, tabHeight);
			}
			else if (i == 4) {
				TouchAreas.set(7, tabX + i * tabWidth, tabY, tabWidth, tabHeight);
			}
		}
		final int barX = MenuScreens.panelX + 6;
		// Caps the strip above the tabs, spanning the panel less 6 px on each side.
		drawCornerImage(graphics, barX, MenuScreens.panelY + 2, 240 - 2 * barX);
	}

	/**
	 * Draws the member's portrait and six stat rows, each a framed icon cell with the value in
	 * glyph font 2 beside it. The rows are level, HP and MP as current/max, attack with bonus,
	 * defense, and progress against expTable for the level. A two-value stat prints as, for
	 * example, 35/120. member must not be null, since the stat table reads its fields.
	 */
	private static void drawPartyCard(final Graphics graphics, final PlayerUnit member) {
		final int x = MenuScreens.panelX + 6;
		final int y = MenuScreens.panelY + 38;
		final int portraitHeight = 73;
		if (member != null) {
			drawPortraitSlot(graphics, member, x, y, 56, 73);
		}
		final int frameX = x - 2;
		final int frameY = y + portraitHeight + 26;
		drawTopBar(graphics, frameX, frameY, 62, 924987);
		drawPortraitFrame(member, frameX, frameY, 62, 23);
		final int cellWidth = 39;
		final int cellHeight = 18;
		final int cellX = x + 56 + 5;
		final int cellY = y - 3;
		final Image icons = GameConstants.getUiImage("/u_19.png");
		final int iconWidth = icons.getWidth();
		final int iconHeight = icons.getHeight() / 6;
		final int iconX = cellX + (cellWidth - iconWidth) / 2;
		final int iconY = cellY + (cellHeight - iconHeight) / 2 + 1;
		final int[][] stats = { { member.level }, { member.hp, member.maxHp },
				{ member.mp, member.maxMp }, { member.attack, member.bonusAttack }, { member.defense },
				{ member.levelProgress, GameConstants.expTable[member.level] } };
		final int valueX = cellX + cellWidth + 6;
		final int valueY = iconY + 1;
		for (int i = 0; i < 6; ++i) {
			drawButtonFrame(graphics, cellX, cellY + i * cellHeight, cellWidth, cellHeight, 924987);
			MenuScreens.renderer.drawRegion(icons, 0, i * iconHeight, iconWidth, iconHeight, Renderer.transform(false, false), iconX, iconY + i * cellHeight, 0);
			drawGlyphString(graphics, 2, 1, toGlyphIndices(String.valueOf(stats[i][0])
					+ String.valueOf((stats[i].length > 1) ? ("/" + stats[i][1]) : "")), valueX,
					valueY + i * cellHeight, 0);
		}
		// The growth rate goes through drawStatBars at scale 5.
		drawStatBars(graphics, member.growthRate, false);
		drawBottomBanner(graphics);
	}

	/**
	 * Draws a bar frame from u_12 beside its mirror, with a 3 px gradient strip 17 px below the
	 * top. The strip shows value against a base of 50 when loading and 5 otherwise. At the base
	 * the gradient is unshifted; above it the gradient slides right behind emptyColor, and below
	 * it slides left behind fullColor. Example: a 200 px strip at loading progress 75 splits at
	 * 100, an empty-colour left half and the gradient's first half on the right.
	 */
	public static void drawStatBars(final Graphics graphics, final int value, final boolean loading) {
		final Image bar = GameConstants.getUiImage("/u_12.png");
		final int x = MenuScreens.panelX + 13;
		final int y = MenuScreens.panelY + 149;
		final int width = bar.getWidth();
		final int height = bar.getHeight();
		final int barWidth = 2 * width;
		final int barHeight = 3;
		final int emptyColor = 16777215;
		final int fullColor = 212871;
		final int[] gradient = SmsBilling.gradient(barWidth, emptyColor, fullColor);
		final int base = loading ? 50 : 5;
		drawStatBar(graphics, x, y + 17, barWidth, barHeight, emptyColor, fullColor, gradient, base, value
				- base);
		graphics.drawImage(bar, x, y, 0);
		MenuScreens.renderer.drawRegion(bar, 0, 0, width, height, Renderer.transform(true, false), x + width, y, 0);
	}

	/**
	 * Draws the u_22 banner centred 190 px below the panel top and registers it as touch area 0,
	 * which the party pages read as a member switch.
	 */
	private static void drawBottomBanner(final Graphics graphics) {
		final Image banner = GameConstants.getUiImage("/u_22.png");
		final int x = 240 / 2;
		final int y = MenuScreens.panelY + 190;
		final int width = banner.getWidth();
		final int height = banner.getHeight();
		TouchAreas.set(0, x - width / 2, y, width, height);
		graphics.drawImage(banner, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws one row of the two-row u_18 sheet, chosen by member.gender, centred in a width x
	 * height area whose bottom edge is y. This matches the drawTopBar drawn at the same y. Gender
	 * must be 0 or 1 to land on a row of the sheet.
	 */
	private static void drawPortraitFrame(final PlayerUnit member, final int x, final int y, final int width,
			final int height) {
		final Image frame = GameConstants.getUiImage("/u_18.png");
		final int frameWidth = frame.getWidth();
		final int frameHeight = frame.getHeight() / 2;
		final int frameX = x + (width - frameWidth) / 2;
		final int frameY = y - height + (height - frameHeight) / 2;
		MenuScreens.renderer.drawRegion(frame, 0, member.gender * frameHeight, frameWidth, frameHeight, Renderer.transform(false, false), frameX, frameY, 0);
	}

	/**
	 * Fills the slot, then draws the 55x73 face for gender 0 or 1; any other gender leaves only
	 * the fill.
	 */
	private static void drawPortraitSlot(final Graphics graphics, final PlayerUnit member,
			final int x, final int y, final int width, final int height) {
		graphics.setColor(924987);
		graphics.fillRect(x, y, width, height);
		final int faceWidth = 55;
		final int faceHeight = 73;
		if (member.gender == 0) {
			final Image face = GameConstants.getUiImage("/biaoqing_nan.png");
			MenuScreens.renderer.drawRegion(face, 0, 0, faceWidth, faceHeight, 0, x, y, 0);
		}
		else if (member.gender == 1) {
			final Image face = GameConstants.getUiImage("/biaoqing_nv.png");
			MenuScreens.renderer.drawRegion(face, 0, 0, faceWidth, faceHeight, 0, x, y, 0);
		}
	}

	/**
	 * Paints the strip one pixel column at a time. For value >= 0, the first len * value / scale
	 * columns get emptyColor and the rest read the gradient from its start. For a negative value,
	 * that many columns from the right get fullColor and the columns to the left read the
	 * gradient's upper part. Example: len 100, scale 50, value -25 fills the right 50 columns,
	 * column 49 gets gradient[99] and column 0 gets gradient[50].
	 */
	private static void drawStatBar(final Graphics graphics, final int x, final int y, final int width,
			final int height, final int emptyColor, final int fullColor, final int[] gradient,
			final int scale, final int value) {
		if (value >= 0) {
			for (int i = 0; i < gradient.length; ++i) {
				if (i < gradient.length * value / scale) {
					graphics.setColor(emptyColor);
					graphics.fillRect(x + i * 1, y, 1, height);
				}
				else {
					graphics.setColor(gradient[i - gradient.length * value / scale]);
					graphics.fillRect(x + i * 1, y, 1, height);
				}
			}
		}
		else {
			for (int j = 0; j < gradient.length; ++j) {
				if (j < gradient.length * Math.abs(value) / scale) {
					graphics.setColor(fullColor);
					graphics.fillRect(x + width - j * 1 - 1, y, 1, height);
				}
				else {
					final int index = gradient.length - 1 - j + gradient.length
							* Math.abs(value) / scale;
					graphics.setColor(gradient[index]);
					graphics.fillRect(x + width - j * 1 - 1, y, 1, height);
				}
			}
		}
	}

	/**
	 * Draws up to four list rows 28 px apart from panelY + 32. Each row has the cursor cell, a
	 * kind icon, a name box centred on the screen, and the count or price right-aligned after it.
	 * Rows past the list's end still get an empty box. Boxes 0 to 3 become touch areas 8 to 11,
	 * which runListMenu maps to cursorScroll + row.
	 */
	private static void drawItemList(final Graphics graphics, final int selected, final int scroll,
			final byte[] icons, final String[] names, final String[] counts) {
		final int boxHeight = 26;
		final int boxWidth = 85;
		final int length = names.length;
		final int iconX = MenuScreens.panelX + 24;
		final int min = Math.min(names.length, 4);
		final int boxX = (240 - boxWidth) / 2;
		final int countX = iconX + 120;
		for (int i = 0; i < min; ++i) {
			final int rowY = MenuScreens.panelY + 28 * i + 32;
			final int textY = rowY + 13 - 3;
			final int boxY = rowY - 3;
			drawCursorIcon(graphics, iconX, rowY);
			drawButtonFrame(graphics, boxX, boxY, boxWidth, boxHeight, 924987);
			if (i + scroll < length) {
				if (selected != -1 && selected - scroll == i) {
					graphics.setColor(MenuScreens.highlightColor);
				}
				else {
					graphics.setColor(MenuScreens.normalColor);
				}
				if (names[i + scroll] != null) {
					if (icons != null) {
						drawKindIcon(icons[i + scroll], iconX, rowY);
					}
					MenuScreens.renderer.drawText(graphics, names[i + scroll], 240 / 2, textY, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Clears the count area first, because the list loop does not repaint the panel
				// behind it.
				graphics.setColor(MenuScreens.fillColor);
				graphics.fillRect(boxX + boxWidth, boxY + 2, 42, 21);
				drawGlyphString(graphics, 2, 0, toGlyphIndices(counts[i + scroll]), countX + 21, rowY + 5, 1);
				if (i == 0) {
					TouchAreas.set(8, boxX, boxY, boxWidth, boxHeight);
				}
				else if (i == 1) {
					TouchAreas.set(9, boxX, boxY, boxWidth, boxHeight);
				}
				else if (i == 2) {
					TouchAreas.set(10, boxX, boxY, boxWidth, boxHeight);
				}
				else if (i == 3) {
					TouchAreas.set(11, boxX, boxY, boxWidth, boxHeight);
				}
			}
		}
	}

	/**
	 * Picks the 16 px icon cell in u_24 for an entry. Mode 0 covers equipment, 1 usable items and
	 * 2 skills; any other mode gives -1. Equipment uses slot * 2, plus 1 for a non-zero gender, so
	 * slot 2 with gender 1 gives 5. Kind 0 items are tested in order and the first match wins: HP
	 * 8, MP 9, both 10, revive 11, else 6. Other kinds give 12. Skills map ids 0..11 to 13..24,
	 * and other ids to 13.
	 */
	private static byte classifyItem(final int mode, final Item item) {
		int icon = -1;
		if (mode == 0) {
			if (item.slot == 0) {
				if (item.gender == 0) {
					icon = 0;
				}
				else {
					icon = 1;
				}
			}
			else if (item.slot == 1) {
				if (item.gender == 0) {
					icon = 2;
				}
				else {
					icon = 3;
				}
			}
			else if (item.slot == 2) {
				if (item.gender == 0) {
					icon = 4;
				}
				else {
					icon = 5;
				}
			}
			else if (item.slot == 3) {
				if (item.gender == 0) {
					icon = 6;
				}
				else {
					icon = 7;
				}
			}
		}
		else if (mode == 1) {
			if (item.kind == 0) {
				if ((item.hpAmount > 0 || item.hpPercent > 0) && item.mpPercent <= 0 && !item.revives) {
					icon = 8;
				}
				else if ((item.mpAmount > 0 || item.mpPercent > 0) && item.hpPercent <= 0 && !item.revives) {
					icon = 9;
				}
				else if ((item.hpAmount > 0 || item.hpPercent > 0) && (item.mpAmount > 0 || item.mpPercent > 0) && !item.revives) {
					icon = 10;
				}
				else if (item.revives) {
					icon = 11;
				}
				else {
					icon = 6;
				}
			}
			else {
				icon = 12;
			}
		}
		else if (mode == 2) {
			if (item.id == 0) {
				icon = 13;
			}
			else if (item.id == 1) {
				icon = 14;
			}
			else if (item.id == 2) {
				icon = 15;
			}
			else if (item.id == 3) {
				icon = 16;
			}
			else if (item.id == 4) {
				icon = 17;
			}
			else if (item.id == 5) {
				icon = 18;
			}
			else if (item.id == 6) {
				icon = 19;
			}
			else if (item.id == 7) {
				icon = 20;
			}
			else if (item.id == 8) {
				icon = 21;
			}
			else if (item.id == 9) {
				icon = 22;
			}
			else if (item.id == 10) {
				icon = 23;
			}
			else if (item.id == 11) {
				icon = 24;
			}
			else {
				icon = 13;
			}
		}
		return (byte) icon;
	}

	/**
	 * Icons sit in one row of 16 px cells, drawn 2 px inside the given cursor cell position.
	 */
	private static void drawKindIcon(final int icon, final int x, final int y) {
		final Image icons = GameConstants.getUiImage("/u_24.png");
		final int size = 16;
		final int offsetX = 2;
		final int offsetY = 2;
		MenuScreens.renderer.drawRegion(icons, icon * size, 0, size, size, 0, x + offsetX, y + offsetY, 0);
	}

	/**
	 * Shared list loop for the bag pages and the shop. Returns the chosen row on confirm or on a
	 * row tap, -1 on back, and -2 on a tab switch (after setting selectedTab for a tab tap). The
	 * panel, money and tabs are drawn once before the loop; each frame then repaints only the
	 * description box and the rows, leaving the rest as drawn. tab 0 and 1 highlight party tabs 3
	 * and 4; other values highlight none.
	 */
	private static int runListMenu(final Graphics graphics, final byte[] icons,
			final String[] names, final String[] counts, final int tab, final String[] descriptions) {
		// A cursor left past the end of a shorter list restarts at the top. The -1 that callers
		// set for an empty list passes through unchanged.
		if (MenuScreens.cursorRow >= names.length) {
			MenuScreens.cursorRow = 0;
			MenuScreens.cursorScroll = 0;
		}
		drawDialogBox(graphics, true, true);
		drawMainStats(graphics);
		switch (tab) {
		case 0: {
			drawPartyTabs(graphics, 3);
			break;
		}
		case 1: {
			drawPartyTabs(graphics, 4);
			break;
		}
		default: {
			break;
		}
		}
		final int min = Math.min(names.length, 4);
		int result = -1;
		int marquee = 0;
		final int infoX = MenuScreens.panelX + 4;
		final int infoWidth = 240 - 2 * infoX;
		final int infoHeight = 32;
		final int infoY = MenuScreens.panelY + 141;
		final int infoRight = infoX + infoWidth;
		final int infoCenterY = infoY + infoHeight / 2;
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isConfirm() || Renderer.isTapped(1)) {
				result = MenuScreens.cursorRow;
				done = true;
			}
			else if (Renderer.isBack() || Renderer.isTapped(2)) {
				done = true;
			}
			else if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (MenuScreens.cursorRow > 0) {
					--MenuScreens.cursorRow;
					if (MenuScreens.cursorRow < MenuScreens.cursorScroll) {
						--MenuScreens.cursorScroll;
					}
					marquee = 0;
				}
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				// A cursor of -1 marks an empty list and stays put, so down cannot select a row
				// that does not exist.
				if (MenuScreens.cursorRow > -1 && MenuScreens.cursorRow < names.length - 1) {
					++MenuScreens.cursorRow;
					if (MenuScreens.cursorRow >= MenuScreens.cursorScroll + min) {
						++MenuScreens.cursorScroll;
					}
					marquee = 0;
				}
			}
			else if (Renderer.isHeld(64) || Renderer.isHeld(4) || Renderer.isTapped(21) || Renderer.isTapped(22)) {
				result = -2;
				done = true;
			}
			else if (Renderer.isTapped(4)) {
				result = -2;
				done = true;
				MenuScreens.selectedTab = 1;
			}
			else if (Renderer.isTapped(3)) {
				result = -2;
				done = true;
				MenuScreens.selectedTab = 0;
			}
			else if (Renderer.isTapped(5)) {
				result = -2;
				done = true;
				MenuScreens.selectedTab = 2;
			}
			else if (Renderer.isTapped(7)) {
				result = -2;
				done = true;
				MenuScreens.selectedTab = 4;
			}
			else if (Renderer.isTapped(6)) {
				result = -2;
				done = true;
				MenuScreens.selectedTab = 3;
			}
			else if (Renderer.isTapped(8) && names.length >= 1) {
				result = MenuScreens.cursorScroll;
				done = true;
			}
			else if (Renderer.isTapped(9) && names.length >= 2) {
				result = MenuScreens.cursorScroll + 1;
				done = true;
			}
			else if (Renderer.isTapped(10) && names.length >= 3) {
				result = MenuScreens.cursorScroll + 2;
				done = true;
			}
			else if (Renderer.isTapped(11) && names.length >= 4) {
				result = MenuScreens.cursorScroll + 3;
				done = true;
			}
			Renderer.clearInput();
			drawButtonFrame(graphics, infoX, infoY, infoWidth, infoHeight, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			if (descriptions.length != 0 && descriptions[MenuScreens.cursorRow] != null) {
				final int textWidth = descriptions[MenuScreens.cursorRow].length() * Renderer.font.charWidth('单');
				if (marquee > textWidth + infoWidth) {
					marquee = 0;
				}
				if (textWidth < infoWidth) {
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoX + infoWidth / 2, infoCenterY, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, infoX + 4, infoY, infoWidth - 8, infoHeight);
					MenuScreens.renderer.drawText(graphics, descriptions[MenuScreens.cursorRow], infoRight - marquee, infoCenterY, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			drawItemList(graphics, MenuScreens.cursorRow, MenuScreens.cursorScroll, icons, names, counts);
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return result;
	}

	/**
	 * Shows the inventory money right-aligned in font 2; after initLayout it sits at x 140, y 244.
	 */
	private static void drawMainStats(final Graphics graphics) {
		drawGlyphString(graphics, 2, 1, toGlyphIndices(String.valueOf(GameConstants.inventory.money)),
				MenuScreens.innerX + 100, MenuScreens.innerY + MenuScreens.footerY + 4, 1);
	}

	/**
	 * Equipment bag tab. The list of equipment for slots 0 to 3 is rebuilt on every pass, so
	 * counts reflect the last action. For the picked entry it offers equip, to a member chosen
	 * from the party if canUse allows, or sell through showTradeDialog mode 0. Returns true on
	 * back and false on a tab switch.
	 */
	private static boolean runBagMenu(final Graphics graphics) {
		boolean done = false;
		while (!done) {
			final Item[] items = GameConstants.inventory.listEquipment(new int[] { 0, 1, 2, 3 });
			final String[] names = new String[items.length];
			final String[] counts = new String[items.length];
			final String[] descriptions = new String[items.length];
			final byte[] icons = new byte[items.length];
			for (int i = 0; i < items.length; ++i) {
				icons[i] = classifyItem(0, items[i]);
				names[i] = items[i].name;
				counts[i] = String.valueOf(items[i].count);
				descriptions[i] = items[i].description;
			}
			// Pulls the cursor back after the list has shrunk. An empty list ends at -1, which
			// runListMenu treats as nothing selected.
			while (MenuScreens.cursorRow >= names.length) {
				--MenuScreens.cursorRow;
				MenuScreens.cursorScroll = Math.max(0, MenuScreens.cursorScroll - 1);
			}
			final int listMenu = runListMenu(graphics, icons, names, counts, 0, descriptions);
			if (listMenu >= 0) {
				final Item item = items[listMenu];
				switch (showChoiceMenu(graphics, null, MenuScreens.menuNames, true, false)) {
				case 0: {
					final PlayerUnit member = pickPartyMember(graphics);
					if (member != null) {
						if (member.canUse(0, item)) {
							member.equipSlot(item.slot, item);
							continue;
						}
						showPopup(graphics, member.statusMessage, -1, 2);
					}
					continue;
				}
				case 1: {
					showTradeDialog(graphics, 0, item);
					continue;
				}
				default: {
					continue;
				}
				}
			}
			if (listMenu != -2) {
				return true;
			}
			done = true;
		}
		return false;
	}

	/**
	 * Item bag tab. It lists items from listItems, adds the required level to kind 1 descriptions,
	 * then uses or sells the picked item. A kind 0 item with target 2 goes to every member that
	 * accepts it. Other kind 0 items go to one chosen member and also clear that member's
	 * ailments. Kind 1 items go to one member, whose status message is shown either way. Each use
	 * removes one item; selling uses showTradeDialog mode 1.
	 */
	private static boolean runUseMenu(final Graphics graphics) {
		boolean done = false;
		final Inventory inventory = GameConstants.inventory;
		while (!done) {
			final Item[] items = GameConstants.inventory.listItems(new int[] { 0 }, true);
			final String[] names = new String[items.length];
			final String[] counts = new String[items.length];
			final String[] descriptions = new String[items.length];
			final byte[] icons = new byte[items.length];
			for (int i = 0; i < items.length; ++i) {
				names[i] = items[i].name;
				counts[i] = String.valueOf(items[i].count);
				descriptions[i] = items[i].description;
				if (items[i].kind == 1) {
					descriptions[i] = descriptions[i] + "," + items[i].requiredLevel + "级可用";
				}
				icons[i] = classifyItem(1, items[i]);
			}
			while (MenuScreens.cursorRow >= names.length) {
				--MenuScreens.cursorRow;
				MenuScreens.cursorScroll = Math.max(0, MenuScreens.cursorScroll - 1);
			}
			final int listMenu = runListMenu(graphics, icons, names, counts, 1, descriptions);
			if (listMenu >= 0) {
				final Item item = items[listMenu];
				switch (showChoiceMenu(graphics, null, MenuScreens.itemMenuNames, true, false)) {
				case 0: {
					if (item.kind == 0 && item.target == 2) {
						// target 2 applies the item to every member that can use it
						boolean anyUsable = false;
						final boolean[] usable = new boolean[partySlots.length];
						for (int j = 0; j < partySlots.length; ++j) {
							if (partySlots[j].canUse(1, item)) {
								anyUsable = true;
								usable[j] = true;
							}
						}
						if (!anyUsable) {
							showPopup(graphics, "不能使用", -1, 2);
							continue;
						}
						for (int k = 0; k < usable.length; ++k) {
							if (usable[k]) {
								partySlots[k].useItem(inventory, item);
							}
						}
						inventory.removeItem(item.id, 1);
						continue;
					}
					final PlayerUnit member = pickPartyMember(graphics);
					if (item.kind == 0) {
						if (member != null) {
							if (member.canUse(1, item)) {
								member.useItem(inventory, item);
								for (int m = 0; m < member.ailments.length; ++m) {
									member.ailments[m] = -1;
								}
								inventory.removeItem(item.id, 1);
								continue;
							}
							showPopup(graphics, member.statusMessage, -1, 2);
						}
						continue;
					}
					if (item.kind == 1) {
						if (member != null) {
							if (member.canUse(1, item)) {
								member.useItem(inventory, item);
								inventory.removeItem(item.id, 1);
							}
							showPopup(graphics, member.statusMessage, -1, 2);
						}
						continue;
					}
					showPopup(graphics, "物品不能使用", -1, 2);
					continue;
				}
				case 1: {
					showTradeDialog(graphics, 1, item);
					continue;
				}
				default: {
					continue;
				}
				}
			}
			if (listMenu != -2) {
				return true;
			}
			done = true;
		}
		return false;
	}

	/**
	 * Lets the player choose a member by name through showChoiceMenu and returns null on cancel.
	 * partySlots must already be loaded.
	 */
	private static PlayerUnit pickPartyMember(final Graphics graphics) {
		final String[] names = new String[partySlots.length];
		for (int i = 0; i < names.length; ++i) {
			names[i] = partySlots[i].name;
		}
		final int choice = showChoiceMenu(graphics, null, names, true, false);
		if (choice < 0) {
			return null;
		}
		return partySlots[choice];
	}

	/**
	 * Shop entry point. It loads the party, then repeats the greeting menu over backdrop. Option 0
	 * opens the stock list and comes back here afterwards; any other choice, or a cancel (-1),
	 * leaves and releases the party.
	 */
	public static void runShop(final Graphics graphics, final int shop, final Backdrop backdrop) {
		loadParty();
		final int buyOption = 0;
		final String[] shopActions = GameMessages.shopActions;
		MenuScreens.cursorRow = 0;
		MenuScreens.cursorScroll = 0;
		boolean done = false;
		while (!done) {
			backdrop.paint(graphics);
			if (showChoiceMenu(graphics, "欢迎光临", shopActions, true, false) == buyOption) {
				runShopCategory(graphics, shop);
				continue;
			}
			done = true;
		}
		releaseParty();
	}

	/**
	 * Lists a shop's stock and buys the picked item. shopTables[shop][0][0] gives the category,
	 * which also serves as the classifyItem mode, and shopTables[shop][1] is passed to
	 * ItemNames.getItems. Category 0 buys through trade mode 2 (equipment) and other categories
	 * through mode 3. Prices fill the count column. Back or a tab event ends the list.
	 */
	private static void runShopCategory(final Graphics graphics, final int shop) {
		final short category = GameConstants.shopTables[shop][0][0];
		boolean done = false;
		GameConstants.world.refresh();
		while (!done) {
			final Item[] items = ItemNames.getItems(category, GameConstants.shopTables[shop][1], 0);
			final String[] names = new String[items.length];
			final String[] prices = new String[items.length];
			final String[] descriptions = new String[items.length];
			final byte[] icons = new byte[items.length];
			for (int i = 0; i < items.length; ++i) {
				icons[i] = classifyItem(category, items[i]);
				names[i] = items[i].name;
				prices[i] = String.valueOf(items[i].price);
				descriptions[i] = items[i].description;
				if (category == 1 && items[i].kind == 1) {
					descriptions[i] = descriptions[i] + "," + items[i].requiredLevel + "级可用";
				}
			}
			final int choice = runListMenu(graphics, icons, names, prices, 2, descriptions);
			if (choice >= 0) {
				if (category == 0) {
					showTradeDialog(graphics, 2, items[choice]);
					continue;
				}
				showTradeDialog(graphics, 3, items[choice]);
				continue;
			}
			done = true;
		}
	}

	/**
	 * Prepares the battle HUD. It takes up to four active members, in party order, into
	 * activeSlots, loads the battle window sprite and the slot frame image, turns auto mode off,
	 * and picks the background for mapIndex. endBattle undoes this.
	 */
	public static void initBattle() {
		final Inventory inventory = GameConstants.inventory;
		int count = 0;
		for (int i = 0; i < inventory.memberCount; ++i) {
			// The test comes before the increment, so counting stops at 4; with five active
			// members, count ends at 4.
			if (GameConstants.inventory.members[i].active && count <= 3) {
				++count;
			}
		}
		MenuScreens.activeSlots = new PlayerUnit[count];
		int next = 0;
		for (int j = 0; j < inventory.memberCount; ++j) {
			// The first count active members fill the slots.
			if (GameConstants.inventory.members[j].active && next < count) {
				MenuScreens.activeSlots[next++] = GameConstants.inventory.members[j];
			}
		}
		MenuScreens.battleWindow = new Sprite("ui_battle", 0, true, 3);
		MenuScreens.frameImage = GameConstants.getBattleImage("/u_25.png");
		Battle.autoMode = false;
		int map = MenuScreens.mapIndex;
		if (map < 1 || map > 4) {
			map = 1;
		}
		MenuScreens.backgroundImage = GameConstants.getBattleImage("/b_bat" + map + ".png");
		// The lookup table holds only zeros, so battleLevel is 0 for every map.
		MenuScreens.battleLevel = new int[] { 0, 0, 0, 0, 0 }[map];
	}

	/**
	 * Releases the battle window's images and clears every battle reference. It dereferences
	 * battleWindow, so it needs an earlier initBattle.
	 */
	public static void endBattle() {
		MenuScreens.battleWindow.release(3);
		MenuScreens.battleWindow = null;
		MenuScreens.backgroundImage = null;
		MenuScreens.panelImage = null;
		MenuScreens.frameImage = null;
		MenuScreens.activeSlots = null;
		GameConstants.releaseImages(2);
		GameConstants.releaseImages(3);
	}

	/**
	 * Stores the battle caption and draws it at once; paintBattleScreen redraws the stored caption
	 * every frame afterwards.
	 */
	public static void showMessage(final String message) {
		MenuScreens.message = message;
		drawMessage(GameConstants.graphics);
	}

	/**
	 * Draws the stored caption in black at x 30, vertically centred on y 14, above the battle
	 * background that starts at y 28.
	 */
	public static void drawMessage(final Graphics graphics) {
		if (MenuScreens.message != null && MenuScreens.message != "") {
			final int x = 30;
			graphics.setColor(0);
			if (240 == 176) {
				MenuScreens.renderer.drawText(graphics, MenuScreens.message, 20, 14, Graphics.VCENTER);
			}
			else {
				MenuScreens.renderer.drawText(graphics, MenuScreens.message, x, 14, Graphics.VCENTER);
			}
		}
	}

	/**
	 * Target picker for battle. Up and down move a start index through targets with wrapping. Each
	 * frame marks count consecutive targets from that index, wrapping past the end, and shows the
	 * current target's name as the caption. Confirm or an auto-mode toggle returns the marked
	 * targets, and cancel clears the marks and returns null. An empty list or count 0 returns an
	 * empty array without reading input. All flags are cleared before a normal return.
	 */
	public static Actor[] selectPartyMembers(final Actor[] targets, final int count,
			final boolean allowCancel) {
		if (targets.length == 0 || count == 0) {
			return new Actor[0];
		}
		Renderer.resetInput();
		final int min = Math.min(count, targets.length);
		final Vector vector = new Vector();
		int index = 0;
		showMessage(targets[index].name);
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (--index < 0) {
					index += targets.length;
				}
				showMessage(targets[index].name);
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				++index;
				index %= targets.length;
				showMessage(targets[index].name);
			}
			else if (Renderer.isPressed(256) || Renderer.isTapped(23)) {
				// Confirm collects the flags marked on the previous frame, because the marking
				// runs after input.
				for (int i = 0; i < targets.length; ++i) {
					if (targets[i].selected) {
						vector.addElement(targets[i]);
					}
				}
				done = true;
			}
			else if ((allowCancel && Renderer.isBack()) || Renderer.isTapped(24)) {
				for (int j = 0; j < targets.length; ++j) {
					targets[j].selected = false;
				}
				Renderer.clearInput();
				return null;
			}
			else if (Renderer.isPressed(8) || Renderer.isTapped(18)) {
				if (Battle.autoMode) {
					Battle.autoMode = false;
				}
				else {
					Battle.autoMode = true;
				}
				for (int k = 0; k < targets.length; ++k) {
					if (targets[k].selected) {
						vector.addElement(targets[k]);
					}
				}
				done = true;
			}
			Renderer.clearInput();
			// select "min" consecutive targets starting at index, wrapping around the end
			for (int m = 0; m < targets.length; ++m) {
				// Example: with 5 targets, count 2 and index 4, the first test keeps m < 1 and the
				// second keeps m = 4, so targets 4 and 0 are marked.
				if (m < min - (targets.length - index)
						|| (m >= index && m < index + min)) {
					targets[m].selected = true;
				}
				else {
					targets[m].selected = false;
				}
			}
			paintBattleFrames(1);
		}
		for (int i = 0; i < targets.length; ++i) {
			targets[i].selected = false;
		}
		final Actor[] chosen = new Actor[vector.size()];
		for (int i = 0; i < vector.size(); ++i) {
			chosen[i] = (Actor) vector.elementAt(i);
		}
		return chosen;
	}

	/**
	 * Plays the battle window's opening animation, then lets the player choose a command in the
	 * cross-shaped window and returns it. Command 1 is the centre. Key mask 1 leads to 5, 16 to 3,
	 * 64 to 4 and 4 to 2, and pressing the opposite key returns to 1. Confirm plays closing
	 * animation 6 and returns the current command. Back plays it and returns 6. An auto-mode
	 * toggle returns 1 at once.
	 */
	public static int runBattleCommand(final PlayerUnit member) {
		int command = 1;
		final Graphics graphics = GameConstants.graphics;
		MenuScreens.battleWindow.reset(1, false, false, true, false, 120, 190);
		boolean opened = false;
		// The opening animation plays until animFinished, then the window is set back to animation
		// 1.
		while (!opened) {
			paintBattleScreen(graphics);
			drawBattleSlots(GameConstants.graphics);
			MenuScreens.battleWindow.draw(graphics, 0, 40);
			MenuScreens.renderer.flush();
			MenuScreens.battleWindow.advanceFrame();
			if (MenuScreens.battleWindow.animFinished) {
				opened = true;
				MenuScreens.battleWindow.setAnim(1, false);
			}
		}
		boolean done = false;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isHeld(1) || Renderer.isTapped(19)) {
				// Example: from 1, key mask 1 gives 5, pressing it again stays at 5, and mask 16
				// from 5 returns to 1.
				if (command == 3) {
					command = 1;
				}
				else {
					command = 5;
				}
				MenuScreens.battleWindow.setAnim(command, false);
			}
			else if (Renderer.isHeld(16) || Renderer.isTapped(20)) {
				if (command == 5) {
					command = 1;
				}
				else {
					command = 3;
				}
				MenuScreens.battleWindow.setAnim(command, false);
			}
			else if (Renderer.isHeld(64) || Renderer.isTapped(21)) {
				if (command == 2) {
					command = 1;
				}
				else {
					command = 4;
				}
				MenuScreens.battleWindow.setAnim(command, false);
			}
			else if (Renderer.isHeld(4) || Renderer.isTapped(22)) {
				if (command == 4) {
					command = 1;
				}
				else {
					command = 2;
				}
				MenuScreens.battleWindow.setAnim(command, false);
			}
			else if (Renderer.isHeld(8) || Renderer.isTapped(18)) {
				if (Battle.autoMode) {
					Battle.autoMode = false;
				}
				else {
					Battle.autoMode = true;
				}
				command = 1;
				done = true;
			}
			else if (Renderer.isPressed(256) || Renderer.isTapped(23)) {
				MenuScreens.battleWindow.setAnim(6, false);
				while (!done) {
					paintBattleScreen(graphics);
					drawBattleSlots(GameConstants.graphics);
					MenuScreens.battleWindow.draw(graphics, 0, 30);
					MenuScreens.battleWindow.advanceFrame();
					MenuScreens.renderer.flush();
					if (MenuScreens.battleWindow.animFinished) {
						done = true;
					}
				}
				done = true;
			}
			else if (Renderer.isBack() || Renderer.isTapped(24)) {
				command = 6;
				MenuScreens.battleWindow.setAnim(command, false);
				while (!done) {
					paintBattleScreen(graphics);
					drawBattleSlots(GameConstants.graphics);
					MenuScreens.battleWindow.draw(graphics, 0, 30);
					MenuScreens.battleWindow.advanceFrame();
					MenuScreens.renderer.flush();
					if (MenuScreens.battleWindow.animFinished) {
						done = true;
					}
				}
				done = true;
			}
			Renderer.clearInput();
			if (!done) {
				paintBattleScreen(graphics);
				MenuScreens.battleWindow.draw(graphics, 0, 40);
				MenuScreens.battleWindow.advanceFrame();
			}
			MenuScreens.renderer.flush();
			GameConstants.sleep(80L);
			GameConstants.nextFrame();
		}
		return command;
	}

	/**
	 * Draws one member's HUD portrait at y 275 with a frame and HP and MP bars below it. Gender 0
	 * is placed on the left at x 13, other genders on the right, and gender 2 is not drawn. Bar
	 * widths scale with the current share, so 30 of 120 HP on a 40 px bar draws 10 px. maxHp and
	 * maxMp must be non-zero, since both divide.
	 */
	private static void drawBattleSlot(final Graphics graphics, final Image image,
			final PlayerUnit member, final int index) {
		if (member.gender == 2) {
			return;
		}
		final int width = image.getWidth();
		final int height = image.getHeight() / 2;
		final int margin = 13;
		final int top = 275;
		final int leftX = margin;
		final int rightX = 240 - margin - width;
		final Image frame = GameConstants.getBattleImage("/u_36.png");
		final Image hpBar = GameConstants.getBattleImage("/u_37.png");
		final Image mpBar = GameConstants.getBattleImage("/u_38.png");
		final int barWidth = hpBar.getWidth();
		final int barHeight = hpBar.getHeight();
		final int leftFrameX = leftX;
		final int leftFrameY = top + height;
		final int rightFrameX = rightX;
		final int rightFrameY = leftFrameY;
		final int leftHpX = leftX + 5;
		final int rightHpX = rightX + 5;
		final int leftHpY = top + height + 2;
		final int rightHpY = leftHpY;
		final int leftMpX = leftX + 5;
		final int rightMpX = rightX + 5;
		final int leftMpY = top + height + 2 + 3;
		final int rightMpY = leftMpY;
		final int hpWidth = barWidth * member.hp / member.maxHp;
		final int mpWidth = barWidth * member.mp / member.maxMp;
		if (member.gender == 0) {
			MenuScreens.renderer.drawRegion(image, 0, member.gender * height, width, height, 0, leftX, top, 0);
			graphics.drawImage(frame, leftFrameX, leftFrameY, 0);
			MenuScreens.renderer.drawRegion(hpBar, 0, 0, hpWidth, barHeight, 0, leftHpX, leftHpY, 0);
			MenuScreens.renderer.drawRegion(mpBar, 0, 0, mpWidth, barHeight, 0, leftMpX, leftMpY, 0);
		}
		else {
			MenuScreens.renderer.drawRegion(image, 0, member.gender * height, width, height, 0, rightX, top, 0);
			graphics.drawImage(frame, rightFrameX, rightFrameY, 0);
			MenuScreens.renderer.drawRegion(hpBar, 0, 0, hpWidth, barHeight, 0, rightHpX, rightHpY, 0);
			MenuScreens.renderer.drawRegion(mpBar, 0, 0, mpWidth, barHeight, 0, rightMpX, rightMpY, 0);
		}
	}

	/**
	 * Needs activeSlots set by initBattle. Position depends only on gender, so two members of the
	 * same gender draw over each other.
	 */
	public static void drawBattleSlots(final Graphics graphics) {
		for (int i = 0; i < MenuScreens.activeSlots.length; ++i) {
			drawBattleSlot(graphics, MenuScreens.frameImage, MenuScreens.activeSlots[i], i);
		}
	}

	/**
	 * Quest log over the map. A box shows the main quest text, scrolling as a marquee when wider
	 * than 146 px. Below it is a list of up to three side quests whose state in questStates,
	 * offset by 4, is 1 or 2. Confirm opens the selected quest's detail with showLongText. Back,
	 * tap 2 or a held key mask 32 closes the log.
	 */
	public static void showQuestLog() {
		final Graphics graphics = GameConstants.graphics;
		boolean done = false;
		final int x = MenuScreens.panelX;
		final int y = MenuScreens.panelY;
		final int width = 240 - x * 2;
		final int height = 208;
		final int titleWidth = 85;
		final int titleHeight = 26;
		final int titleX = x + (width - titleWidth) / 2;
		final int titleY = y + 10;
		final int mainWidth = 146;
		final int mainHeight = 42;
		final int mainX = x + (width - mainWidth) / 2;
		final int mainY = titleY + titleHeight - 10;
		final int sideTitleWidth = titleWidth;
		final int sideTitleHeight = titleHeight;
		final int sideTitleX = x + (width - sideTitleWidth) / 2;
		final int sideTitleY = mainY + 5 + mainHeight;
		final int listWidth = 146;
		final int listHeight = 90;
		final int listX = x + (width - listWidth) / 2;
		final int listTop = sideTitleY + sideTitleHeight - 10;
		final String mainLabel = "主线任务";
		final String sideLabel = "分支任务";
		int marquee = 0;
		final int rowStep = 24;
		int selected = 0;
		int scroll = 0;
		final int count = GameMessages.relationshipEvents.length;
		final Vector vector = new Vector();
		final int stateOffset = 4;
		for (int i = 0; i < count; ++i) {
			// questStates[i + 4] belongs to relationshipEvents[i]; the first four states are not
			// listed here.
			if (GameConstants.questStates[i + stateOffset] == 1 || GameConstants.questStates[i + stateOffset] == 2) {
				vector.addElement(new Integer(i));
			}
		}
		final String[] titles = new String[vector.size()];
		final String[] details = new String[vector.size()];
		for (int j = 0; j < titles.length; ++j) {
			titles[j] = GameMessages.relationshipEvents[((Integer) vector.elementAt(j)).intValue()][0][0];
			details[j] = GameMessages.relationshipEvents[((Integer) vector.elementAt(j)).intValue()][1][0];
		}
		vector.removeAllElements();
		final int min = Math.min(titles.length, 3);
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isBack() || Renderer.isTapped(2)) {
				done = true;
			}
			else if (Renderer.isConfirm() || Renderer.isTapped(1)) {
				if (details != null && details.length > 0) {
					showLongText(graphics, details[selected], true);
				}
			}
			else if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				// Scrolling keeps the selection in the middle row when it can. With five titles,
				// moving down to 2 scrolls the window to 1, and moving back up to 1 scrolls it to
				// 0.
				if (selected > 0 && scroll >= --selected && scroll > 0) {
					--scroll;
				}
			}
			else if (Renderer.isPressed(16) || Renderer.isTapped(20)) {
				if (selected < titles.length - 1) {
					++selected;
					if (selected > scroll + 1 && scroll < titles.length - min) {
						++scroll;
					}
				}
			}
			else if (Renderer.isHeld(32)) {
				done = true;
			}
			Renderer.clearInput();
			GameConstants.world.paint(graphics);
			drawButtonFrame(graphics, x, y, width, height, 924987);
			drawSideArrows(graphics, x, y, width, height, true, true);
			drawButtonFrame(graphics, mainX, mainY, mainWidth, mainHeight, MenuScreens.fillColor);
			drawButtonFrame(graphics, titleX, titleY, titleWidth, titleHeight, MenuScreens.fillColor);
			graphics.setColor(MenuScreens.highlightColor);
			MenuScreens.renderer.drawText(graphics, mainLabel, titleX + titleWidth / 2, titleY + titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (GameConstants.mainQuest.length() != 0 && GameConstants.mainQuest != null) {
				// Unlike the other marquees, this one measures the text with measureText instead
				// of estimating from the character count.
				final int textWidth = measureText(graphics, GameConstants.mainQuest, 1);
				if (marquee > textWidth + mainWidth) {
					marquee = 0;
				}
				if (textWidth < mainWidth) {
					Renderer.clip(graphics, mainX + 4, mainY, mainWidth - 8, mainHeight);
					MenuScreens.renderer.drawText(graphics, GameConstants.mainQuest, mainX + mainWidth / 2, mainY + mainHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, mainX + 4, mainY, mainWidth - 8, mainHeight);
					MenuScreens.renderer.drawText(graphics, GameConstants.mainQuest, mainX + mainWidth - marquee, mainY + mainHeight / 2, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			drawButtonFrame(graphics, listX, listTop, listWidth, listHeight, MenuScreens.fillColor);
			drawButtonFrame(graphics, sideTitleX, sideTitleY, sideTitleWidth, sideTitleHeight, MenuScreens.fillColor);
			graphics.setColor(MenuScreens.highlightColor);
			MenuScreens.renderer.drawText(graphics, sideLabel, sideTitleX + sideTitleWidth / 2, sideTitleY + sideTitleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (titles.length != 0) {
				for (int k = 0; k < min; ++k) {
					if (scroll + k != selected) {
						graphics.setColor(MenuScreens.normalColor);
						MenuScreens.renderer.drawText(graphics, titles[scroll + k], listX + listWidth / 2, listTop + k * rowStep + 20, Graphics.HCENTER | Graphics.VCENTER);
					}
					else {
						graphics.setColor(MenuScreens.highlightColor);
						MenuScreens.renderer.drawText(graphics, titles[scroll + k], listX + listWidth / 2, listTop + k * rowStep + 20, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/**
	 * Battle picker for items or skills. It shows a strip of up to three 30x73 cells, 34 px apart,
	 * over the battle screen. Each icon's sheet column is the entry's id, taken from the lower row
	 * when selected. type 2 uses the 12-column u_27 sheet and other types the 17-column u_28; type
	 * 1 also shows counts. Confirm returns the entry only if member.canUse agrees, otherwise it
	 * shows why and stays. Back returns null, and an empty list returns null after a popup.
	 */
	public static Item pickInventoryItem(final Item[] items, final PlayerUnit member, final int type) {
		Item result = null;
		final Graphics graphics = GameConstants.graphics;
		if (items.length <= 0) {
			showPopup(graphics, "暂无", 20, 0);
			return null;
		}
		final int min = Math.min(items.length, 3);
		int selected = 0;
		int scroll = 0;
		if (items.length > 2) {
			// With three or more entries the selection starts in the middle cell.
			selected = 1;
		}
		boolean done = false;
		final int cellWidth = 30;
		final int cellHeight = 73;
		// Three cells give startX (240 - 102) / 2 = 69, which centres the strip.
		final int startX = (240 - 34 * min) / 2;
		final int cellY = 320 / 5;
		Image icons;
		int iconWidth;
		int iconHeight;
		int iconX;
		int iconY;
		if (type == 2) {
			icons = GameConstants.getUiImage("/u_27.png");
			iconWidth = icons.getWidth() / 12;
			iconHeight = icons.getHeight() / 2;
			iconX = startX + (cellWidth - iconWidth) / 2;
			iconY = cellY + (cellHeight - iconHeight) / 2;
		}
		else {
			icons = GameConstants.getUiImage("/u_28.png");
			iconWidth = icons.getWidth() / 17;
			iconHeight = icons.getHeight() / 2;
			iconX = startX + (cellWidth - iconWidth) / 2;
			iconY = cellY + (cellHeight - iconHeight) / 2 - 4;
		}
		final int descWidth = 145;
		final int descHeight = 31;
		final int descX = (240 - descWidth) / 2;
		final int descY = cellY + cellHeight + 7;
		final int descRight = descX + descWidth;
		final int descCenterY = descY + descHeight / 2;
		int marquee = 0;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isPressed(64) || Renderer.isTapped(21)) {
				marquee = 0;
				if (selected > 0 && scroll >= --selected && scroll > 0) {
					--scroll;
				}
			}
			else if (Renderer.isPressed(4) || Renderer.isTapped(22)) {
				marquee = 0;
				if (selected < items.length - 1) {
					++selected;
					if (selected > scroll + 1 && scroll < items.length - min) {
						++scroll;
					}
				}
			}
			else if (Renderer.isConfirm() || Renderer.isTapped(23)) {
				if (items.length == 0) {
					continue;
				}
				result = items[selected];
				if (!member.canUse(type, result)) {
					showPopup(graphics, member.statusMessage, -1, 3);
				}
				else {
					done = true;
				}
			}
			else if (Renderer.isBack() || Renderer.isTapped(24)) {
				result = null;
				done = true;
			}
			Renderer.clearInput();
			paintBattleScreen(graphics);
			for (int j = 0; j < min; ++j) {
				if (items[j + scroll] != null) {
					drawButtonFrame(graphics, startX + j * 34, cellY, cellWidth, cellHeight, 924987);
					if (type == 1) {
						drawGlyphString(graphics, 2, 1, toGlyphIndices(String.valueOf(items[scroll + j].count)), startX + j * 34 + 15, cellY
								+ cellHeight - 12, 2);
					}
					final int sourceX = items[scroll + j].id * iconWidth;
					if (j + scroll != selected) {
						MenuScreens.renderer.drawRegion(icons, sourceX, 0, iconWidth, iconHeight, Renderer.transform(false, false), iconX + j * 34, iconY, 0);
					}
					else {
						MenuScreens.renderer.drawRegion(icons, sourceX, iconHeight, iconWidth, iconHeight, Renderer.transform(false, false), iconX + j * 34, iconY, 0);
					}
				}
			}
			drawButtonFrame(graphics, descX, descY, descWidth, descHeight, 924987);
			graphics.setColor(MenuScreens.highlightColor);
			if (items.length != 0 && items[selected].description != null) {
				final int textWidth = items[selected].description.length() * Renderer.font.charWidth('单');
				if (marquee > textWidth + descWidth) {
					marquee = 0;
				}
				if (textWidth < descWidth) {
					Renderer.clip(graphics, descX + 4, descY, descWidth - 8, descHeight);
					MenuScreens.renderer.drawText(graphics, items[selected].description, descX + descWidth / 2, descCenterY, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, descX + 4, descY, descWidth - 8, descHeight);
					MenuScreens.renderer.drawText(graphics, items[selected].description, descRight - marquee, descCenterY, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
		return result;
	}

	/**
	 * Shop list on the battle screen. It shows up to seven names with right-aligned prices, 24 px
	 * apart, and the selected item's first description line below as a marquee. Confirm opens
	 * showTradeDialog in mode 5 to buy, and back leaves. The caption is the welcome text unless
	 * discountLevel is above 1.
	 */
	public static void runItemList(final PlayerUnit member, final Item[] items) {
		if (GameConstants.discountLevel > 1) {
			showMessage("");
		}
		else {
			showMessage("欢迎光临");
		}
		final int listTop = 28;
		final int listHeight = 237;
		final Graphics graphics = GameConstants.graphics;
		int marquee = 0;
		final String[] names = new String[items.length];
		final String[] prices = new String[items.length];
		final String[][] descriptionLines = new String[items.length][];
		for (int i = 0; i < items.length; ++i) {
			names[i] = items[i].name;
			prices[i] = String.valueOf(items[i].price);
			descriptionLines[i] = SmsBilling.splitLines(items[i].description, '|', 212);
		}
		int selected = 0;
		int scroll = 0;
		boolean done = false;
		final int descWidth = 240;
		final int descHeight = 40;
		final int descX = (240 - descWidth) / 2;
		final int descY = 265 - descHeight;
		final int descRight = descX + descWidth;
		final int descCenterY = descY + descHeight / 2;
		while (!done) {
			Renderer.pollInput();
			if (Renderer.isConfirm() || Renderer.isTapped(23)) {
				showTradeDialog(graphics, 5, items[selected]);
			}
			else if (Renderer.isBack() || Renderer.isTapped(24)) {
				done = true;
			}
			else if (Renderer.isPressed(1) || Renderer.isTapped(19)) {
				if (selected > 0 && --selected < scroll) {
					--scroll;
				}
			}
			else if ((Renderer.isPressed(16) || Renderer.isTapped(20)) && selected < names.length - 1) {
				++selected;
				// The list scrolls only once the selection passes the seventh visible row, which
				// keeps the selection on the bottom row.
				if (selected - scroll > 6 && scroll < names.length - 1) {
					++scroll;
				}
			}
			Renderer.clearInput();
			paintBattleScreen(graphics);
			drawBattleSlots(GameConstants.graphics);
			drawButtonFrame(graphics, 0, listTop, 240, listHeight, 924987);
			++marquee;
			for (int j = 0; j < 7; ++j) {
				if (selected != scroll + j) {
					graphics.setColor(MenuScreens.normalColor);
				}
				else {
					graphics.setColor(MenuScreens.highlightColor);
				}
				if (scroll + j < names.length) {
					MenuScreens.renderer.drawText(graphics, names[scroll + j], 14, 43 + j * 24 + 11, Graphics.LEFT | Graphics.VCENTER);
					MenuScreens.renderer.drawText(graphics, prices[scroll + j], 226, 43 + j * 24 + 11, Graphics.RIGHT | Graphics.VCENTER);
				}
			}
			if (descriptionLines[selected][0].length() != 0) {
				graphics.setColor(MenuScreens.highlightColor);
				final int textWidth = descriptionLines[selected][0].length() * Renderer.font.charWidth('单');
				if (marquee > textWidth + descWidth) {
					marquee = 0;
				}
				if (textWidth < descWidth) {
					Renderer.clip(graphics, descX + 4, descY, descWidth - 8, descHeight);
					MenuScreens.renderer.drawText(graphics, descriptionLines[selected][0], descX + descWidth / 2, descCenterY, Graphics.HCENTER | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
				else {
					marquee += 2;
					Renderer.clip(graphics, descX + 4, descY, descWidth - 8, descHeight);
					MenuScreens.renderer.drawText(graphics, descriptionLines[selected][0], descRight - marquee, descCenterY, Graphics.LEFT | Graphics.VCENTER);
					Renderer.resetClip(graphics);
				}
			}
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/**
	 * Draws and shows the battle screen frames times, advancing one frame each time.
	 */
	public static void paintBattleFrames(final int frames) {
		for (int i = 0; i < frames; ++i) {
			paintBattleScreen(GameConstants.graphics);
			drawBattleSlots(GameConstants.graphics);
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/**
	 * Composes one battle frame without flushing: the background and HUD bar, then the field from
	 * Battle.instance, then the caption on top.
	 */
	public static void paintBattleScreen(final Graphics graphics) {
		drawBackground(graphics);
		Battle.instance.paintField();
		drawMessage(graphics);
	}

	/**
	 * Draws the battle backdrop. While screenBlank is set it draws a black screen instead, and
	 * during a flash it draws the flash colour on every second tick. Otherwise it tiles the map
	 * background across the width at y 28, shifted by the current shake offset. It then draws snow
	 * and the 55 px HUD bar with the auto-mode button, registered as touch area 18.
	 */
	public static void drawBackground(final Graphics graphics) {
		if (MenuScreens.screenBlank) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
		else if (MenuScreens.flashTicks-- > 0 && MenuScreens.flashTicks % 2 == 0) {
			graphics.setColor(MenuScreens.flashColor);
			graphics.fillRect(0, 0, 240, 320);
		}
		else {
			int offsetX = 0;
			int offsetY = 0;
			// shakeFrame counts up once per normal frame, and offsets apply only for the first
			// seven frames; setShake restarts the count.
			if (MenuScreens.shakeFrame++ < MenuScreens.shakeOffsets.length) {
				if (MenuScreens.shakeVertical) {
					offsetY += MenuScreens.shakeOffsets[MenuScreens.shakeFrame % MenuScreens.shakeOffsets.length];
				}
				if (MenuScreens.shakeHorizontal) {
					offsetX += MenuScreens.shakeOffsets[MenuScreens.shakeFrame % MenuScreens.shakeOffsets.length];
				}
			}
			final int width = MenuScreens.backgroundImage.getWidth();
			// Draws enough tiles to cover 240 px; a 100 px image needs 3.
			final int tiles = 240 / width + ((240 % width > 0) ? 1 : 0);
			for (int i = 0; i < tiles; ++i) {
				graphics.drawImage(MenuScreens.backgroundImage, offsetX + i * width, 28 + offsetY, 0);
			}
			final int barHeight = 55;
			final Image autoOn = GameConstants.getBattleImage("/u_33.png");
			final Image autoOff = GameConstants.getBattleImage("/u_34.png");
			final int buttonWidth = autoOn.getWidth() + 10;
			final int buttonHeight = 22;
			final int barY = 320 - barHeight;
			final int buttonX = (240 - buttonWidth) / 2;
			final int buttonY = barY + 16;
			final int iconX = buttonX + (buttonWidth - autoOn.getWidth()) / 2;
			final int iconY = buttonY + (buttonHeight - autoOn.getHeight()) / 2;
			drawSnow(graphics);
			drawFramedBoxWithCorners(graphics, 0, barY, 240, barHeight, true, MenuScreens.palette, MenuScreens.panelFillColor);
			drawButtonFrame(graphics, buttonX, buttonY, buttonWidth, buttonHeight, MenuScreens.panelFillColor);
			TouchAreas.set(18, buttonX, buttonY, buttonWidth, buttonHeight);
			if (Battle.autoMode) {
				graphics.drawImage(autoOn, iconX, iconY, 0);
			}
			else {
				graphics.drawImage(autoOff, iconX, iconY, 0);
			}
		}
	}

	/**
	 * Animates 120 snow points over the whole screen. The first call only scatters them and draws
	 * nothing. Later calls move each flake by its drift (-1, 0 or 1) sideways and one pixel up,
	 * wrap it around the 240x320 screen, and draw it as one pixel or a 2x2 square depending on
	 * snowSize. With snowEnabled false the flakes are still drawn but stay in place.
	 */
	public static void drawSnow(final Graphics graphics) {
		final Random random = new Random();
		if (!MenuScreens.snowInitialized) {
			for (int i = 0; i < 120; ++i) {
				// nextInt() % 100 can be negative, so starting positions range from about -237 to
				// 237; the wrap below brings them on screen on the first move.
				MenuScreens.snowX[i] = random.nextInt() % 100 * 240 / 100;
				MenuScreens.snowY[i] = random.nextInt() % 100 * 320 / 100;
				MenuScreens.snowDrift[i] = random.nextInt() % 2;
				MenuScreens.snowSize[i] = (byte) (random.nextInt() % 2);
			}
			MenuScreens.snowInitialized = true;
			return;
		}
		graphics.setColor(255, 255, 255);
		if (MenuScreens.snowEnabled) {
			if (MenuScreens.snowTimer > 1) {
				--MenuScreens.snowTimer;
			}
			else {
				// The timer is re-armed with a random 13 to 27, and the phase is re-rolled until
				// it is -1 or 1.
				MenuScreens.snowTimer = 20 + random.nextInt() % 8;
				MenuScreens.snowPhase = random.nextInt() % 2;
				while (MenuScreens.snowPhase == 0) {
					MenuScreens.snowPhase = random.nextInt() % 2;
				}
			}
		}
		for (int j = 0; j < 120; ++j) {
			if (MenuScreens.snowEnabled) {
				MenuScreens.snowX[j] += MenuScreens.snowDrift[j];
				--MenuScreens.snowY[j];
				// Adding the full size before % keeps the result non-negative for positions down
				// to minus the screen size.
				MenuScreens.snowX[j] = (MenuScreens.snowX[j] + 240) % 240;
				MenuScreens.snowY[j] = (MenuScreens.snowY[j] + 320) % 320;
			}
			if (MenuScreens.snowSize[j] != 0) {
				graphics.drawLine(MenuScreens.snowX[j], MenuScreens.snowY[j], MenuScreens.snowX[j],
						MenuScreens.snowY[j]);
			}
			else {
				graphics.drawRect(MenuScreens.snowX[j], MenuScreens.snowY[j], 1, 1);
			}
		}
	}

	/**
	 * While set, drawBackground draws black instead of the scene and the HUD bar.
	 */
	public static void setScreenBlank(final boolean screenBlank) {
		MenuScreens.screenBlank = screenBlank;
	}

	/**
	 * Vibrates for 500 ms and restarts the seven-frame shake on the chosen axes.
	 */
	public static void setShake(final boolean shakeVertical, final boolean shakeHorizontal) {
		SmsBilling.vibrate(500);
		MenuScreens.shakeFrame = 0;
		MenuScreens.shakeHorizontal = shakeHorizontal;
		MenuScreens.shakeVertical = shakeVertical;
	}

	/**
	 * Requests count flashes of flashColor, each shown on every other background draw.
	 */
	public static void startFlash(final int count, final int flashColor) {
		MenuScreens.flashColor = flashColor;
		MenuScreens.flashTicks = count * 2;
	}

	/**
	 * Bottom-left skip hint shared by the help pages and the typed window.
	 */
	private static void drawSkipLabel(final Graphics graphics) {
		graphics.setColor(1135709);
		MenuScreens.renderer.drawText(graphics, "跳过", 2, 300, 0);
	}

	/**
	 * Fades the closing text in over 20 frames, keeps it on screen, then waits for a key.
	 */
	public static void showToBeContinued(final Graphics graphics) {
		SmsBilling.playMusic(0, true);
		fadeText(graphics, "待续……", 16776960, true, true);
		GameConstants.waitKey();
	}

	/**
	 * Fades centred or left-set lines in from black with a 20-step gradient to color, then holds
	 * them. Unless hold is set, it fades them out over the last 20 frames, 60 frames in all.
	 * Example: without hold, frame 45 uses gradient[14].
	 */
	private static void fadeText(final Graphics graphics, final String text, final int color,
			final boolean centered, final boolean hold) {
		final int lineStep = 24;
		final String[] lines = SmsBilling.splitLines(text, '|', 240);
		final int top = (320 - lines.length * lineStep) / 2;
		final int steps = 20;
		final int[] gradient = SmsBilling.gradient(steps, 0, color);
		// fade in for 20 frames, hold, then fade out unless the text should stay
		for (int frame = 0; frame < 60; ++frame) {
			drawFade(graphics, 0);
			int current;
			if (frame < 20) {
				current = gradient[frame];
			}
			else if (!hold && frame >= 40) {
				current = gradient[59 - frame];
			}
			else {
				current = gradient[19];
			}
			graphics.setColor(current);
			for (int i = 0; i < lines.length; ++i) {
				if (centered) {
					MenuScreens.renderer.drawText(graphics, lines[i], 240 / 2, top + lineStep * i, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					MenuScreens.renderer.drawText(graphics, lines[i], (240 - 100) / 2, top + lineStep
							* i, Graphics.LEFT | Graphics.VCENTER);
				}
			}
			MenuScreens.renderer.flush();
			GameConstants.nextFrame();
		}
	}

	/** The map's menu key: party, quests or the system menu, over the map. */
	public static void openMenu() {
		final Graphics graphics = GameConstants.graphics;
		GameConstants.world.paint(graphics);
		// The choice menu is drawn over the current map frame. Cancel (-1) falls through to the
		// default case and does nothing.
		switch (showChoiceMenu(graphics, null, MenuScreens.categoryLabels, true, false)) {
		case 0: {
			runPartyScreen(graphics, GameConstants.world);
			break;
		}
		case 1: {
			showQuestLog();
			break;
		}
		case 2: {
			drawMainMenu(graphics, GameConstants.world);
			break;
		}
		default: {
			break;
		}
		}
		// After any sub-menu, the world is refreshed and input is reset before returning to the
		// map.
		GameConstants.world.refresh();
		Renderer.resetInput();
	}

	/**
	 * Clears the whole 240x320 screen to color; the help pages and fadeText call it every frame
	 * before drawing.
	 */
	public static void drawFade(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}
}
