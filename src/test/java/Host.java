import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, as it is run, and drives it. */
public class Host {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static IS start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IS"});
		waitFor(() -> GameState.app != null && !GameState.loading);
		shot();
		return (IS) GameState.app;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Runs r on the host's event thread, where keys and paints run, and waits for it. */
	static void onEventThread(Runnable r) throws Exception {
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		GameState.display.callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	static void keys(int... codes) throws Exception {
		for (int k : codes)
			onEventThread(() -> GameState.progressBar.keyPressed(k));
	}

	/** The Back command, then list 1's menu back at its first row. */
	static void back() throws Exception {
		onEventThread(() -> GameState.progressBar.commandAction(GameState.back, GameState.progressBar));
		shot();
		keys(UP, UP, UP, UP);
	}

	/** From list 1, opens the list that menu row list - 2 links to, and paints it. */
	static void open(int list) throws Exception {
		back();
		for (int i = 2; i < list; ++i)
			keys(DOWN);
		keys(FIRE);
		shot();
	}

	/** The canvas as GameState paints it. */
	static int[] shot() throws Exception {
		Image image = Image.createImage(GameState.screenWidth, GameState.progressBar.barHeight);
		onEventThread(() -> {
			// Lays the list out again, as other tests may have painted another.
			Screen.refreshFlag = 0;
			GameState.progressBar.paint(image.getGraphics());
		});
		return rgb(image);
	}

	static int[] rgb(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; ++i)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	static int pixel(int[] rgb, int x, int y) {
		return rgb[y * GameState.screenWidth + x];
	}

	/** Puts a callbacks object before the MIDlet that answers the named method itself. */
	static void intercept(String method, Object answer, int[] calls) {
		PlatformCallbacks midlet = GameState.app;
		GameState.app = (PlatformCallbacks) Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] {PlatformCallbacks.class}, (proxy, m, args) -> {
					if (!m.getName().equals(method))
						return m.invoke(midlet, args);
					++calls[0];
					return answer;
				});
	}
}
