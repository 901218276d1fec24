/*
 * Reads packed resources bundled with the application, using an "/index" resource that maps each
 * frame number to an entry, a file, a byte offset and a length for each graphics variant. The
 * first constructor call loads the index into static tables. resolveEntry then turns a frame
 * number into a resource path and a byte range, and the constructor positions one shared stream at
 * the start of that range. All stream state is static, so a new loader repositions the stream any
 * earlier loader was reading. Reads stop at the entry length, and loadImage and
 * loadImageWithPalette build images from whole entries, optionally keeping the last image's bytes
 * cached.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader extends InputStream {

    /**
     * Set only after the whole index parses, so a failed parse leaves it false and the next
     * constructor tries again.
     */
    static boolean indexLoaded = false;
    static int entryCount;
    static int offsetWidth;
    static int variantCount;

    static String[] entryNames;
    /**
     * resolveEntry treats each value as the highest frame index that belongs to the entry, so the
     * values rise from entry to entry.
     */
    static int[] entryFrameStarts;
    /**
     * Indexed [entry][variant], with variant 0 the base; each value is the offset where that
     * entry's data for that variant ends, which bounds the length of the entry's last frame.
     */
    static int[][] entryOffsets;
    /**
     * A positive stride means the entry is split across numbered files of that many bytes each;
     * zero means a single file.
     */
    static int[] entryStrides;
    static int[] entryExtras;
    static byte[] entryKinds;

    private static int frameCount;
    /**
     * frameMask[f][v-1] tells whether frame f has its own data for variant v. frameOffsets[f]
     * holds one start offset per set bit, in variant order, and frameBaseOffsets[f] holds the
     * variant-0 start.
     */
    static boolean[][] frameMask;
    static int[] frameBaseOffsets;
    static int[][] frameOffsets;

    /**
     * 0 is the base set and 1 to variantCount pick an alternate; a frame without data for the
     * alternate falls back to 0.
     */
    static int selectedVariant = 0;

    /**
     * These fields and position are shared by every loader, so only one entry is read at a time.
     */
    static int currentEntry = -1;
    static int openStart = -1;
    public static InputStream currentStream;
    static String openPath;
    static int position = 0;
    static int entryOffset;
    static int entryLength;
    static int currentIndex;
    static String resourcePath;

    private static boolean keepCache = false;
    private static byte[] cachedImageData = null;
    private static int cachedImageIndex = -1;

    public static final byte[] PLTE_CHUNK = { 0x50, 0x4c, 0x54, 0x45 };

    /**
     * Assembles bytes low byte first: with bytes 2 and input 0x34, 0x12 the result is 0x1234; at
     * most 4 bytes fit an int.
     */
    private static int readLittleEndian(InputStream reader, int bytes) throws IOException {
        int value = 0;
        int shift = 0;
        int bitCount = bytes << 3;
        while (shift < bitCount) {
            value |= (reader.read() & 0xFF) << shift;
            shift += 8;
        }
        return value;
    }

    // A stream may return fewer bytes than asked in one read, so this reads until the length is
    // filled or the stream ends.
    private static int readBytes(InputStream reader, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        int count = 0;
        while (total < length && (count = reader.read(buffer, offset + total, length - total)) > 0) {
            total += count;
        }
        return count < 0 && total == 0 ? -1 : total;
    }

    public static boolean setVariant(int variant) {
        // Accepts 0 through variantCount inclusive because alternates are numbered from 1; an
        // out-of-range value leaves the selection unchanged.
        if (variant < 0 || variant > variantCount) {
            return false;
        }
        selectedVariant = variant;
        return true;
    }

    // Reads the "/index" resource describing all packed entries and their per-variant frame offsets.
    private static boolean loadIndex() {
        if (indexLoaded) {
            return true;
        }

        InputStream reader = SDKMIDlet.instance.getClass().getResourceAsStream("/index");
        if (reader == null) {
            return false;
        }

        try {
            // Header: 2-byte entry count, then 1-byte offset width and 1-byte variant count, which
            // size every offset and table read below.
            entryCount = readLittleEndian(reader, 2);
            offsetWidth = readLittleEndian(reader, 1);
            variantCount = readLittleEndian(reader, 1);

            entryNames = new String[entryCount];
            entryFrameStarts = new int[entryCount];
            entryOffsets = new int[entryCount][variantCount + 1];
            entryStrides = new int[entryCount];
            entryKinds = new byte[entryCount];
            entryExtras = new int[entryCount];

            // Each entry record holds a name, its last frame, variantCount + 1 end offsets, a
            // stride, a kind byte and a 2-byte extra value.
            for (int i = 0; i < entryCount; i++) {
                int nameLen = readLittleEndian(reader, 1);
                byte[] nameBytes = new byte[nameLen];
                readBytes(reader, nameBytes, 0, nameLen);
                entryNames[i] = new String(nameBytes, 0, nameLen);
                entryFrameStarts[i] = readLittleEndian(reader, 2);
                for (int j = 0; j < variantCount + 1; j++) {
                    entryOffsets[i][j] = readLittleEndian(reader, offsetWidth);
                }
                entryStrides[i] = readLittleEndian(reader, offsetWidth);
                entryKinds[i] = (byte)readLittleEndian(reader, 1);
                entryExtras[i] = readLittleEndian(reader, 2);
            }

            frameCount = readLittleEndian(reader, 2);
            // One mask bit per alternate variant, rounded up to whole bytes: a variantCount of 10
            // needs 2 bytes, and bit j stands for variant j + 1.
            int maskBytes = variantCount / 8;
            if (variantCount % 8 > 0) {
                maskBytes += 1;
            }

            frameMask = new boolean[frameCount][variantCount];
            frameBaseOffsets = new int[frameCount];
            frameOffsets = new int[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                int mask = readLittleEndian(reader, maskBytes);
                int count = 0;
                for (int j = 0; j < variantCount; j++) {
                    frameMask[i][j] = (mask & (1 << j)) != 0;
                    if (frameMask[i][j]) {
                        count += 1;
                    }
                }
                // Offsets are stored only for the variants whose bit is set, so the per-frame
                // array is compact and is read in the same bit order.
                frameBaseOffsets[i] = readLittleEndian(reader, offsetWidth);
                frameOffsets[i] = new int[count];
                int slot = 0;
                for (int j = 0; j < variantCount; j++) {
                    if (frameMask[i][j]) {
                        frameOffsets[i][slot++] = readLittleEndian(reader, offsetWidth);
                    }
                }
            }

        } catch (IOException ex) {
            // Returning before indexLoaded is set lets a later call retry, while the finally block
            // still closes the stream.
            return false;
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
            }
        }

        indexLoaded = true;
        return true;
    }

    // Returns { {entryIndex, offset, length, variant}, resourcePath } for the given frame.
    private static Object[] resolveEntry(int frameIndex) {
        int variant = selectedVariant;
        int base;

        if (variant == 0) {
            base = frameBaseOffsets[frameIndex];
        } else if (frameMask[frameIndex][variant - 1]) {
            // The slot is the number of set bits below this variant's bit: with bits for variants
            // 1 to 3 of true, false, true and variant 3, one bit is counted, so frameOffsets[f][1]
            // is used.
            int slot = 0;
            for (int j = 0; j < variant - 1; j++) {
                if (frameMask[frameIndex][j]) {
                    slot += 1;
                }
            }
            base = frameOffsets[frameIndex][slot];
        } else {
            variant = 0;
            base = frameBaseOffsets[frameIndex];
        }

        // Picks the first entry whose last frame is at or past frameIndex while the previous one
        // ends before it; a frame up to entry 0's last frame matches no i and stays at 0.
        int entryIndex = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryFrameStarts[i] >= frameIndex && i > 0 && entryFrameStarts[i - 1] < frameIndex) {
                entryIndex = i;
                break;
            }
        }

        int length = 0;
        // A frame that is not the entry's last runs up to the next frame that has data in this
        // variant; the last frame runs to the entry's end offset.
        if (frameIndex != entryFrameStarts[entryIndex]) {
            for (int i = frameIndex + 1; i < frameCount; i++) {
                // Once the scan has passed the entry's last frame, no later frame of this entry is
                // left, so the entry's end offset bounds the length.
                if (i - 1 == entryFrameStarts[entryIndex]) {
                    length = entryOffsets[entryIndex][variant] - base;
                    break;
                }
                if (variant == 0) {
                    length = frameBaseOffsets[i] - base;
                    break;
                }
                if (frameMask[i][variant - 1]) {
                    int slot = -1;
                    for (int j = 0; j < variant; j++) {
                        if (frameMask[i][j]) {
                            slot += 1;
                        }
                    }
                    length = frameOffsets[i][slot] - base;
                    break;
                }
            }
        } else {
            length = entryOffsets[entryIndex][variant] - base;
        }

        // Builds the name right to left: entry "gfx", stride 1000, base 2500 and variant 1 give
        // "/B2_gfx"; with no variants and no stride it is "/_gfx".
        String path = "_" + entryNames[entryIndex];
        if (entryStrides[entryIndex] > 0) {
            int fileNumber = base / entryStrides[entryIndex];
            path = fileNumber + path;
        }
        if (variantCount > 0) {
            path = (char)(65 + variant) + path;
        }
        path = "/" + path;

        int[] info = new int[] { entryIndex, base, length, variant };
        return new Object[] { info, path };
    }

    public ResourceLoader(int res) throws IOException {
        if (!indexLoaded) {
            loadIndex();
        }

        Object[] resolved = resolveEntry(res);
        int[] info = (int[])resolved[0];
        currentIndex = info[0];
        // An entry with a stride is split into files of stride bytes each, and the path names the
        // file that holds base, so the offset is taken within that file.
        entryOffset = entryStrides[currentIndex] > 0 ? info[1] % entryStrides[currentIndex] : info[1];
        entryLength = info[2];
        resourcePath = (String)resolved[1];

        // Reuse the open stream when reading forward inside the same packed file.
        if (currentEntry == currentIndex && currentStream != null && resourcePath.equals(openPath)) {
            // This is where the previous loader stopped reading (its offset plus the bytes it
            // read or skipped).
            int expected = openStart + position;
            // Skips ahead when the wanted data lies further on; data behind the stream needs a
            // fresh stream, since the resource is read forward only.
            if (entryOffset > expected) {
                currentStream.skip(entryOffset - expected);
            } else if (entryOffset < expected) {
                currentStream.close();
                currentStream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
                if (entryOffset > 0) {
                    currentStream.skip(entryOffset);
                }
            }
        } else {
            // A different entry or file gets a new stream, replacing any stream left open.
            closeCurrent();
            currentEntry = currentIndex;
            openPath = resourcePath;
            currentStream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
            if (entryOffset > 0) {
                currentStream.skip(entryOffset);
            }
        }

        // position counts bytes within this entry and openStart marks where the entry begins in
        // the file; the next constructor adds them to learn where the shared stream now is.
        position = 0;
        openStart = entryOffset;
    }

    /**
     * Any exception is ignored, including the one raised when no stream is open, so it can be
     * called at any time.
     */
    public static void closeCurrent() {
        try {
            currentStream.close();
        } catch (Exception e) {
        }
        currentEntry = -1;
        openStart = -1;
        currentStream = null;
    }

    public void close() throws IOException {
        currentStream.close();
        currentEntry = -1;
        openStart = -1;
        currentStream = null;
    }

    public int read() throws IOException {
        // Once entryLength bytes have been read, -1 is returned even if the file holds more data
        // after the entry.
        if (position >= entryLength) {
            return -1;
        }
        position += 1;
        return currentStream.read();
    }

    public int read(byte[] buffer) throws IOException {
        int length = buffer.length;
        // Clamps to the bytes left, so a buffer larger than the entry is only partly filled and
        // the return value gives the count.
        if (position + length > entryLength) {
            length = entryLength - position;
        }
        return read(buffer, 0, length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (position >= entryLength) {
            return -1;
        }
        int count = length;
        // readBytes loops until count bytes arrive, so a short result means the underlying file
        // ended early.
        if (position + count > entryLength) {
            count = entryLength - position;
        }
        int result = readBytes(currentStream, buffer, offset, count);
        if (result != -1) {
            position += result;
        }
        return result;
    }

    public byte readByte() throws IOException {
        return (byte)read();
    }

    public short readUnsignedByte() throws IOException {
        return (short)(read() & 0xFF);
    }

    public short readUnsignedShort() throws IOException {
        // Java evaluates the left read first, so the first byte is the low one: 0x34 then 0x12
        // gives 0x1234.
        return (short)((read() & 0xFF) | ((read() & 0xFF) << 8));
    }

    public int getLength() {
        return entryLength;
    }

    public int available() {
        return entryLength - position;
    }

    public long skip(long bytes) throws IOException {
        // position grows by what the underlying stream actually skipped, with no clamp to
        // entryLength; once past the end, reads return -1.
        long skipped = currentStream.skip(bytes);
        position = (int)(position + skipped);
        return skipped;
    }

    public void reset() throws IOException {
        // The new stream is opened before the old one is closed; openStart still equals
        // entryOffset, so the next constructor's reuse check stays consistent.
        InputStream reader = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
        currentStream.close();
        currentStream = reader;
        reader.skip(entryOffset);
        position = 0;
    }

    /**
     * Returns null after printing the trace if opening or reading fails.
     */
    public static byte[] readEntryBytes(int res) {
        try {
            ResourceLoader loader = new ResourceLoader(res);
            byte[] data = new byte[loader.getLength()];
            loader.read(data);
            return data;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void setKeepCache(boolean x) {
        keepCache = x;
        if (!keepCache) {
            clearImageCache();
        }
    }

    public static void clearImageCache() {
        cachedImageData = null;
        cachedImageIndex = -1;
    }

    /**
     * Cached bytes are reused only for a repeated frame with keepCache on, since otherwise they
     * are dropped after each image; any Throwable, including an out-of-memory error, gives null.
     */
    public static Image loadImage(int res) {
        try {
            if (cachedImageIndex != res || cachedImageData == null) {
                ResourceLoader loader = new ResourceLoader(res);
                // available() equals the full entry length here because the loader has just been
                // opened.
                cachedImageData = new byte[loader.available()];
                loader.read(cachedImageData);
                cachedImageIndex = res;
            }
            Image image = Image.createImage(cachedImageData, 0, cachedImageData.length);
            if (!keepCache) {
                cachedImageData = null;
                cachedImageIndex = -1;
            }
            return image;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Loads a PNG and overwrites its palette chunk (starting at the chunk length field) with another entry.
    public static Image loadImageWithPalette(int res, int paletteRes) {
        try {
            if (cachedImageIndex != res || cachedImageData == null) {
                ResourceLoader loader = new ResourceLoader(res);
                cachedImageData = new byte[loader.available()];
                loader.read(cachedImageData);
                cachedImageIndex = res;
            }

            // Opening the palette entry moves the shared stream off the image entry, which is why
            // the image bytes are read into the cache first.
            ResourceLoader loader = new ResourceLoader(paletteRes);
            // The patch is applied to a copy, so with keepCache the cached image keeps its own
            // palette.
            byte[] pngData = new byte[cachedImageData.length];
            System.arraycopy(cachedImageData, 0, pngData, 0, pngData.length);
            byte[] palette = new byte[loader.getLength()];
            loader.read(palette);

            int index = 0;
            // Scans byte by byte for the chunk type and stops at the first match.
            while (index < pngData.length - 4) {
                if (pngData[index] == PLTE_CHUNK[0]
                    && pngData[index + 1] == PLTE_CHUNK[1]
                    && pngData[index + 2] == PLTE_CHUNK[2]
                    && pngData[index + 3] == PLTE_CHUNK[3]) {
                    break;
                }
                index += 1;
            }
            // Backing up 4 bytes moves from the chunk type to its length field: a type found at 37
            // puts the copy at 33.
            index -= 4;
            // Only palette.length bytes are overwritten; the bytes after them in the PNG stay as
            // they were.
            System.arraycopy(palette, 0, pngData, index, palette.length);
            Image image = Image.createImage(pngData, 0, pngData.length);
            loader = null;
            pngData = null;
            palette = null;
            if (!keepCache) {
                cachedImageData = null;
                cachedImageIndex = -1;
            }
            return image;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
