/*
 * Runs one unit of a squad: it walks a MapGrid cell route one pixel at a time, shoots at enemy
 * units or buildings in range, levels up, retreats to a safe point when morale is low, and draws
 * its sprites and health bar. tick is the per-frame entry; for team 1 it also calls update, which
 * picks the next goal when the unit is idle, either a scripted route waypoint or a building from
 * GameState. pathTo turns a pixel goal into a stored cell route. state is 0 idle, 1 walking or
 * chasing, 2 walking to a safe point, and 3 resting there.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends PlacedUnit {
    public static int instanceCount;
    static boolean changed;

    /**
     * Rest countdown in dt units: set to 3000 on reaching a safe point and lowered by update while
     * state is 3.
     */
    int delay = 0;
    int kills;

    int level = 0;
    int hits = 0;
    public int id = 0;

    public int baseMorale = 100;
    public boolean attackRequested = false;
    public static boolean autoAttackEnabled = false;

    public int morale=0;

    public boolean walkingToSafe = false;
    /**
     * 0 until update has run the retreat check, then 1; in phase 1 a finished rest also heals the
     * unit.
     */
    public int phase = 0;

    /**
     * range holds the square of reach, so a target is in range when dx * dx + dy * dy is no more
     * than it: 65 gives 4225.
     */
    public int reach = 65;
    public int range = 4225;

    UnitGroup squad;

    public int health;

    public int maxHealth;

    /**
     * In-cell pixel offset from 0 to 15, set in placeAt and added to each cell corner on the
     * route.
     */
    private int offsetX;
    private int offsetY;

    public int slot;

    /**
     * Cell route running from the start cell to the goal. pathIndex is the cell last reached, and
     * a pathLength of 0 means there is no route.
     */
    byte[] pathX;
    byte[] pathY;
    int pathLength;
    int pathIndex;
    /**
     * moveAccum collects dt while the unit has somewhere to go, and it moves one pixel each time
     * the total passes moveSpeed, so a smaller moveSpeed moves faster.
     */
    int moveSpeed;
    int moveAccum;

    /**
     * Set to 20 when the unit retreats and lowered on every tick; update multiplies moveSpeed back
     * by 3 when it reaches 0.
     */
    private int restTimer;

    /**
     * True while the unit is firing or chasing; a busy unit keeps its facing while walking and is
     * not sent to a building.
     */
    boolean busy;
    private int attackCooldown;
    private int state;

    public byte type;

    AnimationData bodySprite;
    AnimationData turretSprite;

    Animation bodyAnim;
    /**
     * facing runs from 0 to 7 and doubles as the standing animation id. turnToward plays animation
     * 8, where frameIndex >> 1 gives the direction shown.
     */
    byte facing;
    byte bodyFacing;

    Animation turretAnim;
    byte turretFacing;
    byte turretDir;

    int lastX;
    int lastY;

    /**
     * Used by type 22: when its route ends with a target set, chasing drives it straight at that
     * building.
     */
    Building target = null;
    boolean chasing;

    short attackPower;
    short defense;

    int pathId;
    int pathStep;
    boolean pathLoop;

    Unit(UnitGroup group, byte type) {
        this.restTimer = -1;
        this.id = instanceCount++;
        GameState.log("type: " + type);
        this.type = type;
        this.pathId = -1;
        this.pathStep = -1;
        this.pathLoop = false;
        this.bodyFacing = 0;
        this.turretFacing = 0;
        // Fills the per-type fields. bodySprite is read on the next line, and reach is squared
        // into range only after this call.
        GameState.applyUnitType(this);
        this.bodyAnim = new Animation(this.bodySprite);
        this.facing = 4;
        this.bodyAnim.play((byte) 4, (byte) 0, (byte) 1);
        if (this.turretSprite != null) {
            this.turretAnim = new Animation(this.turretSprite);
            this.turretDir = 4;
            this.turretAnim.play((byte) 4, (byte) 0, (byte) 1);
        }
        this.squad = group;
        this.team = this.squad.side;
        this.state = 0;
        this.busy = false;
        this.walkingToSafe = false;
        this.level = 0;
        this.hits = 0;
        this.range = this.reach * this.reach;
        this.dirty = true;
        this.phase = 0;
    }

    void placeAt(int slot) {
        this.slot = slot;
        this.lastX = this.x = (this.squad.centerX + UnitGroup.SLOT_OFFSETS[slot][0]);
        this.lastY = this.y = (this.squad.centerY + UnitGroup.SLOT_OFFSETS[slot][1]);
        // % keeps the sign, so the value is wrapped twice: a slot offset of -10 gives -2 and then
        // 14.
        this.offsetX = (UnitGroup.SLOT_OFFSETS[slot][0] + 8) % 16;
        this.offsetX = (this.offsetX + 16) % 16;
        this.offsetY = (UnitGroup.SLOT_OFFSETS[slot][1] + 8) % 16;
        this.offsetY = (this.offsetY + 16) % 16;
        this.pathLength = 0;
        this.state = 0;
        this.dirty = true;
    }

    /**
     * Starts the turn animation at the frame for the current facing and picks which way round the
     * ring of eight to step; facing itself is updated later in tick. Facing 1 toward 3 gives diff
     * -2 and step 1, facing 1 toward 7 gives diff -6 and step -1, and a diff of exactly 4 or -4
     * keeps step 1.
     */
    void turnToward(byte targetDir) {
        int diff = this.facing - targetDir;
        int sign = (diff < 0) ? -1 : 1;
        int step = 1;

        if (diff > -4 && sign == -1)
            step = 1;

        if (diff < -4 && sign == -1)
            step = -1;

        if (diff < 4 && sign == 1) {
            step = -1;
        }
        if (diff > 4 && sign == 1) {
            step = 1;
        }
        this.bodyAnim.play((byte) 8, (byte) (this.facing << 1), (byte) step);
    }

    void draw(Graphics graphics) {
        // World to screen: position plus the viewport origin minus the scroll.
        int screenX = this.x + Viewport.viewportX - Viewport.scrollX;
        int screenY = this.y + Viewport.viewportY - Viewport.scrollY;
        this.bodySprite.setImage(this.bodyFacing);
        this.bodyAnim.draw(graphics, screenX, screenY);
        if (this.turretAnim != null) {
            this.turretAnim.sheet.setImage(this.turretFacing);
            this.turretAnim.draw(graphics, screenX, screenY);
        }
        TextRenderer.setClipRect(graphics, Viewport.viewportX, Viewport.viewportY, Viewport.viewportWidth,
                Viewport.viewportHeight - 2);
        // The bar shows only for a damaged unit and is 15 pixels wide at full health, so 30 of 60
        // health fills 7; the outline colour depends on the squad's side.
        if (this.health < this.maxHealth) {
            graphics.setColor(65280);
            graphics.fillRect(screenX - 7, screenY - 10, 15 * this.health / this.maxHealth, 2);
            if (this.squad.side == 0) {
                graphics.setColor(255);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawRect(screenX - 7, screenY - 10, 15, 2);
        }
        // There is no break after case 2, so level 2 draws its two extra marks and then falls
        // through to the single level 1 mark.
        switch (this.level) {
            case 2:
                graphics.setColor(16742195);
                graphics.drawLine(screenX + 10, screenY - 10 + 2, screenX + 10 + 3, screenY - 10 + 2 + 3);
                graphics.drawLine(screenX + 10 + 3, screenY - 10 + 2 + 3, screenX + 10 + 6, screenY - 10 + 2);
                graphics.setColor(16776960);
                graphics.drawLine(screenX + 10, screenY - 10 + 3, screenX + 10 + 3, screenY - 10 + 3 + 3);
                graphics.drawLine(screenX + 10 + 3, screenY - 10 + 3 + 3, screenX + 10 + 6, screenY - 10 + 3);
            case 1:
                graphics.setColor(16776960);
                graphics.drawLine(screenX + 10, screenY - 10, screenX + 10 + 3, screenY - 10 + 3);
                graphics.drawLine(screenX + 10 + 3, screenY - 10 + 3, screenX + 10 + 6, screenY - 10);
                break;
        }
    }

    /**
     * Types 21, 22 and 23 search for buildings in a fixed order and try the next search when one
     * returns -1; any other type searches once with -1. A hit packs x in the high 16 bits and y in
     * the low 16, the pixel point pathTo takes.
     */
    void moveToBuilding() {
        int packed = -1;
        switch (this.type) {
            case 21:
                packed = GameState.findBuilding(this.x, this.y, 1, true, this);
                break;
            case 22:
                packed = GameState.findBuilding(this.x, this.y, 7, false, this);
                if (packed == -1) {
                    packed = GameState.findBuilding(this.x, this.y, 9, false, this);
                }
                if (packed == -1) {
                    packed = GameState.findBuilding(this.x, this.y, 0, true, this);
                }
                break;
            case 23:
                packed = GameState.findBuilding(this.x, this.y, 2, false, this);
                if (packed == -1) {
                    packed = GameState.findBuilding(this.x, this.y, 5, true, this);
                }
                break;
            default:
                packed = GameState.findBuilding(this.x, this.y, -1, true, this);
                break;
        }
        if (packed != -1) {
            pathTo((short) (packed >> 16 & 0xFFFF), (short) (packed & 0xFFFF));
        } else {
            GameState.log("NO BUILDING FOUND");
        }
    }

    public void update(int dt) {
        // Looping stops once script memory cell 2 is below 5 or cell 0 is 0.
        if (this.pathLoop && (ScriptVM.memory[2] < 5 || ScriptVM.memory[0] == 0)) {
            this.pathLoop = false;
        }
        // tick lowers restTimer before calling here, so it reaches 0 twenty ticks after a retreat,
        // and the multiply undoes the division made then.
        if (this.restTimer == 0) {
            this.moveSpeed *= 3;
        }
        // While resting, nothing else runs until delay drops below 0. The unit is then reset to
        // idle, healed if in phase 1, and sent back to the squad target when the squad is not
        // ready.
        if (this.state == 3) {
            this.delay -= dt;
            if (this.delay >= 0) {
                return;
            }
            this.state = 0;
            this.busy = false;
            this.pathLength = 0;
            this.pathIndex = 0;
            morale=100;
            if (this.restTimer > 0) {
                this.moveSpeed *= 3;
            }
            if (this.phase == 1) {
                // Heals 20% of maxHealth, capped at the maximum: maxHealth 50 adds 10. Phase 1 is
                // set by the first damage, before the retreat check sends the unit here.
                this.health += this.maxHealth * 20 / 100;
                if (this.health > this.maxHealth) {
                    this.health = this.maxHealth;
                }
            }
            if (!this.squad.ready) {
                pathTo((short) this.squad.targetX, (short) this.squad.targetY);
            }
        }
        // Runs at most once per unit, after damage or when auto attack is on, because phase
        // becomes 1. Type 22 never retreats.
        if (this.phase == 0 && !this.walkingToSafe && (this.attackRequested || autoAttackEnabled) && this.type != 22) {
            this.phase++;
            this.morale = this.baseMorale;
            // load is the strength lost as a percentage of maxStrength, which must be non-zero.
            // strength 60 of 100 gives 40, so baseMorale 100 leaves 60, less 10 per lane 0
            // special. A result of 25 or less sends the unit to a safe point.
            int load = 100 - 100 * this.squad.strength / this.squad.maxStrength;
            this.morale -= load;
            this.morale -= UnitGroup.specialCounts[0] * 10;
            if (this.morale <= 25) {
                walkToSafePoint();
                this.walkingToSafe = true;
                GameState.log("UNIT_STATE_WALK_TOTHE_SAFEPOINT 2");
                // Dividing moveSpeed by 3 makes each pixel step come three times sooner during the
                // retreat.
                this.moveSpeed /= 3;
                this.restTimer = 20;
            }
            this.attackRequested = false;
        }
        // An idle unit follows its scripted route first; otherwise a member of a ready squad that
        // is not busy heads for a building.
        if (this.pathLength == 0) {
            if( this.pathId != -1)
            {
                this.followPath();
            } else if (this.squad.ready && !this.busy) {
                moveToBuilding();
            }
        }
    }

    /**
     * With moving false, only the death check and the restTimer countdown run.
     */
    void tick(long now, int dt, boolean moving) {
        if (this.health <= 0) {
            this.squad.removeUnit(this);
            return;
        }
        this.restTimer--;
        if (moving) {
            this.bodyAnim.update(dt);
            if (this.turretAnim != null) {
                this.turretAnim.update(dt);
            }
            if (this.team == 1) {
                this.update(dt);
            }
            // moveAccum grows only when there is a route or a chase, so it does not build up while
            // the unit stands still.
            if (this.pathLength != 0 || this.chasing) {
                this.moveAccum += dt;
            }
            int dx = 0;
            int dy = 0;
            this.lastX = this.x;
            this.lastY = this.y;
            // A chase steps one pixel on each axis toward the target, diagonally when both axes
            // differ, and arrives within an approximate distance of 16. A null target counts as
            // reached at once, and a dead one ends the chase.
            if (this.chasing) {
                int arrived = 0;
                if (this.target == null) {
                    arrived = 1;
                } else if (this.target.health <= 0) {
                    this.chasing = false;
                    this.busy = false;
                    this.target = null;
                } else if (this.moveAccum > this.moveSpeed) {
                    if (this.target.x > this.x) dx = 1;
                    else if (this.target.x < this.x) dx = -1;
                    if (this.target.y > this.y) dy = 1;
                    else if (this.target.y < this.y) dy = -1;
                    this.x += dx;
                    this.y += dy;
                    this.moveAccum = 0;
                    if (MathUtil.approxDistance(this.target.x - this.x, this.target.y - this.y) < 16) {
                        arrived = 1;
                    }
                }
                // On arrival the unit deals its own health as damage to every side 0 unit and
                // every building within 32, and then to itself. That leaves its health at 0, so
                // the next tick removes it.
                if (arrived != 0) {
                    for (int groupIndex = 0; groupIndex < GameState.groupCounts[0]; groupIndex++) {
                        UnitGroup group = GameState.unitGroups[0][groupIndex];
                        for (int unitIndex = 0; unitIndex < group.count; unitIndex++) {
                            Unit other = group.units[unitIndex];
                            if (MathUtil.approxDistance(other.x - this.x, other.y - this.y) <= 32) {
                                other.damage(this.health);
                            }
                        }
                    }
                    for (int buildingIndex = 0; buildingIndex < GameState.buildings.length; buildingIndex++) {
                        Building building = GameState.buildings[buildingIndex];
                        if (building != null && MathUtil.approxDistance(building.x - this.x, building.y - this.y) <= 32) {
                            building.damage(this.health);
                        }
                    }
                    damage(this.health);
                }
            } else if (this.pathIndex < this.pathLength - 1) {
                dx = this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex];
                dy = this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex];
                if (this.moveAccum > this.moveSpeed) {
                    this.x += dx;
                    this.y += dy;
                    this.moveAccum = 0;
                }
                // The pixel to reach is the next cell's corner plus this unit's offset: cell 5
                // with offset 14 gives 94. Once the unit passes it on the first matching axis, it
                // snaps there and pathIndex advances.
                int targetX = this.pathX[this.pathIndex + 1] * 16 + this.offsetX;
                int targetY = this.pathY[this.pathIndex + 1] * 16 + this.offsetY;
                if (dx > 0 && this.x > targetX) {
                    this.x = targetX;
                    this.pathIndex++;
                } else if (dx < 0 && this.x < targetX) {
                    this.x = targetX;
                    this.pathIndex++;
                } else if (dy < 0 && this.y < targetY) {
                    this.y = targetY;
                    this.pathIndex++;
                } else if (dy > 0 && this.y > targetY) {
                    this.y = targetY;
                    this.pathIndex++;
                }

            } else if (this.pathLength != 0) {
                // At the last cell the route is cleared. Type 22 with a target starts chasing; a
                // unit walking to a safe point rests 3000 in state 3 and returns before any
                // attack; any other unit becomes idle.
                this.pathLength = 0;
                if (this.type == 22 && this.target != null) {
                    this.chasing = true;
                    this.busy = true;
                    this.state = 1;
                } else {
                    if (this.state == 2) {
                        this.delay = 3000;
                        this.state = 3;
                        if (this.bodyAnim.animId != this.facing) {
                            this.bodyAnim.play(this.facing, (byte) 0, (byte) 1);
                        }
                        return;
                    }
                    this.state = 0;
                }
            }
            // Unit targets come first. A shot sets attackCooldown, which makes tryAttackBuilding
            // return at once, so the unit fires at most once per tick.
            attackEnemy(now);
            tryAttackBuilding(now);
            switch (this.state) {
                case 0:
                    // Idle: while a turn (animation 8) is playing, the standing animation starts
                    // only once its frame pair reaches facing.
                    if (this.bodyAnim.animId != 8) {
                        if (this.bodyAnim.animId != this.facing) {
                            this.bodyAnim.play(this.facing, (byte) 0, (byte) 1);
                        }
                        break;
                    }
                    if (this.bodyAnim.frameIndex >> 1 == this.facing) {
                        this.bodyAnim.play(this.facing, (byte) 0, (byte) 1);
                    }
                    break;
                case 1:
                case 2:
                    switch (this.type) {
                        // These types turn in steps: turnToward plays the turn, and once its frame
                        // pair shows the wanted direction, facing takes that value and the
                        // animation with that id plays.
                        case 13:
                        case 15:
                        case 16:
                        case 23:
                        case 24:
                            byte dir = MathUtil.lookupDirection(dx, dy, this.facing);
                            if (this.bodyAnim.animId != dir) {
                                if (this.bodyAnim.animId == 8) {
                                    byte currentDir = (byte) (this.bodyAnim.frameIndex >> 1);
                                    if (dir == currentDir) {
                                        this.facing = currentDir;
                                        this.bodyAnim.play(this.facing, (byte) 0, (byte) 1);
                                    }
                                    break;
                                }
                                turnToward(dir);
                            }
                            break;
                        default:
                            // Other types face the way they walk unless busy, which keeps the
                            // facing set toward a target, and play walking animation facing + 8.
                            if (!this.busy) {
                                this.facing = MathUtil.lookupDirection(dx, dy, this.facing);
                            }
                            if (this.bodyAnim.animId != this.facing + 8) {
                                this.bodyAnim.play((byte) (this.facing + 8), (byte) 0, (byte) 1);
                            }
                            break;
                    }
                    break;
            }
            // The cooldown can go below 0; attacks only test whether it is above 0.
            this.attackCooldown -= dt;
            if (this.lastX != this.x || this.lastY != this.y) {
                this.dirty = true;
            }
        }
    }

    /**
     * Raises level, to at most 2. bonusTable holds four percentages per level: the cooldown cut,
     * the bonus passed to Effect.spawn, the max health increase and the moveSpeed increase. With
     * 20 at index 10, a maxHealth of 100 becomes 120 at level 2, and health is refilled.
     */
    void upgrade() {
        if (this.level < 2) {
            this.level++;
            this.maxHealth += this.maxHealth * GameState.bonusTable[this.level * 4 + 2] / 100;
            this.moveSpeed += this.moveSpeed * GameState.bonusTable[this.level * 4 + 3] / 100;
            this.health = this.maxHealth;
        }
    }

    /**
     * The parameters are pixel coordinates, divided by 16 into cells. The squad
     * offset is applied first. If that lands on a solid spot, the point is pulled halfway toward
     * the unit, again and again, until its cell value is 1 or less.
     */
    void pathTo(short px, short py) {
        // The squad's slot offset moves this unit's goal away from the shared point.
        int destX = px + UnitGroup.SLOT_OFFSETS[this.slot][0];
        int destY = py + UnitGroup.SLOT_OFFSETS[this.slot][1];
        // On a solid spot the slot offset is dropped in favour of the in-cell offset, and halving
        // uses integer division: from 140 with the unit at 100, the point goes to 120, 110, 105,
        // 103, 102 and 101, then stops.
        if (Viewport.isSolidAt(destX, destY)) {
            px = (short) (px + this.offsetX);
            py = (short) (py + this.offsetY);
            while (MapGrid.grid[py / 16][px / 16] > 1) {
                int stepX = (this.x - px) / 2;
                int stepY = (this.y - py) / 2;
                if (stepX == 0 && stepY == 0) break;
                px = (short) (px + stepX);
                py = (short) (py + stepY);
            }
            destX = px;
            destY = py;
        }
        int curX = this.x / 16;
        int curY = this.y / 16;
        short cellX, cellY;
        // When the goal falls in the unit's own cell, px and py are used instead.
        if (destX / 16 == curX && destY / 16 == curY) {
            cellX = (short) (px / 16);
            cellY = (short) (py / 16);
        } else {
            cellX = (short) (destX / 16);
            cellY = (short) (destY / 16);
        }
        // A goal cell above 1 is refused, and the unit keeps its current route and state.
        if (MapGrid.grid[cellY][cellX] > 1) {
            return;
        }
        // MapGrid lists the end twice and the start last. Copying from index pathLength down to 1
        // reverses the list and drops index 0, so goal, goal, mid, start (4) becomes start, mid,
        // goal with pathLength 3.
        int pathLen = MapGrid.findPath(curX, curY, cellX, cellY);
        if (pathLen > 0) {
            if (this.pathX == null) {
                this.pathX = new byte[126];
            }
            if (this.pathY == null) {
                this.pathY = new byte[126];
            }
            this.pathLength = pathLen - 1;
            this.pathIndex = 0;
            for (int step = this.pathLength; step > 0; step--) {
                this.pathX[this.pathLength - step] = MapGrid.pathXs[step];
                this.pathY[this.pathLength - step] = MapGrid.pathYs[step];
            }
            this.state = 1;
        } else {
            GameState.log("Path is null! Why?");
        }
    }

    /**
     * Scans the opposite side's groups in order and fires at the first unit in range; sides other
     * than 0 and 1 have no enemies. Only one shot per call, and busy records whether one was
     * fired.
     */
    void attackEnemy(long now) {
        if (this.attackCooldown > 0) return;

        if (this.type == 22) return;

        UnitGroup[] groups;
        int groupCount;
        if (this.squad.side == 0) {
            groups = GameState.unitGroups[1];
            groupCount = GameState.groupCounts[1];
        } else if (this.squad.side == 1) {
            groups = GameState.unitGroups[0];
            groupCount = GameState.groupCounts[0];
        } else {
            return;
        }
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            Unit[] units = groups[groupIndex].units;
            byte unitCount = groups[groupIndex].count;
            for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                int dx = units[unitIndex].x - this.x;
                int dy = units[unitIndex].y - this.y;
                if (dx * dx + dy * dy <= this.range) {
                    // Types 13 and 24 do not turn, turret types aim the turret, and the rest turn
                    // the body.
                    switch (this.type) {
                        case 13:
                        case 24:
                            break;
                        case 15:
                        case 16:
                        case 23:
                            this.turretDir = MathUtil.lookupDirection(dx, dy, this.turretDir);
                            if (this.turretAnim.animId != this.turretDir) {
                                this.turretAnim.play(this.turretDir, (byte) 0, (byte) 1);
                            }
                            break;
                        default:
                            this.facing = MathUtil.lookupDirection(dx, dy, this.facing);
                            break;
                    }
                    int effectType, cooldown;
                    if (this.type == 11) {
                        cooldown = 1500;
                        effectType = 2;
                    } else if (this.type == 21) {
                        cooldown = 2000;
                        effectType = 3;
                    } else {
                        cooldown = 500;
                        effectType = 1;
                    }
                    // The level's percentage cuts the cooldown: 500 with 20 becomes 400.
                    cooldown -= cooldown * GameState.bonusTable[this.level * 4] / 100;
                    this.attackCooldown = cooldown;
                    byte bonus = GameState.bonusTable[this.level * 4 + 1];
                    // The damage sent is attackPower minus the target's defense, which can be zero
                    // or negative.
                    Effect.spawn(effectType, this.attackPower - units[unitIndex].defense, now, this, units[unitIndex], bonus);
                    // Side 0 counts shots against the next level's threshold. Side 1 counts them
                    // in kills, and type 24 retreats after six.
                    if (this.squad.side == 0 && this.level < 2) {
                        this.hits++;
                        if (this.hits > GameState.thresholds[this.level + 1]) {
                            upgrade();
                        }
                    } else if (this.squad.side == 1) {
                        this.kills++;
                        if (this.type == 24 && this.kills > 5) {
                            this.walkingToSafe = false;
                            walkToSafePoint();
                            this.kills = 0;
                        }
                    }
                    this.busy = true;
                    return;
                }
            }
        }
        this.busy = false;
    }

    private boolean tryAttack(Building building, long now) {
        int dx = building.x - this.x;
        int dy = building.y - this.y;
        if (dx * dx + dy * dy <= this.range) {
            switch (this.type) {
                case 13:
                case 24:
                    break;
                case 15:
                case 16:
                case 23:
                    this.turretDir = MathUtil.lookupDirection(dx, dy, this.turretDir);
                    if (this.turretAnim.animId != this.turretDir) {
                        this.turretAnim.play(this.turretDir, (byte) 0, (byte) 1);
                    }
                    break;
                default:
                    this.facing = MathUtil.lookupDirection(dx, dy, this.facing);
                    break;
            }
            int effectType;
            // This cooldown table differs from the one used against units: type 24 shares 1500
            // with type 11, and types 15 and 16 share 2000 with type 21. Defense is not
            // subtracted.
            switch (this.type) {
                case 11:
                case 24:
                    this.attackCooldown = 1500;
                    effectType = 2;
                    break;
                case 15:
                case 16:
                case 21:
                    this.attackCooldown = 2000;
                    effectType = 3;
                    break;
                default:
                    this.attackCooldown = 500;
                    effectType = 1;
                    break;
            }
            this.attackCooldown -= this.attackCooldown * GameState.bonusTable[this.level * 4] / 100;
            byte bonus = GameState.bonusTable[this.level * 4 + 1];
            Effect.spawn(effectType, this.attackPower, now, this, building, bonus);
            if (this.squad.side == 0 && this.level < 2) {
                this.hits++;
                if (this.hits > GameState.thresholds[this.level + 1]) {
                    upgrade();
                }
            } else if (this.squad.side == 1) {
                this.kills++;
                if (this.type == 24 && this.kills > 5) {
                    this.walkingToSafe = false;
                    walkToSafePoint();
                    this.kills = 0;
                }
            }
            this.busy = true;
            return true;
        }
        return false;
    }

    void tryAttackBuilding(long now) {
        // Side 0 units and type 22 never fire at buildings.
        if (this.attackCooldown > 0 || this.squad.side == 0 || this.type == 22) return;
        Building[] buildings = GameState.buildings;
        for (int buildingIndex = 0; buildingIndex < buildings.length; buildingIndex++) {
            // Entries with a negative type are skipped, and the first building in range is hit.
            if (buildings[buildingIndex].type >= 0 && tryAttack(buildings[buildingIndex], now)) {
                return;
            }
        }
        this.busy = false;
    }

    /**
     * Ignored once the unit has no squad. At least 1 point is taken. strength falls only by
     * health actually lost: 8 damage on 5 health lowers it by 5. attackRequested lets the next
     * update reconsider retreat.
     */
    public void damage(int amount) {
        if (this.squad == null) return;
        if (amount <= 0) amount = 1;
        this.health -= amount;
        this.squad.strength -= amount;
        if (this.health < 0) {
            this.squad.strength -= this.health;
            this.health = 0;
        }
        this.attackRequested = true;
    }

    public void walkToSafePoint() {
        int safeIndex = Viewport.pickRandomValue();
        // -1 means there is no hotspot to pick, and nothing changes.
        if (safeIndex == -1) return;
        pathTo(Viewport.hotspots[safeIndex][0], Viewport.hotspots[safeIndex][1]);
        GameState.log("id " + safeIndex);
        // Set after pathTo, which sets state 1 on success, so the arrival branch in tick sees 2
        // and starts the rest. It is set even when pathTo finds no route.
        this.state = 2;
        GameState.log("UNIT_STATE_WALK_TOTHE_SAFEPOINT 2");
    }

    /**
     * The sprite point 0 of the current body frame, added to the position; the last argument
     * selects x (0) or y (1).
     */
    public int getX() {
        return this.x + this.bodySprite.getFrameOffset(this.bodyAnim.animId, this.bodyAnim.frameIndex, 0, 0);
    }

    public int getY() {
        return this.y + this.bodySprite.getFrameOffset(this.bodyAnim.animId, this.bodyAnim.frameIndex, 0, 1);
    }

    /**
     * Turret units fire from the turret frame's point 0 and the others from body point 1.
     */
    public int getFireX() {
        if (this.turretSprite != null) {
            return this.x + this.turretSprite.getFrameOffset(this.turretAnim.animId, this.turretAnim.frameIndex, 0, 0);
        }
        return this.x + this.bodySprite.getFrameOffset(this.bodyAnim.animId, this.bodyAnim.frameIndex, 1, 0);
    }

    public int getFireY() {
        if (this.turretSprite != null) {
            return this.y + this.turretSprite.getFrameOffset(this.turretAnim.animId, this.turretAnim.frameIndex, 0, 1);
        }
        return this.y + this.bodySprite.getFrameOffset(this.bodyAnim.animId, this.bodyAnim.frameIndex, 1, 1);
    }

    /**
     * Steps through route pathId's waypoints in Viewport. pathStep starts at -1, so the first call
     * goes to waypoint 0. With 3 waypoints, steps 0 to 2 are walked; at step 3 a looping route
     * restarts at 0, and otherwise the route ends and the squad is marked ready. update calls this
     * only once the previous route is used up.
     */
    public void followPath() {
        this.pathStep++;

        if (this.pathStep > Viewport.frameCounts[this.pathId]) {
            this.squad.ready = true;
            this.pathId = -1;
            this.pathStep = -1;
            return;
        }
        if (this.pathStep == Viewport.frameCounts[this.pathId]) {
            if (this.pathLoop == false) {
                this.squad.ready = true;
                this.pathId = -1;
                this.pathStep = -1;
                return;
            }
            this.pathStep = 0;
        }

        pathTo(Viewport.frameOffsetsX[this.pathId][this.pathStep], Viewport.frameOffsetsY[this.pathId][this.pathStep]);
    }

    public void startPath(int pathId, boolean pathLoop) {
        this.pathId = pathId;
        this.pathStep = -1;
        this.pathLoop = pathLoop;

        // While ready is false, no squad member heads for a building, and clearing pathLength
        // makes the next update call followPath.
        this.squad.ready = false;

        this.pathLength = 0;
    }
}
