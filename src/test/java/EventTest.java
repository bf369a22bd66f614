/*
 * Walks into stage 0's map objects one at a time and checks what each one's event does to the
 * shared game, its counters and the event list. start() makes one game that all the tests share,
 * so their names fix the order: g_ reopens the chest that b_ opened, h_ saves and loads that
 * state, and i_ turns to the door. Every object is reached with Phone.walkInto, which places the
 * player just before the tile and steps right into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0's map objects and their events, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
	static MenuCanvas menu;
	static GameScreen game;

	@BeforeClass
	public static void start() {
		EventTest.menu = Phone.startToMenu();
		EventTest.game = Phone.newGame(EventTest.menu);
	}

	@Test
	public void a_theSignPagesItsText() {
		final GameScreen game = EventTest.game;
		Phone.walkInto(EventTest.game, 4, 3);
		assertTrue(game.hasUnfinishedEvent());
		// The running event is a byte[] record; byte 12 holds the page, 1 at first and 2 after the
		// key.
		final byte[] sign = (byte[]) game.activeEvents.lastElement();
		assertEquals(2, sign[4]);
		assertEquals(1, sign[12]);
		// Keys go to the event: 5 turns the page and walking stays put.
		final int x = GameScreen.playerX;
		Phone.tap(game, Canvas.KEY_NUM5);
		assertEquals(2, sign[12]);
		assertEquals(x, GameScreen.playerX);
		// Five taps at most, so an event that never ends fails the assertion below instead of
		// looping forever.
		for(int i = 0; i < 5 && game.hasUnfinishedEvent(); ++i) {
			Phone.tap(game, Phone.SELECT);
		}
		assertFalse(game.hasUnfinishedEvent());
		assertTrue(game.activeEvents.isEmpty());
	}

	@Test
	public void b_theChestGivesItsRewardOnce() {
		final GameScreen game = EventTest.game;
		// Coins are read before the walk so that the reward is measured, whatever earlier tests
		// left.
		final int coins = GameScreen.coins;
		Phone.walkInto(EventTest.game, 7, 3);
		Phone.frame(game);
		assertEquals(coins + 300, GameScreen.coins);
		assertEquals(1, game.itemCounts[0]);
		assertEquals("得到 300 两银子和 1 个通行证", GameScreen.texts[8]);
		Phone.closeTexts(EventTest.game);
		// The second walk finds the chest's event done, so nothing starts and the coins stay the
		// same.
		Phone.walkInto(EventTest.game, 7, 3);
		assertFalse(game.hasUnfinishedEvent());
		assertEquals(coins + 300, GameScreen.coins);
	}

	@Test
	public void c_theMedicHealsOnceAndIsDisabled() {
		// Health is lowered first so that the heal shows; the second visit must leave it at 50.
		GameScreen.health = 50;
		Phone.walkInto(EventTest.game, 10, 3);
		assertEquals(GameScreen.maxHealth, GameScreen.health);
		GameScreen.health = 50;
		Phone.walkInto(EventTest.game, 10, 3);
		assertEquals(50, GameScreen.health);
		assertFalse(EventTest.game.hasUnfinishedEvent());
	}

	@Test
	public void d_theSwitchOpensTheConditionalText() {
		final GameScreen game = EventTest.game;
		// The text at column 7, row 10 stays shut until the switch at column 4 sets counter 1.
		Phone.walkInto(EventTest.game, 7, 10);
		assertFalse(game.hasUnfinishedEvent());
		Phone.walkInto(EventTest.game, 4, 10);
		assertEquals(1, game.counters[1]);
		// Done after one step, so walking over it again adds nothing.
		Phone.walkInto(EventTest.game, 4, 10);
		assertEquals(1, game.counters[1]);
		Phone.walkInto(EventTest.game, 7, 10);
		assertTrue(game.hasUnfinishedEvent());
		assertEquals(21, ((byte[]) game.activeEvents.lastElement())[16]);
		Phone.closeTexts(EventTest.game);
	}

	@Test
	public void e_theTextCardShowsForItsTime() {
		final GameScreen game = EventTest.game;
		Phone.walkInto(EventTest.game, 10, 10);
		assertTrue(game.hasUnfinishedEvent());
		// After ten frames the card still covers the bottom of the screen; twenty more frames end
		// it.
		Phone.frames(game, 10);
		assertEquals(0, Phone.pixel(Phone.frame(game), 4, 150));
		Phone.frames(game, 20);
		assertFalse(game.hasUnfinishedEvent());
	}

	@Test
	public void f_thePlateWalksThePlayerToRowThirteen() {
		final GameScreen game = EventTest.game;
		Phone.walkInto(EventTest.game, 13, 10);
		// The walk runs over several frames; ten is the bound before the position is checked.
		for(int i = 0; i < 10 && game.hasUnfinishedEvent(); ++i) {
			Phone.frame(game);
		}
		assertFalse(game.hasUnfinishedEvent());
		// Dividing the pixel position by 16 gives the tile row.
		assertEquals(13, GameScreen.playerY / 16);
	}

	@Test
	public void g_theChestOpensAgainAfterTheDoneListEdit() {
		final GameScreen game = EventTest.game;
		final int coins = GameScreen.coins;
		// Stepping on the object at column 13, row 3 edits the list of done events, so the chest
		// opened in b_ pays again.
		Phone.walkInto(EventTest.game, 13, 3);
		Phone.walkInto(EventTest.game, 7, 3);
		Phone.frame(game);
		assertEquals(coins + 300, GameScreen.coins);
		Phone.closeTexts(EventTest.game);
	}

	@Test
	public void h_savingAndLoadingKeepsTheChestOpened() {
		final GameScreen game = EventTest.game;
		// The right soft key opens the menu, item 2 saves, 0 closes the message and item 1 loads
		// the same game back.
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.current();
		Phone.choose(EventTest.menu, 2);
		assertEquals("保存成功！", EventTest.menu.messageTitle);
		Phone.tap(EventTest.menu, Canvas.KEY_NUM0);
		Phone.choose(EventTest.menu, 1);
		assertSame(game, Phone.current());
		final int coins = GameScreen.coins;
		// The chest is done again after loading, so the opening in g_ was saved.
		Phone.walkInto(EventTest.game, 7, 3);
		assertFalse(game.hasUnfinishedEvent());
		assertEquals(coins, GameScreen.coins);
	}

	@Test
	public void i_theSmsPromptDeclinesAndFailsUnpaid() {
		final GameScreen game = EventTest.game;
		// The door, not done, with a map effect: each decline rebuilds the effects, not adds them.
		game.getEvent((byte) 10)[5] |= 0x2;
		Phone.walkInto(EventTest.game, 20, 3);
		assertTrue(game.hasUnfinishedEvent());
		// White at (150, 100) shows that the prompt is drawn.
		assertEquals(0xFFFFFF, Phone.pixel(Phone.frame(game), 150, 100));
		// The left soft key declines, ending the event on the spot.
		Phone.tap(game, Phone.LEFT_SOFT);
		assertFalse(game.hasUnfinishedEvent());
		Phone.walkInto(EventTest.game, 20, 3);
		Phone.tap(game, Phone.LEFT_SOFT);
		assertEquals(1, game.effectCount);
		Phone.walkInto(EventTest.game, 20, 3);
		// With payment off, neither the right soft key here nor select below leaves stage 0.
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.frames(game, 2);
		assertFalse(game.hasUnfinishedEvent());
		assertEquals(0, game.stage);
		assertSame(game, Phone.current());
		Phone.walkInto(EventTest.game, 20, 3);
		Phone.tap(game, Phone.SELECT);
		Phone.frames(game, 2);
		assertFalse(game.hasUnfinishedEvent());
		assertEquals(0, game.stage);
	}
}
