import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator, headless and with the project's device, as a phone would,
 * and drives it through its own key handlers. A frame is the current canvas's own paint into an
 * off-screen image; the game's pacing thread, which would also paint it headless, is kept off.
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
		Phone.tap(midlet.menuCanvas, Canvas.KEY_NUM0);
		return midlet.menuCanvas;
	}

	/**
	 * Waits until the emulator's event thread has handled what is queued, such as a setCurrent
	 * and its show and hide notifications. When the game is shown, its pacing thread's repaints
	 * are turned off, so that only the test's own frames run game steps.
	 */
	public static Displayable current() {
		Phone.settle();
		if(GameScreen.display.getCurrent() instanceof GameScreen) {
			GameScreen.repaintEnabled = false;
			Phone.settle();
		}
		return GameScreen.display.getCurrent();
	}

	private static void settle() {
		Phone.onEventThread(() -> {
		});
	}

	/** Runs the work on the emulator's event thread, where key events and paints run, and waits. */
	private static void onEventThread(Runnable work) {
		final boolean[] done = new boolean[1];
		synchronized(done) {
			GameScreen.display.callSerially(() -> {
				work.run();
				synchronized(done) {
					done[0] = true;
					done.notifyAll();
				}
			});
			while(!done[0]) {
				try {
					done.wait();
				} catch(InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** The menu acts on the press alone. */
	public static void tap(MenuCanvas menu, int keyCode) {
		Phone.onEventThread(() -> menu.keyPressed(keyCode));
	}

	public static void tapAction(MenuCanvas menu, int gameAction) {
		Phone.tap(menu, menu.getKeyCode(gameAction));
	}

	/** A press, one frame and the release, as a short tap on the phone's key. */
	public static Image tap(GameScreen game, int keyCode) {
		Phone.onEventThread(() -> game.keyPressed(keyCode));
		final Image frame = Phone.frame(game);
		Phone.onEventThread(() -> game.keyReleased(keyCode));
		return frame;
	}

	/** Holds the key for the given number of frames, then releases it for one more. */
	public static void hold(GameScreen game, int keyCode, int frames) {
		Phone.onEventThread(() -> game.keyPressed(keyCode));
		Phone.frames(game, frames);
		Phone.onEventThread(() -> game.keyReleased(keyCode));
		Phone.frame(game);
	}

	public static void frames(GameScreen game, int frames) {
		for(int i = 0; i < frames; ++i) {
			Phone.frame(game);
		}
	}

	/** Starts a new game from the menu and closes the intro, leaving stage 0 in play. */
	public static GameScreen newGame(MenuCanvas menu) {
		Phone.choose(menu, 0);
		Phone.tap(menu, Phone.LEFT_SOFT);
		return (GameScreen) Phone.current();
	}

	/** Puts the player at the map pixel, facing 0 down, 1 left, 2 right or 3 up. */
	public static void place(int x, int y, int facing) {
		GameScreen.playerX = x;
		GameScreen.playerY = y;
		GameScreen.facing = (short) facing;
	}

	/** Walks one step right into the tile from just before it. */
	public static void walkInto(GameScreen game, int column, int row) {
		Phone.place(column * 16 - 14, row * 16 - 18, 2);
		Phone.hold(game, game.getKeyCode(Canvas.RIGHT), 1);
	}

	/** Pages through the texts on screen until none is left. */
	public static void closeTexts(GameScreen game) {
		for(int i = 0; i < 10 && game.hasUnfinishedEvent(); ++i) {
			Phone.tap(game, Canvas.KEY_NUM5);
		}
	}

	/** The first sprite of the type in play. */
	public static short[] sprite(GameScreen game, int type) {
		for(int i = 0; i < game.activeSprites.size(); ++i) {
			final short[] sprite = (short[]) game.activeSprites.elementAt(i);
			if(sprite[15] == type) {
				return sprite;
			}
		}
		return null;
	}

	public static Image frame(MenuCanvas menu) {
		final Image image = Image.createImage(menu.getWidth(), menu.getHeight());
		Phone.onEventThread(() -> menu.paint(image.getGraphics()));
		return image;
	}

	public static Image frame(GameScreen game) {
		final Image image = Image.createImage(game.getWidth(), game.getHeight());
		Phone.onEventThread(() -> game.paint(image.getGraphics()));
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
