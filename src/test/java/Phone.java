import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator, headless and with the project's device, as a phone would,
 * and drives it through its own key handlers. Headless, nothing paints by itself: a frame is the
 * current canvas's own paint into an off-screen image.
 */
public final class Phone {
	public static final int LEFT_SOFT = -21;
	public static final int RIGHT_SOFT = -22;
	public static final int SELECT = -20;

	private Phone() {
	}

	/** Runs the MIDlet's start in the calling thread: it returns once startApp has. */
	public static GameMidlet start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "GameMidlet" });
		return GameMidlet.midletInstance;
	}

	/** Starts the MIDlet and dismisses the second splash, leaving the main menu up. */
	public static MenuCanvas startToMenu() {
		final GameMidlet midlet = Phone.start();
		Phone.tap(midlet.gameCanvas, Canvas.KEY_NUM0);
		return midlet.gameCanvas;
	}

	public static Displayable current() {
		return GameScreen.display.getCurrent();
	}

	/** The menu acts on the press alone. */
	public static void tap(MenuCanvas menu, int keyCode) {
		menu.keyPressed(keyCode);
	}

	public static void tapAction(MenuCanvas menu, int gameAction) {
		menu.keyPressed(menu.getKeyCode(gameAction));
	}

	/** A press, one frame and the release, as a short tap on the phone's key. */
	public static Image tap(GameScreen game, int keyCode) {
		game.keyPressed(keyCode);
		final Image frame = Phone.frame(game);
		game.keyReleased(keyCode);
		return frame;
	}

	public static Image frame(MenuCanvas menu) {
		final Image image = Image.createImage(menu.getWidth(), menu.getHeight());
		menu.paint(image.getGraphics());
		return image;
	}

	public static Image frame(GameScreen game) {
		final Image image = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(image.getGraphics());
		return image;
	}

	public static int pixel(Image image, int x, int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	public static int[] pixels(Image image) {
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** Moves the menu cursor to the item and selects it. */
	public static void choose(MenuCanvas menu, int item) {
		while(menu.selectedIndex != item) {
			Phone.tapAction(menu, Canvas.DOWN);
		}
		Phone.tap(menu, Phone.SELECT);
	}
}
