/*
 * Manages up to five units of one side, where side 1 counts as the enemy and side 0 as the player.
 * addUnit and removeUnit keep the units array packed from index 0 while updating, together, the
 * static per-side counters, this group's register in ScriptVM.memory, the strength totals and the
 * entity list. Player groups recompute their center after adds, replacements and each update tick.
 * When the last unit leaves, a player group passes selection to another group and an enemy group
 * is forgotten.
 */
import javax.microedition.lcdui.Graphics;

public class UnitGroup {
  public static final byte[][] SLOT_OFFSETS = new byte[][] { {5, -3}, {
    -17, 17}, {
    -17, -17}, {
    17, -17}, {
    17, 17}, {
    17, 2}};
  public boolean[] slotUsed = new boolean[] { false, false, false, false,
    false, false};
  byte count;
  short side;
  /**
   * Static and indexed by side, so every group of a side shares these counters.
   */
  static int[] unitCounts = new int[] { 0, 0, 0};
  static int[] specialCounts = new int[] { 0, 0, 0};
  int maxStrength = 0;
  int strength = 0;
  Unit[] units;
  int centerX;
  int centerY;
  int targetX;
  int targetY;
  int lastX;
  int lastY;
  short groupId;
  short registerIndex;
  boolean ready;
  boolean hasUnits;
  
  UnitGroup(short side, short groupId, short registerIndex,
    short positionIndex) {
    this.centerX = Viewport.hotspots[positionIndex][0];
    this.centerY = Viewport.hotspots[positionIndex][1];
    this.targetX = this.centerX;
    this.targetY = this.centerY;
    this.lastX = this.centerX;
    this.lastY = this.centerY;
    this.side = side;
    this.units = new Unit[5];
    this.count = 0;
    this.groupId = groupId;
    this.registerIndex = registerIndex;
    this.ready = false;
    this.hasUnits = false;
  }
  
  /**
   * Returns -1 when full, otherwise the new count; a new unit claims the first free slot among the
   * first five.
   */
  public int addUnit(Unit unit) {
    GameState.log("add unit");
    if (this.count == 5) return -1;
    unitCounts[this.side] += 1;
    if (this.units == null) {
      this.units = new Unit[5];
    }
    this.units[this.count] = unit;
    adjustSpecialCount(unit.type, this.side, 1);
    ScriptVM.memory[registerIndex] += 1;

    byte slot = 0;
    for (byte k = 0; k < 5; ++k) {
      if (!this.slotUsed[k]) {
        slot = k;
        this.slotUsed[k] = true;
        break;
      }
    }
    switch (unit.type) {
      case 13:
      case 14:
      case 15:
      case 16:
        specialCounts[this.side]++;
        break;
    }

    unit.placeAt(slot);
    this.count = ((byte)(this.count + 1));
    this.hasUnits = true;

    if (this.side == 0) {
      GameState.playerArmyChanges += 1;
      recenter();
    }

    this.maxStrength += unit.maxHealth;
    this.strength += unit.maxHealth;
    Unit.changed = true;
    GameState.addEntity(unit);

    return this.count;
  }

  public int replaceUnit(Unit unit, int position) {
    // Positions count from the end: position 0 replaces units[4] and position 4 replaces units[0].
    int slot = 5 - position - 1;
    // Only the script counters follow the swap; count, strength, slotUsed and the static side
    // counters stay unchanged.
    adjustSpecialCount(this.units[slot].type, this.side, -1);
    adjustSpecialCount(unit.type, this.side, 1);

    GameState.removeEntity(this.units[slot]);
    this.units[slot] = unit;
    GameState.addEntity(this.units[slot]);
    unit.placeAt((byte)slot);

    if (this.side == 0) {
      recenter();
      GameState.playerArmyChanges += 1;
    }
    return this.count;
  }

  void drawUnits(Graphics graphics)
  {
    for (int i = 0; i < this.count; ++i)
    {
      PlacedUnit unit = this.units[i];
      // The marker is 6 wide with its tip 3 right of left, so a unit at x 50 with no scroll spans
      // 47 to 53 with the tip at 50; the colour depends on whether group 0 is selected.
      int left = unit.x - 6 + 3 + Viewport.viewportX - Viewport.scrollX;
      int top = unit.y - 16 + Viewport.viewportY - Viewport.scrollY;

      TextRenderer.fillTriangleColor(left, top, left + 3, top + 4, left + 6, top, GameState.selectedGroup == 0 ? 13565745 : 1684718);
    }
  }

  void updateUnits(long now, int dt, boolean moving)
  {
    for (int i = 0; i < this.count; ++i) {
      this.units[i].tick(now, dt, moving);
    }

    if (this.side == 0)
      recenter();
  }

  public void removeUnitAt(int index)
  {
    removeUnit(this.units[index]);
  }

