/**
 * A widget that the game paints itself (item kind 15); the game hands one in as
 * Screen.customWidget.
 */
public interface CustomWidget {

	public void paint(int item);
}
