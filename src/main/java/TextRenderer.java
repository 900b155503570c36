import javax.microedition.lcdui.Font;

public class TextRenderer {

	public static int fontHeight;
	// x at which the next line of the current text starts; -1 starts it at the item's own x.
	public static int nextX = -1;
	// Palette indexes: 0 plain, 1 focused (flag 1), 2 flag 4, 3 flag 8, 4 a selected row's
	// background.
	public static int[] styleColors = new int[5];
	public static int[] lineStarts = new int[256];
	public static int[] lineEnds = new int[256];
	public static int[] lineWidths = new int[256];

	private static Font font = Font.getDefaultFont();
	private static Font savedFont = font;

	/**
	 * Selects the font named by byte 6 of the item and keeps the one before for restoreFont.
	 */
	public static int selectFont(int item) {
		savedFont = font;
		setFont(Screen.fonts[Screen.readUnsigned(item + 6)]);
		return fontHeight;
	}

	public static void restoreFont() {
		setFont(savedFont);
	}

	private static void setFont(Font f) {
		font = f;
		fontHeight = f.getHeight();
		Screen.graphics.setFont(f);
	}

	public static int charWidth(char c) {
		return font.charWidth(c);
	}

	/**
	 * Width of s from from to to; to 0 measures to the end.
	 */
	public static int textWidth(String s, int from, int to) {
		if (to == 0)
			to = s.length();

		return font.substringWidth(s, from, to - from);
	}

	/**
	 * Breaks s into lines no wider than width, at spaces; a word wider than a line is cut. Returns
	 * the number of lines, all of them whatever lines asks for.
	 */
	public static int wrapLines(String s, int width, int lines) {
		int count = 0;
		int start = 0;
		int len = s.length();
		while (start < len && count < lineEnds.length) {
			int end = start;
			int brk = -1;
			// Takes characters while they fit; the first one is always taken.
			while (end < len && (end == start || textWidth(s, start, end + 1) <= width)) {
				if (s.charAt(end) == ' ')
					brk = end;
				++end;
			}

			int next = end;
			if (end < len && s.charAt(end) != ' ' && brk > start) {
				end = brk;
				next = brk + 1;
			}

			while (end > start && s.charAt(end - 1) == ' ')
				--end;
			while (next < len && s.charAt(next) == ' ')
				++next;

			lineStarts[count] = start;
			lineEnds[count] = end;
			lineWidths[count] = end > start ? textWidth(s, start, end) : 0;
			++count;
			start = next;
		}

		return count;
	}

	/**
	 * Starts drawing a text: its lines begin at the item's x and are coloured by flags, as
	 * drawText colours them.
	 */
	public static void layoutText(String s, int from, int line, int offset, int flags) {
		nextX = -1;
		Screen.graphics.setColor(colorOf(flags));
	}

	private static int colorOf(int flags) {
		int k = 0;
		if ((flags & 1) != 0)
			k = 1;
		else if ((flags & 4) != 0)
			k = 2;
		else if ((flags & 8) != 0)
			k = 3;

		return Screen.palette[styleColors[k]];
	}

	/**
	 * Draws s from from to to (0: the end), or line to of the last wrap when from is -1, shifted
	 * right by offset. Returns the x where the text ends.
	 */
	public static int drawText(String s, int from, int to, int offset, int x, int y, int anchor, int flags) {
		if (from == -1) {
			from = lineStarts[to];
			to = lineEnds[to];
		} else if (to == 0) {
			to = s.length();
		}

		int w = font.substringWidth(s, from, to - from);
		x += offset;
		Screen.graphics.setColor(colorOf(flags));
		Screen.graphics.drawSubstring(s, from, to - from, x, y, anchor);
		if ((anchor & 1) != 0)
			return x + w / 2;
		if ((anchor & 8) != 0)
			return x;
		return x + w;
	}
}
