/*
 * Turns packs.txt into binary packs: main splits each line into a bank number, frame index and
 * kind, builds that frame's bytes with png, cut, assemble or map, and collects them per bank in a
 * TreeMap keyed by frame, or writes a standalone PNG at once. After every line is read, pack lays
 * out each of the six banks as a count, an offset table, a size table and the frame data. Any
 * line's failure is rethrown with its packs.txt line number. assemble, value and tokens implement
 * the script syntax, whose encoding must match what ScriptBuffer reads.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build tool: reads packs.txt in the source folder and writes the resource packs /0 to /5 and the
 * splash into the output folder. Run by Maven as: java Packer.java SOURCE OUTPUT.
 *
 * packs.txt, one frame a line:
 *   BANK FRAME head                     the 19-byte PNG head
 *   BANK FRAME script FILE              an assembled script
 *   BANK FRAME map FILE                 a stage map: tile layers at FRAME, logic layer at FRAME+1
 *   BANK FRAME image W H COLOUR...      a flat placeholder; several colours fill bands of H/count
 *   NAME image W H COLOUR...            a whole PNG file written as /NAME
 * Frames a bank does not list are empty.
 */
public class Packer {

	/** Opcode names; the index is the opcode. ScriptBuffer.FORMS gives their operands. */
	static final List<String> OPCODES = Arrays.asList(
			"end", "goto", "if", "set", "add", "call", "ret", "menu", "newgame", "loadgame",
			"reset", "mainloop", "stage", "hud", "paint", "keydown", "keyup", "say", "note", "iteminfo",
			"itemstat", "levelstat", "enemy", "item", "items", "choice", "clear", "choose", "battle", "sprite",
			"state", "frame", "pos", "clearsprites", "tile", "camera", "scroll", "walk", "slide", "module",
			"level", "view", "screen");

	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		File output = new File(args[1]);
		output.mkdirs();
		// TreeMap keeps frames sorted by index, which pack relies on when it casts and asks for
		// the last key.
		List<Map<Integer, byte[]>> banks = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			banks.add(new TreeMap<>());
		}
		int lineNumber = 0;
		for (String line : Files.readAllLines(new File(source, "packs.txt").toPath())) {
			lineNumber++;
			List<String> t = tokens(line);
			if (t.isEmpty()) {
				continue;
			}
			try {
				// Checked first because a whole-file line has a name where bank lines have a
				// number.
				if (t.get(1).equals("image")) {
					Files.write(new File(output, t.get(0)).toPath(), png(t.subList(2, t.size())));
					continue;
				}
				Map<Integer, byte[]> bank = banks.get(Integer.parseInt(t.get(0)));
				int frame = Integer.parseInt(t.get(1));
				String kind = t.get(2);
				if (kind.equals("head")) {
					// Encodes a 1 by 1 black image and keeps its first 19 bytes, the same head
					// that cut strips from every bank picture.
					bank.put(frame, Arrays.copyOf(png(Arrays.asList("1", "1", "0")), 19));
				} else if (kind.equals("script")) {
					bank.put(frame, assemble(read(source, t.get(3))));
				} else if (kind.equals("map")) {
					byte[][] layers = map(read(source, t.get(3)));
					bank.put(frame, layers[0]);
					// A map fills two frames, so another line reusing FRAME+1 would replace the
					// logic layer.
					bank.put(frame + 1, layers[1]);
				} else if (kind.equals("image")) {
					bank.put(frame, cut(png(t.subList(3, t.size()))));
				} else {
					throw new IllegalArgumentException("unknown kind " + kind);
				}
			} catch (RuntimeException e) {
				// Wraps any parse or lookup failure, such as a bad number or a missing token, with
				// the line it came from.
				throw new IllegalArgumentException("packs.txt:" + lineNumber + ": " + e.getMessage(), e);
			}
		}
		for (int i = 0; i < 6; i++) {
			Files.write(new File(output, Integer.toString(i)).toPath(), pack(banks.get(i)));
		}
	}

	static List<String> read(File folder, String name) throws IOException {
		return Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8);
	}

	/* u16 count, u16 offsets, u16 sizes, then the frames. */
	static byte[] pack(Map<Integer, byte[]> frames) {
		// Frames run from 0 to the highest listed index; with frames 0 and 2 listed the count is 3
		// and frame 1 is empty.
		int count = frames.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>) frames).lastKey() + 1;
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		word(head, count);
		for (int i = 0; i < count; i++) {
			byte[] frame = frames.getOrDefault(i, new byte[0]);
			// Offsets count from the start of the frame data, not of the pack; frames of 4, 0 and
			// 6 bytes get offsets 0, 4 and 4.
			word(head, data.size());
			word(sizes, frame.length);
			data.write(frame, 0, frame.length);
		}
		// Offsets and sizes are u16, so the frame data may not pass 65535 bytes.
		if (data.size() > 0xffff) {
			throw new IllegalArgumentException("a pack holds at most 64 KiB");
		}
		// The tables thus take 2 + 4 * count bytes before frame 0.
		head.write(sizes.toByteArray(), 0, sizes.size());
		head.write(data.toByteArray(), 0, data.size());
		return head.toByteArray();
	}

	/* W H COLOUR...: the colours fill equal horizontal bands, top to bottom. */
	static byte[] png(List<String> spec) {
		int width = Integer.parseInt(spec.get(0));
		int height = Integer.parseInt(spec.get(1));
		int bands = spec.size() - 2;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < bands; i++) {
			g.setColor(new Color(Integer.decode(spec.get(2 + i))));
			// Each band is one row taller than its share so integer division leaves no gap; with
			// height 10 and three colours the bands start at rows 0, 3 and 6, each 4 rows high,
			// with the later colour painting over the overlap.
			g.fillRect(0, height * i / bands, width, height / bands + 1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/* Bank pictures leave out the 19-byte head that bank 0's frame 0 puts back. */
	static byte[] cut(byte[] png) {
		return Arrays.copyOfRange(png, 19, png.length);
	}

	/*
	 * A map: legend lines "C BASE OBJECT FLAGS" up to a line "---", then the grid, one character a
	 * tile. Returns the tile layers (w, h, bases, objects) and the logic layer (w, h, flags).
	 */
	static byte[][] map(List<String> lines) {
		Map<Character, int[]> legend = new HashMap<>();
		List<String> grid = new ArrayList<>();
		boolean inGrid = false;
		for (String line : lines) {
			if (inGrid) {
				if (!line.isEmpty()) {
					grid.add(line);
				}
			} else if (line.equals("---")) {
				inGrid = true;
			} else {
				List<String> t = tokens(line);
				if (!t.isEmpty()) {
					legend.put(t.get(0).charAt(0), new int[] {Integer.decode(t.get(1)),
							Integer.decode(t.get(2)), Integer.decode(t.get(3))});
				}
			}
		}
		// Every row must match the first row's width; an empty grid makes grid.get(0) throw.
		int w = grid.get(0).length();
		int h = grid.size();
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		ByteArrayOutputStream logic = new ByteArrayOutputStream();
		word(tiles, w);
		word(tiles, h);
		word(logic, w);
		word(logic, h);
		// Layers 0 and 1 (bases and objects) go to the tile frame and layer 2 (flags) to the logic
		// frame, each row by row; a 3 by 2 grid gives 4 + 6 + 6 = 16 tile bytes and 4 + 6 = 10
		// logic bytes.
		for (int layer = 0; layer < 3; layer++) {
			for (String row : grid) {
				if (row.length() != w) {
					throw new IllegalArgumentException("map rows differ in length: " + row);
				}
				for (char c : row.toCharArray()) {
					int[] cell = legend.get(c);
					if (cell == null) {
						throw new IllegalArgumentException("no legend for '" + c + "'");
					}
					(layer < 2 ? tiles : logic).write(cell[layer]);
				}
			}
		}
		return new byte[][] {tiles.toByteArray(), logic.toByteArray()};
	}

	/* Assembles a script: the .entries table, then one instruction a line. */
	static byte[] assemble(List<String> lines) {
		List<List<String>> code = new ArrayList<>();
		Map<String, Integer> labels = new HashMap<>();
		List<String> entries = new ArrayList<>();
		// Byte position of the next instruction, counted from the script start just as
		// ScriptBuffer's pc is.
		int pos = 0;
		for (String line : lines) {
			List<String> t = new ArrayList<>(tokens(line));
			if (!t.isEmpty() && t.get(0).equals(".entries")) {
				entries = t.subList(1, t.size());
				// The entry table comes first, one u16 per entry, so code starts after it;
				// .entries must precede every instruction for label positions to be right.
				pos = 2 * entries.size();
				continue;
			}
			// Strips leading label tokens, so a line holding only labels names the next
			// instruction; a quoted token ending in a colon stays as text.
			while (!t.isEmpty() && t.get(0).endsWith(":") && !t.get(0).startsWith("\"")) {
				labels.put(t.remove(0).replace(":", ""), pos);
			}
			if (t.isEmpty()) {
				continue;
			}
			if (OPCODES.indexOf(t.get(0)) < 0) {
				throw new IllegalArgumentException("unknown instruction " + t.get(0));
			}
			code.add(t);
			for (String operand : t) {
				// Every token, the opcode included, takes a u16, and a text adds its UTF-8 bytes:
				// say 0 "hi" is 2 + 2 + 2 + 2 = 8 bytes.
				pos += 2 + (operand.startsWith("\"") ? utf8(operand).length : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This second pass can resolve labels defined after their use, since the first pass fixed
		// every position.
		for (String entry : entries) {
			word(out, value(entry, labels));
		}
		for (List<String> t : code) {
			word(out, OPCODES.indexOf(t.get(0)));
			for (String operand : t.subList(1, t.size())) {
				if (operand.startsWith("\"")) {
					byte[] text = utf8(operand);
					word(out, text.length);
					out.write(text, 0, text.length);
				} else {
					word(out, value(operand, labels));
				}
			}
		}
		return out.toByteArray();
	}

	static byte[] utf8(String quoted) {
		return quoted.substring(1, quoted.length() - 1).getBytes(StandardCharsets.UTF_8);
	}

	/* A number, a label, or a comparison written as its character. */
	static int value(String operand, Map<String, Integer> labels) {
		// Labels are tried before numbers and comparisons, so a label spelled like a number
		// shadows it.
		if (labels.containsKey(operand)) {
			return labels.get(operand);
		}
		if (operand.length() == 1 && "><=!".contains(operand)) {
			// A comparison such as > is stored as its character code, which the interpreter passes
			// on to compareVar as a byte.
			return operand.charAt(0);
		}
		try {
			// Integer.decode also takes hex such as 0x1f and a leading minus sign.
			return Integer.decode(operand);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("unknown label " + operand);
		}
	}

	/* Splits a line on blanks, keeping "quoted text" whole and dropping a # comment. */
	static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			// A # outside quotes ends the line; one inside a quoted token is kept, because quoted
			// tokens are consumed whole.
			if (c == '#') {
				break;
			}
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				// The token keeps its quotes, which assemble and utf8 use to tell text from
				// numbers.
				tokens.add(line.substring(i, end + 1));
				i = end + 1;
			} else {
				int end = i;
				while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
					end++;
				}
				tokens.add(line.substring(i, end));
				i = end;
			}
		}
		return tokens;
	}

	static void word(ByteArrayOutputStream out, int value) {
		// Low byte first, the little-endian order ScriptBuffer reads.
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}
}
