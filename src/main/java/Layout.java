public class Layout {

	/**
	 * Width of one frame of an image item's strip: the image width divided by the frame count.
	 */
	public static int frameWidth(int item) {
		return Screen.imageOf(item).getWidth() / Screen.countOf(item);
	}

	public static void moveBy(int item, int dx, int dy) {
		WidgetPainter.itemLeft[item] += dx;
		WidgetPainter.itemRight[item] += dx;
		WidgetPainter.itemTop[item] += dy;
		WidgetPainter.itemBottom[item] += dy;
	}
}
