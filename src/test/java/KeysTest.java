import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

	static final int UP = Host.UP, DOWN = Host.DOWN, LEFT = Host.LEFT, RIGHT = Host.RIGHT, FIRE = Host.FIRE;
	static PlatformCallbacks midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
	}

	@After
	public void backToListOne() throws Exception {
		GameState.app = midlet;
		Host.back();
	}

	static int value(int list, int item) {
		return Screen.widgetLists[list][Screen.slotOf(item) + 3] & 255;
	}

	static String field(int table) {
		return Screen.stringTables[table][0];
	}

	@Test
	public void keysGoToTheScreenUnlessTheAppTakesThem() throws Exception {
		Host.keys(UP, DOWN);
		assertEquals(1, value(1, 3));
		int[] calls = new int[1];
		Host.intercept("onKeyPressed", Boolean.TRUE, calls);
		Host.keys(DOWN);
		assertEquals(1, calls[0]);
		assertEquals(1, value(1, 3));
	}

	@Test
	public void arrowsMoveEveryFocusedItemWithinItsCount() throws Exception {
		Host.keys(UP, UP);
		assertEquals(0, value(1, 3));
		Host.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, value(1, 3));
		// List 3: the pager, the caption and the three-row list move together and stop at 2.
		Host.open(3);
		Host.keys(DOWN, DOWN, DOWN, DOWN, LEFT);
		assertEquals(1, value(3, 3));
		assertEquals(1, value(3, 4));
		assertEquals(1, value(3, 5));
		assertEquals("Normal", Screen.captionOf(Screen.slotOf(4)));
	}

	static void clearField() throws Exception {
		for (int i = 0; i < 8; ++i)
			Host.keys('#');
	}

	@Test
	public void multiTapTypesShiftsAndDeletes() throws Exception {
		Host.open(4);
		clearField();
		Host.shot();
		assertEquals("", field(10));
		Host.keys('*', '4', '4');
		assertEquals("H", field(10));
		Thread.sleep(1100);
		Host.keys('4', '4', '4', '0', '2', '2', '2', '2');
		assertEquals("Hi 2", field(10));
		Host.keys('#');
		assertEquals("Hi ", field(10));
	}

	// The picker's rows above the text field of list 4.
	static int[] picker() throws Exception {
		int[] rgb = Host.shot();
		return Arrays.copyOfRange(rgb, 176 * 80, 176 * 96);
	}

	@Test
	public void thePickerShowsUpperCaseUnderShift() throws Exception {
		Host.open(4);
		clearField();
		Host.keys('4', '4');
		int[] lower = picker();
		Host.keys('#', '*', '4', '4');
		int[] upper = picker();
		assertEquals("H", field(10));
		assertFalse(Arrays.equals(lower, upper));
	}

	@Test
	public void theKeyboardTypesIntoTheField() throws Exception {
		Host.open(5);
		clearField();
		Host.shot();
		// Shift is key 43, then h (7) and i (8), space (45), 2 (28), delete (44).
		Host.keys(DOWN, DOWN, DOWN, FIRE);
		int[] rgb = Host.shot();
		Host.keys(UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE);
		Host.keys(DOWN, DOWN, DOWN, FIRE, UP, FIRE);
		assertEquals("Hi 2", field(11));
		Host.keys(DOWN, LEFT, FIRE);
		assertEquals("Hi ", field(11));
		// The shift marker, a 4x7 block left of "Shift" on the bottom row, shows only under shift.
		int[] after = Host.shot();
		boolean differs = false;
		for (int y = 150; y < 176; ++y)
			for (int x = 0; x < 40; ++x)
				differs |= rgb[y * 176 + x] != after[y * 176 + x];
		assertTrue(differs);
	}

	@Test
	public void fireOpensTheLinkedListOverTheOneBeneathAndBackReturns() throws Exception {
		Host.keys(DOWN, DOWN, FIRE);
		// Read between paints: painting list 4 lowers stackTop while it paints the list beneath.
		Host.onEventThread(() -> {
			assertEquals(4, Screen.listStack[Screen.stackTop]);
			assertEquals(1, Screen.stackTop);
		});
		// List 4 (underlay 255) is painted over list 1: image 10 shows above its panel.
		assertEquals(StartTest.ORANGE, Host.pixel(Host.shot(), 140, 40));
		Host.onEventThread(() -> GameState.progressBar.commandAction(GameState.back, GameState.progressBar));
		assertEquals(0, Screen.stackTop);
		assertEquals(1, Screen.listStack[0]);
	}

	@Test
	public void timeMovesAnimationsScrollingTextAndTheCursor() throws Exception {
		Host.open(2);
		int marquee = Screen.slotOf(2);
		int start = Screen.widgetLists[2][marquee + 15];
		int anim = value(1, 7);
		boolean[] cursor = new boolean[2];
		// The loop paints on its own; this only looks between its frames.
		for (int i = 0; i < 30; ++i) {
			Host.onEventThread(() -> cursor[Screen.cursorHidden ? 1 : 0] = true);
			Thread.sleep(50);
		}
		assertTrue(cursor[0] && cursor[1]);
		assertTrue(Screen.widgetLists[2][marquee + 15] != start);
		Host.open(1);
		Thread.sleep(700);
		assertTrue(value(1, 7) != anim);
	}
}
