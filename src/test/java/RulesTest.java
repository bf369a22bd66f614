/*
 * Checks single GameScreen rules directly, apart from play: which points are walkable, the save
 * record, event conditions, the done list, arrival events and per-stage texts. One new game on
 * stage 0 is made for the class and shared by all tests. A test that leaves counters, items or
 * lists changed resets them with clearState or by zeroing doneCount, so the next test starts from
 * the same state whatever the run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, on stage 0 of a new game. */
public class RulesTest {
	/**
	 * Made once for the class; no test replaces it.
	 */
	static GameScreen game;

	@BeforeClass
	public static void start() {
		RulesTest.game = Phone.newGame(Phone.startToMenu());
	}

	@Test
	public void walkableTilesAndMapEdges() {
		final GameScreen game = RulesTest.game;
		// Floor written as tile 127 reads as the level's default tile; walls and the map's
		// outside are not walkable.
		assertTrue(game.isSolidAt(2 * 16, 2 * 16));
		assertFalse(game.isSolidAt(25 * 16 + 3, 5 * 16));
		assertFalse(game.isSolidAt(-1, 2 * 16));
		assertFalse(game.isSolidAt(50 * 16, 2 * 16));
		// An object's tile stays walkable.
		assertTrue(game.isSolidAt(4 * 16, 3 * 16));
		// The left edge stops the player's step.
		Phone.place(2, 100, 1);
		// movePlayer answers false for the refused step and leaves x at 2.
		assertFalse(game.movePlayer(1, 2, 2));
		assertEquals(2, GameScreen.playerX);
	}

	@Test
	public void saveRecordReadsBackInTheOrderWritten() {
		final GameScreen game = RulesTest.game;
		// Each field gets a distinct value, so two fields swapped on read would show.
		game.entryId = 0;
		game.stage = 0;
		GameScreen.weapon = 2;
		GameScreen.health = 77;
		GameScreen.lives = 3;
		Phone.place(123, 45, 3);
		GameScreen.cameraX = 11;
		GameScreen.cameraY = 22;
		// timeLeft is written to the record and comes back as pausedTime.
		GameScreen.timeLeft = 33L;
		GameScreen.reachedFlag = 1;
		GameScreen.bossCounter = 2;
		GameScreen.savedX = 5;
		GameScreen.savedY = 6;
		game.ammo[1] = 4;
		// Sprite 2 killed and moved, and pickup 1 taken, so per-object state must round-trip too.
		game.sprites[2][18] = 0;
		game.sprites[2][7] = 99;
		game.pickups[1][2] = 0;
		GameScreen.doneCount = 2;
		game.doneIds[0] = 7;
		// A done id packs stage and id as stage * 256 + id.
		game.doneIds[1] = 4 * 256 + 3;
		assertTrue(game.saveGame());
		// These fields are overwritten so the load has to restore them.
		GameScreen.weapon = 0;
		GameScreen.health = 1;
		GameScreen.lives = 1;
		Phone.place(0, 0, 0);
		GameScreen.reachedFlag = 0;
		game.ammo[1] = 0;
		GameScreen.doneCount = 0;
		assertTrue(game.loadGame());
		assertEquals(2, GameScreen.weapon);
		assertEquals(77, GameScreen.health);
		assertEquals(3, GameScreen.lives);
		assertEquals(123, GameScreen.playerX);
		assertEquals(45, GameScreen.playerY);
		assertEquals(3, GameScreen.facing);
		assertEquals(33L, GameScreen.pausedTime);
		assertEquals(1, GameScreen.reachedFlag);
		assertEquals(2, GameScreen.bossCounter);
		assertEquals(6, GameScreen.savedY);
		assertEquals(4, game.ammo[1]);
		assertEquals(0, game.sprites[2][18]);
		assertEquals(99, game.sprites[2][7]);
		assertEquals(0, game.pickups[1][2]);
		assertEquals(2, GameScreen.doneCount);
		assertEquals(4 * 256 + 3, game.doneIds[1]);
		// Reset so the two done ids don't reach other tests.
		GameScreen.doneCount = 0;
	}

