import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files /ojp, /ojd, /oje, /ojm and /ene from the readable tables in
 * images.txt, texts.txt and world.txt, in exactly the layouts that GameScreen's loaders read.
 * The build runs it: java Resources.java <tables folder> <output folder>.
 */
public class Resources {
	/** Every image is an indexed PNG with an eight-colour PLTE, whose data starts at byte 41. */
	static final int COLOURS = 8;
	static final int PLTE_DATA = 41;

	public static void main(String[] args) throws IOException {
		final File tables = new File(args[0]);
		final File out = new File(args[1]);
		out.mkdirs();
		write(new File(out, "ojp"), images(lines(new File(tables, "images.txt"))));
		write(new File(out, "ojd"), texts(lines(new File(tables, "texts.txt"))));
		final List<String[]> world = lines(new File(tables, "world.txt"));
		write(new File(out, "oje"), levels(world));
		write(new File(out, "ojm"), maps(world));
		write(new File(out, "ene"), sprites(world));
	}

	/** The non-blank lines without comments, split at white space. */
	static List<String[]> lines(File file) throws IOException {
		final List<String[]> lines = new ArrayList<>();
		for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if(line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			lines.add(line.trim().split("\\s+"));
		}
		return lines;
	}

	static List<String[]> rows(List<String[]> lines, String kind) {
		final List<String[]> rows = new ArrayList<>();
		for(String[] line : lines) {
			if(line[0].equals(kind)) {
				rows.add(line);
			}
		}
		return rows;
	}

	static int num(String value) {
		return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
	}

	static void write(File file, byte[] data) throws IOException {
		try(FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(data);
		}
	}

	static void u16(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	static void check(boolean ok, String what) {
		if(!ok) {
			throw new IllegalArgumentException(what);
		}
	}

	// ---- /ojp: palettes, then PNG images --------------------------------------------------

	static byte[] images(List<String[]> lines) throws IOException {
		final List<String[]> palettes = rows(lines, "palette");
		final List<String[]> images = rows(lines, "image");
		final Map<Integer, Integer> tiles = new HashMap<>();
		for(String[] tile : rows(lines, "tile")) {
			tiles.put(num(tile[1]), num(tile[2]));
		}
		final List<byte[]> entries = new ArrayList<>();
		for(int i = 0; i < palettes.size(); ++i) {
			check(num(palettes.get(i)[1]) == i, "palettes must be listed in order: " + i);
			final ByteArrayOutputStream palette = new ByteArrayOutputStream();
			u16(palette, PLTE_DATA);
			final byte[] colours = colours(palettes.get(i), 2);
			palette.write(colours);
			final ByteArrayOutputStream crc = new ByteArrayOutputStream();
			crc.write("PLTE".getBytes(StandardCharsets.US_ASCII));
			crc.write(colours);
			writeInt(palette, crc(crc.toByteArray()));
			entries.add(palette.toByteArray());
		}
		for(int i = 0; i < images.size(); ++i) {
			final String[] image = images.get(i);
			check(num(image[1]) == i, "images must be listed in order: " + i);
			final int width = num(image[2]);
			final int height = num(image[3]);
			// Pixels are palette entry 0, except in the tile sheet, which gives each 16x16 tile
			// the entry listed for it (entry 1 when none is).
			final byte[] pixels = new byte[width * height];
			if(image.length > 5 && image[5].equals("tiles")) {
				for(int y = 0; y < height; ++y) {
					for(int x = 0; x < width; ++x) {
						pixels[y * width + x] = (byte) (int) tiles.getOrDefault(y / 16 * (width / 16) + x / 16, 1);
					}
				}
			}
			entries.add(png(width, height, colours(image, 4), pixels));
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[3]);
		out.write(entries.size());
		out.write(palettes.size());
		for(byte[] entry : entries) {
			check(entry.length < 32768, "an entry must fit a 16-bit size");
			u16(out, entry.length);
		}
		for(byte[] entry : entries) {
			out.write(0);
			out.write(entry);
		}
		return out.toByteArray();
	}

	/** COLOURS RGB triples from the hex colours starting at first; missing ones are black. */
	static byte[] colours(String[] line, int first) {
		final byte[] colours = new byte[COLOURS * 3];
		for(int i = 0; i < COLOURS && first + i < line.length && !line[first + i].equals("tiles"); ++i) {
			final int rgb = Integer.parseInt(line[first + i], 16);
			colours[i * 3] = (byte) (rgb >> 16);
			colours[i * 3 + 1] = (byte) (rgb >> 8);
			colours[i * 3 + 2] = (byte) rgb;
		}
		return colours;
	}

	static byte[] png(int width, int height, byte[] colours, byte[] pixels) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		// Eight bits per pixel, indexed colour, default compression, filter and no interlace.
		header.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", colours);
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int y = 0; y < height; ++y) {
			raw.write(0);
			raw.write(pixels, y * width, width);
		}
		final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		final ByteArrayOutputStream packed = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		while(!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		final byte[] typed = new byte[4 + data.length];
		System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
		System.arraycopy(data, 0, typed, 4, data.length);
		out.write(typed);
		writeInt(out, crc(typed));
	}

