/*
 * Runs a fixed pool of 30 projectiles and their blasts. spawn claims a free slot, aims it from the
 * shooter's fire point at the target's current spot and works out a velocity in pixels per second.
 * updateAll, given the game clock, moves each live effect by elapsed time, deals damage on arrival
 * and frees the slot; renderAll draws whatever is live. The state field links these steps: 0 free,
 * 1 in flight, 2 arrived, 3 showing a blast. initPool must run before any other call, because the
 * static methods index the array directly.
 */
import javax.microedition.lcdui.Graphics;

class Effect
{
  /**
   * Fixed slots that are reused from flight to flight; state 0 marks one as free.
   */
  private static Effect[] effects;
  private int type;
  private int state;
  /**
   * Flight start time; on arrival it is reset to the hit time so that blast frames count from
   * arrival.
   */
  private long startTime;
  private int startX;
  private int startY;
  private int x;
  private int y;
  /**
   * Height of a type 2 lob above its ground path, drawn as power/5 pixels; the flight ends once it
   * is 0 or below at the start of an update.
   */
  private int power;
  private int targetX;
  private int targetY;
  /**
   * Velocity in pixels per second on each axis, with a combined length of about travel.
   */
  private int stepX;
  private int stepY;
  private int sway;
  private int swayStep;
  /**
   * Speed in pixels per second, set by type.
   */
  private int travel;
  /**
   * Pixels short of the target at which a straight flight counts as arrived; it is also the length
   * of the drawn streak.
   */
  private int margin;
  private int damage;
  /**
   * Distance to cover before arrival: the target distance less margin.
   */
  private int hitDistance;
  /**
   * Counts updates while in flight; after arrival it is the blast frame index, 200 ms per frame.
   */
  private int frame;
  private PlacedUnit target;
  /**
   * Last eight positions for types 2 and 3, oldest at index 0; only the first trailCount entries
   * are valid.
   */
  private int[] trailX;
  private int[] trailY;
  private int[] trailPower;
  private int trailCount;

  public static void initPool()
  {
    // Any effect that was live before this call is discarded.
    effects = new Effect[30];
    for (int i = 0; i < 30; i++)
    {
      effects[i] = new Effect();
      effects[i].state = 0;
    }
  }

  static void renderAll(Graphics g)
  {
    for (int i = 0; i < 30; i++)
    {
      Effect localEffect = effects[i];
      if (localEffect.state != 0)
        localEffect.render(g);
    }
  }

  static void updateAll(long now)
  {
    // Flights and blasts measure time as now minus their own startTime, so every call must pass
    // the same clock that was given to spawn.
    for (int i = 0; i < 30; i++)
    {
      Effect localEffect = effects[i];
      if (localEffect.state != 0)
        localEffect.updateState(now);
    }
  }

  public static void spawn(int type, int damage, long startTime, PlacedUnit shooter, PlacedUnit hitTarget)
  {
    // Spawns with no damage bonus.
    spawn(type, damage, startTime, shooter, hitTarget, 0);
  }

  /**
   * Takes the first free slot; if all 30 are busy, nothing is spawned. Type 1 damages only its
   * target; types 2 and 3 leave trails and hit an area on arrival, and type 2 also arcs upward.
   * damageAddP is a percent bonus rounded down: damage 20 with 30 gives 20 + 600/100 = 26.
   */
  public static void spawn(int type, int damage, long startTime, PlacedUnit shooter, PlacedUnit hitTarget,int damageAddP){
    for (int i = 0; i < 30; i++)
    {
      if(effects[i].state == 0){
        effects[i].state = 1;
        effects[i].target = hitTarget;
        effects[i].type = type;
        effects[i].damage = damage;
        switch (type)
        {
          case 1:
            {
              // 208*3/4 is 156 pixels per second, and the shot stops 20 pixels short.
              effects[i].travel = (208 *3/4);
              effects[i].margin = 20;
              break;
            }
          case 2:
            {
              effects[i].travel = (48);
              effects[i].margin = 3;
              break;}
          case 3:{
              effects[i].travel = (64);
              effects[i].margin = 5;
              break;}
        }
        effects[i].damage += effects[i].damage * damageAddP/100;//damage bonus
        effects[i].frame = 0;
        effects[i].startTime = startTime;
        // The trail arrays are allocated again on each spawn, so a reused slot starts with an
        // empty trail.
        if ((effects[i].type == 2) || (effects[i].type == 3))
        {
          effects[i].trailX = new int[8];
          effects[i].trailY = new int[8];
          effects[i].trailPower = new int[8];
          effects[i].trailCount = 0;
        }
        // Aims at where the target is now; if the target moves later, the effect does not follow
        // it.
        effects[i].startX = shooter.getFireX();
        effects[i].startY = shooter.getFireY();

        effects[i].x = effects[i].startX;
        effects[i].y = effects[i].startY;

        effects[i].targetX = hitTarget.getX();
        effects[i].targetY = hitTarget.getY();

        int dx = effects[i].targetX - effects[i].startX;
        int dy = effects[i].targetY - effects[i].startY;
        int distance = MathUtil.approxDistance(dx, dy);
        // A target at the fire point counts as reached at once: the slot goes straight to state 2,
        // and the next update deals the hit.
        if ((dx == 0) && (dy == 0))
        {
          effects[i].state = 2;
          return;
        }
        // Straight vertical or horizontal flights put the full travel on one axis, with no
        // rounding through distance.
        if (effects[i].targetX == effects[i].startX)
        {
          effects[i].stepX = 0;
          int tmpsign = 1;
          if (effects[i].targetY < effects[i].startY)
            tmpsign = -1;
          effects[i].stepY = effects[i].travel * tmpsign;
        }
        else if (effects[i].targetY == effects[i].startY)
        {
          effects[i].stepY = 0;
          int tmpsign = 1;
          if (effects[i].targetX < effects[i].startX)
            tmpsign = -1;
          effects[i].stepX = effects[i].travel * tmpsign;
        }
        else
        {
          // Scales travel by dx/distance and dy/distance: with travel 48, dx 30, dy 40 and a
          // distance of 50, the step is 28, 38.
          effects[i].stepX = (effects[i].travel * dx / distance);
          effects[i].stepY = (effects[i].travel * dy / distance);
        }
        // Only the lob gets arc parameters; for the other types, power is set to 0 on each update.
        if (effects[i].type == 2)
        {
          effects[i].power = 1;
          effects[i].sway = 40;
          effects[i].swayStep = -7;
        }

        // Zero or negative for close targets, in which case the first update already arrives; type
        // 2 ignores it and lands when power falls to 0.
        effects[i].hitDistance = (distance - effects[i].margin);
        break;
      }
    }
  }

