/*
 * Checks painting and layout against the shipped lists: list 1's colours after loading, list 2's
 * right-aligned level bar, text wrapping, label paging, selection clamping, and timer keys with
 * animation steps. paintList paints a list straight into a 176 by 176 image with the clip
 * GameState.paint sets, so the loading flag and list stack play no part.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	/**
	 * Plain RGB, as Host.rgb masks the alpha byte off every pixel.
	 */
	static final int ORANGE = 0xf08c14, YELLOW = 0xffd400, GREEN = 0x2a8a3a, WHITE = 0xffffff;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void loadingEndsWithListOnePainted() throws Exception {
		int[] rgb = Host.shot();
		assertEquals(1, Screen.listStack[Screen.stackTop]);
		// Image 10 at 76%, 16% of the screen, and the menu's selected row behind "Labels".
		assertEquals(ORANGE, Host.pixel(rgb, 140, 34));
		assertEquals(YELLOW, Host.pixel(rgb, 100, 30));
	}

	static int[] paintList(int list) throws Exception {
		Image image = Image.createImage(176, 176);
		Host.onEventThread(() -> {
			Screen.graphics = image.getGraphics();
			WidgetPainter.clipLeft = WidgetPainter.clipTop = 0;
			WidgetPainter.clipRight = WidgetPainter.clipWidth = 176;
			WidgetPainter.clipBottom = WidgetPainter.clipHeight = 176;
			// Refresh flag 0 makes the list lay itself out again, as Host.shot also relies on.
			WidgetPainter.paintList(list, 0);
		});
		return Host.rgb(image);
	}

	@Test
	public void paintsAShippedListWithItsLevelBarAlignedRight() throws Exception {
		int[] rgb = paintList(2);
		// The bar (style 8 | 32, 60 of 100) spans x 3 to 108 at y 109 to 119: filled from the right.
		assertEquals(GREEN, Host.pixel(rgb, 100, 114));
		assertEquals(WHITE, Host.pixel(rgb, 10, 114));
	}

	@Test
	public void wrapsWithinTheWidthAndCutsLongWords() throws Exception {
		String text = Screen.stringTables[5][0];
		// The lines argument caps nothing, so the whole text comes back however many lines it
		// needs.
		int lines = TextRenderer.wrapLines(text, 100, 1);
		assertTrue(lines > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines; ++i) {
			assertTrue(TextRenderer.lineWidths[i] <= 100);
			joined.append(text.substring(TextRenderer.lineStarts[i], TextRenderer.lineEnds[i])).append(' ');
		}
		// Joining with single spaces rebuilds the text only when each break drops exactly the one
		// space it falls on.
		assertEquals(text + " ", joined.toString());

		// A word wider than 20 pixels is cut across lines rather than overflowing one.
		assertTrue(TextRenderer.wrapLines("Unbreakable", 20, 1) > 1);
		assertTrue(TextRenderer.lineWidths[0] <= 20);
	}

	@Test
	public void aLabelPastItsLastPageGoesBackToTheFirst() throws Exception {
		int slot = Screen.slotOf(3);
		int[] pages = new int[3];
		Host.onEventThread(() -> {
			paintLabel(slot, 1);
			pages[0] = WidgetPainter.pageNum;
			pages[1] = WidgetPainter.pageTotal;
			paintLabel(slot, 20);
			pages[2] = WidgetPainter.pageNum;
		});
		// Value 1 shows page 2, as pages count from 1; value 20 lies past the last page, so
		// painting puts the value back to 0 and shows page 1.
		assertEquals(2, pages[0]);
		assertTrue(pages[1] >= 2);
		assertEquals(1, pages[2]);
		assertEquals(0, Screen.widgetLists[2][slot + 3]);
	}

	// Paints list 2's paragraph (item 3, paged, style 8) at page value.
	static void paintLabel(int slot, int value) {
		Screen.graphics = Image.createImage(176, 176).getGraphics();
		Screen.widget = Screen.widgetLists[2];
		Screen.layoutList(2, false);
		Screen.prepareList(2);
		Screen.widget[slot + 3] = (byte) value;
		// prepareList fills itemOrder with 1, 2, 3 and so on, so position 2 holds item 3.
		WidgetPainter.orderIndex = 2;
		WidgetPainter.paintItem(3);
	}

	@Test
	public void aListSelectionIsHeldToItsRows() throws Exception {
		int slot = Screen.slotOf(5);
		int[][] shots = new int[3][];
		int[] values = {0, 2, 9};
		for (int i = 0; i < 3; ++i) {
			Screen.widgetLists[3][slot + 3] = (byte) values[i];
			shots[i] = paintList(3);
		}
		// Value 9 is past the three rows, so selectionOf holds it to 2 and the shot matches the
		// one for 2.
		assertArrayEquals(shots[1], shots[2]);
		// The pixel at x 170, y 100 must differ between value 0 and value 2, so the selection is
		// really drawn.
		assertNotEquals(shots[0][176 * 100 + 170], shots[1][176 * 100 + 170]);
	}

	@Test
	public void timerKeysAndAnimationSteps() throws Exception {
		int slot = Screen.slotOf(7);
		int[] seen = new int[6];
		Host.onEventThread(() -> {
			Screen.widget = Screen.widgetLists[1];
			// Paint positions have keys of their own, above the animation slots.
			seen[0] = Screen.timerKey(0, slot, false, 0);
			seen[1] = Screen.timerKey(1, slot, false, 5);
			seen[2] = Screen.timerKey(0, slot, false, 9);
			Screen.widget[slot + 3] = 3;
			Screen.setTimer(1, 0L);
			// timerKey takes timerIndex and moves it on, so it is set back to hand out slot 1
			// again.
			Screen.timerIndex = 1;
			seen[3] = Screen.timerKey(7, slot, true, 0);
			seen[4] = Screen.getValue(slot);
			// A timer at 1 ms is long due, so the step runs: value 3 plus 1 reaches the count of 4
			// and wraps to 0.
			Screen.setTimer(1, 1L);
			Screen.timerIndex = 1;
			Screen.timerKey(7, slot, true, 0);
			seen[5] = Screen.getValue(slot);
		});
		assertNotEquals(seen[0], seen[1]);
		assertEquals(seen[0], seen[2]);
		assertTrue(seen[0] > 63 && seen[1] > 63);
		assertEquals(1, seen[3]);
		// A zero timer only starts; a due one moves the value on, back to 0 at the count (4).
		assertEquals(3, seen[4]);
		assertEquals(0, seen[5]);
	}
}
