/*
 * Plays one escape through in a single game that start() creates once and every test shares, so
 * the tests depend on running in name order: a_ enters stage 4, b_ starts the countdown and saves,
 * c_ finishes, d_ loads that save and lets the timer run out, and e_ starts afresh to pay by SMS.
 * Each step goes through Phone, which runs key handlers and paints on the emulator's event thread;
 * only the test's own frames advance the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** The institute's escape, then the countdown and the paid SMS, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EscapeTest {
	static MenuCanvas menu;
	static GameScreen game;

	@BeforeClass
	public static void start() {
		EscapeTest.menu = Phone.startToMenu();
		EscapeTest.game = Phone.newGame(EscapeTest.menu);
	}

	@AfterClass
	public static void unpaid() {
		// e_ sets the flag, and this clears it so it is not left on after this class.
		Connection.paid = false;
	}

	@Test
	public void a_theDoorLeadsToStageFourWithItsObjective() {
		final GameScreen game = EscapeTest.game;
		// Column 48, row 7 puts the player at map pixel (754, 94) facing right, and one held frame
		// plus a release frame steps into the door.
		Phone.walkInto(EscapeTest.game, 48, 7);
		// The cover shrinks over the new scene with the loading line.
		assertEquals(0, Phone.pixel(Phone.frame(game), 40, 60));
		// These frames let the change of scene finish before the stage and the player's position
		// are checked.
		Phone.frames(game, 7);
		assertEquals(4, game.stage);
		assertEquals(2 * 16, GameScreen.playerX);
		assertTrue(GameScreen.sceneReady);
		assertEquals(3, game.activeSprites.size());
		// The arrival event names the objective.
		assertEquals(21, ((byte[]) game.activeEvents.lastElement())[16]);
		Phone.closeTexts(game);
		Phone.tap(game, Phone.LEFT_SOFT);
		assertTrue(GameScreen.showPanel);
		assertEquals(0x304200, Phone.pixel(Phone.frame(game), 8, 30));
		Phone.tap(game, Phone.LEFT_SOFT);
	}

	@Test
	public void b_grenadesDestroyTheMainframesAndStartTheCountdown() {
		final GameScreen game = EscapeTest.game;
		// The ammo pickup at (16, 3) brings grenades.
		Phone.place(256, 30, 2);
		Phone.frames(game, 2);
		assertEquals(5, game.ammo[1]);
		Phone.tap(game, Canvas.KEY_POUND);
		// Each active sprite is a short[] record; in this loop every one of them is a mainframe,
		// and each must reach 0 in field 18.
		for(int i = 0; i < game.activeSprites.size(); ++i) {
			final short[] mainframe = (short[]) game.activeSprites.elementAt(i);
			// A shot does nothing to a mainframe.
			assertEquals(5, mainframe[15]);
			// The position is an offset from the sprite's fields 7 and 8; holding 5 for six frames
			// and then seven more frames gives the blast time to land.
			Phone.place(mainframe[7] - 33, mainframe[8] + 10, 2);
			Phone.hold(game, Canvas.KEY_NUM5, 6);
			Phone.frames(game, 7);
			assertEquals(0, mainframe[18]);
		}
		assertEquals(1, GameScreen.reachedFlag);
		// Events 0 (the card), 1 (counter 2) and 3 (the text) run in that order.
		assertEquals(17, ((byte[]) game.activeEvents.lastElement())[4]);
		Phone.frames(game, 30);
		assertEquals(1, game.counters[2]);
		Phone.closeTexts(game);
		Phone.frame(game);
		assertEquals(1, GameScreen.timerStarted);
		assertTrue(GameScreen.timeLeft > 40);
		// Saves through menu item 2, closes the message with 0 and goes back through item 0; d_
		// loads this save.
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.current();
		Phone.choose(EscapeTest.menu, 2);
		Phone.tap(EscapeTest.menu, Canvas.KEY_NUM0);
		Phone.choose(EscapeTest.menu, 0);
		Phone.current();
	}

	@Test
	public void c_theExitShowsTheEnding() {
		// Stepping into the exit at column 20, row 14 ends the game and brings up the menu's
		// closing text.
		Phone.walkInto(EscapeTest.game, 20, 14);
		assertSame(EscapeTest.menu, Phone.current());
		assertTrue(EscapeTest.menu.infoText.startsWith(GameMidlet.extraText));
		Phone.tap(EscapeTest.menu, Phone.LEFT_SOFT);
		assertNull(EscapeTest.menu.infoText);
		assertEquals("开始游戏", EscapeTest.menu.menuItems[0]);
	}

	@Test
	public void d_theCountdownEndsTheGameAtZero() {
		final GameScreen game = EscapeTest.game;
		// Item 1 loads the game saved in b_, so play resumes on stage 4 with the countdown
		// running.
		Phone.choose(EscapeTest.menu, 1);
		assertSame(game, Phone.current());
		assertEquals(4, game.stage);
		Phone.frame(game);
		assertFalse(GameScreen.gameOver);
		// Fifty seconds pass.
		GameScreen.timerBase -= 50;
		Phone.frames(game, 2);
		assertTrue(GameScreen.gameOver);
		// After game over, key 0 returns to the menu.
		Phone.tap(game, Canvas.KEY_NUM0);
		assertSame(EscapeTest.menu, Phone.current());
	}

	@Test
	public void e_aPaidSmsLeadsToStageOne() {
		final GameScreen game = Phone.newGame(EscapeTest.menu);
		// The frames that follow a death are skipped.
		Phone.frames(game, 4);
		// With payment on, the same door that fails in EventTest's unpaid run now sends the player
		// on.
		Connection.paid = true;
		Phone.walkInto(game, 20, 3);
		Phone.tap(game, Phone.SELECT);
		Phone.frames(game, 8);
		assertEquals(1, game.stage);
		assertFalse(game.hasUnfinishedEvent());
		// Subtracting the camera turns map pixel (36, 52), four pixels inside tile column 2, row
		// 3, into a screen position.
		assertEquals(0xC0A060, Phone.pixel(Phone.frame(game), 32 - GameScreen.cameraX + 4, 48 - GameScreen.cameraY + 4));
	}
}
