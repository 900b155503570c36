import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen {

	public static Graphics graphics;
	public static int screenWidth, screenHeight;
	// The list being painted or handled; its bytes are laid out as /ui.txt describes.
	public static byte[] widget;
	public static byte[][] widgetLists = new byte[256][];
	public static String[][] stringTables = new String[256][];
	public static byte[][] iconTables = new byte[256][];
	public static int[] palette, colorSchemes;
	public static Image[] images;
	public static CustomWidget customWidget;
	public static Font[] fonts = new Font[32];

	// listStack[stackTop] is the list on screen; -1 before the first list is shown.
	public static int[] listStack = new int[16];
	public static int stackTop = -1;
	public static int refreshFlag, stateVersion;

	// Slots 1 to 63 belong to animations, in paint order; keys from 64 to paint positions.
	public static int timerIndex;
	private static long[] timers = new long[64 + 256];

	public static int activeInput, cursorPos, keyIndex, keyPressCount;
	public static int shiftPosition = -1;
	public static String inputText;
	public static boolean cursorHidden;
	public static long keyTimeout;
	public static char[][] keyChars = new char[5][10];
	public static int[] keyCharCounts = new int[10];

	private static String line;
	private static int linePos, loadingList;

	static {
		String[] keys = {" 0", ".1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
		for (int d = 0; d < 10; ++d) {
			keyCharCounts[d] = keys[d].length();
			for (int row = 0; row < keyCharCounts[d]; ++row)
				keyChars[row][d] = keys[d].charAt(row);
		}

		// Font code: bits 0-2 the style, bits 3-4 the size (8 small, 16 large, 0 medium).
		for (int c = 0; c < 32; ++c)
			if ((c & 24) != 24)
				fonts[c] = Font.getFont(Font.FACE_SYSTEM, c & 7, c & 24);
	}

	/**
	 * Reads /ui.txt: one table or list item a line, as the file's own comments describe.
	 */
	public static void load() throws IOException {
		InputStreamReader in = new InputStreamReader(Screen.class.getResourceAsStream("/ui.txt"), "UTF-8");
		StringBuffer buf = new StringBuffer();
		int c;
		do {
			c = in.read();
			if (c == '\n' || c == -1) {
				readLine(buf.toString());
				buf.setLength(0);
			} else if (c != '\r') {
				buf.append((char) c);
			}
		} while (c != -1);
		in.close();
	}

	private static void readLine(String s) {
		line = s;
		linePos = 0;
		String key = word();
		if (key.equals("palette")) {
			palette = numbers(16);
		} else if (key.equals("schemes")) {
			colorSchemes = numbers(10);
		} else if (key.equals("styles")) {
			TextRenderer.styleColors = numbers(10);
		} else if (key.equals("images")) {
			GameState.total = Integer.parseInt(word());
			GameState.cache = images = new Image[GameState.total];
		} else if (key.equals("strings")) {
			int t = Integer.parseInt(word());
			String rest = linePos < s.length() ? s.substring(linePos + 1) : "";
			int n = 1;
			for (int i = 0; i < rest.length(); ++i)
				if (rest.charAt(i) == '|')
					++n;

			String[] table = new String[n];
			for (int i = 0; i < n; ++i) {
				int end = rest.indexOf('|');
				table[i] = end < 0 ? rest : rest.substring(0, end);
				rest = rest.substring(end + 1);
			}
			stringTables[t] = table;
		} else if (key.equals("icons")) {
			int t = Integer.parseInt(word());
			int[] a = numbers(10);
			iconTables[t] = new byte[a.length];
			for (int i = 0; i < a.length; ++i)
				iconTables[t][i] = (byte) a[i];
		} else if (key.equals("list")) {
			loadingList = Integer.parseInt(word());
			int[] a = numbers(10);
			widgetLists[loadingList] = new byte[] {0, 0, 0, 0, (byte) a[0], (byte) a[1]};
		} else if (key.equals("item")) {
			int[] a = numbers(10);
			byte[] old = widgetLists[loadingList];
			byte[] w = new byte[old.length + 26];
			System.arraycopy(old, 0, w, 0, old.length);
			for (int i = 0; i < 26; ++i)
				w[old.length + i] = (byte) a[i];
			++w[0];
			widgetLists[loadingList] = w;
		}
	}

	private static String word() {
		while (linePos < line.length() && line.charAt(linePos) == ' ')
			++linePos;
		int start = linePos;
		while (linePos < line.length() && line.charAt(linePos) != ' ')
			++linePos;
		return line.substring(start, linePos);
	}

	private static int[] numbers(int radix) {
		int[] a = new int[64];
		int n = 0;
		for (String w = word(); w.length() != 0; w = word())
			a[n++] = Integer.parseInt(w, radix);
		int[] r = new int[n];
		System.arraycopy(a, 0, r, 0, n);
		return r;
	}

	public static int readUnsigned(int off) {
		return widget[off] & 255;
	}

	public static int slotOf(int item) {
		return 6 + (item - 1) * 26;
	}

	public static int itemOf(int slot) {
		return (slot - 6) / 26 + 1;
	}

	public static int typeOf(int slot) {
		return widget[slot + 1];
	}

	public static boolean hasStyle(int slot, int b) {
		return (widget[slot + 2] & b) != 0;
	}

	public static boolean hasState(int slot, int b) {
		return (widget[slot] & b) != 0;
	}

	public static void setFlag(int slot, int b) {
		widget[slot] |= b;
	}

	public static boolean isFocused(int slot) {
		return (widget[slot] & 128) != 0;
	}

	public static boolean hasOption(int slot, int b) {
		return (widget[slot + 14] & b) != 0;
	}

	public static int getValue(int slot) {
		return readUnsigned(slot + 3);
	}

	public static int countOf(int slot) {
		return readUnsigned(slot + 4);
	}

	public static int resourceOf(int slot) {
		return readUnsigned(slot + 19);
	}

	/**
	 * The value of the item held to 0 .. n - 1.
	 */
	public static int selectionOf(int slot, int n) {
		int v = getValue(slot);
		return v >= n ? (n > 0 ? n - 1 : 0) : v;
	}

	public static Image imageOf(int slot) {
		return images[resourceOf(slot)];
	}

	private static String[] textTable(int slot) {
		return stringTables[readUnsigned(slot + 20)];
	}

	public static String textOf(int slot, int mode) {
		String[] t = textTable(slot);
		if (t == null)
			return null;

		return t[mode == 9 ? selectionOf(slot, t.length) : 0];
	}

	public static String captionOf(int slot) {
		String[] t = textTable(slot);
		return t == null ? null : t[selectionOf(slot, t.length)];
	}

	/**
	 * The text table's entry at the value of the item named by byte 7.
	 */
	public static String secondaryText(int slot) {
		String[] t = textTable(slot);
		return t == null ? null : t[selectionOf(slotOf(readUnsigned(slot + 7)), t.length)];
	}

	public static String valueText(int slot) {
		return "" + getValue(slotOf(readUnsigned(slot + 7)));
	}

	/**
	 * Item bounds from bytes 22 to 25, percent of the screen. Unless keep, the moves of step items
	 * (kind 23) start again.
	 */
	public static void layoutList(int index, boolean keep) {
		byte[] w = widgetLists[index];
		for (int item = w[0] & 255; item > 0; --item) {
			int slot = slotOf(item);
			int x = (w[slot + 22] & 255) * screenWidth / 100;
			int y = (w[slot + 23] & 255) * screenHeight / 100;
			WidgetPainter.itemLeft[item] = (short) x;
			WidgetPainter.itemTop[item] = (short) y;
			WidgetPainter.itemRight[item] = (short) (x + (w[slot + 24] & 255) * screenWidth / 100);
			WidgetPainter.itemBottom[item] = (short) (y + (w[slot + 25] & 255) * screenHeight / 100);
			if (!keep && w[slot + 1] == 23)
				w[slot + 5] = 0;
		}
	}

	public static void prepareList(int index) {
		WidgetPainter.orderSize = widgetLists[index][0] & 255;
		for (int i = 0; i < WidgetPainter.orderSize; ++i)
			WidgetPainter.itemOrder[i] = i + 1;
	}

	public static long getTimer(int key) {
		return timers[key];
	}

	public static void setTimer(int key, long time) {
		timers[key] = time;
	}

	/**
	 * Without animate, the timer key of paint position order. With animate, takes the next
	 * animation slot and steps the animation item: its value moves on every 50 * byte 5 ms.
	 */
	public static int timerKey(int order, int slot, boolean animate, int extra) {
		if (!animate)
			return 64 + order;

		int key = timerIndex++;
		long now = System.currentTimeMillis();
		if (timers[key] != 0L && timers[key] > now)
			return key;

		if (timers[key] != 0L) {
			int v = getValue(slot) + 1;
			widget[slot + 3] = (byte) (v >= countOf(slot) ? 0 : v);
		}
		timers[key] = now + 50L * readUnsigned(slot + 5);
		return key;
	}

	public static void reportError(String msg, int where) {
		System.out.println(msg + " at " + where);
	}

	/**
	 * A text field keeps its text as entry 0 of its text table; an empty text is a null
	 * inputText.
	 */
	public static void prepareInput(int slot) {
		String s = textTable(slot)[0];
		inputText = s.length() == 0 ? null : s;
		cursorPos = s.length();
	}

	public static void openList(int index) {
		listStack[++stackTop] = index;
		showList();
	}

	public static void back() {
		if (stackTop > 0) {
			--stackTop;
			showList();
		}
	}

	private static void showList() {
		refreshFlag = 0;
		++stateVersion;
		WidgetPainter.resetCaches();
	}

	/**
	 * Gives a key to every focused item of the shown list. FIRE on an item with a link (byte 21)
	 * opens list link + value instead.
	 */
	public static void keyPressed(int key, int action) {
		widget = widgetLists[listStack[stackTop]];
		++stateVersion;
		for (int item = 1; item <= (widget[0] & 255); ++item) {
			int slot = slotOf(item);
			if (!isFocused(slot))
				continue;

			int kind = typeOf(slot);
			if (kind == 10) {
				if (slot == activeInput)
					edit(key);
			} else if (kind == 16) {
				keyboardKey(slot, action);
			} else if (action == Canvas.FIRE) {
				if (readUnsigned(slot + 21) != 0) {
					openList(readUnsigned(slot + 21) + getValue(slot));
					return;
				}
			} else {
				int n = countOf(slot);
				if (kind == 2 || kind == 7 || kind == 8)
					n = stringTables[resourceOf(slot)].length;
				int v = getValue(slot) + step(action);
				if (v >= 0 && v < n)
					widget[slot + 3] = (byte) v;
			}
		}
	}

	private static int step(int action) {
		if (action == Canvas.UP || action == Canvas.LEFT)
			return -1;
		return action == Canvas.DOWN || action == Canvas.RIGHT ? 1 : 0;
	}

	/**
	 * Arrows move over the keys that drawKeyboard shows: rows from 0, 13, 26 and 43. FIRE types
	 * the key into the active input; 43 is shift, 44 delete, 45 space.
	 */
	private static void keyboardKey(int slot, int action) {
		int wide = hasStyle(slot, 2) ? 13 : hasStyle(slot, 1) ? 14 : 17;
		int last = wide == 17 ? 45 : 44;
		int v = getValue(slot);
		if (action == Canvas.FIRE) {
			if (activeInput == 0)
				return;
			if (v == 43 || v == 44) {
				edit(v == 43 ? '*' : '#');
				return;
			}
			prepareInput(activeInput);
			keyIndex = 0;
			type(activeInput, v == 45 ? ' ' : stringTables[resourceOf(slot)][v].charAt(0));
			// A typed key does not cycle, so its shift ends with it.
			shiftPosition = -1;
			return;
		}

		int row = v < 13 ? 0 : v < 26 ? 1 : v < 43 ? 2 : 3;
		int[] starts = {0, 13, 26, 43};
		if (action == Canvas.LEFT) {
			v = v == 43 ? 25 + wide : v - 1;
		} else if (action == Canvas.RIGHT) {
			v = v == 25 + wide ? 43 : v + 1;
		} else if (step(action) != 0 && row + step(action) >= 0 && row + step(action) <= 3) {
			int to = row + step(action);
			int end = to == 2 ? 26 + wide : to == 3 ? last + 1 : starts[to + 1];
			v = Math.min(starts[to] + v - starts[row], end - 1);
		}

		if (v >= 0 && v <= last)
			widget[slot + 3] = (byte) v;
	}

	/**
	 * Edits the active input: digits type by multi-tap, '*' shifts the next letter, '#' deletes
	 * the last character and ends a shift.
	 */
	private static void edit(int key) {
		int slot = activeInput;
		prepareInput(slot);
		long now = System.currentTimeMillis();
		if (key == '*') {
			shiftPosition = cursorPos;
			keyPressCount = 0;
			keyIndex = 0;
		} else if (key == '#') {
			keyIndex = 0;
			shiftPosition = -1;
			if (cursorPos > 0)
				store(slot, inputText.substring(0, cursorPos - 1));
		} else if (key >= '0' && key <= '9') {
			int d = key - '0';
			// Style flag 2 in byte 16 leaves the digit itself out of the cycle.
			int rows = keyCharCounts[d] - ((widget[slot + 16] & 2) != 0 ? 1 : 0);
			boolean cycle = keyIndex == d + 2 && keyTimeout >= now;
			if (cycle)
				--cursorPos;

			int n = cycle ? keyPressCount % rows + 1 : 1;
			keyIndex = d + 2;
			type(slot, keyChars[n - 1][d]);
			keyPressCount = n;
			keyTimeout = now + 1000;
		}
	}

	/**
	 * Puts c at the cursor. A shift pressed at this position, or kept while this letter cycles,
	 * makes it upper case.
	 */
	private static void type(int slot, char c) {
		if (shiftPosition == cursorPos && keyPressCount == 0)
			shiftPosition = cursorPos + 1;
		if (shiftPosition == cursorPos + 1)
			c = Character.toUpperCase(c);

		store(slot, (inputText == null ? "" : inputText.substring(0, cursorPos)) + c);
	}

	private static void store(int slot, String s) {
		textTable(slot)[0] = s;
		prepareInput(slot);
	}
}
