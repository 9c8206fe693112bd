/*
 * Drives the real game through Phone as a player would, one scenario per test, each starting where
 * the previous one left the game. NAME_ASCENDING makes the numbered names the run order, so a test
 * cannot run alone or move without changing the screen and position the next one starts from.
 * Checks read the game's own state: the shared gameVars array, sprite arrays fetched by
 * reflection, the camera, the inventory and back-buffer pixels. saved carries the state string
 * from the save test to the later test that compares a Continue against it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the one running game in order, from the title menu to Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/* Title menu rows as src/packs/packs.txt colours them, and the help's up arrow. */
	static final int NEW_GAME = 0xc03030, CONTINUE = 0x3060c0, HELP = 0x30a030, EXIT = 0x909090;
	static final int RED = 0xff0000, GREY = 0xc0c0c0;

	/**
	 * The game's own array, not a copy: writes here change the running game, which tests use to
	 * set HP, coins or flags.
	 */
	static final int[] vars = GameCanvas.gameVars;
	static final int HP = 202, STAMINA = 203, LEVEL = 204, COINS = 201, WEAPON = 206, ARMOUR = 207;

	/** What the last save held: stage, camera, player, variables and inventory. */
	static String saved;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	static int col() {
		return ((byte[]) Phone.get("spriteCol"))[0];
	}

	static int row() {
		return ((byte[]) Phone.get("spriteRow"))[0];
	}

	static Vector inventory() {
		return BJGame.gameCanvas.inventory;
	}

	static String state() {
		// Joins everything a save should restore, so two equal strings mean a save and load
		// round-tripped.
		return GameCanvas.stage + " " + GameCanvas.camX + "," + GameCanvas.camY + " " + col() + "," + row() + " "
				+ Arrays.toString(vars) + " " + inventory();
	}

	/* Walks steps tiles, one press a tile. */
	static void walk(int key, int steps) {
		for (int i = 0; i < steps; i++) {
			// The target tile is fixed before pressing so repeated presses stop as soon as the
			// player reaches it, even if a press does not move them.
			final int c = col() + (key == Phone.LEFT ? -1 : key == Phone.RIGHT ? 1 : 0);
			final int r = row() + (key == Phone.UP ? -1 : key == Phone.DOWN ? 1 : 0);
			Phone.pressUntil(key, "the player at " + c + "," + r, new Phone.Condition() {
				public boolean holds() {
					return col() == c && row() == r;
				}
			});
		}
	}

	/* Presses a key that a menu or dialog clears once it has seen it. */
	static void menu(final int key) {
		Phone.press(key);
		// Waits until every key flag is false again, so the next press is not merged with this
		// one.
		Phone.waitUntil("the key read", new Phone.Condition() {
			public boolean holds() {
				return !GameCanvas.upPressed && !GameCanvas.downPressed && !GameCanvas.leftPressed
						&& !GameCanvas.rightPressed && !GameCanvas.firePressed && !GameCanvas.softLeftPressed
						&& !GameCanvas.softRightPressed;
			}
		});
	}

	/* From the map, through the in-game menu: 0 save, 1 load, 3 exit. */
	static void mainMenu(int item) {
		Phone.pressUntil(Phone.SOFT_LEFT, "showMainMenu");
		// Each DOWN moves one row, so item 3 takes three presses before FIRE.
		for (int i = 0; i < item; i++) {
			menu(Phone.DOWN);
		}
		menu(Phone.FIRE);
	}

	@Test
	public void test00ReleasedBankHasNoFrames() {
		SpriteSheet bank = new SpriteSheet(3);
		bank.loadFromPackage();
		// Frame 1 must exist after loading for the null after release to prove anything.
		assertTrue(bank.getImage(1) != null);
		bank.release();
		assertEquals(null, bank.getImage(1));
	}

	@Test
	public void test01TitleMenu() throws Exception {
		Phone.waitFor("chooseOption");
		// The pixel at 90,194 shows the highlighted title row's colour.
		Phone.waitForPixel(90, 194, NEW_GAME);
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(90, 194, CONTINUE);
		Phone.press(Phone.UP);
		Phone.waitForPixel(90, 194, NEW_GAME);
	}

	@Test
	public void test02HelpScrollsAndReturns() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(90, 194, CONTINUE);
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(90, 194, HELP);
		Phone.press(Phone.FIRE);
		Phone.waitFor("showHelp");
		Phone.waitForPixel(82, 192, GREY);
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(82, 192, RED);
		Phone.press(Phone.UP);
		Phone.waitForPixel(82, 192, GREY);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForPixel(90, 194, HELP);
		assertEquals(false, Phone.in("showHelp"));
	}

	@Test
	public void test03ContinueWithoutASaveStartsANewGame() {
		Phone.press(Phone.UP);
		Phone.waitForPixel(90, 194, CONTINUE);
		// With no save yet, Continue must act like New Game, which the coins and variable 9 then
		// confirm.
		Phone.pressUntilIdle(Phone.FIRE);
		assertEquals(1, vars[9]);
		assertEquals(3000, vars[COINS]);
		mainMenu(3);
		Phone.waitFor("chooseOption");
	}

	@Test
	public void test04NewGame() {
		Phone.waitForPixel(90, 194, NEW_GAME);
		// Zeroing coins first proves New Game sets them back to 3000 rather than keeping the old
		// value.
		vars[COINS] = 0;
		Phone.pressUntilIdle(Phone.FIRE);
		assertEquals(GameCanvas.levelStats[0][0], vars[HP]);
		assertEquals(3000, vars[COINS]);
		assertEquals(1, vars[9]);
		assertEquals(5, col());
		assertEquals(6, row());
	}

	@Test
	public void test05WalkingWallsAndCamera() {
		walk(Phone.RIGHT, 1);
		assertEquals(1, GameCanvas.camX);
		walk(Phone.DOWN, 1);
		assertEquals(1, GameCanvas.camY);
		walk(Phone.UP, 1);
		assertEquals(0, GameCanvas.camY);
		walk(Phone.LEFT, 1);
		assertEquals(0, GameCanvas.camX);
		// the wall at 5,5: the player turns to face it and stays
		Phone.pressUntil(Phone.UP, "the player facing up", new Phone.Condition() {
			public boolean holds() {
				return ((byte[]) Phone.get("spriteFrame"))[0] == 4;
			}
		});
		Phone.press(Phone.UP);
		assertEquals(6, row());
	}

	@Test
	public void test06TalkAndChoice() throws Exception {
		walk(Phone.DOWN, 4);
		walk(Phone.RIGHT, 4);
		Phone.pressUntil(Phone.FIRE, "showCenterMessage");
		Phone.pressUntil(Phone.FIRE, "showChoiceDialog");
		for (int i = 0; i < 4; i++) {
			menu(Phone.DOWN);
		}
		menu(Phone.FIRE);
		Phone.pressUntilIdle(Phone.FIRE);
		// Four DOWNs select the fifth row, whose index the choice writes to variable 1.
		assertEquals(4, vars[1]);
		// again, facing the old man, and cancelled
		Phone.pressUntil(Phone.UP, "showBottomMessage");
		Phone.pressUntil(Phone.FIRE, "showChoiceDialog");
		menu(Phone.SOFT_LEFT);
		Phone.pressUntilIdle(Phone.FIRE);
		// Cancelling with the left soft key leaves 255 there instead.
		assertEquals(255, vars[1]);
		// again, with a note and a line whose last pages hold a full line and a part
		Field field = ScriptBuffer.class.getDeclaredField("buffer");
		field.setAccessible(true);
		// A copy of the stage script, loaded back at the end so later tests run the real stage.
		byte[] stage = ((byte[]) field.get(GameCanvas.scriptEngine)).clone();
		// Each 字 takes 3 UTF-8 bytes, so the texts are 405 and 585 bytes long.
		byte[] note = text(135).getBytes("UTF-8"), line = text(195).getBytes("UTF-8");
		ByteArrayOutputStream talk = new ByteArrayOutputStream();
		// Read as a script, entries 0 and 1 both point at byte 4, where a note (opcode 18) with
		// number 0 and its text start, followed by a say (17) and an end (0) returning 0.
		talk.write(ScriptBufferTest.words(4, 4, 18, 0, note.length));
		talk.write(note);
		talk.write(ScriptBufferTest.words(17, 0, line.length));
		talk.write(line);
		talk.write(ScriptBufferTest.words(0, 0));
		BJGame.gameCanvas.loadScript(talk.toByteArray(), 0, talk.size());
		Phone.pressUntil(Phone.UP, "showCenterMessage");
		Phone.pressUntil(Phone.FIRE, "showBottomMessage");
		Phone.pressUntilIdle(Phone.FIRE);
		BJGame.gameCanvas.loadScript(stage, 0, stage.length);
	}

	static String text(int length) {
		// A new char array is all zero characters, which replace turns into length copies of 字.
		return new String(new char[length]).replace('\0', '字');
	}

	@Test
	public void test07ChestGivesItsItemOnce() throws Exception {
		walk(Phone.RIGHT, 3);
		walk(Phone.UP, 4);
		Phone.pressUntilIdle(Phone.FIRE);
		assertEquals(Arrays.asList(3), inventory());
		walk(Phone.DOWN, 1);
		walk(Phone.UP, 1);
		// The pause gives the chest's script time to start if it would; staying idle and item 3's
		// flag at 1 show it gave its item only once.
		Thread.sleep(200);
		assertTrue(Phone.idle());
		assertEquals(1, vars[20 + 3]);
	}

	@Test
	public void test08StatusScreenAndItems() {
		walk(Phone.LEFT, 9);
		walk(Phone.DOWN, 4);
		Phone.pressUntilIdle(Phone.FIRE); // the pick-ups
		assertEquals(Arrays.asList(3, 1, 2, 4, 5), inventory());
		// Set below the cap so both uses of the consumable have a visible effect.
		vars[HP] = 50;
		Phone.pressUntil(Phone.SOFT_RIGHT, "showStatus");
		Phone.pressUntil(Phone.FIRE, "showInventory");
		// the consumable, twice: 50 + 30, then up to the cap, and it is spent
		for (int i = 0; i < 2; i++) {
			menu(Phone.DOWN);
			menu(Phone.FIRE);
			Phone.waitFor("showCenterMessage");
			Phone.pressUntil(Phone.FIRE, "the item page", new Phone.Condition() {
				public boolean holds() {
					return !Phone.in("showCenterMessage");
				}
			});
		}
		assertEquals(GameCanvas.levelStats[0][0], vars[HP]);
		assertEquals(Arrays.asList(3, 2, 4, 5), inventory());
		// the weapon, then the armour (row 2)
		equip(0);
		assertEquals(3, vars[WEAPON]);
		equip(2);
		assertEquals(4, vars[ARMOUR]);
		// the jade (row 3, scrolled): no effect; variable 0 takes the choice
		vars[0] = 5;
		String before = state();
		menu(Phone.DOWN);
		menu(Phone.DOWN);
		menu(Phone.DOWN);
		menu(Phone.FIRE);
		Phone.waitFor("showCenterMessage");
		assertEquals(before, state());
		Phone.pressUntil(Phone.FIRE, "showInventory");
		Phone.pressUntil(Phone.SOFT_LEFT, "the status page", new Phone.Condition() {
			public boolean holds() {
				return !Phone.in("useItems");
			}
		});
		Phone.pressUntilIdle(Phone.SOFT_LEFT);
	}

	static void equip(int row) {
		for (int i = 0; i < row; i++) {
			menu(Phone.DOWN);
		}
		menu(Phone.FIRE);
		Phone.waitFor("showBottomMessage");
		Phone.pressUntil(Phone.FIRE, "showInventory");
	}

	@Test
	public void test09SaveAndLoad() {
		// an active sprite with no image yet, as a script's state before its sprite leaves it
		((byte[]) Phone.get("spriteActive"))[9] = 1;
		((byte[]) Phone.get("spriteImageIdx"))[9] = -1;
		mainMenu(0);
		// Taken right after saving, so later loads can be compared with it.
		saved = state();
		Phone.pressUntilIdle(Phone.SOFT_LEFT);
		walk(Phone.RIGHT, 2);
		walk(Phone.DOWN, 6);
		// Changes to position, a variable and the inventory that the load must undo.
		vars[150] = 77;
		inventory().removeElementAt(0);
		mainMenu(1);
		Phone.waitForIdle();
		assertEquals(saved, state());
	}

	@Test
	public void test10ContinueLoadsTheSave() {
		walk(Phone.RIGHT, 1);
		// Moves one tile and exits to the title, so Continue must restore the saved position
		// rather than keep the live one.
		mainMenu(3);
		continueFromTheTitle();
		Phone.waitForIdle();
		assertEquals(saved, state());
	}

	static int enemyHp() {
		return (Integer) Phone.get("enemyHp");
	}

	@Test
	public void test11BattleWon() {
		walk(Phone.DOWN, 2);
		walk(Phone.RIGHT, 11);
		Phone.pressUntil(Phone.FIRE, "chooseCard");
		// the item card: the item page opens inside the battle and closes back to the cards
		menu(Phone.RIGHT);
		menu(Phone.FIRE);
		Phone.waitFor("showInventory");
		Phone.pressUntil(Phone.SOFT_LEFT, "the cards", new Phone.Condition() {
			public boolean holds() {
				return !Phone.in("showItemMenu");
			}
		});
		menu(Phone.LEFT);
		int stamina = vars[STAMINA];
		menu(Phone.FIRE);
		Phone.waitFor("enemyAttack");
		// Expected first-hit damage: level 0's third stat plus item 3's first stat minus enemy 0's
		// third stat, from the same tables the battle reads.
		int damage = GameCanvas.levelStats[0][2] + GameCanvas.itemStats[3][0] - GameCanvas.enemyStats[0][2];
		assertEquals(GameCanvas.enemyStats[0][0] - damage, enemyHp());
		// The attack card costs 3 stamina.
		assertEquals(stamina - 3, vars[STAMINA]);
		Phone.pressUntilIdle(Phone.FIRE); // attacks until the bandit falls
		assertEquals(0, enemyHp());
		assertEquals(8, vars[80]);
		assertEquals(1, vars[LEVEL]);
		assertEquals(GameCanvas.levelStats[1][0], vars[HP]);
		// Winning raises the level to 1 and the coins from 3000 to 3100.
		assertEquals(3100, vars[COINS]);
	}

	@Test
	public void test12InnRefillsHp() {
		// HP 1 so that full level-1 HP afterwards can only come from the inn.
		vars[HP] = 1;
		walk(Phone.DOWN, 3);
		walk(Phone.LEFT, 10);
		Phone.pressUntilIdle(Phone.FIRE);
		assertEquals(1, vars[81]);
		assertEquals(GameCanvas.levelStats[1][0], vars[HP]);
	}

	@Test
	public void test13Cutscene() {
		walk(Phone.DOWN, 1);
		walk(Phone.RIGHT, 6);
		Phone.pressUntil(Phone.FIRE, "showInventory");
		Phone.pressUntilIdle(Phone.SOFT_LEFT);
		assertEquals(14, col());
		assertEquals(17, row());
		assertEquals(9, GameCanvas.camX);
		assertEquals(7, GameCanvas.camY);
		assertEquals(0, ((byte[]) Phone.get("spriteActive"))[1]);
	}

	@Test
	public void test14BattleLost() {
		// Saves before the lost fight, so the tests after the game over continue from here.
		mainMenu(0);
		Phone.pressUntilIdle(Phone.SOFT_LEFT);
		vars[HP] = 1;
		walk(Phone.UP, 5);
		Phone.pressUntil(Phone.FIRE, "chooseCard");
		menu(Phone.FIRE);
		Phone.waitFor("showGameOver");
		assertEquals(0, vars[HP]);
		assertEquals(7, vars[80]);
		Phone.pressUntil(Phone.FIRE, "chooseOption");
	}

	/* Chooses Continue on the title. */
	static void continueFromTheTitle() {
		Phone.waitForPixel(90, 194, NEW_GAME);
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(90, 194, CONTINUE);
		menu(Phone.FIRE);
	}

	@Test
	public void test15GateUnpaid() {
		continueFromTheTitle();
		Phone.waitForIdle();
		walk(Phone.RIGHT, 3);
		Phone.pressUntil(Phone.FIRE, "requestPurchase");
		Phone.pressUntil(Phone.FIRE, "chooseOption");
		// The gate leaves variable 114 at 1 and the game returns to the title.
		assertEquals(1, vars[114]);
		// the save stops at the gate again
		continueFromTheTitle();
		// Continuing lands at the gate again, showing the save was made before it.
		Phone.waitFor("requestPurchase");
		Phone.pressUntil(Phone.FIRE, "chooseOption");
	}

	@Test
	public void test16GatePaid() throws Exception {
		assertEquals(1, SmsPurchase.probeRecordStore(true));
		continueFromTheTitle();
		Phone.waitForIdle();
		Thread.sleep(200);
		assertTrue(Phone.idle());
		// Past the gate the stage has changed: variable 9 reads 2 and the map is 14 tiles wide.
		assertEquals(2, vars[9]);
		assertEquals(14, GameCanvas.mapWidth);
	}

	@Test
	public void test17EscapeFromTheWildDog() {
		walk(Phone.DOWN, 2);
		Phone.pressUntil(Phone.FIRE, "chooseCard");
		menu(Phone.RIGHT);
		menu(Phone.RIGHT);
		menu(Phone.FIRE);
		Phone.pressUntilIdle(Phone.FIRE);
		assertEquals(6, vars[80]);
	}

	@Test
	public void test18PauseStallsTheGame() throws Exception {
		BJGame game = (BJGame) org.microemu.MIDletBridge.getCurrentMIDlet();
		game.pauseApp();
		Thread.sleep(300);
		// While paused this DOWN press must not move the player off row 4.
		Phone.press(Phone.DOWN);
		Thread.sleep(300);
		assertEquals(4, row());
		game.startApp();
		walk(Phone.DOWN, 1);
	}

	@Test
	public void test19EndingReturnsToTheTitle() {
		walk(Phone.DOWN, 6);
		Phone.pressUntil(Phone.FIRE, "chooseOption");
	}

	@Test
	public void test99ExitQuits() throws Exception {
		Phone.waitForPixel(90, 194, NEW_GAME);
		Phone.press(Phone.UP);
		Phone.waitForPixel(90, 194, EXIT);
		Phone.press(Phone.FIRE);
		// Exit ends the game thread, which gameThread then no longer finds.
		Phone.waitUntil("the game thread ends", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameThread() == null;
			}
		});
	}
}
