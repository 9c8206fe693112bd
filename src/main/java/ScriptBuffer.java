/*
 * Interprets assembled scripts held either in its own loaded buffer or in a caller's array. load
 * fills the buffer, runEntry and resume run it, and execute runs foreign bytes; all three go
 * through run, which decodes each opcode's operands by FORMS and dispatches to the game canvas
 * until an end or a stage change returns. Only runs of the loaded buffer record where resume
 * continues, in resumePos, and reset clears that so the next resume starts again at entry 0.
 */
import java.io.UnsupportedEncodingException;

/**
 * The script interpreter. A script starts with its entry table (entry n's offset is the u16 at
 * byte 2n), then instructions: a u16 opcode and its operands, each a signed u16, or text as a u16
 * byte count and UTF-8 bytes. Every u16 is little-endian.
 */
public class ScriptBuffer {

	/**
	 * Operands of each opcode: n a number, t a text.
	 */
	private static final String[] FORMS = {
		"n", "n", "nnnn", "nn", "nn", "n", "", "n", "", "", // 0-9
		"", "", "n", "", "", "", "", "nt", "nt", "ntt", // 10-19
		"nnnn", "nnnnn", "nnnnnn", "nn", "ntn", "ntt", "n", "nt", "nn", "nnnnn", // 20-29
		"nn", "nn", "nnn", "", "nnn", "nn", "nn", "nnn", "nnnn", "nn", // 30-39
		"n", "n", "n" // 40-42
	};

	/**
	 * Holds the loaded script from byte 0; its size is fixed at construction, so a length given to
	 * load must fit in it.
	 */
	private byte[] buffer;
	/**
	 * Slots in the call stack that each run allocates; script calls may nest at most this deep.
	 */
	private int depth;
	/** Where resume() goes on; -1 is entry 0. */
	private int resumePos = -1;

	public ScriptBuffer(int depth, int size) {
		this.depth = depth;
		buffer = new byte[size];
	}

	public void reset() {
		resumePos = -1;
	}

	public void load(byte[] data, int offset, int length) {
		System.arraycopy(data, offset, buffer, 0, length);
	}

	public int runEntry(int n) {
		// Entry n's offset is the word at bytes 2n and 2n+1, so entry 2 uses the word at byte 4.
		return run(buffer, 0, word(buffer, 2 * n), true);
	}

	public int resume() {
		if (resumePos < 0) {
			return runEntry(0);
		}
		return run(buffer, 0, resumePos, true);
	}

	public int execute(byte[] data, int offset, int length, int n) {
		// Passes false so a foreign script never moves resumePos; its entry table starts at
		// offset, and pc stays relative to that offset.
		return run(data, offset, word(data, offset + 2 * n), false);
	}

