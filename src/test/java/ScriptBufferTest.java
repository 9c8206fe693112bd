/*
 * Checks the script interpreter by running tiny scripts built from little-endian u16 words. Each
 * script starts with a table of byte offsets, one per entry, and jump and call targets are byte
 * offsets into the same script. The interpreter reads and writes the static GameCanvas.gameVars,
 * which every test shares, so each test sets VAR before relying on it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The interpreter's rules, on small scripts written as their u16 words. */
public class ScriptBufferTest {

	static final int END = 0, GOTO = 1, IF = 2, SET = 3, ADD = 4, CALL = 5, RET = 6, STAGE = 12;
	static final int VAR = 60;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/* Little-endian u16 words. */
	static byte[] words(int... words) {
		byte[] bytes = new byte[words.length * 2];
		for (int i = 0; i < words.length; i++) {
			// The casts keep the low 8 bits of each half, so -10 becomes bytes F6 FF, which ADD
			// reads back as -10.
			bytes[2 * i] = (byte) words[i];
			bytes[2 * i + 1] = (byte) (words[i] >> 8);
		}
		return bytes;
	}

	static ScriptBuffer loaded(int depth, byte[] script) {
		ScriptBuffer buffer = new ScriptBuffer(depth, 256);
		buffer.reset();
		buffer.load(script, 0, script.length);
		return buffer;
	}

	@Test
	public void endReturnsItsValueAndResumeGoesOnAfterIt() {
		// entries 0 and 1; entry 1 at byte 12
		ScriptBuffer buffer = loaded(0, words(4, 12, END, 7, END, 9, END, 11));
		// Word 0 puts entry 0 at byte 4 and word 1 puts entry 1 at byte 12; resume carries on
		// after the last END, and after reset it yields the first END's value again.
		assertEquals(7, buffer.runEntry(0));
		assertEquals(9, buffer.resume());
		assertEquals(11, buffer.runEntry(1));
		buffer.reset();
		assertEquals(7, buffer.resume());
	}

	@Test
	public void gotoJumps() {
		// GOTO 10 lands on the word at byte 10, END 2, so END 1 never runs.
		assertEquals(2, loaded(0, words(2, GOTO, 10, END, 1, END, 2)).runEntry(0));
	}

	@Test
	public void ifJumpsWhenTheComparisonFails() {
		// if VAR op 5 -> 16; end 1; end 2
		Object[][] cases = {{'>', 6, 1}, {'>', 5, 2}, {'<', 4, 1}, {'<', 5, 2}, {'=', 5, 1}, {'=', 4, 2},
				{'!', 4, 1}, {'!', 5, 2}, {'?', 5, 2}};
		// The '?' case is no known comparison, and it is expected to jump.
		for (Object[] c : cases) {
			GameCanvas.gameVars[VAR] = (Integer) c[1];
			int result = loaded(0, words(2, IF, VAR, (Character) c[0], 5, 16, END, 1, END, 2)).runEntry(0);
			assertEquals("" + c[0] + c[1], c[2], result);
		}
	}

	@Test
	public void setAndAdd() {
		loaded(0, words(2, SET, VAR, 3, ADD, VAR, -10, END, 0)).runEntry(0);
		assertEquals(-7, GameCanvas.gameVars[VAR]);
	}

	@Test
	public void nestedCallsReturnToTheirCallers() {
		// call A; end 1 | A (10): set VAR 1; call B; add VAR 100; ret | B (28): add VAR 10; ret
		ScriptBuffer buffer = loaded(2, words(2, CALL, 10, END, 1,
				SET, VAR, 1, CALL, 28, ADD, VAR, 100, RET,
				ADD, VAR, 10, RET));
		// VAR goes 1, then 11 in B, then 111 in A after B returns, before END 1.
		assertEquals(1, buffer.runEntry(0));
		assertEquals(111, GameCanvas.gameVars[VAR]);
	}

	@Test
	public void stageLoadsTheStageAndEndsWith5() {
		GameCanvas.gameVars[VAR] = 0;
		// STAGE ends the run at once with 5, so the SET after it never runs.
		assertEquals(5, loaded(0, words(2, STAGE, 1, SET, VAR, 1, END, 0)).runEntry(0));
		assertEquals(0, GameCanvas.gameVars[VAR]);
		assertEquals(1, GameCanvas.gameVars[9]);
		assertEquals(20, GameCanvas.mapWidth);
	}

	@Test
	public void anEmptyBufferEndsAtOnceWith0() {
		ScriptBuffer buffer = new ScriptBuffer(2, 64);
		// With no load or reset, runEntry and resume both give 0.
		assertEquals(0, buffer.runEntry(2));
		assertEquals(0, buffer.resume());
	}

	@Test
	public void executeLeavesTheLoadedScriptAlone() {
		ScriptBuffer buffer = loaded(0, words(2, END, 7, END, 9));
		assertEquals(7, buffer.runEntry(0));
		// three bytes before the script; its entry 1 at byte 8 of the script
		byte[] other = new byte[3 + 16];
		System.arraycopy(words(4, 8, END, 3, END, 4, END, 5), 0, other, 3, 14);
		// Entry 1 is at byte 8 of the script, byte 11 of the array; afterwards resume still
		// continues the loaded script.
		assertEquals(4, buffer.execute(other, 3, 14, 1));
		assertEquals(9, buffer.resume());
	}
}