	static int crc(byte[] data) {
		final CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	static void writeInt(ByteArrayOutputStream out, int value) {
		u16(out, value >>> 16);
		u16(out, value & 0xFFFF);
	}

	// ---- /ojd: texts -----------------------------------------------------------------------

	/**
	 * Lines are "stage index text", in file order. Consecutive indices of one stage form a block.
	 * "\n" in a text is a line break. Each character is stored low byte first, masked with 0x0C
	 * and 0x85.
	 */
	static byte[] texts(List<String[]> lines) throws IOException {
		final List<Integer> stages = new ArrayList<>();
		final List<Integer> indices = new ArrayList<>();
		final List<String> texts = new ArrayList<>();
		for(String[] line : lines) {
			stages.add(num(line[0]));
			indices.add(num(line[1]));
			final StringBuilder text = new StringBuilder();
			for(int i = 2; i < line.length; ++i) {
				text.append(i > 2 ? " " : "").append(line[i]);
			}
			texts.add(text.toString().replace("\\n", "\n"));
		}
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		for(int i = 0; i < texts.size(); ++i) {
			final boolean starts = i == 0 || !stages.get(i).equals(stages.get(i - 1)) || indices.get(i) != indices.get(i - 1) + 1;
			if(starts) {
				int size = 1;
				while(i + size < texts.size() && stages.get(i + size).equals(stages.get(i)) && indices.get(i + size) == indices.get(i) + size) {
					++size;
				}
				u16(data, indices.get(i));
				data.write(size);
			}
			final String text = texts.get(i);
			check(text.length() < 256, "a text must be shorter than 256 characters");
			for(char c : text.toCharArray()) {
				check(c < 0x80 || c >= 0x800, "the loader reads only ASCII and three-byte UTF-8 characters");
				data.write((c & 0xFF) ^ 0x0C);
				data.write((c >> 8) ^ 0x85);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[3]);
		u16(out, texts.size());
		writeInt(out, data.size());
		// Stage bytes are stored as differences from the previous entry.
		for(int i = 0; i < texts.size(); ++i) {
			out.write(stages.get(i) - (i == 0 ? 0 : stages.get(i - 1)));
		}
		for(String text : texts) {
			out.write(text.length());
		}
		out.write(data.toByteArray());
		return out.toByteArray();
	}

	// ---- /oje: objects, levels, entries, arrival table, items, events -----------------------

	static byte[] levels(List<String[]> lines) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[3]);
		// object stage left top right bottom trigger event...: the area covers the tiles from
		// left, top to right, bottom; trigger is one of the bits 2, 4, 8 and 16.
		final List<String[]> objects = rows(lines, "object");
		u16(out, objects.size());
		for(int i = 0; i < objects.size(); ++i) {
			final String[] object = objects.get(i);
			stageGroup(out, objects, i);
			out.write(num(object[2]));
			out.write(num(object[3]));
			out.write((num(object[4]) - num(object[2])) << 4 | (num(object[5]) - num(object[3])));
			out.write(Integer.numberOfTrailingZeros(num(object[6])) - 1 << 6 | (object.length - 7));
			for(int j = 7; j < object.length; ++j) {
				out.write(num(object[j]));
			}
		}
		// level map minX minY maxX maxY defaultTile, one per stage in stage order, in tiles.
		final List<String[]> levels = rows(lines, "level");
		out.write(levels.size());
		for(String[] level : levels) {
			for(int j = 1; j < 7; ++j) {
				out.write(num(level[j]));
			}
		}
		// entry id stage x y facing
		final List<String[]> entries = rows(lines, "entry");
		out.write(entries.size());
		for(String[] entry : entries) {
			out.write(num(entry[5]) << 5 | num(entry[1]));
			out.write(num(entry[2]));
			out.write(num(entry[3]));
			out.write(num(entry[4]));
		}
		// arrival entry stage event...
		final List<String[]> arrivals = rows(lines, "arrival");
		out.write(arrivals.size());
		for(String[] arrival : arrivals) {
			out.write(arrival.length - 1);
			for(int j = 1; j < arrival.length; ++j) {
				out.write(num(arrival[j]));
			}
		}
		// item text: the item's name is the text's part after "/n".
		final List<String[]> items = rows(lines, "item");
		out.write(items.size());
		for(String[] item : items) {
			u16(out, num(item[1]));
			out.write(new byte[4], 0, 4);
		}
		// No pairs and no triples.
		out.write(0);
		out.write(0);
		// event stage id type flags data...: the data bytes are written as given, in the order
		// that loadMap reads them for the type.
		final List<String[]> events = rows(lines, "event");
		u16(out, events.size());
		for(int i = 0; i < events.size(); ++i) {
			final String[] event = events.get(i);
			final boolean newStage = stageGroup(out, events, i);
			if(newStage || num(event[2]) != num(events.get(i - 1)[2]) + 1) {
				int run = 1;
				while(i + run < events.size() && events.get(i + run)[1].equals(event[1]) && num(events.get(i + run)[2]) == num(event[2]) + run) {
					++run;
				}
				out.write(num(event[2]));
				out.write(run);
			}
			for(int j = 3; j < event.length; ++j) {
				out.write(num(event[j]));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Where row i starts a run of rows of one stage (column 1), writes the group's head that
	 * loadMap reads for objects and events: the stage and the run's length. Returns whether it
	 * did.
	 */
	static boolean stageGroup(ByteArrayOutputStream out, List<String[]> rows, int i) {
		final String stage = rows.get(i)[1];
		if(i > 0 && stage.equals(rows.get(i - 1)[1])) {
			return false;
		}
		int count = 1;
		while(i + count < rows.size() && rows.get(i + count)[1].equals(stage)) {
			++count;
		}
		out.write(num(stage));
		out.write(count);
		return true;
	}

	// ---- /ojm: tile maps -------------------------------------------------------------------

	/**
	 * "map base solid..." starts a map, "legend char tile" gives the tile of a character and each
	 * "row" line is one row of the map, left to right. Maps are stored in rows (flags 0).
	 */
	static byte[] maps(List<String[]> lines) {
		final Map<Character, Integer> legend = new HashMap<>();
		for(String[] line : rows(lines, "legend")) {
			legend.put(line[1].charAt(0), num(line[2]));
		}
		final List<byte[]> maps = new ArrayList<>();
		ByteArrayOutputStream map = null;
		String[] head = null;
		final List<String> mapRows = new ArrayList<>();
		for(int i = 0; i <= lines.size(); ++i) {
			final String[] line = i < lines.size() ? lines.get(i) : new String[] { "map" };
			if(line[0].equals("row")) {
				mapRows.add(line[1]);
			}
			if(!line[0].equals("map")) {
				continue;
			}
			if(head != null) {
				map = new ByteArrayOutputStream();
				final int width = mapRows.get(0).length();
				map.write(width);
				map.write(mapRows.size());
				map.write(new byte[3], 0, 3);
				map.write(num(head[1]));
				map.write(head.length - 2);
				for(int j = 2; j < head.length; ++j) {
					map.write(num(head[j]));
				}
				map.write(0);
				map.write(0);
				map.write(0);
				for(String row : mapRows) {
					check(row.length() == width, "map rows must have one width");
					for(char c : row.toCharArray()) {
						check(legend.containsKey(c), "no legend for " + c);
						map.write(legend.get(c));
					}
				}
				maps.add(map.toByteArray());
			}
			head = line.length > 1 ? line : null;
			mapRows.clear();
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[3], 0, 3);
		out.write(maps.size());
		out.write(0);
		// Each stored size is the map's length less one, and one byte follows the size table, so
		// that loadLevel's sum of sizes lands on the map the level names.
		for(byte[] each : maps) {
			u16(out, each.length - 1);
		}
		out.write(0);
		for(byte[] each : maps) {
			out.write(each, 0, each.length);
		}
		return out.toByteArray();
	}

	// ---- /ene: sprites ---------------------------------------------------------------------

	/** sprite type x y alive stage hitPoints, with x and y in tiles. */
	static byte[] sprites(List<String[]> lines) {
		final List<String[]> sprites = rows(lines, "sprite");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sprites.size());
		for(String[] sprite : sprites) {
			for(int j = 1; j < 7; ++j) {
				out.write(num(sprite[j]));
			}
		}
		return out.toByteArray();
	}
}
