/*
 * Checks that the Exit command sets GameState.state to 163, ends the loop thread and makes the
 * host drop this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void theExitCommandEndsTheMidlet() throws Exception {
		IS midlet = Host.start();
		// Kept before exit so the join waits on that same thread.
		Thread loop = GameState.loop;
		Host.onEventThread(() -> GameState.progressBar.commandAction(GameState.exit, GameState.progressBar));
		assertEquals(163, GameState.state);
		loop.join(2000);
		assertFalse(loop.isAlive());
		// notifyDestroyed: the host lets the MIDlet go and starts its launcher.
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