  /**
   * Moves an effect by wall-clock time rather than by update count, so its speed holds when
   * updates slow down.
   */
  private void updateState(long now)
  {
    switch (this.state)
    {
    case 1:
      // Milliseconds since spawn.
      int timeGone = (int)(now - this.startTime);
      int offset;
      if (this.type != 2)
      {
        // Distance flown so far: with travel 156 and hitDistance 80, arrival comes at 513 ms, the
        // first time 156*513/1000 reaches 80.
        int dist = timeGone * this.travel / 1000;
        if (dist >= this.hitDistance)
        {
          // Arrival restarts the clock for the blast and sets frame to 0, which the arrival branch
          // checks so damage is dealt once.
          this.state = 2;
          this.frame = 0;
          this.startTime = now;
          return;
        }
      }
      if ((this.type == 2) && (this.power <= 0))
      {
        this.state = 2;
        this.frame = 0;
        this.startTime = now;
        return;
      }
      // The position is recomputed from the start point each time instead of stepped, so rounding
      // error does not build up.
      this.x = (this.startX + this.stepX * timeGone / 1000);
      this.y = (this.startY + this.stepY * timeGone / 1000);
      if ((this.type == 2) && (this.power > 0))
      {
        // Power goes up and then down: it rises by sway per 100 ms, a rise that swayStep changes
        // every 100 ms. It is taken from the whole flight time, so the arc, drawn as a lift of
        // power/5 pixels, does not depend on the update rate; sway 40, swayStep -7 land at 1143 ms.
        this.power = 1 + this.sway * timeGone / 100 + this.swayStep * timeGone * timeGone / 20000;
      }
      else {
        this.power = 0;
      }
      if ((this.type == 2) || (this.type == 3))
      {
        // When all eight slots are full, everything shifts down one place to drop the oldest entry
        // before the new one is appended.
        if (this.trailCount >= this.trailX.length)
        {
          for (offset = 0; offset < this.trailCount - 1; offset++)
          {
            this.trailX[offset] = this.trailX[(offset + 1)];
            this.trailY[offset] = this.trailY[(offset + 1)];
            this.trailPower[offset] = this.trailPower[(offset + 1)];
          }
          this.trailCount -= 1;
        }
        this.trailX[this.trailCount] = this.x;
        this.trailY[this.trailCount] = this.y;
        this.trailPower[this.trailCount] = this.power;
        this.trailCount += 1;
      }
      this.frame += 1;
      return;
    case 2:
      switch (this.type)
      {
      // A shot damages only its own target; the tail below then frees the slot in the same update.
      case 1:
        if (this.frame == 0)
          this.target.damage(this.damage);
        break;
      // Splash types hit every unit in range and then move to state 3, so damage is dealt once
      // while the blast plays.
      case 2:
        if (this.frame == 0)
          hitTargets(16, this.targetX, this.targetY);
        this.state = 3;
        break;
      case 3:
        if (this.frame == 0)
          hitTargets(32, this.targetX, this.targetY);
        this.state = 3;
        break;
      }
      break;
    case 3:
      break;
    default:
      return;
    }
    // A shot returns to the pool after its hit update; a blast once its 7 frames of 200 ms are shown.
    if (this.type == 1)
    {
      this.state = 0;
    }
    else
    {
      // The blast frame comes from time since arrival: 1400 ms gives frame 7 and frees the slot.
      this.frame = ((int)(now - this.startTime) / 200);
      if (this.frame >= 7)
      {
        this.state = 0;
      }
    }
  }

