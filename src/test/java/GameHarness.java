import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the real Midlet in MicroEmulator's headless host inside the test's JVM (system class
 * loader, so the test sees the game's static state) and presses keys on the shown canvas.
 */
public abstract class GameHarness {
	/**
	 * Negative codes are the emulator's arrow, fire and soft keys. 55 and 57 are the character
	 * codes of '7' and '9'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_7 = 55, KEY_9 = 57;

	/** The record store the host keeps: "memory" (the headless default), or "file" to outlast a restart. */
	static String recordStore = "memory";

	/** Starts the MIDlet in a new host. */
	static void startHost() {
		new Thread(new Runnable() {
			public void run() {
				// The system class loader lets the test share the game's statics. The map asserts
				// rely on the 240 by 320 screen.
				Headless.main(new String[] { "--usesystemclassloader", "--rms", recordStore, "--resizableDevice", "240", "320", "Midlet" });
			}
		}).start();
	}

	/** Starts the MIDlet and waits for the splash's sound prompt. */
	static void launch() {
		startHost();
		waitFor("the sound prompt", () -> Midlet.instance != null && current() instanceof SplashScreen);
	}

	/** Launches, answers the sound prompt and waits for the title menu. */
	static void launchToTitle(int soundKey) {
		// Set before launch so the splash runs with 1 ms frames from its start.
		SplashScreen.frameDelayMs = 1;
		launch();
		((SplashScreen) current()).keyPressed(soundKey);
		waitForTitle();
	}

	/** Waits for the title menu, after its slide-in, which ignores confirm. */
	static void waitForTitle() {
		waitForScreen("showTitleScreen");
		pause(300);
		// Confirm is only taken once transitionFrame has reached 40 and no transition runs.
		waitFor("the title", () -> Renderer.transitionFrame >= 40 && !Renderer.transitioning);
	}

	/** From the title: new game, skips the story cards, and waits for map 0. */
	static void startNewGame() {
		press(FIRE);
		waitForScreen("showHelpPages");
		pause(1800);
		press(FIRE);
		waitForMap(0);
	}

	/** Waits for map play (no screen open) on map index, once it is entered. */
	static void waitForMap(int index) {
		// enterMap must be gone from the stack, so the entry has finished and not just begun.
		waitFor("map " + index, () -> "".equals(screen()) && GameConstants.world != null && MenuScreens.mapIndex == index
				&& gameStack().indexOf("enterMap") < 0);
	}

	/** Holds a key down for ms. */
	static void hold(int keyCode, long ms) {
		GameConstants.renderer.keyPressed(keyCode);
		pause(ms);
		GameConstants.renderer.keyReleased(keyCode);
		// The wait after release lets the loop see the key up before the next input.
		pause(120);
	}

	/**
	 * Runs change while the game thread holds in nextFrame, as it does under the pause prompt, so
	 * the test can set up the game's state without racing it.
	 */
	static void paused(Runnable change) {
		// This flag makes the game thread hold in nextFrame. The assert fails fast if the thread
		// is not held.
		Renderer.exitPromptShown = true;
		pause(300);
		Assert.assertTrue(gameStack().indexOf("nextFrame") >= 0);
		change.run();
		// Cleared after the change so the loop resumes; the wait lets it run a frame.
		Renderer.exitPromptShown = false;
		pause(120);
	}

	/** Puts the player, and the follower behind it, at x, y. */
	static void teleport(final int x, final int y) {
		paused(() -> {
			Sprite player = GameConstants.world.player;
			player.posX = x;
			player.posY = y;
			// Follower and camera move too, so neither walks or scrolls from the old spot.
			GameConstants.world.partySprites[1].followTarget(player);
			GameConstants.world.trackTarget(player);
		});
	}

	/** Whether the game thread is inside this MenuScreens method. */
	static boolean inStack(String method) {
		// The "(" stops a name from matching a longer method that begins with it.
		return gameStack().indexOf("MenuScreens." + method + "(") >= 0;
	}

	static Displayable current() {
		return Display.getDisplay(Midlet.instance).getCurrent();
	}

	/**
	 * A press the game loop samples exactly once while it is down: released just after one input
	 * sample has seen it, as a player's short tap. Gives up waiting after a second when nothing
	 * samples input (the key then counts at the next sample).
	 */
	static void press(int keyCode) {
		// The game's own mask, so the waits watch the same bit the loop samples.
		int mask = ((Integer) call("keyCodeToMask", keyCode)).intValue();
		// The key must first read as up, so an earlier press of it is not taken for this one.
		waitUntil(() -> (sampled() & mask) == 0);
		GameConstants.renderer.keyPressed(keyCode);
		waitUntil(() -> (sampled() & mask) != 0);
		// Released just after the sample, so the loop sees one tap and not a held key.
		pause(5);
		GameConstants.renderer.keyReleased(keyCode);
		pause(100);
	}

	/** The key state the last input sample saw. */
	private static int sampled() {
		try {
			java.lang.reflect.Field f = Renderer.class.getDeclaredField("prevKeyState");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object call(String method, int arg) {
		try {
			java.lang.reflect.Method m = Renderer.class.getDeclaredMethod(method, int.class);
			m.setAccessible(true);
			return m.invoke(null, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitUntil(BooleanSupplier condition) {
		// One second, after which the press goes on anyway.
		long end = System.currentTimeMillis() + 1000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			pause(1);
		}
	}

	/** A touch at x, y, held until the screens have had a frame to see it. */
	static void tap(int x, int y) {
		GameConstants.renderer.pointerPressed(x, y);
		pause(150);
		GameConstants.renderer.pointerReleased(x, y);
		pause(100);
	}

	/** A touch in the middle of touch area index. */
	static void tapArea(int index) {
		int[] r = TouchAreas.rects[index];
		// Centre of the area: a 40 by 20 area at 10, 100 is tapped at 30, 110. An area never set
		// is tapped at 0, 0.
		tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Fights the running battle to its end in auto mode, past the level-up messages. */
	static void fightBattle() {
		waitFor("the battle", () -> Battle.instance != null);
		while (Battle.instance != null) {
			if (inStack("runBattleCommand")) {
				press(KEY_9);
			} else if (inStack("selectPartyMembers")) {
				// The target choice's first frame selects nothing, so it waits before confirming.
				pause(150);
				press(FIRE);
			} else if (inStack("showScrollableText")) {
				press(FIRE);
			}
			pause(50);
		}
	}

	/** Wins the running battle with a first member made 300 attack stronger for it. */
	static void winBattle() {
		final PlayerUnit hero = GameConstants.inventory.members[0];
		paused(() -> {
			// updateStats follows the change so the derived stats take it. Full hp gives the most
			// room to last the fight.
			hero.attack += 300;
			hero.updateStats();
			hero.hp = hero.maxHp;
		});
		fightBattle();
		paused(() -> {
			// Only the 300 is taken back; hp stays where the battle left it.
			hero.attack -= 300;
			hero.updateStats();
		});
	}

	/** The innermost MenuScreens method the game thread is in, or "" outside the screens. */
	static String screen() {
		StackTraceElement[] stack = gameThreadStack();
		if (stack == null) {
			// Null when no thread is in the game loop.
			return null;
		}
		// Stack frames run innermost first, so the first MenuScreens frame is the screen in front.
		for (StackTraceElement f : stack) {
			if (f.getClassName().equals("MenuScreens")) {
				return f.getMethodName();
			}
		}
		return "";
	}

	/**
	 * The stack of the newest thread in the game loop; a game ended by the closing prompt leaves
	 * its thread waiting in the host's serviceRepaints.
	 */
	static StackTraceElement[] gameThreadStack() {
		StackTraceElement[] newest = null;
		long id = -1;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Of the threads inside GameConstants.run, the one with the highest id is taken.
			if (java.util.Arrays.toString(e.getValue()).indexOf("GameConstants.run(") >= 0 && e.getKey().getId() > id) {
				id = e.getKey().getId();
				newest = e.getValue();
			}
		}
		return newest;
	}

	static String gameStack() {
		StringBuffer b = new StringBuffer();
		StackTraceElement[] stack = gameThreadStack();
		for (int i = 0; stack != null && i < stack.length; i++) {
			b.append("\n  at ").append(stack[i]);
		}
		return b.toString();
	}

	static void waitForScreen(String name) {
		waitFor(name, () -> name.equals(screen()));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// 20 s per wait. A timeout names the screen and the game's stack.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what + "; game is in " + screen() + gameStack());
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
