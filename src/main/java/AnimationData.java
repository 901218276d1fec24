/*
 * Parses a packed sprite description from a byte array into modules (rectangles cut from a source
 * image), frames (lists of placed modules plus hot spot points) and sequences (timed lists of
 * frames), then draws and animates them. load must run first, since most other methods read the
 * arrays it fills. The per-sequence playback state used by advance, drawSequence, resetSequence
 * and isEnded exists only when load was called with allocState true. A caller steps a sequence
 * with advance once per tick and renders it with drawSequence, which goes through drawFrame,
 * drawModules and drawModule. The images array is allocated empty and filled by the caller, and
 * setImage chooses which slot drawModule uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationData {

    public int moduleCount;
    /**
     * Parallel arrays indexed by module number, giving each module's source rectangle in the
     * image.
     */
    public short[] moduleSrcX;
    public short[] moduleSrcY;
    public short[] moduleWidth;
    public short[] moduleHeight;
    public int frameCount;
    public byte[] frameModuleCount;
    /**
     * One row per frame, with four shorts per placed module: module index, x offset, y offset and
     * transform. frameModuleCount holds the record count.
     */
    public short[][] frameModules;
    public byte[] frameHotSpotCount;
    /**
     * One row per frame of x,y pairs, so hot spot n of a frame sits at indexes 2n and 2n+1.
     */
    public short[][] frameHotSpots;
    public int sequenceCount;
    /**
     * Zero makes a sequence restart at step 0 after its end; any other value makes advance mark it
     * ended.
     */
    public byte[] sequenceLoop;
    public byte[] sequenceLength;
    /**
     * Five bytes per step, the first four being the frame to show, its x and y offset, and how
     * many ticks advance waits on it.
     */
    public byte[][] sequenceFrames;
    public Image[] images;
    public int imageCount;
    public int currentImage;
    public short[] sequenceFlags;
    /**
     * Per-sequence playback state (ticks spent on the current step, current step, ended flag),
     * allocated only when load gets allocState true.
     */
    byte[] frameTicks;
    byte[] frameIndex;
    boolean[] sequenceEnded;

    /**
     * A negative sequence means frame is a frame number, and the hot spot's raw coordinate is
     * returned. Otherwise frame is a step within the sequence, and that step's x offset (axis 0)
     * or y offset (any other axis) is added to the hot spot of the frame it shows. For example, a
     * step with x offset 3 showing a frame whose hot spot x is 10 yields 13 for axis 0.
     */
    public int getFrameOffset(int sequence, int frame, int hotSpot, int axis) {
        int hotSpotSet;
        if (sequence < 0) {
            hotSpotSet = frame;
        } else {
            hotSpotSet = sequenceFrames[sequence][frame * 5 + 0];
        }
        if (sequence < 0) {
            return frameHotSpots[hotSpotSet][2 * hotSpot + axis];
        } else if (axis == 0) {
            return sequenceFrames[sequence][frame * 5 + 1] + frameHotSpots[hotSpotSet][2 * hotSpot + axis];
        } else {
            return sequenceFrames[sequence][frame * 5 + 2] + frameHotSpots[hotSpotSet][2 * hotSpot + axis];
        }
    }

    public void load(byte[] data, boolean allocState) {
        load(data, 1, allocState);
    }

    /**
     * Reads fields in stream order with no bounds checks, so the data must match the layout
     * exactly. Module, frame and sequence counts are unsigned bytes, and 16-bit values are
     * little-endian (low byte first).
     */
    public void load(byte[] data, int imageCount, boolean allocState) {
        // The first four bytes are skipped as a header.
        int pos = 4;
        moduleCount = data[pos++] & 0xFF;
        GameState.log(new StringBuffer().append("_nNoModule: ").append(moduleCount).toString());
        moduleSrcX = new short[moduleCount];
        moduleSrcY = new short[moduleCount];
        moduleWidth = new short[moduleCount];
        moduleHeight = new short[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleSrcX[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            moduleSrcY[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            moduleWidth[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            moduleHeight[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        }
        frameCount = data[pos++] & 0xFF;
        GameState.log(new StringBuffer().append("_nNoFrames : ").append(frameCount).toString());
        frameModuleCount = new byte[frameCount];
        frameModules = new short[frameCount][];
        frameHotSpotCount = new byte[frameCount];
        frameHotSpots = new short[frameCount][];
        for (int fr = 0; fr < frameCount; fr++) {
            // Per-frame module and hot spot counts are read as signed bytes and stored as they
            // are.
            byte modules = data[pos++];
            GameState.log(new StringBuffer().append("noFModule : ").append(modules).toString());
            frameModuleCount[fr] = modules;
            frameModules[fr] = new short[modules * 4];
            for (int k = 0; k < modules; k++) {
                frameModules[fr][k * 4 + 0] = data[pos++];
                frameModules[fr][k * 4 + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                frameModules[fr][k * 4 + 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                frameModules[fr][k * 4 + 3] = data[pos++];
            }
            byte hotSpots = data[pos++];
            GameState.log(new StringBuffer().append("noFrameHotSpot : ").append(hotSpots).toString());
            frameHotSpotCount[fr] = hotSpots;
            frameHotSpots[fr] = new short[hotSpots * 2];
            for (int k = 0; k < hotSpots; k++) {
                frameHotSpots[fr][k * 2 + 0] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                frameHotSpots[fr][k * 2 + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
        }
        sequenceCount = data[pos++] & 0xFF;
        sequenceLoop = new byte[sequenceCount];
        sequenceLength = new byte[sequenceCount];
        sequenceFrames = new byte[sequenceCount][];
        for (int si = 0; si < sequenceCount; si++) {
            sequenceLoop[si] = data[pos++];
            int frames = data[pos++] & 0xFF;
            sequenceLength[si] = (byte)frames;
            sequenceFrames[si] = new byte[frames * 5];
            for (int k = 0; k < frames; k++) {
                sequenceFrames[si][k * 5 + 0] = data[pos++];
                // The 16-bit offsets are narrowed to a byte, so only their low eight bits are
                // kept, giving offsets in -128..127.
                sequenceFrames[si][k * 5 + 1] = (byte)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                sequenceFrames[si][k * 5 + 2] = (byte)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                sequenceFrames[si][k * 5 + 3] = data[pos++];
                sequenceFrames[si][k * 5 + 4] = data[pos++];
            }
        }
        // Without allocState the playback arrays stay as they were (null on a fresh object), and
        // the playback methods need them.
        if (allocState) {
            sequenceFlags = new short[sequenceCount];
            frameTicks = new byte[sequenceCount];
            frameIndex = new byte[sequenceCount];
            sequenceEnded = new boolean[sequenceCount];
        }
        this.imageCount = imageCount;
        currentImage = 0;
        // Slots start empty, and until the caller stores images drawModule draws outlines.
        images = new Image[this.imageCount];
    }

    public void drawModule(int moduleIndex, Graphics graphics, int x, int y, int transform) {
        // The image is picked by currentImage, so setImage selects the image; a missing one
        // draws an outline instead.
        if (images[currentImage] == null) {
            graphics.setColor(16742195);
            graphics.drawRect(x, y, moduleWidth[moduleIndex], moduleHeight[moduleIndex]);
        } else {
            TextRenderer.drawRegion(images[currentImage], moduleSrcX[moduleIndex], moduleSrcY[moduleIndex], moduleWidth[moduleIndex], moduleHeight[moduleIndex],
                    transform, x, y, 0);
        }
    }

    public void drawFrame(int frame, Graphics graphics, int x, int y) {
        drawModules(graphics, x, y, frameModules[frame]);
    }

    /**
     * Walks the four-short records from last to first, so the first record is drawn last and ends
     * up on top. Each module is placed at the given point plus its own offset.
     */
    public void drawModules(Graphics graphics, int x, int y, short[] array) {
        for (int k = array.length / 4 - 1; k >= 0; k--) {
            int base = k * 4;
            drawModule(array[base + 0], graphics, x + array[base + 1], y + array[base + 2], array[base + 3]);
        }
    }

    public int getMaxFrame(int sequence) {
        return sequenceLength[sequence] - 1;
    }

    public int getLoop(int sequence) {
        return sequenceLoop[sequence];
    }

    public boolean isEnded(int sequence) {
        return sequenceEnded[sequence];
    }

    public void resetSequence(int sequence) {
        frameIndex[sequence] = 0;
        frameTicks[sequence] = 0;
        sequenceEnded[sequence] = false;
    }

    /**
     * Counts one tick for the sequence, and once the tick count exceeds the current step's
     * duration the step moves by dir. A duration of 2 shows a step for three calls: ticks become
     * 1, 2, 3, and only 3 exceeds 2. Ended sequences are left untouched.
     */
    public void advance(int sequence, int dir) {
        if (sequenceEnded[sequence]) {
            return;
        }
        byte frame = frameIndex[sequence];
        frameTicks[sequence]++;
        if (frameTicks[sequence] > sequenceFrames[sequence][frame * 5 + 3]) {
            frameTicks[sequence] = 0;
            // Stepping past either end restarts or ends the sequence depending on its loop byte;
            // resetSequence returns to step 0 whichever way it was moving.
            if (frameIndex[sequence] == getMaxFrame(sequence) && dir > 0) {
                if (getLoop(sequence) == 0) {
                    resetSequence(sequence);
                } else {
                    sequenceEnded[sequence] = true;
                }
            } else if (frameIndex[sequence] == 0 && dir < 0) {
                if (getLoop(sequence) == 0) {
                    resetSequence(sequence);
                } else {
                    sequenceEnded[sequence] = true;
                }
            } else {
                frameIndex[sequence] += dir;
            }
        }
    }

    /**
     * Draws nothing once a sequence has ended. Otherwise it draws the current step's frame,
     * shifted by that step's offsets.
     */
    public void drawSequence(int sequence, Graphics graphics, int x, int y) {
        if (sequenceEnded[sequence]) {
            return;
        }
        byte frame = frameIndex[sequence];
        drawFrame(
                sequenceFrames[sequence][frame * 5 + 0],
                graphics,
                x + sequenceFrames[sequence][frame * 5 + 1],
                y + sequenceFrames[sequence][frame * 5 + 2]);
    }

    /**
     * Writes the frame's bounding box, relative to its origin, into bounds as x, y, width and
     * height, so bounds needs at least four slots. The minimum uses module offsets and the maximum
     * uses offset plus the extent after rotation. Example: a 16x8 module at (0,0) with transform 0
     * and a 4x12 module at (10,4) with transform 5 give extents 16x8 and 12x4, so bounds become 0,
     * 0, 22, 8.
     */
    public void computeBounds(int frame, short[] bounds) {
        // For a frame with no modules these sentinels are never replaced, leaving 29999 as the
        // origin.
        short minX = 29999;
        short minY = 29999;
        int maxX = -29999;
        int maxY = -29999;
        byte count = frameModuleCount[frame];
        for (int k = count - 1; k >= 0; k--) {
            short module = frameModules[frame][k * 4 + 0];
            short offX = frameModules[frame][k * 4 + 1];
            short offY = frameModules[frame][k * 4 + 2];
            short extentX;
            short extentY;
            // transforms 4..7 rotate by 90 degrees, swapping width and height
            switch (frameModules[frame][k * 4 + 3]) {
                case 4:
                case 5:
                case 6:
                case 7:
                    extentX = moduleHeight[module];
                    extentY = moduleWidth[module];
                    break;

                default:
                    extentX = moduleWidth[module];
                    extentY = moduleHeight[module];
                    break;
            }
            
            if (minX > offX) {
                minX = offX;
            }
            if (minY > offY) {
                minY = offY;
            }
            if (maxX < offX + extentX) {
                maxX = offX + extentX;
            }
            if (maxY < offY + extentY) {
                maxY = offY + extentY;
            }
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = (short)(maxX - minX);
        bounds[3] = (short)(maxY - minY);
    }

    /**
     * drawModule uses the index as it stands, so it must be below imageCount.
     */
    public void setImage(int image) {
        currentImage = image;
    }
}
