/*
 * Boots the game once: it builds the shared GameScreen, loads its images and text, and copies the
 * first four text entries into static strings for the menu. It then shows MenuCanvas with a splash
 * image while tiles load. MenuCanvas reads the static midletInstance and the loading flag, and it
 * ignores keys while loading is true. Two static helpers turn raw key codes into small action
 * numbers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static String startText;
	public static String helpText;
	public static String companyText;
	public static String extraText;
	public static GameMidlet midletInstance;
	public GameScreen gameModel;
	public MenuCanvas menuCanvas;
	public boolean started;
	public static boolean loading;

	public GameMidlet() {
		GameMidlet.midletInstance = this;
	}

	public void startApp() {
		// MIDP calls startApp again after each resume, so the started flag keeps the game and menu
		// from being rebuilt.
		if(started) {
			return;
		}
		long start = System.currentTimeMillis();
		this.gameModel = new GameScreen();
		this.gameModel.loadImageTable(0, 17592186044415L);
		this.gameModel.stage = 240;
		this.gameModel.loadText();
		GameMidlet.startText = GameScreen.texts[0];
		GameMidlet.helpText = GameScreen.texts[1];
		GameMidlet.companyText = GameScreen.texts[2];
		GameMidlet.extraText = GameScreen.texts[3];
		// The display must be stored before the menu can act, because MenuCanvas switches screens
		// through GameScreen.display.
		GameScreen.display = Display.getDisplay(this);
		this.menuCanvas = new MenuCanvas();
		this.menuCanvas.resetMenu();
		MenuCanvas.splashImage = GameScreen.loadImage(0);
		// While loading is true MenuCanvas.keyPressed returns at once, so no key can dismiss the
		// splash during the wait below.
		GameMidlet.loading = true;
		Display.getDisplay(this).setCurrent(this.menuCanvas);
		this.menuCanvas.repaint();
		// Keep the first splash image up for five seconds
		while(System.currentTimeMillis() - start < 5000L) {
		}
		MenuCanvas.splashImage = GameScreen.loadImage(1);
		MenuCanvas.alertFlag = true;
		this.menuCanvas.repaint();
		GameMidlet.loading = false;
		GameScreen.loadTiles();
		Display.getDisplay(this).setCurrent(this.menuCanvas);
		started = true;
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean flag) {
	}

	public static final int mapKeyToAction(int code) {
		// These are the same codes MenuCanvas treats as back and select. For example, KEY_NUM5
		// gives 1, -21 gives 3, and any other key gives 0.
		if(-21 == code) {
			return 3;
		} else if((Canvas.KEY_NUM5 == code) || (-22 == code) || (-20 == code)) {
			return 1;
		} else {
			return 0;
		}
	}

	public static final int mapSoftKey(int code) {
		if(-21 == code) {
			return 4;
		} else if(-22 == code) {
			return 2;
		} else {
			return 0;
		}
	}
}
