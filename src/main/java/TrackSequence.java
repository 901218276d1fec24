/**
 * Keeps an ordered list of up to nine entries, each an int value with a kind flag, an optional
 * packed range and a tag, plus a cursor. addValue appends kind 1, addTriple appends kind 2, and
 * hide sets bit 0x8 so next and previous skip that entry while wrapping around. stepUp and
 * stepDown change only a kind 2 entry under the cursor, cycling its current byte between the
 * packed start and end.
 */
public class TrackSequence {
  int id;
  int[] values;
  int total = 0;
  byte[] flags;
  byte[] tags;
  int[] ranges;
  byte count = 0;
  byte cursor;
  
  public TrackSequence(int id) {
    this.id = id;
    this.cursor = 0;
    this.values = new int[9];
    this.flags = new byte[9];
    this.ranges = new int[9];
    this.tags = new byte[9];
    this.count = 0;
  }
  
  /**
   * Tags the newest entry, so at least one add must come first; with count 0 the index is -1 and
   * the access throws.
   */
  public void setLastTag(byte tag) {
    this.tags[this.count - 1] = tag;
  }
  
  public void addValue(int value) {
    this.values[this.count] = value;
    this.flags[this.count] = (byte)1;
    this.count += 1;
  }
  
  public int getValue(int index) {
    return this.values[index];
  }
  
  // Packs range start, range end and current value into one int.
  public void addTriple(int value, byte rangeStart, byte rangeEnd, byte current) {
    this.values[this.count] = value;
    // For start 1, end 4 and current 2 the packed int is 0x010402.
    this.flags[this.count] = (byte)2;
    this.ranges[this.count] = (((rangeStart & 0xff) << 16) | ((rangeEnd & 0xff) << 8) | (current & 0xff));
    this.count += 1;
  }
  
  /**
   * Rewrites only the current byte of every entry with a matching value, keeping its start and
   * end.
   */
  public void setLowByte(int value, int newByte) {
    for (int i = 0; i < this.count; ++i) {
      if (this.values[i] != value) {
        continue;
      }
      this.ranges[i] = this.ranges[i] & 0xFFFFFF00 | newByte & 0xff;
    }
  }
  
  public void hide(int index) {
    this.flags[index] = (byte)(this.flags[index] | 0x8);
  }
  
  public void stepDown() {
    if ((this.flags[this.cursor] & 0x2) == 0) {
      return;
    }
    int cur = this.ranges[this.cursor] & 0xff;
    int startVal = (this.ranges[this.cursor] & 0xff0000) >> 16;
    int endVal = (this.ranges[this.cursor] & 0xff00) >> 8;
    // Wraps down: with start 2 and end 5, current 2 becomes 5.
    if (cur > startVal) {
      --cur;
    } else {
      cur = endVal;
    }
    this.ranges[this.cursor] = (startVal & 0xff) << 16 | (endVal & 0xff) << 8 | cur & 0xff;
  }
  
  public void stepUp() {
    if ((this.flags[this.cursor] & 0x2) == 0) {
      return;
    }
    int cur = this.ranges[this.cursor] & 0xff;
    int startVal = (this.ranges[this.cursor] & 0xff0000) >> 16;
    int endVal = (this.ranges[this.cursor] & 0xff00) >> 8;
    if (cur < endVal) {
      ++cur;
    } else {
      cur = startVal;
    }
    this.ranges[this.cursor] = (startVal & 0xff) << 16 | (endVal & 0xff) << 8 | cur & 0xff;
  }
  
  /**
   * Wraps from index 0 to the last entry and keeps stepping past hidden entries.
   */
  public void previous() {
    --this.cursor;
    if (this.cursor < 0) {
      this.cursor = (byte)(this.count - 1);
    }
    for (;;) {
      if ((this.flags[this.cursor] & 0x8) == 0) {
        break;
      }
      --this.cursor;
      if (this.cursor < 0) {
        this.cursor = (byte)(this.count - 1);
      }
    }
  }
  
  public void next() {
    ++this.cursor;
    if (this.cursor > this.count - 1) {
      this.cursor = 0;
    }
    for (;;) {
      if ((this.flags[this.cursor] & 0x8) == 0) {
        break;
      }
      ++this.cursor;
      if (this.cursor > this.count - 1) {
        this.cursor = 0;
      }
    }
  }
  
  public boolean hasVisibleBefore(int index, int unused) {
    for (int i = index - 1; i >= 0; --i) {
      if ((this.flags[i] & 0x8) == 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Needs strictly more than required visible entries after index; with required 1, two must
   * follow.
   */
  public boolean hasEnoughVisibleAfter(int index, int required) {
    int visibleCount = 0;
    for (int i = index + 1; i < this.count; ++i) {
      if ((this.flags[i] & 0x8) == 0) {
        ++visibleCount;
      }
    }
    if (visibleCount > required) {
      return true;
    }
    return false;
  }
}
