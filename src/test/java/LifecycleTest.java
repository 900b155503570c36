/*
 * Drives the MIDlet through pause and start again: pausing must end the loop thread and drop image
 * 10, a restart must reload behind the progress bar and keep the list stack and item values, only
 * one data message may wake lock waiters, and the loop must keep calling run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LifecycleTest {

	static IS midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
	}

	@After
	public void running() throws Exception {
		// Host.intercept may have put a proxy in place; restoring the MIDlet keeps it from
		// reaching later tests.
		GameState.app = midlet;
		if (midlet.isStopped())
			resume();
	}

	static void resume() throws Exception {
		midlet.startApp();
		Host.waitFor(() -> !GameState.loading);
	}

	static void pause() throws Exception {
		// Read before pausing, since resume puts a new thread in GameState.loop.
		Thread loop = GameState.loop;
		midlet.pauseApp();
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void pauseStopsTheLoopAndDropsImageTen() throws Exception {
		pause();
		assertTrue(midlet.isStopped());
		assertNull(GameState.cache[10]);
	}

	@Test
	public void startAgainReloadsBehindTheBarAndShowsTheListAsItWas() throws Exception {
		Host.open(3);
		Host.keys(Host.DOWN);
		pause();
		int[] bars = new int[1];
		// paint calls drawProgressBar only while loading is true, so a nonzero count shows the
		// reload ran behind the bar.
		Host.intercept("drawProgressBar", null, bars);
		resume();
		assertTrue(bars[0] > 0);
		assertNotNull(GameState.cache[10]);
		assertTrue(GameState.loop.isAlive());
		assertEquals(3, Screen.listStack[Screen.stackTop]);
		assertEquals(1, Screen.widgetLists[3][Screen.slotOf(3) + 3]);
	}

	@Test
	public void onlyMessage200WakesTheLockWaiter() throws Exception {
		// With the loop stopped, the test's thread is the only one waiting on the lock.
		pause();
		Thread waiter = new Thread(() -> {
			synchronized (GameState.lock) {
				try {
					GameState.lock.wait(20000);
				} catch (InterruptedException e) {
				}
			}
		});
		waiter.start();
		Host.waitFor(() -> waiter.getState() == Thread.State.TIMED_WAITING);
		midlet.onDataReceived(197, new byte[] {0, (byte) 199}, 1, 1);
		midlet.onDataReceived(196, new byte[] {0, (byte) 200}, 1, 1);
		waiter.join(500);
		assertTrue(waiter.isAlive());
		midlet.onDataReceived(197, new byte[] {0, (byte) 200}, 1, 1);
		waiter.join(2000);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void theLoopRunsTheApp() throws Exception {
		int[] runs = new int[1];
		Host.intercept("run", null, runs);
		// Each round of the loop waits up to 50 ms, so 500 ms leaves room for several calls.
		Thread.sleep(500);
		assertTrue(runs[0] > 2);
	}
}
