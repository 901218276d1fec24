/*
 * Turns the readable sources in one directory into the game's binary data files in another.
 * generate fills the 43 pack slots from builders: animation tables via Anim, blank framed PNGs,
 * the more-games table, script bytecode from the two-pass Assembler, three map blobs from
 * MapSource and two MIDI tunes from Midi. writePack then writes the slots back to back and records
 * their start offsets in the index file. Every byte goes through Bytes, which keeps only the low
 * bits of each value. Animations, strings, maps and the index are little-endian; scripts, the
 * more-games table and MIDI are big-endian. Bad input raises DataError with file and line, which
 * main turns into exit status 1.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the readable sources in src/data.
 * Usage: java DataGen.java SRC_DATA_DIR OUT_DIR
 * Writes /ns, /lang2.data, /index, /_pack, /tanks.png and /log.png into OUT_DIR.
 * All art and sound are blank placeholders made here.
 */
public class DataGen {

    /**
     * Number of pack slots. generate fills 0 to 14, 41 and 42; the rest become zero-length
     * entries, so the index still gives each of them an offset.
     */
    static final int FRAME_COUNT = 43;

    /** Facing d = 0..7, clockwise from up (0 up, 2 right, 4 down, 6 left). */
    static final int[] DIR_X = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Paired by index with DIR_X. y grows downward, so up is -1; facing 1 is (1, -1), up and to
     * the right.
     */
    static final int[] DIR_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2, apart from the status 1 used for data
        // errors.
        if (args.length != 2) {
            System.err.println("usage: java DataGen.java SRC_DATA_DIR OUT_DIR");
            System.exit(2);
        }
        File src = new File(args[0]);
        File out = new File(args[1]);
        // The mkdirs result is not checked; a directory that cannot be made shows up as an
        // IOException from the first write.
        out.mkdirs();
        try {
            generate(src, out);
        } catch (DataError e) {
            // Only DataError is caught here; an IOException leaves main as an ordinary exception.
            System.err.println("DataGen: " + e.getMessage());
            System.exit(1);
        }
    }

    static void generate(File src, File out) throws IOException {
        // ns.txt holds a single number, and the cast keeps its low 8 bits, so 300 is stored as 44.
        write(new File(out, "ns"), new byte[] {(byte) parseNum(readText(new File(src, "ns.txt")).trim(), "ns.txt", 1)});
        write(new File(out, "lang2.data"), strings(new File(src, "strings.txt")));

        // Slot numbers are the resource ids the game reads: 0 to 11 match the RES_ constants in
        // GameState, 12 to 14 hold the map and 41 and 42 the sounds.
        byte[][] frames = new byte[FRAME_COUNT][];
        frames[0] = buildings();
        // Turret facings: 8-pixel squares with the muzzle 6 pixels from the centre. Slot 5 uses
        // 6-pixel squares with reach 5.
        frames[1] = directional(8, 6);
        frames[2] = objects();
        frames[3] = explosions();
        frames[4] = unitBody();
        frames[5] = directional(6, 5);
        frames[6] = tileModules();
        frames[7] = tileSheet();
        frames[8] = moreGames(new File(src, "moregames.txt"));
        frames[9] = Assembler.assemble(new File(src, "campaign.vms"));
        frames[10] = Assembler.assemble(new File(src, "skirmish.vms"));
        // Menu background at full screen size, 240 by 320.
        frames[11] = png(framed(240, 320, 0x102040, 0x4060A0, 2));
        // build returns tiles, walls and hotspot/object/route data in that order, which becomes
        // slots 12, 13 and 14.
        byte[][] map = MapSource.build(new File(src, "map0.txt"));
        frames[12] = map[0];
        frames[13] = map[1];
        frames[14] = map[2];
        frames[41] = Midi.jingle();
        frames[42] = Midi.loop();
        // Bytes.raw reads b.length, so each unset slot must become a zero-length array rather than
        // null. Its offset then equals the next slot's offset.
        for (int i = 0; i < FRAME_COUNT; i++) {
            if (frames[i] == null) {
                frames[i] = new byte[0];
            }
        }
        writePack(frames, out);

        write(new File(out, "tanks.png"), png(framed(160, 100, 0x556B2F, 0x9CB86A, 2)));
        write(new File(out, "log.png"), png(framed(160, 100, 0x6B2F2F, 0xB86A6A, 2)));
    }

    // ---------------------------------------------------------------- packing

    /** /index describes one entry "pack" whose frames are concatenated in /_pack. */
    static void writePack(byte[][] frames, File out) throws IOException {
        // The frames are written back to back. offsets[i] is where frame i starts; for sizes 10, 0
        // and 5 the offsets are 0, 10 and 10 and the pack is 15 bytes long.
        Bytes pack = new Bytes();
        int[] offsets = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            offsets[i] = pack.size();
            pack.raw(frames[i]);
        }
        // The index uses u16 and u32, which write little-endian.
        Bytes index = new Bytes();
        index.u16(1);            // entry count
        index.u8(4);             // offset width
        index.u8(0);             // variant count
        // The entry name is written with a one-byte length: 4, then the four ASCII letters.
        index.u8(4).raw("pack".getBytes(StandardCharsets.US_ASCII));
        // 42 with the current FRAME_COUNT.
        index.u16(frames.length - 1); // last frame of the entry
        index.u32(pack.size());  // end offset of the entry
        index.u32(0);            // stride
        index.u8(0);             // kind
        index.u16(0);            // extras
        // Frame count, then one 4-byte start offset per frame, matching the offset width of 4
        // written above.
        index.u16(frames.length);
        for (int off : offsets) {
            index.u32(off);
        }
        write(new File(out, "index"), index.bytes());
        write(new File(out, "_pack"), pack.bytes());
    }

    // ---------------------------------------------------------------- strings

    static byte[] strings(File f) throws IOException {
        // Ids may be sparse and in any order. A repeated id keeps the text of its last line.
        Map<Integer, String> map = new HashMap<>();
        int max = -1;
        String[] lines = readText(f).split("\r?\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // A line counts as a comment only when '#' is its very first character. An indented
            // '#' line is parsed as an entry and fails for lack of a tab or number.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Only the first tab splits the line. Everything after it, further tabs and spaces
            // included, becomes the text.
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new DataError(f.getName() + ":" + (n + 1) + ": expected ID<TAB>text");
            }
            int id = parseNum(line.substring(0, tab).trim(), f.getName(), n + 1);
            // The upper bound keeps the count max + 1 within 16 bits: an id of 65534 gives a count
            // of 65535.
            if (id < 0 || id > 65534) {
                throw new DataError(f.getName() + ":" + (n + 1) + ": bad id " + id);
            }
            map.put(id, line.substring(tab + 1));
            max = Math.max(max, id);
        }
        Bytes b = new Bytes();
        // Entry count first. A file without entries leaves max at -1 and writes a count of 0. Ids
        // with no line in between are written as empty strings, so id n is always entry n.
        b.le16(max + 1);
        for (int i = 0; i <= max; i++) {
            String s = map.containsKey(i) ? map.get(i) : "";
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            // Each entry is a 16-bit little-endian byte length followed by the UTF-8 bytes.
            b.le16(u.length).raw(u);
        }
        return b.bytes();
    }

    // ---------------------------------------------------------------- animations

    /** Collects modules, frames and sequences and writes the AnimationData format. */
    static class Anim {
        /**
         * One 8-byte record per module: x, y, width and height as le16. moduleCount is written as
         * a single byte in bytes().
         */
        Bytes modules = new Bytes();
        int moduleCount;
        Bytes frames = new Bytes();
        int frameCount;
        Bytes seqs = new Bytes();
        int seqCount;

        /**
         * Returns the new module's index, which callers pass straight on to frame.
         */
        int module(int x, int y, int w, int h) {
            modules.le16(x).le16(y).le16(w).le16(h);
            return moduleCount++;
        }

        /** One module at (ox, oy) and hotspots given as x, y pairs. */
        void frame(int module, int ox, int oy, int... hot) {
            // Each frame has a single part: a part count of 1, the module index as one byte, the
            // offset as two le16 values and a zero byte. The hotspot count follows, then the
            // coordinates.
            frames.u8(1).u8(module).le16(ox).le16(oy).u8(0);
            frames.u8(hot.length / 2);
            for (int v : hot) {
                frames.le16(v);
            }
            frameCount++;
        }

        /** frameSpec: triples of frame index, y offset, duration (x offset is always 0). */
        void seq(int loop, int... spec) {
            // Loop flag, then the step count. Each step is 7 bytes: frame index, x offset 0 as
            // le16, y offset as le16, duration and a zero byte.
            seqs.u8(loop).u8(spec.length / 3);
            for (int i = 0; i < spec.length; i += 3) {
                seqs.u8(spec[i]).le16(0).le16(spec[i + 1]).u8(spec[i + 2]).u8(0);
            }
            seqCount++;
        }

        /**
         * "ANIM", then the module, frame and sequence blocks, each preceded by its count as one
         * byte. More than 255 of any kind would not fit that count.
         */
        byte[] bytes() {
            Bytes b = new Bytes();
            b.raw("ANIM".getBytes(StandardCharsets.US_ASCII));
            b.u8(moduleCount).raw(modules.bytes());
            b.u8(frameCount).raw(frames.bytes());
            b.u8(seqCount).raw(seqs.bytes());
            return b.bytes();
        }
    }

    /** 0: building types 0..9, frame 10 under construction; seqs 0..9, 10, 11..20 (unpowered). */
    static byte[] buildings() {
        Anim a = new Anim();
        for (int t = 0; t <= 10; t++) {
            // Eleven 28 by 20 modules side by side, drawn from (-14, -14) with two hotspots at (0,
            // -4) and (0, -12).
            a.frame(a.module(t * 28, 0, 28, 20), -14, -14, 0, -4, 0, -12);
        }
        // Sequences 0 to 10 each show frame t for duration 4.
        for (int t = 0; t <= 10; t++) {
            a.seq(0, t, 0, 4);
        }
        // Sequences 11 to 20 reuse frames 0 to 9, so the unpowered sequences look the same as the
        // powered ones.
        for (int t = 0; t < 10; t++) {
            a.seq(0, t, 0, 4);
        }
        return a.bytes();
    }

    /** 1 and 5: 8 facings of a centred square, one muzzle hotspot at distance reach. */
    static byte[] directional(int size, int reach) {
        Anim a = new Anim();
        for (int d = 0; d < 8; d++) {
            // Module d sits at x = d * size. The offset of minus half the size centres the square,
            // and the single hotspot is the muzzle for facing d.
            a.frame(a.module(d * size, 0, size, size), -size / 2, -size / 2, muzzleX(d, reach), muzzleY(d, reach));
        }
        for (int d = 0; d < 8; d++) {
            a.seq(0, d, 0, 4);
        }
        return a.bytes();
    }

    /**
     * Diagonal facings (odd d) use two thirds of the reach on each axis, so the diagonal point
     * lies about as far out as a straight one. With reach 6, facing 1 gives (4, -4) and facing 2
     * gives (6, 0).
     */
    static int muzzleX(int d, int reach) {
        return DIR_X[d] * (d % 2 == 0 ? reach : reach * 2 / 3);
    }

    static int muzzleY(int d, int reach) {
        return DIR_Y[d] * (d % 2 == 0 ? reach : reach * 2 / 3);
    }

    /** 2: tree 20x28, rock 24x16, crate 16x16, origin at the top-left. */
    static byte[] objects() {
        Anim a = new Anim();
        int[][] sizes = {{20, 28}, {24, 16}, {16, 16}};
        int x = 0;
        for (int[] s : sizes) {
            // Offset (0, 0) puts the origin at the top-left. x moves by each width, so the tree
            // starts at 0, the rock at 20 and the crate at 44.
            a.frame(a.module(x, 0, s[0], s[1]), 0, 0);
            x += s[0];
        }
        for (int i = 0; i < 3; i++) {
            a.seq(0, i, 0, 4);
        }
        return a.bytes();
    }

    /** 3: seven centred squares growing then shrinking; all sequences play once. */
    static byte[] explosions() {
        Anim a = new Anim();
        int[] sizes = {4, 8, 12, 16, 12, 8, 4};
        int x = 0;
        for (int s : sizes) {
            // Modules start at x = 0, 4, 12, 24, 40, 52 and 60.
            a.frame(a.module(x, 0, s, s), -s / 2, -s / 2);
            x += s;
        }
        // Sequence 0 plays all seven sizes for 2 units each. Sequence 1 only grows (frames 0 to
        // 3), and sequence 2 only shrinks (frames 3 to 6, 3 units each). The loop flag is 1 for
        // all three.
        a.seq(1, 0, 0, 2, 1, 0, 2, 2, 0, 2, 3, 0, 2, 4, 0, 2, 5, 0, 2, 6, 0, 2);
        a.seq(1, 0, 0, 2, 1, 0, 2, 2, 0, 2, 3, 0, 2);
        a.seq(1, 3, 0, 3, 4, 0, 3, 5, 0, 3, 6, 0, 3);
        return a.bytes();
    }

    /** 4: 8 facings; hotspot 0 body, 1 muzzle. Seqs 0..7 still, 8 turning, 9..15 walking. */
    static byte[] unitBody() {
        Anim a = new Anim();
        for (int d = 0; d < 8; d++) {
            // Hotspot 0 is the body centre (0, 0); hotspot 1 is the muzzle at reach 6, the same
            // reach as the unit turret sheet.
            a.frame(a.module(d * 10, 0, 10, 10), -5, -5, 0, 0, muzzleX(d, 6), muzzleY(d, 6));
        }
        for (int d = 0; d < 8; d++) {
            a.seq(0, d, 0, 4);
        }
        // The turning sequence has 16 steps. Step i shows facing i / 2, so each of the eight
        // facings stays for two steps of duration 1, with y offset 0.
        int[] turn = new int[16 * 3];
        for (int i = 0; i < 16; i++) {
            turn[i * 3] = i / 2;
            turn[i * 3 + 2] = 1;
        }
        a.seq(0, turn);
        // The walking sequences 9 to 15 cover facings 1 to 7. Each alternates y offset 0 and -1
        // for 3 units, a one-pixel bob.
        for (int s = 9; s <= 15; s++) {
            int d = s - 8;
            a.seq(0, d, 0, 3, d, -1, 3);
        }
        return a.bytes();
    }

    // ---------------------------------------------------------------- tiles and images

    static final int[] TILE_COLOURS = {0x3C8C3C, 0x8C7C64, 0x2A642A, 0xD2BE82};

    static byte[] tileModules() {
        // Tile count, then each tile's x and y in the sheet as le16; tile i sits at (i * 24, 0).
        Bytes b = new Bytes().u8(TILE_COLOURS.length);
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            b.le16(i * 24).le16(0);
        }
        return b.bytes();
    }

    static byte[] tileSheet() throws IOException {
        // One 24-pixel square per colour in a single row: 96 by 24 for four colours.
        BufferedImage img = new BufferedImage(24 * TILE_COLOURS.length, 24, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            fillFramed(img, i * 24, 0, 24, 24, TILE_COLOURS[i], darker(TILE_COLOURS[i]), 1);
        }
        return png(img);
    }

    static int darker(int rgb) {
        // Each channel is scaled by 4/5 with integer division. 0x3C (60) becomes 48 (0x30).
        int r = (rgb >> 16 & 255) * 4 / 5, g = (rgb >> 8 & 255) * 4 / 5, b = (rgb & 255) * 4 / 5;
        return r << 16 | g << 8 | b;
    }

    static BufferedImage framed(int w, int h, int fill, int frame, int thick) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fillFramed(img, 0, 0, w, h, fill, frame, thick);
        return img;
    }

    static void fillFramed(BufferedImage img, int x0, int y0, int w, int h, int fill, int frame, int thick) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel within thick of any side gets the frame colour. With thick 1 on a
                // 24-pixel tile, that is the outer ring of pixels.
                boolean edge = x < thick || y < thick || x >= w - thick || y >= h - thick;
                // Coordinates are relative to (x0, y0). Callers must keep the whole rectangle
                // inside the image.
                img.setRGB(x0 + x, y0 + y, edge ? frame : fill);
            }
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format, which would otherwise
        // leave the output empty.
        if (!ImageIO.write(img, "png", o)) {
            throw new IOException("no PNG writer");
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- more games

    /**
     * moregames.txt: "product NAME TITLE_ID BUY_ID NAME_ID" lines (one per product), then one
     * "labels" line with the 11 label string ids. '#' starts a comment line.
     */
    static byte[] moreGames(File f) throws IOException {
        List<String[]> products = new ArrayList<>();
        String[] labels = null;
        // Without a limit, split drops trailing empty lines. Those would be skipped anyway, so the
        // line numbers in errors still match the file.
        String[] lines = readText(f).split("\r?\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] t = line.split("\\s+");
            // A product line must have exactly five tokens and a labels line exactly twelve.
            // Anything else, including a known keyword with the wrong count, stops the run.
            if (t[0].equals("product") && t.length == 5) {
                products.add(t);
            } else if (t[0].equals("labels") && t.length == 12) {
                // A second labels line replaces the first.
                labels = t;
            } else {
                throw new DataError(f.getName() + ":" + (n + 1) + ": expected 'product NAME T B N' or 'labels' + 11 ids");
            }
        }
        if (labels == null || products.isEmpty()) {
            throw new DataError(f.getName() + ": needs a labels line and at least one product");
        }
        // A zero byte, then the product count as one byte, so at most 255 products fit.
        Bytes b = new Bytes().u8(0).u8(products.size());
        for (String[] p : products) {
            byte[] name = p[1].getBytes(StandardCharsets.US_ASCII);
            // Each name is written as a one-byte length followed by the ASCII bytes.
            b.u8(name.length).raw(name);
        }
        // The ids are written column by column: all title ids, then all buy ids, then all name
        // ids, each be16. Two products give T1 T2 B1 B2 N1 N2.
        for (int col = 2; col <= 4; col++) {
            for (String[] p : products) {
                b.be16(parseNum(p[col], f.getName(), 0));
            }
        }
        // Index 0 is the word "labels", so only the 11 ids are written.
        for (int i = 1; i < labels.length; i++) {
            b.be16(parseNum(labels[i], f.getName(), 0));
        }
        return b.bytes();
    }

    // ---------------------------------------------------------------- script assembler

    /** Assembles the ScriptVM text form (see README) into bytecode. */
    static class Assembler {
        static final Map<String, int[]> SIMPLE = new HashMap<>();
        static {
            // mnemonic -> {opcode, operand count}; operands are single bytes
            SIMPLE.put("set", new int[] {91, 2});
            // Each value is {opcode, number of one-byte operands}; emit writes the opcode and then
            // that many bytes.
            SIMPLE.put("add", new int[] {90, 2});
            SIMPLE.put("sub", new int[] {71, 2});
            SIMPLE.put("rand", new int[] {89, 3});
            SIMPLE.put("wait", new int[] {65, 2});
            SIMPLE.put("waitmem", new int[] {78, 2});
            SIMPLE.put("eq", new int[] {119, 2});
            SIMPLE.put("eqm", new int[] {120, 2});
            SIMPLE.put("lt", new int[] {121, 2});
            SIMPLE.put("gt", new int[] {122, 2});
            SIMPLE.put("ltm", new int[] {124, 2});
            SIMPLE.put("gtm", new int[] {125, 2});
            SIMPLE.put("until", new int[] {126, 0});
            SIMPLE.put("clear", new int[] {127, 0});
            SIMPLE.put("end", new int[] {5, 0});
            SIMPLE.put("stop", new int[] {3, 1});
        }

        /**
         * Both passes emit the same number of bytes, because offsets are placeholders of the same
         * width in pass 0. The label addresses found in pass 0 therefore hold in pass 1, whose
         * output is the one returned.
         */
        static byte[] assemble(File f) throws IOException {
            String name = f.getName();
            String[] lines = readText(f).split("\r?\n", -1);
            Map<String, Integer> labels = new HashMap<>();
            // pass 0 finds label addresses, pass 1 emits with them
            Bytes b = null;
            for (int pass = 0; pass < 2; pass++) {
                b = new Bytes();
                for (int n = 0; n < lines.length; n++) {
                    String where = name + ":" + (n + 1);
                    String line = lines[n];
                    // Text after ';' is a comment.
                    int semi = line.indexOf(';');
                    if (semi >= 0) {
                        line = line.substring(0, semi);
                    }
                    String[] t = line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+");
                    int i = 0;
                    // Leading tokens ending in ':' are labels, and several can share a line. A
                    // line with only a label marks the address of the next instruction.
                    while (i < t.length && t[i].endsWith(":")) {
                        String label = t[i].substring(0, t[i].length() - 1);
                        // Duplicates are checked only in pass 0; pass 1 meets the same labels
                        // again.
                        if (pass == 0 && labels.put(label, b.size()) != null) {
                            throw new DataError(where + ": label defined twice: " + label);
                        }
                        i++;
                    }
                    if (i < t.length) {
                        String[] ins = new String[t.length - i];
                        System.arraycopy(t, i, ins, 0, ins.length);
                        emit(b, ins, labels, pass == 1, where);
                    }
                }
            }
            return b.bytes();
        }

        static void emit(Bytes b, String[] t, Map<String, Integer> labels, boolean resolve, String where) {
            // Mnemonics are matched case-insensitively. Label names keep their case.
            String op = t[0].toLowerCase();
            // Jump offsets are measured from this instruction's opcode byte.
            int at = b.size();
            int[] simple = SIMPLE.get(op);
            if (simple != null) {
                args(t, simple[1], where);
                b.u8(simple[0]);
                for (int i = 1; i <= simple[1]; i++) {
                    b.u8(byteArg(t[i], where));
                }
            } else if (op.equals("jump")) {
                args(t, 1, where);
                // jump is three bytes: opcode 1 and a be16 offset.
                b.u8(1).be16(offset(t[1], at, labels, resolve, where));
            } else if (op.equals("spawn")) {
                args(t, 2, where);
                // The source order is value then label, but the bytes are opcode, offset, then
                // value.
                b.u8(2).be16(offset(t[2], at, labels, resolve, where)).u8(byteArg(t[1], where));
            } else if (op.equals("chance")) {
                args(t, 2, where);
                // chance takes the label first in the source and writes opcode, offset, then the
                // byte.
                b.u8(81).be16(offset(t[1], at, labels, resolve, where)).u8(byteArg(t[2], where));
            } else if (op.equals("call")) {
                if (t.length < 2) {
                    throw new DataError(where + ": call needs a routine number");
                }
                // Opcode, number of extra arguments, routine number, then each argument as be16.
                // "call 5 1 2" becomes 123, 2, 5, 0, 1, 0, 2.
                b.u8(123).u8(t.length - 2).u8(byteArg(t[1], where));
                for (int i = 2; i < t.length; i++) {
                    int v = parseNum(t[i], where, 0);
                    // The range accepts both signed and unsigned 16-bit readings; be16 keeps the
                    // low 16 bits.
                    if (v < -32768 || v > 65535) {
                        throw new DataError(where + ": 16-bit value out of range: " + v);
                    }
                    b.be16(v);
                }
            } else {
                throw new DataError(where + ": unknown mnemonic: " + t[0]);
            }
        }

        static void args(String[] t, int n, String where) {
            if (t.length - 1 != n) {
                throw new DataError(where + ": " + t[0] + " takes " + n + " operand(s), got " + (t.length - 1));
            }
        }

        static int byteArg(String s, String where) {
            int v = parseNum(s, where, 0);
            // Signed and unsigned byte values are both accepted; u8 then stores -1 as 0xFF.
            if (v < -128 || v > 255) {
                throw new DataError(where + ": byte value out of range: " + v);
            }
            return v;
        }

        static int offset(String label, int at, Map<String, Integer> labels, boolean resolve, String where) {
            // In pass 0 labels are not looked up, so forward references do not fail before their
            // label has been seen.
            if (!resolve) {
                return 0;
            }
            Integer target = labels.get(label);
            if (target == null) {
                throw new DataError(where + ": unknown label: " + label);
            }
            // A label at byte 10 and a jump at byte 4 give +6; a label behind the jump gives a
            // negative offset.
            int off = target - at;
            if (off < -32768 || off > 32767) {
                throw new DataError(where + ": jump too far: " + label);
            }
            return off;
        }
    }

    // ---------------------------------------------------------------- map

    /**
     * Map source (see src/data/map0.txt): "tiles W H" followed by H rows of W digits, then
     * "wall X1 Y1 X2 Y2", "hotspot X Y", "object ANIM X Y FLAGS" and "route X,Y X,Y ..." lines,
     * each kind in file order. '#' starts a comment (to the end of the line).
     */
    static class MapSource {
        static byte[][] build(File f) throws IOException {
            String name = f.getName();
            String[] lines = readText(f).split("\r?\n", -1);
            int w = -1, h = -1;
            List<String> rows = new ArrayList<>();
            List<int[]> walls = new ArrayList<>(), hotspots = new ArrayList<>(), objects = new ArrayList<>();
            List<int[][]> routes = new ArrayList<>();
            for (int n = 0; n < lines.length; n++) {
                String where = name + ":" + (n + 1);
                String line = lines[n];
                // Unlike strings.txt, '#' starts a comment anywhere on the line.
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Once "tiles W H" is read, the next h non-blank lines are taken as tile rows
                // before any keyword is looked at again.
                if (w > 0 && rows.size() < h) {
                    // Each row must be exactly w decimal digits; each digit becomes one tile byte.
                    if (line.length() != w || !line.matches("[0-9]+")) {
                        throw new DataError(where + ": tile row must be " + w + " digits");
                    }
                    rows.add(line);
                    continue;
                }
                String[] t = line.split("\\s+");
                switch (t[0]) {
                    case "tiles":
                        int[] size = nums(t, 2, where);
                        w = size[0];
                        h = size[1];
                        // Width and height are each written as one byte in the tiles blob.
                        if (w < 1 || w > 127 || h < 1 || h > 127) {
                            throw new DataError(where + ": map size must be 1..127");
                        }
                        break;
                    case "wall":
                        walls.add(nums(t, 4, where));
                        break;
                    case "hotspot":
                        hotspots.add(nums(t, 2, where));
                        break;
                    case "object":
                        objects.add(nums(t, 4, where));
                        break;
                    case "route":
                        int[][] pts = new int[t.length - 1][];
                        for (int i = 1; i < t.length; i++) {
                            // A token "3,4" becomes "p 3 4", so nums checks that it holds exactly
                            // two numbers.
                            pts[i - 1] = nums(("p " + t[i].replace(',', ' ')).split(" "), 2, where);
                        }
                        routes.add(pts);
                        break;
                    default:
                        throw new DataError(where + ": unknown map line: " + t[0]);
                }
            }
            // w stays -1 without a tiles line. A file that ends inside the rows fails the count
            // check.
            if (w < 0 || rows.size() != h) {
                throw new DataError(name + ": missing 'tiles W H' or tile rows");
            }
            // Width byte, height byte, w * h tile values row by row, then a second block of w * h
            // zero bytes.
            Bytes tiles = new Bytes().u8(w).u8(h);
            for (String r : rows) {
                for (char c : r.toCharArray()) {
                    tiles.u8(c - '0');
                }
            }
            tiles.raw(new byte[w * h]);

            // Wall count as le16, then 9 bytes per wall: four le16 coordinates and a zero byte.
            Bytes coll = new Bytes().le16(walls.size());
            for (int[] l : walls) {
                coll.le16(l[0]).le16(l[1]).le16(l[2]).le16(l[3]).u8(0);
            }

            Bytes spots = new Bytes().le16(hotspots.size());
            for (int[] p : hotspots) {
                spots.le16(p[0]).le16(p[1]);
            }
            // Two zero le16 fields frame the object count. Each object follows as animation byte,
            // x and y as le16, and flags byte.
            spots.le16(0).le16(objects.size()).le16(0);
            for (int[] o : objects) {
                spots.u8(o[0]).le16(o[1]).le16(o[2]).u8(o[3]);
            }
            // Route count as one byte. Each route is its point count followed by all x values,
            // then all y values. "1,2 3,4" gives 2, then x 1 and 3, then y 2 and 4, each as le16.
            spots.u8(routes.size());
            for (int[][] r : routes) {
                spots.u8(r.length);
                for (int[] p : r) {
                    spots.le16(p[0]);
                }
                for (int[] p : r) {
                    spots.le16(p[1]);
                }
            }
            return new byte[][] {tiles.bytes(), coll.bytes(), spots.bytes()};
        }

        static int[] nums(String[] t, int n, String where) {
            // t[0] is the keyword, so the check counts only the numbers after it.
            if (t.length - 1 != n) {
                throw new DataError(where + ": " + t[0] + " takes " + n + " numbers");
            }
            int[] v = new int[n];
            for (int i = 0; i < n; i++) {
                v[i] = parseNum(t[i + 1], where, 0);
            }
            return v;
        }
    }

    // ---------------------------------------------------------------- MIDI

    /** Standard MIDI File, format 0, 96 ticks per quarter note. */
    static class Midi {
        /**
         * Ticks per quarter note; also written as the division in the file header.
         */
        static final int Q = 96;

        static byte[] jingle() {
            List<int[]> ev = new ArrayList<>();
            program(ev, 0, 80);
            int[] notes = {72, 76, 79, 84};
            for (int i = 0; i < notes.length; i++) {
                // The notes start every 48 ticks (0, 48, 96, 144). The first three last 48 ticks
                // and the last one 192, so the final note-off falls at tick 336.
                note(ev, 0, i * Q / 2, i == 3 ? Q * 2 : Q / 2, notes[i], 100);
            }
            // The tempo is in microseconds per quarter note. An end tick of 0 puts end-of-track
            // straight after the last event.
            return file(ev, 400000, 0);
        }

        static byte[] loop() {
            List<int[]> ev = new ArrayList<>();
            program(ev, 0, 81);
            program(ev, 1, 38);
            int[] melody = {67, 69, 67, 64, 65, 67, 69, 72, 71, 69, 67, 65, 64, 62, 64, 67};
            int[] bass = {48, 53, 55, 48};
            for (int i = 0; i < 16; i++) {
                // Sixteen quarter notes, each held for 88 ticks, leaving an 8-tick gap before the
                // next one.
                note(ev, 0, i * Q, Q - 8, melody[i], 90);
            }
            for (int bar = 0; bar < 4; bar++) {
                // One bass note per bar of 384 ticks, held for 376.
                note(ev, 1, bar * 4 * Q, 4 * Q - 8, bass[bar], 100);
            }
            // The last melody and bass note-offs fall at tick 1528. The end tick of 1536 adds a
            // delta of 8, so the track lasts exactly 16 quarters.
            return file(ev, 500000, 16 * Q); // ends exactly after 4 bars
        }

        static void program(List<int[]> ev, int ch, int prog) {
            // Program change at tick 0: status 0xC0 plus the channel, then the program number.
            ev.add(new int[] {0, 0xC0 | ch, prog});
        }

        static void note(List<int[]> ev, int ch, int tick, int len, int key, int vel) {
            ev.add(new int[] {tick, 0x90 | ch, key, vel});
            // Note-off is written as status 0x80 with velocity 0, at tick plus length.
            ev.add(new int[] {tick + len, 0x80 | ch, key, 0});
        }

        static byte[] file(List<int[]> ev, int tempo, int endTick) {
            // Events are sorted by tick. At equal ticks the status group decides, so 0x80
            // note-offs come before 0x90 note-ons and a key played again does not have its new
            // note cut off. List.sort keeps the order of fully equal events.
            ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : (a[1] & 0xF0) - (b[1] & 0xF0));
            Bytes trk = new Bytes();
            // Tempo meta event at delta 0: FF 51 03 and the tempo as three big-endian bytes. u8
            // keeps only the low byte of each shift.
            trk.u8(0).u8(0xFF).u8(0x51).u8(3).u8(tempo >> 16).u8(tempo >> 8).u8(tempo);
            int last = 0;
            for (int[] e : ev) {
                // Events carry the tick difference from the previous event, not the absolute tick.
                varLen(trk, e[0] - last);
                last = e[0];
                for (int i = 1; i < e.length; i++) {
                    trk.u8(e[i]);
                }
            }
            // Never negative, even when the end tick lies before the last event.
            varLen(trk, Math.max(0, endTick - last));
            trk.u8(0xFF).u8(0x2F).u8(0);
            byte[] body = trk.bytes();
            Bytes b = new Bytes();
            // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
            b.raw("MThd".getBytes(StandardCharsets.US_ASCII)).be32(6).be16(0).be16(1).be16(Q);
            b.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).be32(body.length).raw(body);
            return b.bytes();
        }

        static void varLen(Bytes b, int v) {
            // The 7-bit groups are gathered with the most significant group in the low byte, and
            // every group above the lowest gets 0x80. 200 gives buf 0x4881, which is written as
            // 0x81, then 0x48.
            int buf = v & 0x7F;
            while ((v >>= 7) > 0) {
                buf = (buf << 8) | 0x80 | (v & 0x7F);
            }
            while (true) {
                b.u8(buf & 0xFF);
                if ((buf & 0x80) == 0) {
                    break;
                }
                buf >>= 8;
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static class DataError extends RuntimeException {
        DataError(String m) {
            super(m);
        }
    }

    /** Byte sink; values are truncated to the written width. */
    static class Bytes {
        /**
         * Values of any size are accepted; each method writes only its width.
         */
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Bytes u8(int v) {
            // ByteArrayOutputStream.write(int) writes the low 8 bits.
            o.write(v);
            return this;
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        /**
         * The index's u16 and u32 are little-endian.
         */
        Bytes u16(int v) {
            return le16(v);
        }

        Bytes u32(int v) {
            // Low 16 bits first, then the high 16 bits.
            return le16(v).le16(v >> 16);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        /**
         * High 16 bits first.
         */
        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes raw(byte[] b) {
            o.write(b, 0, b.length);
            return this;
        }

        int size() {
            return o.size();
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }

    static int parseNum(String s, String file, int line) {
        try {
            // Only a lowercase or uppercase 0x prefix switches to hex; decimal numbers may carry a
            // minus sign.
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Integer.parseInt(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new DataError(file + (line > 0 ? ":" + line : "") + ": not a number: " + s);
        }
    }

    static String readText(File f) throws IOException {
        // A missing source becomes a DataError so that main reports it and exits with status 1.
        if (!f.isFile()) {
            throw new DataError("missing source file " + f);
        }
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // A leading UTF-8 byte-order mark is removed, so the first line's first token parses
        // cleanly.
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    static void write(File f, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
