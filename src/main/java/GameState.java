import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The platform side: the canvas, the loading thread and the loop. It calls the application
 * through the PlatformCallbacks it was made with.
 */
public class GameState extends Canvas implements Runnable, CommandListener {

	public static PlatformCallbacks app;
	public static GameState progressBar;
	public static Display display;
	public static Graphics graphics;
	public static Image icon;
	// The image table; Screen.images is the same array.
	public static Image[] cache;
	public static int screenWidth, centerX, centerY, progress, total;
	// 45 paused, 163 exited; 1 while loading or running.
	public static int state;
	public static boolean loading = true;
	public static final Object lock = new Object();
	public static Thread loop;
	public static Command exit, back;
	public int barHeight;

	public GameState(PlatformCallbacks callbacks) {
		app = callbacks;
		progressBar = this;
		barHeight = Screen.screenHeight = getHeight();
		screenWidth = Screen.screenWidth = getWidth();
		centerX = screenWidth / 2;
		centerY = barHeight / 2;
		addCommand(exit = new Command("Exit", Command.EXIT, 1));
		addCommand(back = new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public static void initialize() {
		try {
			Screen.load();
			icon = Image.createImage("/icon.png");
		} catch (IOException e) {
			Screen.reportError(e.toString(), 0);
		}
		display.setCurrent(progressBar);
		resume();
	}

	public static void resume() {
		state = 1;
		loading = true;
		loop = new Thread(progressBar);
		loop.start();
	}

	public static void pause() {
		state = 45;
		app.releaseResource();
	}

	/**
	 * Loads the images that cache lacks behind the loading bar, shows list 1 the first time, then
	 * runs the loop until the application stops or another loop takes over.
	 */
	public void run() {
		for (progress = 0; progress < total;) {
			try {
				if (cache[progress] == null)
					cache[progress] = Image.createImage("/" + progress + ".png");
			} catch (IOException e) {
				Screen.reportError(e.toString(), progress);
			}
			++progress;
			repaint();
			serviceRepaints();
		}

		if (Screen.stackTop < 0)
			Screen.openList(1);
		loading = false;

		while (!app.isStopped() && loop == Thread.currentThread()) {
			app.run();
			repaint();
			serviceRepaints();
			synchronized (lock) {
				try {
					lock.wait(50);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = Screen.graphics = g;
		if (loading) {
			app.drawProgressBar();
			return;
		}

		WidgetPainter.clipLeft = WidgetPainter.clipTop = 0;
		WidgetPainter.clipRight = WidgetPainter.clipWidth = screenWidth;
		WidgetPainter.clipBottom = WidgetPainter.clipHeight = barHeight;
		// The text cursor blinks every 500 ms.
		Screen.cursorHidden = System.currentTimeMillis() / 500 % 2 != 0;
		WidgetPainter.paintList(Screen.listStack[Screen.stackTop], Screen.refreshFlag);
		Screen.refreshFlag = -1;
	}

	protected void keyPressed(int k) {
		if (!app.onKeyPressed(k) && !loading)
			Screen.keyPressed(k, getGameAction(k));
		repaint();
	}

	protected void keyReleased(int k) {
		app.onKeyReleased(k);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			state = 163;
			app.exitApp();
		} else if (!loading) {
			Screen.back();
			repaint();
		}
	}
}
