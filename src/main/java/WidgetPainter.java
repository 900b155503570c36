/*
 * Paints the widgets of one widget list onto Screen.graphics with MIDP drawing calls, and keeps
 * all of its state in static fields. paintList selects the list and may first paint an alternate
 * list beneath it. It re-lays out when asked, then walks itemOrder and hands each item to
 * paintItem. paintItem copies the item's bounds into curX..curBottom, narrows the clip to them for
 * most kinds, dispatches on the item's kind to a drawing method and then restores the clip.
 * Content painters leave pageNum, pageTotal, totalCount and lastItem behind, and a scroll bar or
 * caption painted later reads them.
 */
import javax.microedition.lcdui.Image;

public class WidgetPainter {

	/**
	 * The clip rectangle for the list. paintItem and saveClip keep clipRight equal to left plus
	 * width and clipBottom equal to top plus height, and applyClip pushes left, top, width and
	 * height to the graphics context.
	 */
	public static int clipLeft, clipTop, clipRight, clipBottom, clipWidth, clipHeight;
	/**
	 * Measured widths of the keyboard labels, one per label index; drawKeyboard writes one entry
	 * per label, so the label table may hold at most 46 strings.
	 */
	public static int[] keyWidths = new int[46];
	/**
	 * Bounds of the item being painted, loaded by paintItem. drawLabel and drawCaption advance
	 * curY as they draw, and fitVerticalScroll shrinks curWidth and curRight, so later code in the
	 * same paint sees the adjusted values.
	 */
	public static int curX, curY, curRight, curBottom, curWidth, curHeight;
	/**
	 * Per-item bounds indexed by item number (Screen.itemOf of a slot), not by slot; paintItem and
	 * drawScrollBar read them, and stepValue measures widths or heights from them.
	 */
	public static short[] itemLeft = new short[256];
	public static short[] itemTop = new short[256];
	public static short[] itemRight = new short[256];
	public static short[] itemBottom = new short[256];
	public static short[] itemAux = new short[256];
	/**
	 * Item numbers in paint order; only the first orderSize entries are read.
	 */
	public static int[] itemOrder = new int[256];
	/**
	 * orderIndex is the position in itemOrder being painted, read by fitVerticalScroll and used in
	 * marquee timer keys. pageNum, pageTotal and totalCount are written by content painters and
	 * read by drawScrollIndicator; lastItem holds the slot of the last content item painted.
	 */
	public static int orderIndex, totalCount, pageTotal, pageNum, lastItem, orderSize;
	public static short[] widthTable = new short[257];
	public static byte[] flagTable = new byte[257];

	private static int cachedIndex = -1;
	/**
	 * Together with cachedCount these form the key of the row-measurement cache in drawItemList;
	 * any mismatch makes it measure every row again.
	 */
	private static int cachedItemKey = -1;
	private static int cachedStateKey = -1;
	/**
	 * Per-row results that drawItemList caches for the list it measured last: wrapped line count,
	 * image id, icon width plus gap, and row height. They are indexed by row and stored as bytes,
	 * so a list has at most 256 rows and each value must fit in a byte.
	 */
	private static byte[] lineCounts = new byte[256];
	private static byte[] imageIds = new byte[256];
	private static byte[] imageWidths = new byte[256];
	private static byte[] itemHeights = new byte[256];
	/**
	 * Last seen selection byte (widget offset 3) of each marquee label, indexed by item number; -1
	 * means unknown, so the next paint counts as a change and restarts the marquee from position
	 * 0.
	 */
	private static byte[] stateCache = new byte[256];
	/**
	 * Selection of the last list drawn by drawItemList; when it changes in a mode 2 list, that
	 * list's marquee restarts.
	 */
	private static byte lastSelected;
	/**
	 * Starts at 0, and drawItemList returns before touching the cache for an empty list, so the
	 * first non-empty list always mismatches and is measured.
	 */
	private static int cachedCount;