    //hit all targets within a certain radius of the centre of the explosion
    private void hitTargets(int radius, int x, int y) {
        // Splash falls on the target's own side: team 0 means its unit groups plus every non-null
        // building, team 1 means only its unit groups, and any other team takes no damage. The
        // target itself is damaged only if it is still within radius of the aim point.
        int j, k;

        if (target.team == 0) {
            for (j = 0; j < GameState.groupCounts[0]; j++) {
                UnitGroup unitGrp = GameState.unitGroups[0][j];
                for (k = 0; k < unitGrp.count; k++) {
                    hitTarget(unitGrp.units[k], radius, x, y);
                }
            }

            for(j=0; j<GameState.buildings.length; j++){
                Building  building = GameState.buildings[j];
              if(building!=null)
                    hitTarget(building, radius, x, y);
            }
        } else if (target.team == 1) {
            for (j = 0; j < GameState.groupCounts[1]; j++) {
                UnitGroup unitGrp = GameState.unitGroups[1][j];
                for (k = 0; k < unitGrp.count; k++) {
                    hitTarget(unitGrp.units[k], radius, x, y);
                }
            }
        }
    }

  /**
   * The radius is inclusive: a unit at exactly radius pixels by approxDistance is damaged.
   * Buildings are passed in here as PlacedUnit.
   */
  void hitTarget(PlacedUnit unit, int radius, int x, int y) {
    int distance = MathUtil.approxDistance(unit.x - x, unit.y - y);
    if (distance <= radius)
      unit.damage(this.damage);
  }

  private void render(Graphics g)
  {
    // World-to-screen offset; it is added to every world coordinate before drawing.
    int sprOffsX = Viewport.offsetX + Viewport.viewportX - Viewport.scrollX;
    int sprOffsY = Viewport.offsetY + Viewport.viewportY - Viewport.scrollY;
    switch (this.state)
    {
    case 1:
      MathUtil.lookupDirection(-(this.startX - this.targetX), -(this.startY - this.targetY), (byte)0);

      // A vector of about margin pixels along the flight: for a shot flying right at 156, offX =
      // 20*156/156 = 20.
      int offX = this.margin * this.stepX / this.travel;
      int offY = this.margin * this.stepY / this.travel;

      switch (this.type)
      {
      case 2:
      case 3:
        int toplen = 50;
        // Draws the newest entry first. numberPts = 5*i/trailCount gives the newest of eight
        // entries 4 specks and the oldest none, and toplen drops by 5 per entry, so crosses shrink
        // toward the tail: 50*4/100 gives a half-size of 2.
        for (int i = this.trailCount - 1; i >= 0; i--)
        {
          int clr = 192;

          int numberPts = 5 * i / this.trailCount;
          for (int j = 0; j < numberPts; j++)
          {
            // Grey between 192 and 255; nextInt() % 6 jitters each speck by -5 to 5 pixels,
            // because nextInt can be negative.
            int colour = clr + (GameState.random.nextInt() & 0x3F);
            g.setColor(colour, colour, colour);
            int len = toplen * numberPts / 100;
            int x = this.trailX[i] + sprOffsX + GameState.random.nextInt() % 6;
            // Each trail point is lifted by the power stored with it, following the lob's arc.
            int y = this.trailY[i] + sprOffsY - this.trailPower[i] / 5 + (GameState.random.nextInt() % 6);
            g.drawLine(x - len, y - len, x + len, y + len);
            g.drawLine(x - len, y + len, x + len, y - len);
          }

          if (toplen > 0)
            toplen -= 5;
        }
      }

      g.setColor(16777215);
      switch (this.type)
      {
      case 1:
        // A shot is drawn as a streak margin pixels long, ahead of its position.
        g.drawLine(this.x + sprOffsX, this.y + sprOffsY, this.x + offX + sprOffsX, this.y + offY + sprOffsY);

        break;
      case 2:
        g.setColor(3381555);
        // The lob is a 2-pixel disc raised by power/5.
        g.fillArc(this.x + sprOffsX - 1, this.y + sprOffsY - 1 - this.power / 5, 2, 2, 0, 360);
        break;
      case 3:
        g.fillRect(this.x - 2 + sprOffsX, this.y - 2 + sprOffsY, 4, 4);
        // A streak from one offset behind to two offsets ahead, three times margin long: 15 pixels
        // for margin 5.
        g.drawLine(this.x - offX + sprOffsX, this.y - offY + sprOffsY, this.x + 2 * offX + sprOffsX, this.y + 2 * offY + sprOffsY);

        break;
      }
      break;
    case 2:
    case 3:
      // Shots have no blast; splash types show frames 0 to 6 at the aim point.
      if (this.type == 1)
        return;
      if (this.frame >= 7)
        return;
      GameState.animations.drawFrame(this.frame, g, this.targetX + sprOffsX, this.targetY + sprOffsY);
    }
  }
}
