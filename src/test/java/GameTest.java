import static org.junit.Assert.assertEquals;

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

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void test01TitleMenu() throws Exception {
		Phone.waitFor("chooseOption");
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
	public void test99ExitQuits() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.waitForPixel(90, 194, EXIT);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the game thread ends", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameThread() == null;
			}
		});
	}
}