	/**
	 * Clamps the rectangle to the clip fields and sets it as the graphics clip without changing
	 * those fields, so a following applyClip returns to the list clip. Example: clip 0..240 and a
	 * request for 200..300 give a clip at x 200 with width 40.
	 */
	public static void intersectClip(int x1, int y1, int x2, int y2) {
		if (x1 < clipLeft)
			x1 = clipLeft;
		if (x2 > clipRight)
			x2 = clipRight;

		if (y1 < clipTop)
			y1 = clipTop;
		if (y2 > clipBottom)
			y2 = clipBottom;

		Screen.graphics.setClip(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Re-applies the static clip after a temporary setClip, such as the ones in intersectClip and
	 * in the text field's character picker.
	 */
	public static void applyClip() {
		Screen.graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * index selects Screen.widgetLists. A recursive call passes the outer list's index as flag,
	 * and any non-negative flag makes the list reset its marquee state and lay itself out again.
	 */
	public static void paintList(int index, int flag) {
		Screen.widget = Screen.widgetLists[index];

		// A non-zero value here names an alternate list that is painted first, underneath this
		// one.
		int altIdx = Screen.readUnsigned(5);
		int idx;
		if (altIdx != 0) {
			// Remember stackTop so the pop below is undone once the nested paint returns.
			idx = Screen.stackTop;
			// 255 takes the alternate list from the list stack
			if (altIdx == 255) {
				--Screen.stackTop;
				altIdx = Screen.listStack[Screen.stackTop];
			}

			// Any refreshFlag other than -1 makes drawLabel and drawItemList restart marquees and
			// makes drawItemList re-measure its rows.
			Screen.refreshFlag = 1;
			paintList(altIdx, index);

			Screen.stackTop = idx;
			// The nested call replaced Screen.widget with the alternate list, so this list is
			// selected again before anything more is read from it.
			Screen.widget = Screen.widgetLists[index];
		}

		// Marquee state is dropped and the list is laid out again only when flag asks for it or an
		// alternate list was drawn; otherwise the earlier layout is reused.
		if (flag >= 0 || altIdx != 0) {
			lastSelected = -1;
			for (idx = 0; idx < stateCache.length; ++idx)
				stateCache[idx] = -1;

			Screen.layoutList(index, false);
		}

		Screen.prepareList(index);

		// Clears bit 7 of the first byte of every ordered slot. During this paint, setFlag(...,
		// -128) sets it again on the item read just below, on items named by a focused
		// focusReferenced item, and on some scroll indicators.
		for (idx = 0; idx < orderSize; ++idx)
			Screen.widget[Screen.slotOf(itemOrder[idx])] &= 127;

		idx = Screen.readUnsigned(4);
		if (idx != 0)
			Screen.setFlag(Screen.slotOf(idx), -128);

		// updateAnimation reads timerIndex and post-increments it, so animation timers are
		// numbered from 1 on each paint.
		Screen.timerIndex = 1;
		orderIndex = 0;

		// The loop advances the static orderIndex rather than a local, so painters can see their
		// own position in itemOrder.
		while (orderIndex < orderSize) {
			paintItem(itemOrder[orderIndex]);
			++orderIndex;
		}

	}

	/**
	 * Slots with state 64 are skipped. Kinds below 17 other than 16 are also skipped when they lie
	 * wholly outside the clip; otherwise the clip is narrowed to the intersection. The keyboard
	 * (16) sets its own full-screen clip, and kinds 17 and up run with the list clip unchanged.
	 * The early returns happen before the clip is touched, so they need no restore.
	 */
	public static void paintItem(int item) {
		int slot = Screen.slotOf(item);
		// -1 tells the text painters that no continuation x position is carried over from a
		// previous item.
		TextRenderer.nextX = -1;
		if (Screen.hasState(slot, 64))
			return;

		int kind = Screen.typeOf(slot);
		int savedClipLeft = clipLeft;
		int savedClipTop = clipTop;
		int savedClipWidth = clipWidth;
		int savedClipHeight = clipHeight;
		int savedClipRight = clipRight;
		int savedClipBottom = clipBottom;
		curX = itemLeft[item];
		curY = itemTop[item];
		curRight = itemRight[item];
		curBottom = itemBottom[item];
		curWidth = curRight - curX;
		curHeight = curBottom - curY;
		if (kind < 17) {
			if (kind != 16) {
				// Example: an item spanning x 10..50 under clip 60..100 has curRight 50 < 60 and
				// is skipped. The test on the far edge uses >=, so an item starting exactly at
				// clipRight is skipped as well.
				if (curRight < clipLeft || curX >= clipRight)
					return;

				if (curBottom < clipTop || curY >= clipBottom)
					return;
			}

			// right and bottom start at the clip's far edges and shrink to the item's. Example:
			// clip 0..240 and item 20..100 give clipLeft 20, right 100 and clipWidth 80.
			int right = clipLeft + clipWidth;
			int bottom = clipTop + clipHeight;
			if (kind != 16) {
				if (curX > clipLeft)
					clipLeft = curX;

				if (curY > clipTop)
					clipTop = curY;

				if (curRight < right)
					right = curRight;

				if (curBottom < bottom)
					bottom = curBottom;

				clipWidth = right - clipLeft;
				clipHeight = bottom - clipTop;
				clipRight = right;
				clipBottom = bottom;
				applyClip();
			}
		}

		// Kinds 1 to 9, 13 and 14 record their slot in lastItem, so a following scroll indicator
		// (11) or caption (12) tracks that content.
		switch (kind) {
			case 1 :
				paintImageItem(slot);
				lastItem = slot;
				break;
			case 2 :
			case 7 :
			case 8 :
				drawItemList(slot, kind);
				lastItem = slot;
				break;
			case 3 :
				drawFrame(slot);
				lastItem = slot;
				break;
			case 4 :
			case 5 :
			case 6 :
			case 9 :
				drawLabel(slot, kind, null);
				lastItem = slot;
				break;
			case 10 :
				drawTextField(slot);
				break;
			case 11 :
				drawScrollBar(slot);
				break;
			case 12 :
				drawCaption(slot);
				break;
			case 13 :
				drawLabel(slot, 13, Screen.secondaryText(slot));
				lastItem = slot;
				break;
			case 14 :
				drawLabel(slot, 14, Screen.valueText(slot));
				lastItem = slot;
				break;
			case 15 :
				Screen.customWidget.paint(slot);
				break;
			case 16 :
				drawKeyboard(slot);
				break;
			case 17 :
			case 18 :
			case 21 :
			case 22 :
			default :
				break;
			case 19 :
				updateAnimation(slot);
				break;
			case 20 :
				// saveClip makes this item's bounds the list clip. Overwriting the saved copies
				// keeps that clip in force for the items that follow, instead of restoring the
				// previous one.
				saveClip(slot);
				savedClipLeft = clipLeft;
				savedClipTop = clipTop;
				savedClipWidth = clipWidth;
				savedClipHeight = clipHeight;
				savedClipRight = clipRight;
				savedClipBottom = clipBottom;
				break;
			case 23 :
				stepValue(slot);
				break;
			case 24 :
				focusReferenced(slot);
		}

		// Undo the narrowing made for this item so that the next item starts from the list clip.
		clipLeft = savedClipLeft;
		clipTop = savedClipTop;
		clipWidth = savedClipWidth;
		clipHeight = savedClipHeight;
		clipRight = savedClipRight;
		clipBottom = savedClipBottom;
		applyClip();
	}

	public static void fillColorRect(int color, int x, int y, int w, int h) {
		Screen.graphics.setColor(color);
		Screen.graphics.fillRect(x, y, w, h);
	}

	/**
	 * Draws frame selectionOf(count) of the item's image at its top-left corner (anchor 20 is
	 * TOP|LEFT). With style 32 the image is a horizontal strip: the clip is cut to one frame's
	 * width and the image is shifted left. For example, frame width 16 and frame 2 draw at curX -
	 * 32, which shows strip pixels 32..47. Unfocused items with style 16 draw nothing. pageNum and
	 * pageTotal are set for a following indicator.
	 */
	public static void paintImageItem(int item) {
		int count = Screen.countOf(item);
		int frame = Screen.selectionOf(item, count);
		Image image = Screen.imageOf(item);
		if (!Screen.isFocused(item) && Screen.hasStyle(item, 16))
			image = null;

		if (image != null) {
			if (Screen.hasStyle(item, 32)) {
				int w = Layout.frameWidth(item);
				intersectClip(curX, curY, curX + w, curY + image.getHeight());
				curX -= w * frame;
			}

			Screen.graphics.drawImage(image, curX, curY, 20);
			applyClip();
		}

		pageTotal = count;
		pageNum = frame + 1;
	}

	/**
	 * Draws the fill, border and arrow images of a scroll indicator or caption box. It returns the
	 * position as a percentage from 0 to 100, or -1 when nothing was drawn or there is only one
	 * page. With style 4 it reads the item's own value and count; otherwise it mirrors lastItem's
	 * value into the item and relies on the pageNum and pageTotal left by that content's painter.
	 */
	public static int drawScrollIndicator(int item, boolean force, String text) {
		// When the tracked content is focused, the indicator also gets flag -128.
		if (Screen.isFocused(lastItem) && !Screen.hasStyle(item, 4))
			Screen.setFlag(item, -128);

		int pos;
		if (Screen.hasStyle(item, 4)) {
			pos = Screen.getValue(item);
			totalCount = Screen.countOf(item);
			pageNum = pos + 1;
			pageTotal = totalCount;
		} else {
			pos = Screen.getValue(lastItem);
			Screen.widget[item + 3] = (byte) pos;
		}

		if (pageTotal > 1 || force || Screen.hasStyle(item, 64)) {
			// The colour scheme packs palette indices: the low byte is the thumb colour used by
			// drawScrollBar, bits 8 to 15 are the fill and the bits from 16 up are the border. An
			// index of 0 skips the fill or border.
			int colors = Screen.colorSchemes[Screen.readUnsigned(item + 15)];
			int imgIdx = Screen.resourceOf(item);
			Image startImg = null;
			Image endImg = null;
			if (imgIdx != 0) {
				// Unfocused items with style 16 use the image pair two entries further on.
				if (!Screen.isFocused(item) && Screen.hasStyle(item, 16))
					imgIdx += 2;

				startImg = Screen.images[imgIdx];
				endImg = Screen.images[imgIdx + 1];
			}

			// The indicator counts as horizontal when it is wider than tall; the arrow size is
			// then the start image's width, otherwise its height.
			boolean horizontal = curWidth > curHeight;
			int arrowSize = 0;
			if (startImg != null)
				arrowSize = horizontal ? startImg.getWidth() : startImg.getHeight();

			int percent;
			// Style bit 7 takes the page count from totalCount and the page from the position read
			// above.
			if (Screen.hasStyle(item, -128)) {
				pageTotal = totalCount;
				pageNum = pos + 1;
			}

			// Example: page 3 of 5 gives 100 * 2 / 4 = 50. The division runs only when pageNum
			// lies strictly between 1 and pageTotal, so its divisor is at least 2.
			if (pageNum <= 1) {
				percent = 0;
			} else if (pageNum >= pageTotal) {
				percent = 100;
			} else {
				percent = 100 * (pageNum - 1) / (pageTotal - 1);
			}

			int cx = curX + curWidth / 2;
			int cy = curY + curHeight / 2;
			int textX = curX;
			int boxW = curWidth;
			// A horizontal box with text is sized to fit it and centred on the item. Example: text
			// 60 wide and arrows 8 wide give boxW 88 and textX cx - 44.
			if (horizontal && text != null) {
				TextRenderer.selectFont(item);
				boxW = TextRenderer.textWidth(text, 0, 0) + 12 + arrowSize * 2;
				textX = cx - (boxW >> 1);
			}

			int fillIdx = colors >> 8 & 255;
			if (fillIdx != 0)
				fillColorRect(Screen.palette[fillIdx], textX + 1, curY + 1, boxW - 2, curHeight - 2);

			int borderIdx = colors >> 16;
			if (borderIdx != 0) {
				Screen.graphics.setColor(Screen.palette[borderIdx]);
				Screen.graphics.drawRect(textX, curY, boxW - 2, curHeight - 2);
				if (Screen.hasStyle(item, 32))
					Screen.graphics.drawRect(textX + 1, curY + 1, boxW - 2, curHeight - 2);
			}

			// Anchors 6 and 10 (LEFT or RIGHT with VCENTER) put the arrows at the box ends; 17 and
			// 33 (HCENTER with TOP or BOTTOM) put them at the ends of a vertical bar.
			if (horizontal) {
				if (startImg != null)
					Screen.graphics.drawImage(startImg, textX, cy, 6);

				if (endImg != null)
					Screen.graphics.drawImage(endImg, textX + boxW, cy, 10);
			} else {
				if (startImg != null)
					Screen.graphics.drawImage(startImg, cx, curY, 17);

				if (endImg != null)
					Screen.graphics.drawImage(endImg, cx, curY + curHeight, 33);
			}

			// A single page still draws the box but returns -1, so drawScrollBar places no thumb.
			if (pageNum == 1 && pageNum == pageTotal)
				return -1;

			return percent;
		} else {
			return -1;
		}
	}

	/**
	 * The thumb slides between the two arrow images. Vertical example: top 0, bottom 100, arrow
	 * height 10, width 12 and 50% give trackStart 11, end 89, half 6, so the thumb top is
	 * (89-6-17)*50/100+17-6 = 44.
	 */
	public static void drawScrollBar(int item) {
		// The bounds tables are indexed by item number, so the slot is converted first.
		int itemNumber = Screen.itemOf(item);
		int left = itemLeft[itemNumber];
		int top = itemTop[itemNumber];
		short right = itemRight[itemNumber];
		short bottom = itemBottom[itemNumber];
		int w = right - itemLeft[itemNumber];
		int h = itemBottom[itemNumber] - top;
		int imgIdx = Screen.resourceOf(item);
		// The start arrow image only sizes the track ends here and must exist; drawScrollIndicator
		// draws the arrows themselves.
		Image image = Screen.images[imgIdx];
		Image image1 = Screen.images[imgIdx + 1];
		boolean horizontal = w > h;
		int arrowSize = horizontal ? image.getWidth() : image.getHeight();
		int barColor = Screen.colorSchemes[Screen.readUnsigned(item + 15)] & 255;
		// The track and arrows are drawn first; -1 means no thumb is placed.
		int percent = drawScrollIndicator(item, false, null);
		if (percent == -1)
			return;

		int trackStart;
		if (horizontal) {
			trackStart = left + arrowSize + 1;
			// Example: left 0, right 100, arrow 10, height 12 and 50% give trackStart 11 and thumb
			// left (100-10-1-12-11)*50/100+11 = 44; the thumb is then a square of side 10.
			left = (right - arrowSize - 1 - h - trackStart) * percent / 100 + trackStart;
			h -= 2;
			w = h;
		} else {
			trackStart = top + arrowSize + 1;
			int end = bottom - arrowSize - 1;
			if (Screen.hasStyle(item, 8)) {
				// thumb drawn as an image centred on its position
				image1 = Screen.images[Screen.resourceOf(item) - 1];
				int half = image1.getHeight() >> 1;
				int minPos = trackStart + half;
				trackStart = (end - half - minPos) * percent / 100 + minPos;
				Screen.graphics.drawImage(image1, left + (w >> 1), trackStart, 3);
				return;
			}

			// Without an image the thumb is a square of side w - 2, so a width of 12 gives a
			// 10-pixel square.
			int half = w >> 1;
			w -= 2;
			h = w;
			int minPos = trackStart + half;
			top = (end - half - minPos) * percent / 100 + minPos - half;
		}

		// The +1 offsets keep the thumb inside the track border.
		fillColorRect(Screen.palette[barColor], left + 1, top + 1, w, h);
	}

	/**
	 * Draws the box through drawScrollIndicator with force set, so it appears even for a single
	 * page, then draws the caption centred in it.
	 */
	public static void drawCaption(int item) {
		String caption = Screen.captionOf(item);
		drawScrollIndicator(item, true, caption);
		if (caption != null) {
			TextRenderer.selectFont(item);
			// curY moves to the middle of the item minus half a font height, so text anchored
			// HCENTER|TOP (17) is centred vertically.
			curY += curHeight >> 1;
			curY -= TextRenderer.fontHeight >> 1;
			int flags = 0;
			if (Screen.isFocused(item))
				flags |= 1;

			// Style 8 replaces the focus flag rather than adding to it.
			if (Screen.hasStyle(item, 8))
				flags = 8;

			TextRenderer.drawText(caption, 0, 0, 0, curX + (curWidth >> 1), curY, 17, flags);
			TextRenderer.restoreFont();
		}
	}

	/**
	 * Only when focused, sets flag -128 on items whose numbers are stored from widget offset 7,
	 * skipping zero entries. Style 8 uses the two entries at 7 and 8, and hasStyle(item, -64) uses
	 * only the entry for the current selection. Style 32 uses entries 0 through the selection, so
	 * count 4 with selection 1 marks the entries at offsets 7 and 8. Otherwise all count entries
	 * are used.
	 */
	public static void focusReferenced(int item) {
		if (!Screen.isFocused(item))
			return;

		int idx;
		int target;
		if (Screen.hasStyle(item, 8)) {
			target = Screen.readUnsigned(item + 7);
			if (target != 0)
				Screen.setFlag(Screen.slotOf(target), -128);

			target = Screen.readUnsigned(item + 8);
			if (target != 0)
				Screen.setFlag(Screen.slotOf(target), -128);

		} else {
			int count = Screen.countOf(item);
			int selection = Screen.selectionOf(item, count);
			if (Screen.hasStyle(item, -64)) {
				target = Screen.readUnsigned(item + 7 + selection);
				if (target != 0)
					Screen.setFlag(Screen.slotOf(target), -128);

			} else {
				if (Screen.hasStyle(item, 32))
					count = selection + 1;

				for (idx = 0; idx < count; ++idx) {
					target = Screen.readUnsigned(item + 7 + idx);
					if (target != 0)
						Screen.setFlag(Screen.slotOf(target), -128);
				}

			}
		}
	}

	/**
	 * Fills and outlines the item's rectangle, and the count picks the mode. Count 2 draws nothing
	 * at position 0. Count 3 draws nothing at 0 and only the border at 1. Count 100 is a bar whose
	 * fill covers pos percent of the width, or of the height with style 16. pos is the value plus
	 * one when focused, and frames with style 4 draw only when focused.
	 */
	public static void drawFrame(int item) {
		if (Screen.hasStyle(item, 4) && !Screen.isFocused(item))
			return;

		int colors = Screen.colorSchemes[Screen.readUnsigned(item + 7)];
		int borderIdx = colors >> 16;
		int fillIdx = colors >> 8 & 255;
		int count = Screen.countOf(item);
		int pos = Screen.getValue(item);
		if (Screen.isFocused(item))
			++pos;

		// Bits 3 and 4 of the style byte choose fill alignment, and bits 6 and 7 together choose
		// rounded corners.
		byte style = Screen.widget[item + 2];
		int styleBits = style & 24;
		Screen.graphics.setColor(Screen.palette[fillIdx]);
		int shape = Screen.widget[item + 2] & -64;

		if (count == 2 && pos == 0)
			return;

		if (count == 3) {
			if (pos == 0)
				return;

			if (pos == 1)
				fillIdx = 0;
		}

		if (fillIdx != 0) {
			int x = curX;
			int y = curY;
			if (count == 100) {
				if ((style & 16) != 0) {
					// Example: width 200 and pos 40 give a fill 80 wide. The border below uses
					// curRight - curX and curBottom - curY, so it still spans the full item.
					curHeight = curHeight * pos / 100;
				} else {
					curWidth = curWidth * pos / 100;
				}
			}

			// Style 8 aligns the fill to the right, 16 to the bottom, whatever other bits are set.
			if (styleBits == 8)
				x = curRight - curWidth;
			else if (styleBits == 16)
				y = curBottom - curHeight;


			// Both top bits set select rounded corners with arcs of 20.
			if (shape == -64)
				Screen.graphics.fillRoundRect(x, y, curWidth, curHeight, 20, 20);
			else
				Screen.graphics.fillRect(x, y, curWidth, curHeight);
		}

		// When border and fill share an index the border would not show, so it is skipped; this
		// also ends the method when both are 0.
		if (borderIdx == fillIdx)
			return;

		// Style 32 adds a second outline one pixel inside the first.
		boolean inset = Screen.hasStyle(item, 32);
		if (borderIdx != 0) {
			Screen.graphics.setColor(Screen.palette[borderIdx]);
			int w = curRight - curX;
			int h = curBottom - curY;
			if (shape == -64) {
				Screen.graphics.drawRoundRect(curX, curY, w - 1, h - 1, 20, 20);
				if (inset)
					Screen.graphics.drawRoundRect(curX + 1, curY + 1, w - 3, h - 3, 20, 20);
			} else {
				Screen.graphics.drawRect(curX, curY, w - 1, h - 1);
				if (inset)
					Screen.graphics.drawRect(curX + 1, curY + 1, w - 3, h - 3);
			}
		}

	}

	/**
	 * The label table needs at least 46 entries, the size of keyWidths. Rows hold labels 0-12,
	 * 13-25, then 13, 14 or 17 keys from 26, then 2 or 3 keys from 43.
	 */
	public static void drawKeyboard(int item) {
		// The keyboard ignores the list clip and draws over the whole screen; paintItem restores
		// the list clip afterwards.
		clipLeft = clipTop = 0;
		clipRight = clipWidth = Screen.screenWidth;
		clipBottom = clipHeight = Screen.screenHeight;
		applyClip();
		int lineH = TextRenderer.selectFont(item);
		String[] labels = Screen.stringTables[Screen.resourceOf(item)];

		for (int idx = 0; idx < labels.length; ++idx)
			keyWidths[idx] = TextRenderer.textWidth(labels[idx], 0, 0);

		// Offset 4 is set to 46, the size of keyWidths.
		Screen.widget[item + 4] = 46;
		// Each row is a quarter of the height, and the leftover rem shifts all rows down. Example:
		// height 82 gives rowStep 20, rem 2 and rowGap 10, so the first text top is curY + 12 -
		// lineH/2.
		int rowStep = curHeight / 4;
		int rowGap = rowStep >> 1;
		int rem = curHeight - 4 * rowStep;
		int sum = 0;

		for (int idx = 0; idx < 13; ++idx)
			sum += keyWidths[idx];

		// The width left after the labels and a 4-pixel margin is split into 13 gaps, and half of
		// the division's leftover goes before the first key. Example: width 240 and labels
		// totalling 200 give 36, gap 2 and leftover 10, so x = curX + 1 + 5 + 2 = curX + 8.
		sum = curWidth - sum - 4;
		int gap = sum / 13;
		sum -= gap * 13;
		int x = curX + (gap >> 1) + (sum >> 1) + 2;
		int textY = curY + rem + rowGap - (lineH >> 1);
		int sel = Screen.getValue(item);

		int key;
		for (key = 0; key < 13; ++key) {
			// Anchor 20 is TOP|LEFT; the selected key is drawn with flag 1 and framed in black.
			TextRenderer.drawText(labels[key], 0, 1, 0, x, textY, 20, sel == key ? 1 : 0);
			if (sel == key) {
				Screen.graphics.setColor(0);
				Screen.graphics.drawRect(x - 1, textY - 1, keyWidths[key] + 1, lineH + 2);
			}

			x += gap + keyWidths[key];
		}

		sum = 0;

		for (key = 13; key < 26; ++key)
			sum += keyWidths[key];

		sum = curWidth - sum - 4;
		gap = sum / 13;
		sum -= gap * 13;
		x = curX + (gap >> 1) + (sum >> 1) + 2;
		textY += rowStep;

		for (key = 13; key < 26; ++key) {
			TextRenderer.drawText(labels[key], 0, 1, 0, x, textY, 20, sel == key ? 1 : 0);
			if (sel == key) {
				Screen.graphics.setColor(0);
				Screen.graphics.drawRect(x - 1, textY - 1, keyWidths[key] + 1, lineH + 2);
			}

			x += gap + keyWidths[key];
		}

		sum = 0;
		int keys;
		// The third row starts at label 26 and has 13 keys with style 2, 14 with style 1, and 17
		// otherwise.
		if (Screen.hasStyle(item, 2))
			keys = 13;
		else if (Screen.hasStyle(item, 1))
			keys = 14;
		else
			keys = 17;

		for (key = 26; key < 26 + keys; ++key)
			sum += keyWidths[key];

		sum = curWidth - sum - 4;
		gap = sum / keys;
		sum -= gap * keys;
		x = curX + (gap >> 1) + (sum >> 1) + 2;
		textY += rowStep;

		for (key = 26; key < 26 + keys; ++key) {
			TextRenderer.drawText(labels[key], 0, 1, 0, x, textY, 20, sel == key ? 1 : 0);
			if (sel == key) {
				Screen.graphics.setColor(0);
				Screen.graphics.drawRect(x - 1, textY - 1, keyWidths[key] + 1, lineH + 2);
			}

			x += gap + keyWidths[key];
		}

		// The last row starts at label 43, has 2 keys with style 2 or 1 and 3 otherwise, and is
		// laid out without the 4-pixel margin.
		if (Screen.hasStyle(item, 2))
			keys = 2;
		else if (Screen.hasStyle(item, 1))
			keys = 2;
		else
			keys = 3;

		sum = 0;

		for (key = 43; key < 43 + keys; ++key)
			sum += keyWidths[key];

		sum = curWidth - sum;
		gap = sum / keys;
		sum -= gap * keys;
		x = curX + (gap >> 1) + (sum >> 1);
		textY += rowStep;
		Screen.graphics.setColor(0);
		// A small black block left of the first bottom key is shown while shiftPosition is not -1.
		if (Screen.shiftPosition != -1)
			Screen.graphics.fillRect(x - 1 - 6, textY, 4, 7);

		// Frames in the bottom row start 2 pixels higher and are 1 pixel shorter than those in the
		// upper rows.
		TextRenderer.drawText(labels[43], 0, 0, 0, x, textY, 20, sel == 43 ? 1 : 0);
		Screen.graphics.setColor(0);
		if (sel == 43)
			Screen.graphics.drawRect(x - 1, textY - 2, keyWidths[43] + 1, lineH + 1);

		x += gap + keyWidths[43];
		TextRenderer.drawText(labels[44], 0, 0, 0, x, textY, 20, sel == 44 ? 1 : 0);
		Screen.graphics.setColor(0);
		if (sel == 44)
			Screen.graphics.drawRect(x - 1, textY - 2, keyWidths[44] + 1, lineH + 1);

		x += gap + keyWidths[44];
		if (keys == 3)
			TextRenderer.drawText(labels[45], 0, 0, 0, x, textY, 20, sel == 45 ? 1 : 0);

		Screen.graphics.setColor(0);
		if (sel == 45)
			Screen.graphics.drawRect(x - 1, textY - 2, keyWidths[45] + 1, lineH + 1);

		TextRenderer.restoreFont();
	}

	/**
	 * Scrolls text that is too wide for its item and returns the x at which to draw it. Offset 15
	 * holds the scroll position. Offset 16 packs a phase in bits 5 and 6 (0, 32, 64 or 96), a
	 * wrapped flag in bit 7 and a pause of 0 to 15 seconds in the low 4 bits. A timer keyed by
	 * orderIndex and the item paces the scrolling: each expiry is a tick that re-arms it for 50 *
	 * speed milliseconds. reset clears the phase.
	 */
	public static int marqueeText(String text, int item, int speed, int offset, boolean reset) {
		int baseX = curX + offset;
		int startX = baseX;
		if (reset)
			Screen.widget[item + 16] &= -97;

		int key = Screen.timerKey(orderIndex, item, false, 0);
		boolean running = true;
		int pos = Screen.widget[item + 15] & 255;
		long deadline = Screen.getTimer(key);
		// A deadline of 0 means the timer is not armed, so the item waits for the restart at the
		// end.
		if (deadline != 0L && deadline <= System.currentTimeMillis()) {
			Screen.setTimer(key, System.currentTimeMillis() + 50 * speed);
			if ((Screen.widget[item + 16] & 96) == 96)
				Screen.widget[item + 16] &= -97;

		} else {
			running = false;
		}

		int state = Screen.readUnsigned(item + 16) & 96;
		int pause = Screen.widget[item + 16] & 15;
		boolean wrapped = (Screen.widget[item + 16] & -128) != 0;
		// Only a tick stores the advanced position; between ticks it is advanced locally. Phase 96
		// freezes the position.
		if (running && state != 96) {
			++pos;
			Screen.widget[item + 15] = (byte) pos;
			Screen.widget[item + 16] &= 127;
			wrapped = false;
		} else if (!running && state != 96) {
			++pos;
			wrapped = false;
		}

		// At the start of a cycle, pos rises until curRight - textWidth(text, 0, pos) no longer
		// exceeds baseX, then steps back one. That value starts phase 64, and on a tick or reset
		// it is stored with bit 7 set.
		if (pos <= 1 && state == 0) {
			do {
				++pos;
			} while (curRight - TextRenderer.textWidth(text, 0, pos) > baseX);

			--pos;
			state = 64;
			if (running || reset) {
				// Bit 7 is the flag read back below as "wrapped".
				Screen.widget[item + 16] |= -128;
				Screen.widget[item + 15] = (byte) pos;
			}
		} else if (!wrapped) {
			// In phase 64 at pos 1 or below, the text sits 3 pixels left of baseX. Below
			// text.length(), x is curRight - textWidth(text, 0, pos). Past the end, (pos - length
			// + 1) spaces follow the text, so pos = length + 2 with 4-pixel spaces gives a
			// 12-pixel gap.
			if (pos <= 1 && state == 64) {
				startX = baseX - 3;
			} else if (pos < text.length()) {
				startX = curRight - TextRenderer.textWidth(text, 0, pos);
			} else {
				int textW = TextRenderer.textWidth(text, 0, 0);
				int spaceW = TextRenderer.charWidth(' ');
				int gapW = spaceW * (pos - text.length() + 1);
				startX = curRight + offset - textW - gapW;
				// Once the text has moved past the item's left edge, a tick resets the position to
				// 0 and x is returned with no phase change.
				if (startX + textW < curX) {
					if (running)
						Screen.widget[item + 15] = 0;

					return startX;
				}
			}
		}

		// In phase 64, a start left of baseX is clamped to baseX and, on a tick, enters phase 96
		// and arms the pause. Phase 0 moving left of baseX enters 32 on a tick, and phase 32
		// reaching baseX enters 64 on a tick. Phase 96 always draws at baseX.
		if (startX < baseX && state != 96) {
			if (state == 64) {
				startX = baseX;
				if (running) {
					Screen.widget[item + 16] = (byte) (96 | pause);
					Screen.setTimer(key, System.currentTimeMillis() + 1000 * pause);
				}
			} else if (state == 0 && running) {
				Screen.widget[item + 16] = (byte) (32 | pause);
			}
		} else if (state == 96) {
			startX = baseX;
		} else if (startX >= baseX && state == 32 && running) {
			Screen.widget[item + 16] = (byte) (64 | pause);
		}

		boolean restart = reset;
		// An unarmed timer is re-armed with the pause, except for an unfocused item with style 4;
		// a restart also clears the phase.
		if (Screen.getTimer(key) == 0L) {
			if (Screen.hasStyle(item, 4) && Screen.isFocused(item)) {
				restart = true;
			} else if (!Screen.hasStyle(item, 4)) {
				restart = true;
			}
		}

		if (restart) {
			Screen.widget[item + 16] &= -97;
			Screen.setTimer(key, System.currentTimeMillis() + 1000 * pause);
		}

		return startX;
	}

	/**
	 * Finds the next kind 11 item after the current one in itemOrder and narrows the current width
	 * by its width plus 2. Example: a bar 10 pixels wide turns curWidth 200 into 188. Without such
	 * an item, reportError is called.
	 */
	public static void fitVerticalScroll() {
		int item = 0;

		int idx;
		int slot;
		for (idx = orderIndex + 1; idx < orderSize; ++idx) {
			item = itemOrder[idx];
			slot = Screen.slotOf(item);
			if (Screen.typeOf(slot) == 11)
				break;
		}

		if (idx >= orderSize)
			Screen.reportError("no vscroll to FITVSCROLL", orderIndex);

		curWidth -= itemRight[item] - itemLeft[item] + 2;
		curRight = curX + curWidth;
	}

	public static void drawLabel(int item, int mode, String text) {
		int itemNumber = Screen.itemOf(item);
		pageNum = 1;
		pageTotal = 1;
		if (text == null)
			text = Screen.textOf(item, mode);

		if (text != null && text.length() != 0) {
			int lineH = TextRenderer.selectFont(item);
			// Offset 13 gives the line pitch. It falls back to the font height when it is zero,
			// with options 8 or -128, or when offset 6 holds 14 or 17.
			int lineSpacing = Screen.widget[item + 13];
			if (lineSpacing == 0 || Screen.hasOption(item, 8) || Screen.hasOption(item, -128))
				lineSpacing = lineH;

			if (Screen.widget[item + 6] == 14 || Screen.widget[item + 6] == 17)
				lineSpacing = lineH;

			// At least one line is shown even when the item is shorter than a line.
			int lines = curHeight / lineSpacing;
			if (lines == 0)
				lines = 1;

			int pos = Screen.getValue(item);
			int lineCount = TextRenderer.wrapLines(text, curWidth, lines);
			// Modes 4 and 6 with style 8 give up width to a following vertical scroll bar only
			// when the text overflows, then wrap again at the narrower width.
			if ((mode == 4 || mode == 6) && Screen.hasStyle(item, 8) && lineCount > lines) {
				fitVerticalScroll();
				lineCount = TextRenderer.wrapLines(text, curWidth, lines);
			}

			int startX;
			int align;
			// Style 64 centres on the middle of the item (HCENTER), style 32 aligns right to
			// curRight, and otherwise text aligns left. drawText ORs align with TOP.
			if (Screen.hasStyle(item, 64)) {
				startX = (curRight + curX) / 2;
				align = 1;
			} else if (Screen.hasStyle(item, 32)) {
				startX = curRight;
				align = 8;
			} else {
				align = 4;
				startX = curX;
			}

			// startIdx stays -1 for modes 4, 6 and 9 and becomes 0 for the single-line modes 5, 13
			// and 14.
			int startIdx = -1;
			int firstLine;
			if (mode == 9) {
				pageNum = pos + 1;
				pageTotal = Screen.countOf(item);
				firstLine = 0;
				if (lines < lineCount)
					lineCount = lines;
			} else if (mode != 14 && mode != 13) {
				if (mode == 5) {
					pageNum = 1;
					pageTotal = 1;
					// The marquee runs only while timerIndex is not -1, the text wraps to more
					// than one line, and the item is focused or lacks style 4. Otherwise its phase
					// and position are cleared.
					if (Screen.timerIndex != -1 && lineCount != 1 && (!Screen.hasStyle(item, 4) || Screen.isFocused(item))) {
						boolean changed = false;
						// A changed selection byte at offset 3 resets the scroll position and
						// forces a marquee restart.
						if (stateCache[itemNumber] != Screen.widget[item + 3]) {
							changed = true;
							stateCache[itemNumber] = Screen.widget[item + 3];
							Screen.widget[item + 15] = 0;
						}

						startX = marqueeText(text, item, Screen.readUnsigned(item + 4), 0, Screen.refreshFlag != -1 || changed);
						align = 4;
					} else {
						Screen.widget[item + 16] &= -97;
						Screen.widget[item + 15] = 0;
					}

					firstLine = 0;
					lineCount = 1;
					startIdx = 0;
				} else {
					int count = Screen.countOf(item);
					int avail = curRight - curX;
					totalCount = lineCount;
					int page = Screen.selectionOf(item, lineCount);
					// A page past the end is clamped, to the last page with style 2 and to the
					// first otherwise, and written back to offset 3.
					if (page * lines >= lineCount && count != 0) {
						if (Screen.hasStyle(item, 2))
							page = (lineCount - 1) / lines;
						else
							page = 0;

						Screen.widget[item + 3] = (byte) page;
					}

					firstLine = page * lines;
					pageTotal = (totalCount + lines - 1) / lines;
					if (count == 0) {
						firstLine = 0;
						lineCount = 1;
						pageNum = 1;
					} else if (firstLine + lines < lineCount) {
						lineCount = firstLine + lines;
						pageNum = (lineCount - 1) / lines + 1;
					} else {
						pageNum = pageTotal;
					}
				}
			} else {
				startIdx = 0;
				pageNum = 1;
				pageTotal = 1;
				firstLine = 0;
				lineCount = 1;
			}

			int wrap = 0;
			if (Screen.isFocused(item))
				wrap |= 1;

			TextRenderer.layoutText(text, startIdx, firstLine, 0, wrap);
			TextRenderer.nextX = startX;
			int i = firstLine;
			int x0 = startX;
			int lastX = -1;

			// drawText may change TextRenderer.nextX. When it changes, later lines start there,
			// and a value of -1 returns them to the original x.
			while (i < lineCount) {
				if (TextRenderer.nextX != lastX) {
					if (TextRenderer.nextX == -1)
						TextRenderer.nextX = x0;

					startX = TextRenderer.nextX;
					lastX = TextRenderer.nextX;
				}

				TextRenderer.drawText(text, startIdx, i, 0, startX, curY, 16 | align, wrap);
				curY += lineSpacing;
				++i;
			}

			TextRenderer.restoreFont();
		}
	}

	/**
	 * Makes drawItemList re-measure on its next call, because -1 never equals a list length, and
	 * makes marquee labels and lists treat their selection as changed.
	 */
	public static void resetCaches() {
		cachedCount = -1;
		lastSelected = -1;

		for (int idx = 0; idx < stateCache.length; ++idx) {
			stateCache[idx] = -1;
		}

	}

	/**
	 * Draws a list of strings from Screen.stringTables. Mode 2 shows one line per row and scrolls
	 * a selected row that overflows. Modes 7 and 8 wrap rows up to a screenful with style 64, and
	 * mode 8 adds icons from Screen.iconTables. Rows are measured into the row caches and split
	 * into pages. Drawing starts at the page holding the selection, or at the selection itself
	 * with style bit 7, and stops at the first row that does not fit.
	 */
	public static void drawItemList(int item, int mode) {
		int itemNumber = Screen.itemOf(item);
		boolean dynamicIcons = mode == 8;
		String[] labels = Screen.stringTables[Screen.resourceOf(item)];
		int lineH = TextRenderer.selectFont(item);
		boolean multi = Screen.hasStyle(item, 64);
		if (mode == 2)
			multi = false;

		boolean reverse = Screen.hasStyle(item, -128);
		boolean firstIsHeader = Screen.hasStyle(item, 8);
		boolean iconMode = dynamicIcons && !Screen.hasStyle(item, 32);
		int iconBase = dynamicIcons ? Screen.readUnsigned(item + 16) : 0;
		boolean padded = Screen.hasStyle(item, 16);
		int padPx = padded ? TextRenderer.charWidth(' ') : 0;
		int selIdx = labels != null ? Screen.selectionOf(item, labels.length) : 0;
		byte iconYOff = dynamicIcons ? (byte) Screen.readUnsigned(item + 18) : 0;
		int baseX = curX;
		int rowY = curY;
		int iconGap = 0;
		int rowGap = mode == 2 ? Screen.readUnsigned(item + 18) : Screen.readUnsigned(item + 15);
		totalCount = labels != null ? labels.length : 0;
		// An empty or missing table reports a single page and draws nothing.
		if (totalCount == 0) {
			pageNum = 1;
			pageTotal = 1;
			return;
		}

		if (!dynamicIcons && Screen.hasStyle(item, 8))
			fitVerticalScroll();

		int linesPerItem = curHeight / lineH;
		if (linesPerItem == 0)
			linesPerItem = 1;

		if (dynamicIcons) {
			// Offset 17 is the gap beside an icon, where 0 means one space width; a negative gap
			// puts icons at the right edge and adds no width.
			iconGap = Screen.widget[item + 17];
			if (iconGap == 0)
				iconGap = TextRenderer.charWidth(' ');
		}

		Image image = null;
		// row measurements are cached until the list, its state or its size changes
		if (cachedItemKey != itemNumber || cachedStateKey != Screen.stateVersion || Screen.refreshFlag != -1 || totalCount != cachedCount) {
			cachedCount = totalCount;
			cachedItemKey = itemNumber;
			cachedStateKey = Screen.stateVersion;

			for (int row = 0; row < totalCount; ++row) {
				int imgW = 0;
				byte img = 0;
				if (dynamicIcons) {
					// In icon mode, the low 7 bits of a row's code in table iconBase index table
					// iconBase + 1, and style 8 gives row 0 no icon as a header. Otherwise table
					// iconBase holds image ids directly. A negative id means no image.
					if (iconMode && (!firstIsHeader || row != 0)) {
						int iconCode = Screen.iconTables[iconBase][row] & 127;
						img = Screen.iconTables[iconBase + 1][iconCode];
					} else if (!iconMode) {
						img = Screen.iconTables[iconBase][row];
					} else {
						img = -1;
					}

					image = img >= 0 ? Screen.images[img] : null;
					if (image != null) {
						imgW = image.getWidth() + (iconGap > 0 ? iconGap : 0);
					}
				}

				imageIds[row] = img;
				imageWidths[row] = (byte) imgW;
				// Text wraps in the width left after the icon and padding. A row is one line
				// unless multi is set, and then at most linesPerItem lines.
				int lines = TextRenderer.wrapLines(labels[row], curWidth - imgW - padPx, 0);
				if (multi && lines > linesPerItem)
					lines = linesPerItem;
				else if (!multi)
					lines = 1;

				if (lines <= 0)
					lines = 1;

				lineCounts[row] = (byte) lines;
				int rowHeight = lines * lineH;
				// A row is never shorter than its icon.
				if (image != null && rowHeight < image.getHeight())
					rowHeight = image.getHeight();

				itemHeights[row] = (byte) rowHeight;
			}
		}

		int pageHeight = 0;
		int breakIdx = 0;
		pageTotal = 1;
		pageNum = 1;

		byte itemH;
		// Example: height 50, rows 20 tall, rowGap 0, five rows with selIdx 3. Row 2 overflows, so
		// a break at 2 gives pageNum 2; row 4 breaks again after the selection, so only pageTotal
		// rises to 3. Drawing starts at row 2.
		for (int row = 0; row < totalCount; ++row) {
			if (pageHeight + itemHeights[row] > curHeight) {
				if (row <= selIdx) {
					breakIdx = row;
					++pageNum;
				}

				++pageTotal;
				pageHeight = 0;
			}

			pageHeight += itemHeights[row] + rowGap;
		}

		int startIdx;
		if (reverse) {
			startIdx = selIdx;
		} else {
			startIdx = breakIdx;
		}

		TextRenderer.layoutText(labels[startIdx], 0, 0, 0, 0);
		boolean resetFlag = false;
		// In mode 2, a new selection resets the scroll position and restarts the marquee.
		if (lastSelected != (byte) selIdx && mode == 2) {
			resetFlag = true;
			Screen.widget[item + 15] = 0;
		}

		lastSelected = (byte) selIdx;
		boolean marqueeDrawn = false;
		int idx = startIdx;

		while (idx < totalCount && rowY + itemHeights[idx] <= curBottom) {
			String text = labels[idx];
			Image icon = null;
			int drawFlags = 0;
			int extraFlags = 0;
			if (dynamicIcons) {
				int imgIdx = imageIds[idx];
				// The cached id is masked to 0..255 unless it is -1; header rows in icon mode keep
				// -1 and get no icon.
				if (imgIdx != -1)
					imgIdx &= 255;

				if (iconMode && (!firstIsHeader || idx != 0)) {
					byte iconCode = Screen.iconTables[iconBase][idx];
					// Bit 7 of the icon code adds draw flag 4.
					if ((iconCode & 128) != 0)
						drawFlags |= 4;

					imgIdx = Screen.iconTables[iconBase + 1][iconCode & 127];
				} else if (!iconMode) {
					// In table mode, the selected row takes its image from table iconBase + 1.
					imgIdx = idx == selIdx ? Screen.iconTables[iconBase + 1][idx] : Screen.iconTables[iconBase][idx];
				}

				icon = imgIdx >= 0 ? Screen.images[imgIdx] : null;
			}

			byte lineN = lineCounts[idx];
			itemH = itemHeights[idx];
			if (idx == selIdx && Screen.isFocused(item)) {
				// Padded rows also get a highlight bar across the full width in palette colour
				// styleColors[4].
				if (padded) {
					Screen.graphics.setColor(Screen.palette[TextRenderer.styleColors[4]]);
					Screen.graphics.fillRect(curX, rowY, curRight - curX, itemH);
				}

				drawFlags |= 1;
			}

			// Wrapping again at the measuring width makes the line numbers passed below refer to
			// this row's text.
			TextRenderer.wrapLines(text, curWidth - imageWidths[idx] - padPx, 0);
			TextRenderer.nextX = -1;

			for (int line = 0; line < lineN; ++line) {
				int lineY = rowY + line * lineH;
				// A single-line row with an icon has its text centred vertically on the row.
				if (lineN == 1 && icon != null)
					lineY = rowY + ((itemH >> 1) - (lineH >> 1));

				int lineX = baseX + imageWidths[idx] + padPx;
				if (TextRenderer.nextX != -1)
					lineX = TextRenderer.nextX;

				// In mode 2, the focused selected row whose text, icon and padding exceed the
				// width scrolls through marqueeText, with padPx as the offset and the speed at
				// offset 17.
				if (mode == 2 && TextRenderer.textWidth(text, 0, 0) + imageWidths[idx] + padPx > curWidth && idx == selIdx && Screen.isFocused(item)) {
					marqueeDrawn = true;
					TextRenderer.drawText(text, 0, 0, 0, marqueeText(text, item, Screen.readUnsigned(item + 17), padPx,
							Screen.refreshFlag != -1 || resetFlag), lineY, 20, drawFlags);
				} else {
					TextRenderer.drawText(text, -1, line, 0, lineX, lineY, 16 | 4, drawFlags);
				}
			}

			if (icon != null) {
				// Icons are centred on the row's middle plus the signed offset from offset 18,
				// with anchor 10 (RIGHT|VCENTER) for a negative gap and 6 (LEFT|VCENTER)
				// otherwise.
				int yPos = rowY + (itemH >> 1) + iconYOff;
				if (iconGap < 0)
					Screen.graphics.drawImage(icon, curRight, yPos, 10);
				else
					Screen.graphics.drawImage(icon, curX, yPos, 6);
			}

			rowY += itemH + rowGap;
			++idx;
		}

		TextRenderer.restoreFont();
		// When no row scrolled, the list's marquee timer is cleared to 0.
		if (mode == 2 && !marqueeDrawn)
			Screen.setTimer(Screen.timerKey(orderIndex, item, false, itemNumber), 0L);

	}

	/**
	 * The clip becomes the item's bounds; only paintItem's case 20 keeps it in force after the
	 * item.
	 */
	public static void saveClip(int item) {
		clipLeft = curX;
		clipTop = curY;
		clipRight = curRight;
		clipBottom = curBottom;
		clipWidth = clipRight - clipLeft;
		clipHeight = clipBottom - clipTop;
		applyClip();
	}

	/**
	 * When offset 5 is 0, clears the timer at timerIndex and moves on to the next index.
	 * Otherwise, if that timer is unarmed, offset 3 is reset to 0 before timerKey registers the
	 * item.
	 */
	public static void updateAnimation(int item) {
		if (Screen.widget[item + 5] == 0) {
			Screen.setTimer(Screen.timerIndex++, 0L);
		} else {
			if (Screen.getTimer(Screen.timerIndex) == 0L)
				Screen.widget[item + 3] = 0;

			Screen.timerKey(orderIndex, item, true, 0);
		}

	}

	/**
	 * Moves items by (to - from) * delta, where to is the value at offset 3 and from is the last
	 * value applied, stored at offset 5. delta comes from offset 6, or from the width (style 32)
	 * or height (style 16) of the item numbered there, and style 8 negates it. Style 64 moves
	 * vertically, otherwise horizontally. A count of 0 moves every ordered item; otherwise only
	 * the targets listed from offset 7 move.
	 */
	public static void stepValue(int item) {
		boolean backwards = Screen.hasStyle(item, 64);
		byte from = Screen.widget[item + 5];
		int count = Screen.countOf(item);
		byte to = Screen.widget[item + 3];
		int delta = Screen.readUnsigned(item + 6);
		if (Screen.hasStyle(item, 32))
			delta = itemRight[delta] - itemLeft[delta];
		else if (Screen.hasStyle(item, 16))
			delta = itemBottom[delta] - itemTop[delta];

		if (Screen.hasStyle(item, 8))
			delta = -delta;

		// Example: from 1 to 3 with delta 40 and style 8 gives a step of -80.
		int step = (to - from) * delta;
		// Storing the value as applied makes a repeat paint with the same value give a step of 0.
		Screen.widget[item + 5] = (byte) to;
		if (count == 0) {
			for (int idx = 0; idx < orderSize; ++idx) {
				if (!backwards) {
					Layout.moveBy(itemOrder[idx], step, 0);
				} else {
					Layout.moveBy(itemOrder[idx], 0, step);
				}
			}
		} else {
			for (int idx = 0; idx < count; ++idx) {
				int target = Screen.readUnsigned(item + 7 + idx);
				if (!backwards) {
					Layout.moveBy(target, step, 0);
				} else {
					Layout.moveBy(target, 0, step);
				}
			}
		}

	}

	/**
	 * Draws the input text, the cursor and, while a key is cycling, a character picker above the
	 * field. A focused field becomes Screen.activeInput, and an unfocused field that was active
	 * clears it.
	 */
	public static void drawTextField(int item) {
		int savedWidth = curWidth;
		Screen.prepareInput(item);
		int lineH = TextRenderer.selectFont(item);
		int lines = curHeight / lineH;
		if (lines == 0)
			lines = 1;

		byte styleFlags = Screen.widget[item + 16];
		int startIdx = 0;
		int textW = 0;
		int maxW = savedWidth;
		boolean focused = Screen.isFocused(item);
		int cursorFlags = 0;
		if (focused) {
			if (item != Screen.activeInput)
				Screen.activeInput = item;

			// When focused, 6 pixels are reserved for the cursor.
			maxW -= 6;
		} else if (item == Screen.activeInput) {
			Screen.activeInput = 0;
		}

		int x = curX;
		char lastChar = 0;
		int cursorY = curY + lineH - 2;
		if (Screen.inputText != null) {
			if (lines == 1) {
				// show only the tail of the text that fits
				for (int pos = Screen.cursorPos - 1; pos >= 0; --pos) {
					// Walks back from the cursor until the text fills the width. The character
					// before the cursor is measured as 'w' while focused, and the first
					// character that fits starts the visible tail.
					textW += TextRenderer.charWidth(pos == Screen.cursorPos - 1 && focused ? 'w' : Screen.inputText.charAt(pos));
					// Example: maxW 94 and 10-pixel characters with the cursor at 12 reach 100 at
					// pos 2, so the text is drawn from index 3.
					if (textW >= maxW) {
						startIdx = pos + 1;
						break;
					}
				}

				// The return value of drawText becomes the cursor's x.
				x = TextRenderer.drawText(Screen.inputText, startIdx, Screen.cursorPos, 0, x, curY, 20, cursorFlags);
				lastChar = Screen.inputText.charAt(Screen.cursorPos - 1);
			} else {
				// With several lines, the text wraps at maxW and every wrapped line is drawn; the
				// cursor follows the end of the last line.
				int visLines = TextRenderer.wrapLines(Screen.inputText, maxW, 0);
				int ly = curY;

				int line;
				for (line = 0; line < visLines; ++line) {
					TextRenderer.drawText(Screen.inputText, -1, line, 0, x, ly, 20, cursorFlags);
					ly += lineH;
				}

				if (visLines != 0) {
					x += TextRenderer.lineWidths[line - 1];
					lastChar = Screen.inputText.charAt(TextRenderer.lineEnds[line - 1] - 1);
				} else {
					lastChar = ' ';
				}

				cursorY = ly - 2;
			}
		}

		if (focused && !Screen.cursorHidden) {
			Screen.graphics.setColor(0);
			// Until keyTimeout passes after a key press, the cursor underlines the last character,
			// with x moved back by its width. Otherwise it is a 6-pixel line after the text,
			// inside the reserved space.
			boolean underline = Screen.keyTimeout >= System.currentTimeMillis() && Screen.cursorPos != 0;
			int x2 = x;
			if (!underline) {
				x2 += 6;
			} else {
				x -= TextRenderer.charWidth(lastChar);
			}

			Screen.graphics.drawLine(x, cursorY, x2, cursorY);
		}

		// Shift is cleared once the cursor has moved away from it and the key timeout has passed.
		if (Screen.cursorPos != Screen.shiftPosition && Screen.keyTimeout < System.currentTimeMillis())
			Screen.shiftPosition = -1;

		// character picker above the field while a key is being cycled
		if ((Screen.widget[item + 2] & -128) != 0
				&& Screen.keyIndex >= 2 && Screen.keyTimeout >= System.currentTimeMillis()) {
			Screen.graphics.setFont(Screen.fonts[3]);
			// The picker column is keyIndex - 2. The first two columns have 2 characters and the
			// others keyCharCounts entries, and bit 1 of offset 16 drops the last one. The
			// selected character is keyPressCount - 1, or the last when the count is 0.
			int col = Screen.keyIndex - 2;
			int idx = -1;
			int rows = Screen.keyCharCounts[col];
			if (col <= 1)
				rows = 2;

			int sel = Screen.keyPressCount - 1;
			if (Screen.keyPressCount == 0)
				sel = rows - 1;

			if ((styleFlags & 2) != 0)
				--rows;

			int height = Screen.fonts[3].getHeight();
			// The clip is extended 50 pixels upward so the picker can draw above the field;
			// applyClip restores it afterwards.
			Screen.graphics.setClip(clipLeft, clipTop - 50, clipWidth, clipHeight + 50);
			int offsetX = 0;
			Screen.graphics.setFont(Screen.fonts[3]);
			// The picker is right-aligned: its characters, each sized as the width of
			// keyChars[1][col] plus 3, end 10 pixels inside the field's right edge.
			int cursorX = curX + savedWidth - 10 - rows * (Screen.fonts[3].charWidth(Screen.keyChars[1][col]) + 3);

			while (++idx < rows) {
				char keyChar = Screen.keyChars[idx][col];
				if (Screen.shiftPosition == Screen.cursorPos)
					keyChar = Character.toUpperCase(keyChar);

				int charWidth = Screen.fonts[3].charWidth(keyChar);
				// The selected character gets a black box and is drawn in colour -1, whose low 24
				// bits give white; anchor 36 is BOTTOM|LEFT.
				if (idx == sel)
					fillColorRect(0, cursorX - 2, curY - 1 - height, charWidth + 4, height);

				Screen.graphics.setColor(idx == sel ? -1 : 0);
				Screen.graphics.drawChar(keyChar, cursorX, curY - 1, 36);
				cursorX += charWidth + 3;
			}

			applyClip();
		}

	}
}