	/* Runs code from base + pc until an end or a stage; pc counts from base. */
	private int run(byte[] code, int base, int pc, boolean loaded) {
		GameCanvas canvas = BJGame.gameCanvas;
		// The call stack is new on every run, so return addresses never outlive the run that
		// pushed them.
		int[] stack = new int[depth];
		int sp = 0;
		int[] v = new int[6];
		String[] t = new String[3];
		while (true) {
			int op = word(code, base + pc);
			pc += 2;
			String form = FORMS[op];
			for (int i = 0; i < form.length(); i++) {
				// Operand i fills v[i], and a text also fills t[i], so for the form "nt" the
				// number is v[0] and the text is t[1], while v[1] keeps the text's byte count.
				v[i] = (short) word(code, base + pc);
				pc += 2;
				if (form.charAt(i) == 't') {
					t[i] = text(code, base + pc, v[i]);
					// Skips the text bytes so pc lands on the next operand; a 5-byte text takes 7
					// bytes in all with its count.
					pc += v[i];
				}
			}
			switch (op) {
			case 0:
				if (loaded) {
					// pc already points past this end's operand, so the next resume carries on
					// with the instruction after it.
					resumePos = pc;
				}
				return v[0];
			case 1:
				pc = v[0];
				break;
			case 2:
				// Jumps to v[3] only when compareVar returns -2; the comparison operand is
				// narrowed to a byte before the call.
				if (canvas.compareVar(v[0], (byte) v[1], (short) v[2]) == -2) {
					pc = v[3];
				}
				break;
			case 3:
				GameCanvas.gameVars[v[0]] = v[1];
				break;
			case 4:
				GameCanvas.gameVars[v[0]] += v[1];
				break;
			case 5:
				// Pushes the address just past this call's operand, which ret (opcode 6) pops back
				// into pc.
				stack[sp++] = pc;
				pc = v[0];
				break;
			case 6:
				pc = stack[--sp];
				break;
			case 7:
				canvas.chooseOption(v[0]);
				break;
			case 8:
				canvas.startNewGame();
				break;
			case 9:
				canvas.loadSavedGame();
				break;
			case 10:
				canvas.resetGame();
				break;
			case 11:
				canvas.runMainLoop();
				break;
			case 12:
				// loadLevel resets this buffer, so the caller's resume() starts the stage at entry 0.
				GameCanvas.stage = (byte) v[0];
				canvas.loadLevel();
				return 5;
			case 13:
				canvas.loadHudIcons(0);
				break;
			case 14:
				canvas.flushBuffer();
				break;
			case 15:
				canvas.dispatchKeyInput();
				break;
			case 16:
				canvas.releaseKeyState();
				break;
			case 17:
				canvas.showBottomMessage(v[0], t[1]);
				break;
			case 18:
				canvas.showCenterMessage(v[0], t[1]);
				break;
			case 19:
				canvas.setItemInfo(v[0], t[1], t[2]);
				break;
			case 20:
				// Copies v[1] to v[3] into the item's row; the next two cases copy four and five
				// numbers the same way.
				System.arraycopy(v, 1, GameCanvas.itemStats[v[0]], 0, 3);
				break;
			case 21:
				System.arraycopy(v, 1, GameCanvas.levelStats[v[0]], 0, 4);
				break;
			case 22:
				System.arraycopy(v, 1, GameCanvas.enemyStats[v[0]], 0, 5);
				break;
			case 23:
				canvas.addItem(v[0], v[1]);
				break;
			case 24:
				canvas.showInventory(v[0], t[1], v[2]);
				break;
			case 25:
				canvas.addChoice(v[0], t[1], t[2]);
				break;
			case 26:
				canvas.clearChoices(v[0]);
				break;
			case 27:
				canvas.showChoices(v[0], t[1]);
				break;
			case 28:
				canvas.runBattle(v[0], v[1]);
				break;
			case 29:
				canvas.setSprite(v[0], v[1], v[2], v[3], v[4]);
				break;
			case 30:
				canvas.setSpriteState(v[0], v[1]);
				break;
			case 31:
				canvas.setSpriteFrame(v[0], v[1]);
				break;
			case 32:
				canvas.setSpritePosition(v[0], v[1], v[2]);
				break;
			case 33:
				canvas.clearSprites(0);
				break;
			case 34:
				canvas.setTile(v[0], v[1], v[2]);
				break;
			case 35:
				canvas.setCamera(v[0], v[1]);
				break;
			case 36:
				canvas.scrollCamera(v[0], v[1]);
				break;
			case 37:
				canvas.moveSpriteTo(v[0], v[1], v[2]);
				break;
			case 38:
				canvas.slideTransition(v[0], v[1], v[2], v[3]);
				break;
			case 39:
				canvas.runModule(v[0], v[1]);
				break;
			case 40:
				canvas.adjustLevel(v[0], 0);
				break;
			case 41:
				canvas.refreshView(v[0]);
				break;
			case 42:
				canvas.clearScreen(v[0]);
				break;
			}
		}
	}

	private static int word(byte[] code, int at) {
		return BJGame.bytesToShort(code[at], code[at + 1]);
	}

	private static String text(byte[] code, int at, int length) {
		try {
			return new String(code, at, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default charset if UTF-8 is reported as unsupported.
			return new String(code, at, length);
		}
	}
}