  void removeUnit(Unit unit)
  {
    // Matches by reference; a unit not among the first count entries makes the method return with
    // nothing changed.
    int index = 0;
    while ((this.units[index] != unit) && (index < this.count)) {
      ++index;
    }

    if ((index == this.count) || (this.units[index] == null))
    {
      return; }

    adjustSpecialCount(unit.type, this.side, -1);

    if (this.side == 1) {
      GameState.enemyUnitsLost += 1;
      if (GameState.scoringEnabled)
      {
        // unitScores is indexed from type 20, so scored enemy types must be 20 or more; each kill
        // adds ten times the entry to both scores.
        GameState.score += GameState.unitScores[(unit.type - 20)] * 10;
        GameState.killScore += GameState.unitScores[(unit.type - 20)] * 10;
      }
    }
    else
    {
      GameState.playerUnitsLost += 1;
    }
    unitCounts[this.side]--;
    switch (unit.type) {
      case 13:
      case 14:
      case 15:
      case 16:
        specialCounts[this.side]--;
        break;
    }

    this.slotUsed[this.units[index].slot] = false;
    // Types 13, 15, 16 and 22 to 24 get one effect plus optional vibration; other types get two
    // effects, the second given -200.
    switch (unit.type) {
      case 13:
      case 15:
      case 16:
      case 22:
      case 23:
      case 24:
        GameState.addEffect(0, unit.x, unit.y, GameState.animations, (byte)0);

        if (GameState.vibrationEnabled) {
          SoundManager.vibrate(700);
        }

        break;
      default:
        GameState.addEffect(0, unit.x, unit.y, GameState.animations, (byte)1);

        GameState.addEffect(-200, unit.x, unit.y, GameState.animations, (byte)2);
    }

    // Subtracts the unit's current health, whereas addUnit adds maxHealth to both totals.
    this.strength -= unit.health;

    // Shifting later units down keeps the array packed, which every count-bounded loop here relies
    // on.
    for (int i = index; i < this.count - 1; ++i) {
      this.units[i] = this.units[(i + 1)];
    }

    this.count = ((byte)(this.count - 1));
    this.units[(this.count)] = null;

    ScriptVM.memory[registerIndex] -= 1;
    // Clamped so the register never goes negative.
    if (ScriptVM.memory[registerIndex] < 0) {
      ScriptVM.memory[registerIndex] = 0;
    }
    if (this.count <= 0)
    {
      if (this.side == 0) {
        this.hasUnits = false;
        // Picks the first other player group with units and centers the camera on it; the group
        // count drop and the callback run even when none is found.
        for (int i = 0; i < GameState.groupCounts[0]; ++i) {
          if ((i == GameState.selectedGroup) || (!GameState.unitGroups[0][i].hasUnits)) continue;
          GameState.selectedGroup = i;
          GameState.centerCamera(GameState.unitGroups[0][GameState.selectedGroup].centerX, GameState.unitGroups[0][GameState.selectedGroup].centerY, true);

          break;
        }
        GameState.playerGroupCount -= 1;
        GameState.onPlayerGroupLost();
      } else {
        GameState.forgetTeam(this);
      }
    }

    Unit.changed = true;
    GameState.removeEntity(unit);
    GameState.log("!! !! SDKScript.regCX[" + this.registerIndex + "]: " + ScriptVM.memory[registerIndex]);
  }

  public byte[] encodeUnits(int mode)
  {
    // Mode 0 gives six bytes with unit i at index 4 - i, unused places 28 and a trailing 26, so
    // two units give 28, 28, 28, u1, u0, 26; mode 1 lists types in order and then 26; other modes
    // return null.
    byte[] array = null;
    switch (mode) {
      case 0:
        array = new byte[6];
        for (int i = 0; i < 5; ++i) {
          array[i] = 28;
        }
        for (int i = 0; i < this.count; ++i) {
          array[(array.length - 1 - i - 1)] = this.units[i].type;
        }
        array[5] = 26;
        break;
      case 1:
        array = new byte[this.count + 1];
        for (int i = 0; i < this.count; ++i) {
          array[i] = this.units[i].type;
        }
        array[this.count] = 26;
    }

    return array;
  }

  public void recenter()
  {
    if (this.count == 0)
      return;
    int maxX = -10000;
    int maxY = -10000;
    int minX = 10000;
    int minY = 10000;
    for (int i = 0; i < this.count; ++i) {
      if (this.units[i].x > maxX)
        maxX = this.units[i].x;
      if (this.units[i].y > maxY)
        maxY = this.units[i].y;
      if (this.units[i].x < minX)
        minX = this.units[i].x;
      if (this.units[i].y < minY)
        minY = this.units[i].y;
    }
    // Integer midpoint of the bounding box, so x from 10 to 31 gives 20; an empty group keeps its
    // old center.
    this.centerX = ((maxX - minX) / 2 + minX);
    this.centerY = ((maxY - minY) / 2 + minY);
  }
  /**
   * Mirrors counts of types 10, 13 and 15 into script cells 14, 15 and 16 for side 0 only; any
   * other type or side is a no-op.
   */
  public static void adjustSpecialCount(int unitType, int laneIndex, int delta) {
    if (laneIndex == 0)
      switch (unitType) {
        case 10:
          ScriptVM.memory[14] += delta;
          break;
        case 13:
          ScriptVM.memory[15] += delta;
          break;
        case 15:
          ScriptVM.memory[16] += delta;
      }
  }
}
