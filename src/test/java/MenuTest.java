/*
 * Checks the main menu with no game started: the cursor, the help and company pages and loading
 * with nothing saved. The menu is made once for the class, and before each test the info page is
 * cleared and the menu reset, so each test starts at item 0 with nothing open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static MenuCanvas menu;

	@BeforeClass
	public static void start() {
		MenuTest.menu = Phone.startToMenu();
	}

	@Before
	public void atMenu() {
		MenuTest.menu.infoText = null;
		MenuTest.menu.resetMenu();
	}

	@Test
	public void cursorWrapsAndSkipsSaveWithoutAGame() {
		final Image frame = Phone.frame(MenuTest.menu);
		for(int i = 0; i < 6; ++i) {
			// Items are drawn 16 pixels apart from y 9; item 2, saving, is grey because there is
			// no game, and the others are gold.
			assertEquals(i == 2 ? 0xA0A0A0 : 0xCFA431, Phone.pixel(frame, 100, 9 + i * 16 + 3));
		}
		// Going down from item 0 skips item 2 and wraps from 5 back to 0; going up gives the
		// reverse order.
		final int[] down = { 1, 3, 4, 5, 0 };
		for(int i = 0; i < down.length; ++i) {
			Phone.tapAction(MenuTest.menu, Canvas.DOWN);
			assertEquals(down[i], MenuTest.menu.selectedIndex);
		}
		final int[] up = { 5, 4, 3, 1, 0 };
		for(int i = 0; i < up.length; ++i) {
			Phone.tapAction(MenuTest.menu, Canvas.UP);
			assertEquals(up[i], MenuTest.menu.selectedIndex);
		}
		// The cursor image follows the selection.
		assertEquals(0xC02020, Phone.pixel(Phone.frame(MenuTest.menu), 25, 10 + 3));
	}

	@Test
	public void helpScrollsAndClosesWithTheLeftSoftKey() {
		Phone.choose(MenuTest.menu, 3);
		assertTrue(MenuTest.menu.infoText.startsWith(GameMidlet.helpText));
		final Image top = Phone.frame(MenuTest.menu);
		Phone.tapAction(MenuTest.menu, Canvas.DOWN);
		// Both the down action and key 5 scroll one line, which makes the offset 2.
		Phone.tap(MenuTest.menu, Canvas.KEY_NUM5);
		assertEquals(2, MenuTest.menu.scrollOffset);
		assertFalse(Arrays.equals(Phone.pixels(top), Phone.pixels(Phone.frame(MenuTest.menu))));
		Phone.tapAction(MenuTest.menu, Canvas.UP);
		assertEquals(1, MenuTest.menu.scrollOffset);
		// Scrolling stops once five or fewer lines are left.
		for(int i = 0; i < 20; ++i) {
			Phone.tapAction(MenuTest.menu, Canvas.DOWN);
			Phone.frame(MenuTest.menu);
		}
		assertTrue(MenuTest.menu.scrollOffset < 10);
		// Scrolling the help leaves the selection on the help item.
		assertEquals(3, MenuTest.menu.selectedIndex);
		Phone.tap(MenuTest.menu, Phone.LEFT_SOFT);
		assertNull(MenuTest.menu.infoText);
		assertSame(MenuTest.menu, Phone.current());
	}

	@Test
	public void companyInformationShowsItsText() {
		Phone.choose(MenuTest.menu, 4);
		assertTrue(MenuTest.menu.infoText.startsWith(GameMidlet.companyText));
		Phone.frame(MenuTest.menu);
		Phone.tap(MenuTest.menu, Phone.LEFT_SOFT);
		assertNull(MenuTest.menu.infoText);
	}

	@Test
	public void loadingWithoutASavedGameSaysSo() {
		Phone.choose(MenuTest.menu, 1);
		assertTrue(MenuTest.menu.messageShown);
		assertEquals("无可用的记录！", MenuTest.menu.messageTitle);
		assertSame(MenuTest.menu, Phone.current());
		// With the message up, the down key only closes it; the cursor stays on item 1.
		Phone.tapAction(MenuTest.menu, Canvas.DOWN);
		assertFalse(MenuTest.menu.messageShown);
		assertEquals(1, MenuTest.menu.selectedIndex);
	}
}
