/*
 * Checks the title's more-games entry by swapping the host's MicroEmulator for a wrapper that
 * passes every other call to the real host but records each platformRequest address and returns
 * false. The test then selects the fifth title entry and expects the MIDlet to end after exactly
 * one request for the expected address.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** J2: the more-games entry asks the platform for the portal address, then the game closes. */
public class PortalTest extends GameHarness {
	@Test
	public void moreGamesRequestsThePortalAndCloses() {
		launchToTitle(SOFT_RIGHT);
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final Vector<String> requests = new Vector<String>();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
			public Launcher getLauncher() { return host.getLauncher(); }
			public String getAppProperty(String key) { return host.getAppProperty(key); }
			public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { host.notifyDestroyed(context); }
			public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
			public int checkPermission(String permission) { return host.checkPermission(permission); }
			// Returning false tells the MIDlet it need not exit for the request, so the close that
			// follows comes from the game itself.
			public boolean platformRequest(String url) { requests.add(url); return false; }
		});
		press(RIGHT, 4);
		press(FIRE);
		waitFor("the MIDlet to end", () -> Midlet.game == null);
		assertEquals(1, requests.size());
		assertEquals("http://portal.example/?from=game", requests.get(0));
	}
}
