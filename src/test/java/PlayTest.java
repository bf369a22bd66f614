/*
 * Plays one game of stage 0 as a chain of JUnit steps that share the menu and the game screen
 * through static fields, so they must run in name order, which the method sorter fixes. The class
 * setup boots to the menu, and the first step starts a new game and keeps its screen. Each later
 * step drives that screen through Phone with key taps, held keys and single frames, then checks
 * GameScreen's static player, camera, health and weapon fields, the per-sprite short arrays and
 * sampled frame pixels. Position, ammo, kills and the saved record carry from one step into the
 * next, so skipping or reordering a step changes what later steps see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game of stage 0, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Set once by the class setup; every pause must come back to this same instance.
	 */
	static MenuCanvas menu;
	/**
	 * Set by the first step from the current screen and read by every later step, so a later step
	 * run alone finds it null.
	 */
	static GameScreen game;

	@BeforeClass
	public static void start() {
		PlayTest.menu = Phone.startToMenu();
	}

	@Test
	public void a_newGameStartsAtEntryZeroWithTheHud() {
		Phone.choose(PlayTest.menu, 0);
		assertTrue(PlayTest.menu.infoText.startsWith(GameMidlet.startText));
		Phone.tap(PlayTest.menu, Phone.LEFT_SOFT);
		PlayTest.game = (GameScreen) Phone.current();
		assertEquals(0, PlayTest.game.stage);
		// Entry zero puts the player on tile (3, 7) of 16-pixel tiles, that is 48 and 112 pixels.
		assertEquals(3 * 16, GameScreen.playerX);
		assertEquals(7 * 16, GameScreen.playerY);
		assertEquals(4, PlayTest.game.activeSprites.size());
		final Image frame = Phone.frame(PlayTest.game);
		// The full health bar, and the player standing with the gun where the player stands.
		assertEquals(0xFF0000, Phone.pixel(frame, 110, 7));
		// Screen position is map position minus camera; the sample is 9 right and 12 down from
		// there.
		assertEquals(0x305080, Phone.pixel(frame, GameScreen.playerX - GameScreen.cameraX + 9, GameScreen.playerY - GameScreen.cameraY + 12));
	}

	@Test
	public void b_walkingStopsAtWallsAndTheCameraFollows() {
		final GameScreen game = PlayTest.game;
		final int right = game.getKeyCode(Canvas.RIGHT);
		Phone.hold(game, right, 3);
		// Three held frames at 6 pixels each take x from 48 to 66.
		assertEquals(3 * 16 + 3 * 6, GameScreen.playerX);
		// The wall in column 25 stops the walk with the right foot probe still on floor.
		Phone.hold(game, right, 80);
		assertEquals(384, GameScreen.playerX);
		// The camera keeps the player at least 40 pixels inside each screen edge, counting the
		// player's width on the right side.
		assertTrue(GameScreen.playerX - GameScreen.cameraX <= game.getWidth() - 40 - GameScreen.playerWidth);
		assertTrue(GameScreen.playerX - GameScreen.cameraX >= 40);
		// The map's top edge, a wall row, stops the walk up.
		Phone.hold(game, game.getKeyCode(Canvas.UP), 40);
		// The walk up ends at y 4, with the camera at the map's top, 0.
		assertEquals(4, GameScreen.playerY);
		assertEquals(0, GameScreen.cameraY);
	}

	@Test
	public void c_aShotUsesAmmoAndStopsAtAWall() {
		final GameScreen game = PlayTest.game;
		// One frame of right turns the player back toward the wall after the walk up, so the shot
		// heads there.
		Phone.hold(game, game.getKeyCode(Canvas.RIGHT), 1);
		final int ammo = game.ammo[0];
		Phone.tap(game, Canvas.KEY_NUM5);
		assertEquals(ammo - 1, game.ammo[0]);
		Phone.frames(game, 3);
		for(int i = 0; i < game.bullets.length; ++i) {
			// No bullet slot may hold 1 in field 1 together with 0 in field 11 once the shot has
			// had three frames to reach the wall.
			assertFalse(game.bullets[i][1] == 1 && game.bullets[i][11] == 0);
		}
	}

	@Test
	public void d_pickupsRefillOnce() {
		final GameScreen game = PlayTest.game;
		// Health and gun ammo start below the caps so a refill shows.
		GameScreen.health = 100;
		game.ammo[0] = 10;
		// Phone.place takes x, y and a facing; this spot is the first pickup.
		Phone.place(630, 30, 2);
		Phone.frames(game, 2);
		// The first pickup leaves health at 100 and sets gun ammo to 100, grenades to 5 and flamer
		// fuel to 20.
		assertEquals(100, GameScreen.health);
		assertEquals(100, game.ammo[0]);
		assertEquals(5, game.ammo[1]);
		assertEquals(20, game.ammo[2]);
		Phone.place(660, 30, 2);
		Phone.frames(game, 2);
		assertEquals(GameScreen.maxHealth, GameScreen.health);
		// Both spots are revisited with the same low values: taken pickups are gone, so nothing
		// changes.
		GameScreen.health = 100;
		game.ammo[0] = 10;
		Phone.place(630, 30, 2);
		Phone.frames(game, 2);
		Phone.place(660, 30, 2);
		Phone.frames(game, 2);
		assertEquals(100, GameScreen.health);
		assertEquals(10, game.ammo[0]);
	}

	@Test
	public void e_enemiesPatrolChaseAndShoot() {
		final GameScreen game = PlayTest.game;
		final short[] chaser = Phone.sprite(PlayTest.game, 0);
		final short[] patroller = Phone.sprite(PlayTest.game, 2);
		// Field 7 is the sprite's x, read before the frames and compared after them.
		final int chaserX = chaser[7];
		final int patrollerX = patroller[7];
		GameScreen.health = GameScreen.maxHealth;
		// Thirty frames near both enemies: the patroller moves, the chaser closes in by moving
		// left, and enemy fire lowers health.
		Phone.place(440, 40, 0);
		Phone.frames(game, 30);
		assertTrue(patroller[7] != patrollerX);
		assertTrue(chaser[7] < chaserX);
		assertTrue(GameScreen.health < GameScreen.maxHealth);
	}

	@Test
	public void ea_aChaserLeftBehindPatrolsTheWayItLastChased() {
		final GameScreen game = PlayTest.game;
		final short[] chaser = Phone.sprite(PlayTest.game, 0);
		// The player straight below, in chase range but out of firing range: a step down, once the
		// frame that ends the last engagement has passed.
		Phone.place(chaser[7] + chaser[9] / 2 - GameScreen.playerWidth / 2, chaser[8] + chaser[10] / 2 + 100 - GameScreen.playerHeight / 2, 3);
		Phone.frame(game);
		final int x = chaser[7];
		final int y = chaser[8];
		Phone.frame(game);
		// The chase down leaves this value in field 11 and moves the chaser 4 pixels a frame.
		assertEquals(2066, chaser[11]);
		assertEquals(y + 4, chaser[8]);
		// Out of chase range it patrols on, down.
		GameScreen.playerX -= 130;
		Phone.frame(game);
		assertEquals(x, chaser[7]);
		assertEquals(y + 8, chaser[8]);
	}

	@Test
	public void f_weaponsHitAndKill() {
		final GameScreen game = PlayTest.game;
		// The gun on auto-fire: each hit takes a hit point, the last one kills.
		final short[] patroller = Phone.sprite(PlayTest.game, 2);
		Phone.place(patroller[7] - 40, 170, 2);
		// Star turns auto-fire on; the loop below fires without pressing key 5.
		Phone.tap(game, Canvas.KEY_STAR);
		assertTrue(GameScreen.autoFire);
		// Field 16 counts hit points; the 20-frame bound makes a miss fail the assertion instead
		// of looping on.
		for(int i = 0; i < 20 && patroller[16] > 2; ++i) {
			Phone.frame(game);
		}
		assertEquals(2, patroller[16]);
		assertEquals(1, patroller[18]);
		// Field 18 stays 1 while the patroller lives; this runs until the kill sets it to 0.
		for(int i = 0; i < 20 && patroller[18] == 1; ++i) {
			Phone.frame(game);
		}
		assertEquals(0, patroller[18]);
		Phone.tap(game, Canvas.KEY_STAR);
		assertFalse(GameScreen.autoFire);
		Phone.frame(game);
		assertEquals(0x606060, Phone.pixel(Phone.frame(game), patroller[7] - GameScreen.cameraX + 10, patroller[8] - GameScreen.cameraY + 12));
		// # changes to grenades; one thrown arcs and its blast kills the thrower.
		Phone.tap(game, Canvas.KEY_POUND);
		assertEquals(1, GameScreen.weapon);
		final short[] thrower = Phone.sprite(PlayTest.game, 4);
		Phone.place(thrower[7] - 52, thrower[8] - 2, 2);
		// Six frames of key 5 throw exactly one grenade, taking grenade ammo from 5 to 4.
		Phone.hold(game, Canvas.KEY_NUM5, 6);
		assertEquals(4, game.ammo[1]);
		// Eight more frames let the grenade land and its blast reach the thrower.
		Phone.frames(game, 8);
		assertEquals(0, thrower[18]);
		// # again changes to the flamer, whose beam burns what stands in front.
		Phone.tap(game, Canvas.KEY_POUND);
		assertEquals(2, GameScreen.weapon);
		final short[] turret = Phone.sprite(PlayTest.game, 3);
		Phone.place(turret[7] - 40, turret[8] - 8, 2);
		// Two frames of flame at 40 pixels kill the turret and use fuel.
		Phone.hold(game, Canvas.KEY_NUM5, 2);
		assertEquals(0, turret[18]);
		assertTrue(game.ammo[2] < 20);
		// A third # press wraps back to the gun, weapon 0.
		Phone.tap(game, Canvas.KEY_POUND);
		assertEquals(0, GameScreen.weapon);
	}

	@Test
	public void g_leftSoftKeyTogglesTheObjective() {
		final GameScreen game = PlayTest.game;
		Phone.tap(game, Phone.LEFT_SOFT);
		// While the objective shows, this pixel has the expected color; the second tap hides it.
		assertEquals(0x304200, Phone.pixel(Phone.frame(game), 8, 30));
		Phone.tap(game, Phone.LEFT_SOFT);
		assertFalse(0x304200 == Phone.pixel(Phone.frame(game), 8, 30));
	}

	@Test
	public void h_pauseAndResume() {
		final GameScreen game = PlayTest.game;
		final int x = GameScreen.playerX;
		// The right soft key pauses to the same menu, whose first item becomes resume.
		Phone.tap(game, Phone.RIGHT_SOFT);
		assertSame(PlayTest.menu, Phone.current());
		assertEquals("继续游戏", PlayTest.menu.menuItems[0]);
		// Two downs select index 2, and the left soft key on it returns to the same game.
		Phone.tapAction(PlayTest.menu, Canvas.DOWN);
		Phone.tapAction(PlayTest.menu, Canvas.DOWN);
		assertEquals(2, PlayTest.menu.selectedIndex);
		Phone.tap(PlayTest.menu, Phone.LEFT_SOFT);
		assertSame(game, Phone.current());
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.current();
		Phone.choose(PlayTest.menu, 0);
		assertSame(game, Phone.current());
		// Resuming leaves the player where it was.
		assertEquals(x, GameScreen.playerX);
	}

	@Test
	public void i_saveAndLoad() {
		final GameScreen game = PlayTest.game;
		// Weapon 1 is chosen before saving so the load can show the weapon coming back.
		Phone.tap(game, Canvas.KEY_POUND);
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.current();
		GameScreen.health = 120;
		game.ammo[0] = 33;
		// Item 2 saves the values set just above while paused.
		Phone.choose(PlayTest.menu, 2);
		assertEquals("保存成功！", PlayTest.menu.messageTitle);
		// Key 0 dismisses the success message; item 0 then resumes.
		Phone.tap(PlayTest.menu, Canvas.KEY_NUM0);
		Phone.choose(PlayTest.menu, 0);
		Phone.current();
		// Each change from here on (low health and ammo, weapon 2, sprite 0's field 18 cleared)
		// must be undone by loading with item 1.
		GameScreen.health = 10;
		game.ammo[0] = 1;
		Phone.tap(game, Canvas.KEY_POUND);
		Phone.sprite(PlayTest.game, 0)[18] = 0;
		Phone.tap(game, Phone.RIGHT_SOFT);
		Phone.current();
		Phone.choose(PlayTest.menu, 1);
		assertSame(game, Phone.current());
		assertEquals(0, game.stage);
		assertEquals(120, GameScreen.health);
		assertEquals(33, game.ammo[0]);
		assertEquals(1, GameScreen.weapon);
		// Sprite 0 returns alive, while sprites 2 and 3, killed before the save, stay at 0.
		assertEquals(1, Phone.sprite(PlayTest.game, 0)[18]);
		assertEquals(0, Phone.sprite(PlayTest.game, 2)[18]);
		assertEquals(0, Phone.sprite(PlayTest.game, 3)[18]);
	}

	@Test
	public void j_deathEndsTheGame() {
		final GameScreen game = PlayTest.game;
		final short[] chaser = Phone.sprite(PlayTest.game, 0);
		// With 4 health beside the chaser, the loop allows up to 60 frames for the player to die.
		GameScreen.health = 4;
		Phone.place(chaser[7] - 30, chaser[8] + 12, 2);
		for(int i = 0; i < 60 && !GameScreen.gameOver; ++i) {
			Phone.frame(game);
		}
		assertTrue(GameScreen.gameOver);
		assertEquals(0, Phone.pixel(Phone.frame(game), game.getWidth() / 2 - 50, game.getHeight() / 2));
		// Key 0 on game over returns to the menu, back to its start item and with index 2
		// disabled.
		Phone.tap(game, Canvas.KEY_NUM0);
		assertSame(PlayTest.menu, Phone.current());
		assertEquals("开始游戏", PlayTest.menu.menuItems[0]);
		assertEquals(2, PlayTest.menu.disabledIndex);
	}
}
