import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared helpers: text layout, colours, arrays and random numbers, the music player, links, and
 * the SMS billing that pays for the rewards.
 */
public class SmsBilling {
	public static boolean musicEnabled = true;

	public static int currentMusic = 0;

	/** Price code of every reward; smsCountFor turns it into the number of messages to send. */
	public static String priceCode = "4";

	public static int sentCount = 0;

	public static int requiredCount = 0;

	/** Messages sent that no reward has used up yet; saved with the billing state. */
	public static int carriedCount = 0;

	private static final String SMS_ADDRESS = "sms://10660000";

	private static final Random random = new Random();

	private static Player player;

	/**
	 * Breaks text at sep and wherever the next character would pass width pixels of the small
	 * font. Always returns at least one line.
	 */
	public static String[] splitLines(String text, char sep, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int charWidth = Renderer.font.charWidth(c);
			// A separator always ends the line and is dropped, so two separators in a row, or one
			// at the start, give an empty line. A character wider than width still goes onto an
			// empty line, so every character is placed.
			if (c == sep || lineWidth + charWidth > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				if (c == sep) {
					continue;
				}
			}
			line.append(c);
			lineWidth += charWidth;
		}
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** n colours running from one RGB colour to the other, both ends included. */
	public static int[] gradient(int n, int from, int to) {
		int[] colors = new int[n];
		// Math.max keeps n of 1 from dividing by zero; it then gives just from. n of 0 gives an
		// empty array.
		int steps = Math.max(1, n - 1);
		for (int i = 0; i < n; i++) {
			int color = 0;
			for (int shift = 16; shift >= 0; shift -= 8) {
				int a = from >> shift & 0xff;
				int b = to >> shift & 0xff;
				// The shift binds looser than + and the division truncates, so each channel moves
				// independently: n 3 from 0x000000 to 0xFF00FF gives a middle of 0x7F007F.
				color |= a + (b - a) * i / steps << shift;
			}
			colors[i] = color;
		}
		return colors;
	}

	/** One step past either end comes back in at the other end. */
	public static int wrap(int value, int min, int max) {
		// This is not a modulo: a value any distance below min gives max, and any distance above
		// max gives min.
		if (value < min) {
			return max;
		}
		if (value > max) {
			return min;
		}
		return value;
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max) {
		// max must be at least min, since Random.nextInt throws IllegalArgumentException when n is
		// 0 or less. randomInt(1, 6) gives 1 through 6.
		return min + randomBelow(max - min + 1);
	}

	public static int randomBelow(int n) {
		return random.nextInt(n);
	}

	public static boolean contains(short value, short[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static void copyArray(short[] src, int srcPos, short[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static short[] cloneArray(short[] src) {
		if (src == null) {
			return null;
		}
		short[] copy = new short[src.length];
		System.arraycopy(src, 0, copy, 0, src.length);
		return copy;
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int fill, int anchor) {
		// Four one-pixel offsets of the outline colour go under the fill, and the colour is left
		// at fill.
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fill);
		g.drawString(s, x, y, anchor);
	}

	/** 0 the help text, 1 the about text, 20 and 21 the addresses of the two link entries. */
	public static String getText(int id) {
		switch (id) {
			case 0:
				return "操作说明|方向键:行走、选择|确定键/5键:对话、调查、确认|左软键:确认|右软键:返回|7键:打开菜单|9键:战斗中切换自动战斗|走到宝箱前按确定键打开宝箱,走到存档点按确定键存档。";
			case 1:
				return "关于|角色扮演游戏|版本 1.0||客服电话:请见游戏频道";
			case 20:
				return "http://portal.example/?from=game&page=20";
			case 21:
				return "http://portal.example/?from=game&page=21";
			default:
				return "";
		}
	}

	public static void logError(Throwable e) {
		e.printStackTrace();
	}

	/** Drops the menu's references to the party members. */
	public static void releaseMembers(Object[] slots) {
		if (slots == null) {
			return;
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
	}

	public static void vibrate(int ms) {
		Display.getDisplay(Midlet.instance).vibrate(ms);
	}

	/**
	 * Asks the platform to open url. Returns true when the game should close for it: when the
	 * platform asks so, or when quit is set and the request went through.
	 */
	public static boolean openUrl(String url, boolean quit) {
		try {
			// platformRequest returning true means the platform needs the MIDlet to exit before it
			// handles the request.
			return Midlet.instance.platformRequest(url) || quit;
		} catch (IOException e) {
			logError(e);
			return false;
		}
	}

	public static boolean openLink(String url, boolean quit) {
		return openUrl(url, quit);
	}

	/** Plays /music<track>.mid, looping if asked; remembers the track but stays silent while music is off. */
	public static void playMusic(int track, boolean loop) {
		// At most one player exists; the old one is closed before the track is recorded.
		stopMusic();
		currentMusic = track;
		if (!musicEnabled) {
			return;
		}
		try {
			// If start throws, player stays set and the next stopMusic closes it.
			player = Manager.createPlayer(SmsBilling.class.getResourceAsStream("/music" + track + ".mid"), "audio/midi");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			logError(e);
		}
	}

	public static void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Each message pays two units of the price code. */
	public static int smsCountFor(int code) {
		// Rounds up: code 4 gives 2 messages, code 3 gives 2, code 5 gives 3.
		return (code + 1) / 2;
	}

	/**
	 * Sends one billing message for reward index through the Wireless Messaging API. True only when
	 * it went out; every message sent is carried until a reward uses it.
	 */
	public static boolean sendSms(int index) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(SMS_ADDRESS);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			// The payload is "RPG", the price code and the index run together: code "4" and index
			// 2 give "RPG42".
			message.setPayloadText("RPG" + priceCode + index);
			connection.send(message);
			// Counted only after send returns; a failed send adds nothing.
			carriedCount++;
			return true;
		} catch (Exception e) {
			logError(e);
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				logError(e);
			}
		}
	}
}
