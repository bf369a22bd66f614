/*
 * Runs the MIDlet from launch through both splash screens to the menu, then out through the exit
 * item, in name order on shared static state. The start runs on its own thread so the test can tap
 * a key while the first splash is up; it then joins that thread and checks that at least five
 * seconds passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Colors at (88, 104) that tell the two splashes apart.
	 */
	static final int FIRST_SPLASH = 0x203060;
	static final int SECOND_SPLASH = 0x602030;

	@Test
	public void a_splashesThenMenu() throws Exception {
		final long start = System.currentTimeMillis();
		final Thread starting = new Thread(Phone::start);
		starting.start();
		// Waits for the loading flag before reading the menu canvas.
		while(!GameMidlet.loading) {
			Thread.sleep(10);
		}
		final MenuCanvas menu = GameMidlet.midletInstance.menuCanvas;
		// A key during the first splash is dropped.
		Phone.tap(menu, Canvas.KEY_NUM5);
		assertEquals(FIRST_SPLASH, Phone.pixel(Phone.frame(menu), 88, 104));
		starting.join();
		// Phone.start returns only after the first splash, five seconds or more.
		assertTrue(System.currentTimeMillis() - start >= 5000L);
		assertSame(menu, Phone.current());
		assertEquals(SECOND_SPLASH, Phone.pixel(Phone.frame(menu), 88, 104));
		// The second splash stays until a key, which only dismisses it.
		Phone.tap(menu, Phone.SELECT);
		// Dismissing clears the splash image and info text and selects item 0.
		assertEquals(null, MenuCanvas.splashImage);
		assertEquals(null, menu.infoText);
		assertEquals(0, menu.selectedIndex);
		assertEquals(0xCFA431, Phone.pixel(Phone.frame(menu), 100, 9 + 3));
	}

	@Test
	public void b_exitEndsTheMidlet() {
		final MenuCanvas menu = GameMidlet.midletInstance.menuCanvas;
		// Item 5 exits, after which the emulator no longer reports this MIDlet as current.
		Phone.choose(menu, 5);
		assertNotSame(GameMidlet.midletInstance, MIDletBridge.getCurrentMIDlet());
	}
}