	@Test
	public void conditionsCompareCountersAndItems() {
		final GameScreen game = RulesTest.game;
		final byte[] event = new byte[27];
		game.initEvent(event, (byte) 50, (byte) 7);
		event[5] = (byte) 0x80;
		game.counters[3] = 2;
		game.itemCounts[4] = 1;
		// counter << 4 | condition, and the compared value.
		final int[][] cases = { { 0x30, 2, 1 }, { 0x30, 1, 0 }, { 0x31, 1, 1 }, { 0x31, 2, 0 }, { 0x32, 3, 1 }, { 0x32, 2, 0 }, { 0x33, 1, 1 }, { 0x33, 2, 0 }, { 0x14, 4, 1 }, { 0x24, 4, 0 }, { 0x05, 4, 1 }, { 0x15, 4, 0 }, { 0x26, 4, 1 }, { 0x16, 4, 0 }, { 0x27, 4, 1 }, { 0x17, 4, 0 }, { 0x38, 2, 0 } };
		// With counter 3 at 2, conditions 0 to 3 pass for 2, above 1, below 3 and not 1: equal,
		// greater, less, unequal. For 4 to 7, value 4 names the item, whose count 1 is compared
		// with the high nibble the same four ways. The one condition 8 case fails.
		for(int i = 0; i < cases.length; ++i) {
			event[9] = (byte) cases[i][0];
			event[10] = (byte) cases[i][1];
			assertEquals("case " + i, cases[i][2] == 1, game.activateEvent(event));
		}
		// Cleared so counter 3 and item 4 don't reach other tests.
		game.clearState();
	}

	@Test
	public void theDoneListKeysByIdAndStage() {
		final GameScreen game = RulesTest.game;
		final byte[] first = new byte[27];
		final byte[] second = new byte[27];
		game.initEvent(first, (byte) 3, (byte) 7);
		game.initEvent(second, (byte) 5, (byte) 7);
		// Byte 3 is the stage part of the key, so second keys as 4 * 256 + 5.
		second[3] = 4;
		game.addDone(first);
		// Adding the same event twice keeps one entry.
		game.addDone(first);
		game.addDone(second);
		assertEquals(2, GameScreen.doneCount);
		assertEquals(4 * 256 + 5, game.doneIds[1]);
		// Adding sets bit 0x8 of byte 5, and removing clears it again.
		assertTrue((first[5] & 0x8) != 0);
		game.removeDone(first);
		assertEquals(1, GameScreen.doneCount);
		// Removing the first entry shifts the rest down to index 0.
		assertEquals(4 * 256 + 5, game.doneIds[0]);
		assertEquals(0, first[5] & 0x8);
		game.clearState();
		assertEquals(0, GameScreen.doneCount);
	}

	@Test
	public void arrivalEventsMatchTheEntryAndStage() {
		final GameScreen game = RulesTest.game;
		game.clearState();
		// Arguments (0, 0) queue nothing; (0, 4) queues one event, whose byte 2 is 2.
		game.triggerEvents(0, 0);
		assertTrue(game.activeEvents.isEmpty());
		// The institute's row queues event 2 of the events loaded.
		game.triggerEvents(0, 4);
		assertEquals(1, game.activeEvents.size());
		assertEquals(2, ((byte[]) game.activeEvents.elementAt(0))[2]);
		game.clearState();
	}

	@Test
	public void textsOfOtherStagesAreDroppedAndSharedOnesKept() {
		final GameScreen game = RulesTest.game;
		game.stage = 1;
		game.loadText();
		// Stage 1 drops texts 20 and 22 and keeps the shared text 10; stages 4 and 0 bring their
		// own entries back.
		assertNull(GameScreen.texts[20]);
		assertNull(GameScreen.texts[22]);
		assertEquals("证件/n通行证", GameScreen.texts[10]);
		game.stage = 4;
		game.loadText();
		assertTrue(GameScreen.texts[21].startsWith("研究所"));
		// Ends on stage 0 to match the game the class started.
		game.stage = 0;
		game.loadText();
		assertTrue(GameScreen.texts[22].startsWith("夜色"));
	}
}
