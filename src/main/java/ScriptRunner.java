/**
 * Carries out the routine calls that the script VM queues on ScriptVM.stack, changing GameState,
 * Building, Viewport and UnitGroup state. executeRoutines walks the queued records and hands each
 * routine id to a static helper; the team helpers share findTeam to locate a group by alliance and
 * team id. startCinematic sets the two cinematic flags, and endCinematic reads cinematicSkipped to
 * decide whether to wipe script memory and restart the level. Routine 52 re-enters executeRoutines
 * in a loop until a nested run executes routine 53, which clears serialRunning. Skirmish waves are
 * built by nextSkirmishWave, which feeds its own parameter arrays through addUnits, one unit per
 * call.
 */
public class ScriptRunner {

    // Cinematic playback state
    static boolean cinematicActive;
    /**
     * Set by startCinematic when its first parameter is 0; while set, endCinematic keeps script
     * memory and the level as they are.
     */
    static boolean cinematicSkipped;
    /**
     * Set by routine 52 and cleared only by routine 53 in this class, so the loop in case 52 runs
     * until a nested run reaches routine 53.
     */
    public static boolean serialRunning = false;

    // ---- Team / Unit management ----

    // Looks up a team by alliance and team id; null when it does not exist.
    public static UnitGroup findTeam(short alliance, short teamId) {
        // The alliance value indexes unitGroups directly, so it must be a valid row; a null row
        // means the alliance has no teams yet.
        UnitGroup[] groups = GameState.unitGroups[alliance];
        if (groups == null) {
            return null;
        }
        int count = GameState.groupCounts[alliance];
        // Only the first groupCounts[alliance] entries are live; with duplicate ids, the earliest
        // registered team wins.
        for (int i = 0; i < count; i++) {
            if (groups[i].groupId == teamId) {
                return groups[i];
            }
        }
        return null;
    }

    /**
     * Parameter words: [0] alliance, [1] team id, [2] and [6] go to the UnitGroup constructor, [3]
     * unit type, and [4]..[5] the inclusive range for the number of units to spawn. A team is
     * created and registered on first use. A team holds at most five units; any extra units are
     * passed to replaceUnit at slots 0, 1 and so on. With attack set, the group is marked ready.
     */
    public static void addUnits(short[] params, boolean attack) {
        // Arrays shorter than seven words are logged and ignored, because [4], [5] and [6] are
        // read below.
        if (params == null || params.length < 7) {
            GameState.log(new StringBuffer().append("bad ROUTINE_ADD_UNIT call ").append(params).toString());
            return;
        }
        UnitGroup g = findTeam(params[0], params[1]);
        int count;
        if (g == null) {
            g = new UnitGroup(params[0], params[1], params[2], params[6]);
            // Alliance 0 may hold at most two teams, matching the two entries listed by
            // buildStatusMessage; a third alliance-0 team is dropped before anything is spawned.
            if (params[0] == 0) {
                if (GameState.groupCounts[0] == 2) {
                    return;
                } else {
                    GameState.playerGroupCount++;
                }
            }
            GameState.unitGroups[params[0]][GameState.groupCounts[params[0]]++] = g;
        }
        // The random value is made non-negative, then reduced into min..max. Example: [4]=2, [5]=4
        // gives r % 3 + 2, so 2, 3 or 4 units.
        int r = GameState.random.nextInt();
        int spawnCount;
        if (r < 0) {
            r = -r;
        }
        spawnCount = r % (params[5] - params[4] + 1) + params[4];
        count = spawnCount;
        int waitCount = 0;
        // Example: the team has 3 units and 4 are rolled, so count becomes 2 new units and
        // waitCount becomes 2, which replace the units in slots 0 and 1.
        if (spawnCount + g.count > 5) {
            count = 5 - g.count;
            waitCount = spawnCount - count;
        }
        int i = 0;
        while (i < count) {
            g.addUnit(new Unit(g, (byte) params[3]));
            i++;
        }
        i = 0;
        while (i < waitCount) {
            g.replaceUnit(new Unit(g, (byte) params[3]), i);
            i++;
        }
        if (attack) {
            g.ready = true;
        }
        // For side 0, pendingUnits drops by the full rolled number, because count plus waitCount
        // always equals spawnCount.
        if (g.side == 0) {
            GameState.pendingUnits -= count;
            GameState.pendingUnits -= waitCount;
        }
    }

    /**
     * The building grid is five columns wide, and a slot is row * 5 + column. Example: column 2,
     * row 3 gives slot 17. With a column and row of 0 or more, the occupied slot there (type 0 or
     * more) gets params[4] as both health and maximum. With params[1] at 0 or more, every building
     * of that type gets the same value. Both updates can apply in one call.
     */
    public static void setBuildingLife(short[] params) {
        int slot;
        if (params[3] > -1 && params[2] > -1) {
            slot = params[3] * 5 + params[2];
            if (GameState.buildings[slot].type >= 0) {
                GameState.buildings[slot].health = params[4];
                GameState.buildings[slot].maxHealth = params[4];
            }
        }
        if (params[1] >= 0) {
            int i = 0;
            while (i < GameState.buildings.length) {
                if (GameState.buildings[i].type == params[1]) {
                    GameState.buildings[i].health = params[4];
                    GameState.buildings[i].maxHealth = params[4];
                }
                i++;
            }
        }
    }

    /**
     * Parameter words: [0] is passed first to the Building constructor, [1] is the type, [2] the
     * column and [3] the row. Only four-word calls change the grid, but applyPowerState runs after
     * every call.
     */
    public static void addBuilding(short[] params) {
        if (params.length == 4) {
            // Type -1 clears the cell by putting the shared EMPTY_SLOT there.
            if (params[1] == -1) {
                int slot = params[3] * 5 + params[2];
                GameState.buildings[slot] = Building.EMPTY_SLOT;
            } else {
                // If the cell is taken and the type is not 0, the building moves to a random cell:
                // columns and rows are drawn from 0..4 until one holds a type below 0. Type 0
                // always overwrites the given cell.
                if (GameState.buildings[params[2] + params[3] * 5].type != -1 && params[1] != 0) {
                    int ox = params[2];
                    int oy = params[3];
                    while (GameState.buildings[ox + oy * 5].type >= 0) {
                        ox = Math.abs(GameState.random.nextInt()) % 5;
                        oy = Math.abs(GameState.random.nextInt()) % 5;
                    }
                    int slot = oy * 5 + ox;
                    GameState.buildings[slot] = new Building((byte) params[1], params[0], (byte) ox, (byte) oy, false);
                } else {
                    int slot = params[3] * 5 + params[2];
                    GameState.buildings[slot] = new Building((byte) params[1], params[0], (byte) params[2], (byte) params[3], false);
                }
            }
            // A type-0 building also records its cell as homeCol and homeRow.
            if (params[1] == 0) {
                GameState.homeCol = params[2];
                GameState.homeRow = params[3];
            }
        }
        Building.applyPowerState();
    }

    /**
     * Snaps the hotspot down to a multiple of 16, the tile size loadLevel divides by. Example: 53
     * becomes 48.
     */
    public static void setBasePosition(short idx) {
        short wx = Viewport.hotspots[idx][0];
        short wy = Viewport.hotspots[idx][1];
        GameState.baseX = wx - wx % 16;
        GameState.baseY = wy - wy % 16;
    }

    /**
     * params[2] is a hotspot index. The team stores it as its target, and each current unit is
     * given a path to it.
     */
    static void orderMoveTeam(short[] params) {
        UnitGroup g = findTeam(params[0], params[1]);
        if (g == null) {
            GameState.log(new StringBuffer().append("!!!ERROR script_moveTeam: no such team id:").append(params[1]).toString());
            return;
        }
        short px = Viewport.hotspots[params[2]][0];
        short py = Viewport.hotspots[params[2]][1];
        g.targetX = px;
        g.targetY = py;
        int i = 0;
        while (i < g.count) {
            g.units[i].pathTo(px, py);
            i++;
        }
    }

    // ---- Cinematic ----

    public static void startCinematic(short[] params) {
        // With exactly two words, a first word of 0 switches straight to the level screen (3 for
        // skirmish, 2 otherwise) and marks the cinematic as skipped, and a second word of 1 clears
        // cinematicActive again. Any other shape only sets the flag. The steps from setState on
        // run in every case.
        cinematicActive = true;
        if (params != null && params.length == 2) {
            if (params[0] == 0) {
                GameState.changeScreen(GameState.isSkirmish ? 3 : 2);
                cinematicSkipped = true;
            }
            if (params[1] == 1) {
                cinematicActive = false;
            }
        }
        GameState.setState(6);
        GameState.cameraMode = 0;
        GameState.selectedTeam = null;
        GameState.nextState = 1;
        Building.pendingCount = 0;
        Building.pendingTotal = 0;
        SoundManager.playSound(41);
    }

    public static void endCinematic() {
        GameState.selectedTeam = null;
        // When the cinematic was not skipped, all script memory is zeroed before the level is
        // reset. This has to come before the writes to slots 17 and 23 below, or they would be
        // wiped.
        if (!cinematicSkipped) {
            for (int i = 0; i < ScriptVM.memory.length; i++) {
                ScriptVM.memory[i] = 0;
            }
            GameState.resetLevel();
            GameState.changeScreen(GameState.isSkirmish ? 3 : 2);
            if (GameState.isSkirmish) {
                // Slot 17 is the objective flag that routine 14 also sets and that
                // buildStatusMessage tests.
                ScriptVM.memory[17] = 1;
                GameState.setupLevel();
                GameState.log(new StringBuffer().append("LEVEL1 + current_level:").append(27 + GameState.levelIndex).toString());
                GameState.startLevel();
                // Hotspots 0 to 2 are left out, as in nextSkirmishWave, which spawns only from
                // index 3 upward.
                for (int i = 3; i < Viewport.hotspotCount; i++) {
                    Viewport.pushRandomValue(i);
                }
                // levelStartMs is the base that routine 5 uses to measure skirmish play time for
                // the time bonus.
                GameState.levelStartMs = GameState.levelStartTime;
            }
        }
        // Slot 23 always receives the current level number, narrowed to a byte, whether or not the
        // cinematic was skipped.
        if (GameState.isSkirmish) {
            ScriptVM.memory[23] = (byte) GameState.skirmishLevel;
        } else {
            ScriptVM.memory[23] = (byte) GameState.levelIndex;
        }
        Building.recalculateTotals();
        Building.applyPowerState();
        GameState.nextState = -1;
    }

    public static void followGroup(short[] params) {
        // When no team matches, findTeam returns null, so the camera stops following a group.
        GameState.selectedTeam = findTeam(params[0], params[1]);
    }

    public static void stopFollowGroup(short[] params) {
        GameState.selectedTeam = null;
    }

    // ---- Team removal ----

    static void removeTeam(short[] params) {
        UnitGroup g = findTeam(params[0], params[1]);
        if (g == null) {
            GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(params[0]).append(" id: ").append(params[1]).toString());
            return;
        }
        int i = 0;
        while (i < g.count) {
            UnitGroup.adjustSpecialCount(g.units[i].type, g.side, -1);
            i++;
        }
        ScriptVM.memory[g.registerIndex] -= g.count;
        GameState.forgetTeam(g);
    }

    // ---- Messages / dialogs ----

    private static Text buildStatusMessage(boolean cinematic) {
        Text msg = Text.fromString("", 1);
        int i;
        if (!cinematic) {
            if (ScriptVM.memory[17] == 0) {
                msg = msg.plus(TextRenderer.loadText(144, GameState.textBuffer)).plusText("|");
            }
            if (Building.pendingCount < Building.pendingTotal) {
                msg = msg.plus(TextRenderer.loadText(306, GameState.textBuffer));
            }
            msg = msg.plusText("||");
        } else {
            msg = msg.plus(TextRenderer.loadText(93, GameState.textBuffer)).plusText("||");
        }
        msg = msg.plus(TextRenderer.loadText(94, GameState.textBuffer)).plusText("|");
        i = 0;
        while (i < 2) {
            // Only the two alliance-0 teams are listed. An empty team is counted off once: only
            // while its hasUnits flag is still set, which this clears as UnitGroup.removeUnit does.
            if (GameState.unitGroups[0][i] != null) {
                if (GameState.unitGroups[0][i].count > 0) {
                    msg = msg.plus(TextRenderer.loadText(83 + i, GameState.textBuffer))
                            .plusText(new StringBuffer().append(" ").append(GameState.unitGroups[0][i].count).append("|").toString());
                } else if (GameState.unitGroups[0][i].hasUnits) {
                    GameState.unitGroups[0][i].hasUnits = false;
                    GameState.playerGroupCount--;
                }
            }
            i++;
        }
        return msg;
    }

    public static void showMessage(short[] params) {
        // prevScreen is stored as returnScreen before any branch runs, including the default
        // branch.
        GameState.returnScreen = GameState.prevScreen;
        System.out.println(new StringBuffer().append("param[0] ").append(params[0]).toString());
        // Ids 54, 10002, 10003 and 10004 are special dialogs; any other id is a text index shown
        // in a scroller under state 3. Ids 10002 and 10003 also read params[1].
        switch (params[0]) {
            case 54:
                GameState.openDialog(54, 4);
                return;
            case 10002: {
                // A params[1] above 0 selects the cinematic wording of the status text.
                Text msg = TextRenderer.loadText(73, null).plus(buildStatusMessage(params[1] > 0));
                System.out.println(new StringBuffer().append("stringToPut :").append(msg).toString());
                GameState.showDialog(msg, 0);
                return;
            }
            case 10003:
                // Building confirmation for the planned type in the selected slot: text 73 +
                // params[1], then text 91 with the name (text 61 + type) substituted, then text
                // 92, the cost and text 150. The dialog opens in mode 6.
                GameState.showDialog(TextRenderer.loadText(73 + params[1], null)
                        .plusText(new StringBuffer().append("||").append(TextRenderer.loadText(91, GameState.textBuffer)).toString())
                        .substituteOne(TextRenderer.loadText(61 + GameState.buildPlan[GameState.selectedSlot], GameState.textBuffer).toString())
                        .plusText(new StringBuffer().append("||")
                                .append(TextRenderer.loadText(92, GameState.textBuffer)).append(" ")
                                .append(GameState.costOf(GameState.buildPlan[GameState.selectedSlot]))
                                .append(" ").append(TextRenderer.loadText(150, GameState.textBuffer)).toString()), 6);
                System.out.println("CONFIRM_BUILDING");
                return;
            case 10004:
                // Same layout for a second group of types, offset by 10 from text 104 and 95.
                // Example: type 12 uses texts 106 and 97. The dialog opens in mode 7.
                GameState.showDialog(TextRenderer.loadText(104 + GameState.buildPlan[GameState.selectedSlot] - 10, null)
                        .plusText(new StringBuffer().append("||").append(TextRenderer.loadText(91, GameState.textBuffer)).toString())
                        .substituteOne(TextRenderer.loadText(95 + GameState.buildPlan[GameState.selectedSlot] - 10, GameState.textBuffer).toString())
                        .plusText(new StringBuffer().append("||").append(TextRenderer.loadText(92, GameState.textBuffer))
                                .append(" ").append(GameState.costOf(GameState.buildPlan[GameState.selectedSlot]))
                                .append(" ").append(TextRenderer.loadText(150, GameState.textBuffer)).toString()), 7);
                return;
            default:
                Text generic = TextRenderer.loadText(params[0], null);
                GameState.messageScroller = new TextScroller(params[0], GameState.textStyle, generic,
                        GameState.textStyle, GameState.messageRect[2], GameState.messageRect[3]);
                GameState.setState(3);
                return;
        }
    }

    // ---- UI flow ----

    public static void activateBuildMode() {
        // Clears queued routines and resets units before recalculating building totals, so the
        // power state is applied to fresh totals. It then enters state 1, puts the build cursor at
        // 0, stops the current sound, sets the loop count to -1 and plays sound 42.
        GameState.buildModeActive = false;
        GameState.clearRoutines();
        GameState.resetUnits();
        Building.recalculateTotals();
        Building.applyPowerState();
        GameState.setState(1);
        GameState.placeBuildCursor(0);
        SoundManager.stopCurrent();
        SoundManager.setLoopCount(-1);
        SoundManager.playSound(42);
    }

    public static void finishLevel() {
        SoundManager.stopCurrent();
        // The campaign ends at level 12 and skirmish at level 10. Example: in a campaign at level
        // 11, the index becomes 12 and the bonus is paid, but 12 equals the limit, so no level is
        // prepared or shown.
        int maxLevel = 12;
        if (GameState.isSkirmish) {
            maxLevel = 10;
        }
        // At the limit, no index step and no bonus happen; the summary reset and overlay 36 below
        // still run.
        if (GameState.levelIndex < maxLevel) {
            GameState.levelIndex++;
            int bonus = GameState.computeBonus();
            GameState.score += bonus;
            GameState.money += bonus;
            // Below the limit, the new index is saved as skirmishLevel or campaignLevel, and the
            // next level is prepared before its screen is shown.
            if (GameState.levelIndex != maxLevel) {
                if (GameState.isSkirmish) {
                    GameState.skirmishLevel = GameState.levelIndex;
                } else {
                    GameState.campaignLevel = GameState.levelIndex;
                }
                GameState.prepareLevel();
                GameState.showScreen(GameState.isSkirmish ? 3 : 2);
            }
        }
        GameState.summaryPage = 1;
        GameState.blockedMask = 0;
        GameState.availableMask = 0;
        GameState.setOverlay(36);
    }

    // ---- Feature gating ----

    public static void blockBuildings(short[] params) {
        // Each parameter is a bit index. Example: [1, 3] gives mask 10. No parameters clear the
        // mask. Java uses only the low five bits of a shift count, so index 33 sets bit 1.
        GameState.blockedMask = 0;
        int i = 0;
        while (i < params.length) {
            GameState.blockedMask |= 1 << params[i];
            i++;
        }
    }

    public static void setAvailableBuildings(short[] params) {
        // Built the same way as blockedMask. Example: [0, 2] gives mask 5.
        GameState.availableMask = 0;
        int i = 0;
        while (i < params.length) {
            GameState.availableMask |= 1 << params[i];
            i++;
        }
    }

    public static void highlight(short[] params) {
        GameState.highlightY = params[1];
        GameState.highlightX = params[0];
    }

    /**
     * params[2] is the path id, and a nonzero params[3] makes the path loop. Each current unit of
     * the team starts that path.
     */
    public static void setTeamPath(short[] params) {
        UnitGroup g = findTeam(params[0], params[1]);
        boolean pathLoop = params[3] != 0;
        if (g == null) {
            GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(params[0]).append(" id: ").append(params[1]).toString());
            return;
        }
        int i = 0;
        while (i < g.count) {
            g.units[i].startPath(params[2], pathLoop);
            i++;
        }
    }

    public static void startTimer(short[] params) {
        GameState.timerActive = true;
        GameState.timerElapsed = 0L;
        // Minutes and seconds become milliseconds, plus 500. Example: 2 and 30 give 150 * 1000 +
        // 500 = 150500.
        GameState.timerLimit = (params[0] * 60 + params[1]) * 1000 + 500;
    }

    public static void blockSell(short[] params) {
        GameState.sellBlockA = params[0];
        GameState.sellBlockB = params[1];
    }

    public static void requireBuildings(short[] params) {
        // The first word is a slot; the remaining words are bit indexes. Example: [4, 2, 5] gives
        // slot 4 and mask 36.
        GameState.requiredSlot = params[0];
        GameState.requiredMask = 0;
        int i = 1;
        while (i < params.length) {
            GameState.requiredMask |= 1 << params[i];
            i++;
        }
    }

    public static void resetState() {
        int i = 0;
        // 25 cells make the full five-by-five building grid, and each becomes the shared empty
        // slot.
        while (i < 25) {
            GameState.buildings[i] = Building.EMPTY_SLOT;
            i++;
        }
        ScriptVM.memory[1] = 0;
        Building.firstStrikeCount = 0;
        Building.secondStrikeCount = 0;
        GameState.savedMoney = 0;
        GameState.cursorHomeDue = 1;
        GameState.summaryPage = 1;
    }

    public static void highlightCell(short[] params) {
        GameState.cellY = params[1];
        GameState.cellX = params[0];
    }

    public static void showCoolMessages(short[] params) {
        // Parameters come in pairs of message type and text id; a trailing odd word is dropped by
        // the integer division. Example: five words give two messages. Each text gets a 240 by 28
        // scroller, then state 7 starts at message 0.
        GameState.coolMsgCount = params.length / 2;
        int i = 0;
        int idx = 0;
        while (i < GameState.coolMsgCount) {
            GameState.coolMsgTypes[i] = params[idx];
            GameState.coolMsgs[i] = new TextScroller(TextRenderer.loadText(params[idx + 1], null),
                    GameState.textStyle, 240, 28);
            i++;
            idx += 2;
        }
        GameState.setState(7);
        GameState.coolMsgIndex = 0;
    }

    // =====================================================================
    //  executeRoutines  —  runs the routine calls queued on the script stack
    // =====================================================================

    public static void executeRoutines() {
        // Runs every queued routine in stack order, so each routine sees the changes made by
        // earlier ones. The cursor always starts at 0, including in nested runs started by routine
        // 52.
        int cursor = 0;
        while (cursor < ScriptVM.stackTop) {
            // Each queued call is laid out as 123, parameter count, routine id, then that many
            // parameter words; the cursor steps over the whole record here.
            int opcode = ScriptVM.stack[cursor];
            switch (opcode) {
                case 123:
                    cursor++;
                    // The count and id words are narrowed to bytes before use.
                    byte numParams = (byte) ScriptVM.stack[cursor++];
                    byte routineId = (byte) ScriptVM.stack[cursor++];
                    short[] params = new short[numParams];
                    int i = 0;
                    while (i < numParams) {
                        params[i] = ScriptVM.stack[cursor++];
                        i++;
                    }
                    // dispatch
                    switch (routineId) {
                        case 2:
                            GameState.log("COOL_MESSAGE");
                            showMessage(params);
                            break;
                        case 3:
                            GameState.log("ACTIVATE_BUILD_MODE");
                            activateBuildMode();
                            break;
                        case 5:
                            GameState.log("ROUTINE_LEVEL_FINISHED");
                            // Skirmish time bonus: the limit and bonus tables hold unsigned bytes
                            // in units of ten. The first limit of at least the elapsed seconds
                            // picks its bonus. Example: 95 s with limits 9 and 12 skips 90 s,
                            // matches 120 s, and pays timeBonuses[1] * 10. This is paid before
                            // finishLevel adds its own bonus.
                            if (GameState.isSkirmish) {
                                GameState.elapsedMs = System.currentTimeMillis() - GameState.levelStartMs;
                                long elapsedSec = GameState.elapsedMs / 1000;
                                int bonus = 0;
                                i = 0;
                                while (i < GameState.timeCount) {
                                    if ((GameState.timeLimits[i] & 255) * 10 >= elapsedSec) {
                                        bonus = (GameState.timeBonuses[i] & 255) * 10;
                                        break;
                                    }
                                    i++;
                                }
                                GameState.money += bonus;
                                GameState.score += bonus;
                            }
                            finishLevel();
                            break;
                        case 6:
                            GameState.log("GAME_OVER");
                            GameState.setOverlay(6);
                            break;
                        case 13:
                            GameState.log("ROUTINE_CREATE_DIRECTIONAL_ATTACK");
                            addUnits(params, true);
                            break;
                        case 14:
                            GameState.log("ROUTINE_OBJECTIVE_COMPLETED");
                            ScriptVM.memory[17] = 1;
                            break;
                        case 15:
                            GameState.log("ROUTINE_GIVE_MONEY");
                            GameState.lastReward = params[0];
                            // A second word of 1 zeroes money before the reward is added.
                            if (params[1] == 1) {
                                GameState.money = 0;
                            }
                            // In skirmish, any nonzero amount is replaced by a difficulty reward
                            // of 1500, 1200 or 800. With any other difficulty value, money is left
                            // as it is and lastReward keeps params[0]. An amount of 0 adds
                            // nothing.
                            if (GameState.isSkirmish) {
                                if (params[0] != 0) {
                                    switch (GameState.difficulty) {
                                        case 0:
                                            GameState.money += 1500;
                                            GameState.lastReward = 1500;
                                            break;
                                        case 1:
                                            GameState.money += 1200;
                                            GameState.lastReward = 1200;
                                            break;
                                        case 2:
                                            GameState.money += 800;
                                            GameState.lastReward = 800;
                                            break;
                                    }
                                } else {
                                    GameState.money += params[0];
                                    GameState.lastReward = params[0];
                                }
                            } else {
                                GameState.money += params[0];
                                GameState.lastReward = params[0];
                            }
                            break;
                        case 16:
                            GameState.log("ROUTINE_PLAY_STRING_ANIMATION");
                            // Memory slot 18 is set to 1 at the same time as the flying text
                            // starts.
                            ScriptVM.memory[18] = 1;
                            startFlyingText(params[0]);
                            break;
                        case 20:
                            GameState.log("ROUTINE_ADD_UNIT");
                            addUnits(params, false);
                            break;
                        case 21:
                            GameState.log("MOVE_CAMERA");
                            GameState.selectedTeam = null;
                            // No words: centre on the player position. Two words: a team id above
                            // 100 centres on that team's centre, and otherwise on the building
                            // home. Any other count: params[0] is a hotspot index.
                            if (params == null || params.length == 0) {
                                GameState.centerCamera(Viewport.playerX, Viewport.playerY, false);
                            } else if (params.length == 2) {
                                if (params[1] > 100) {
                                    UnitGroup fg = findTeam(params[0], params[1]);
                                    GameState.centerCamera(fg.centerX, fg.centerY, true);
                                } else {
                                    GameState.centerCamera(Building.homeX, Building.homeY, true);
                                }
                            } else {
                                GameState.centerCamera(Viewport.hotspots[params[0]][0], Viewport.hotspots[params[0]][1], true);
                            }
                            break;
                        case 22:
                            GameState.log("ROUTINE_ADD_BUILDING");
                            addBuilding(params);
                            break;
                        case 25:
                            GameState.log("ROUTINE_SET_BASE_POSITION");
                            setBasePosition(params[0]);
                            break;
                        case 29:
                            i = 0;
                            // Each word is a hotspot index passed to pushRandomValue.
                            while (i < params.length) {
                                Viewport.pushRandomValue(params[i]);
                                i++;
                            }
                            break;
                        case 31:
                            GameState.log(new StringBuffer().append("ROUTINE_SET_LOAD_FLAG ").append(params[0]).toString());
                            switch (params[0]) {
                                case 1:
                                    GameState.reload();
                                    break;
                                case 2:
                                    // computeBonus runs while savedMoney reads 0, and savedMoney
                                    // is restored afterwards. Money is zeroed at the end, so only
                                    // score keeps the bonus.
                                    int savedMoney = GameState.savedMoney;
                                    GameState.savedMoney = 0;
                                    int bonus = GameState.computeBonus();
                                    GameState.score += bonus;
                                    GameState.money += bonus;
                                    GameState.savedMoney = savedMoney;
                                    Building.firstStrikeCount = 0;
                                    Building.secondStrikeCount = 0;
                                    GameState.savedMoney = 0;
                                    GameState.refreshMap();
                                    GameState.money = 0;
                                    break;
                            }
                            break;
                        case 33:
                            GameState.log("ROUTINE_BLOCK_BUILDINGS: ");
                            blockBuildings(params);
                            break;
                        case 34:
                            GameState.log("ROUTINE_AVAILABLE_BUILDINGS: ");
                            setAvailableBuildings(params);
                            break;
                        case 35:
                            GameState.log("ROUTINE_CINEMATIC_START");
                            startCinematic(params);
                            break;
                        case 36:
                            GameState.log("ROUTINE_CINEMATIC_FOLLOW_GROUP");
                            followGroup(params);
                            break;
                        case 37:
                            GameState.log("ROUTINE_CINEMATIC_END");
                            endCinematic();
                            break;
                        case 38:
                            GameState.log("ROUTINE_REMOVE_TEAM");
                            removeTeam(params);
                            break;
                        case 39:
                            GameState.log("ROUTINE_ORDER_MOVE_TEAM");
                            orderMoveTeam(params);
                            break;
                        case 40:
                            GameState.log(new StringBuffer().append("ROUTINE_HIGHLIGHT: ").append(params[0]).toString());
                            highlight(params);
                            break;
                        case 42:
                            GameState.log("ROUTINE_SET_BUILDING_LIFE");
                            setBuildingLife(params);
                            break;
                        case 43:
                            GameState.log("ROUTINE_SKIP_UNIT_LIST: ");
                            GameState.skipUnitList = true;
                            break;
                        case 44:
                            GameState.log(new StringBuffer().append("ROUTINE_GIVE_SPECIAL_STRIKE: ").append(params[0]).append(" ").append(params[1]).toString());
                            // Only ids 17 and 18 are known; params[1] is added to the matching
                            // strike count, and other ids do nothing.
                            switch (params[0]) {
                                case 17:
                                    Building.firstStrikeCount += params[1];
                                    break;
                                case 18:
                                    Building.secondStrikeCount += params[1];
                                    break;
                            }
                            break;
                        case 45:
                            GameState.log("ROUTINE_SET_PATH: ");
                            setTeamPath(params);
                            break;
                        case 46:
                            GameState.log(new StringBuffer().append("ROUTINE_START_TIMER: ").append(params[0]).append(" ").append(params[1]).toString());
                            startTimer(params);
                            break;
                        case 47:
                            GameState.log("ROUTINE_MUST_HAVE_BUILDINGS: ");
                            requireBuildings(params);
                            break;
                        case 48:
                            GameState.clearRoutines();
                            break;
                        case 49:
                            GameState.log(new StringBuffer().append("ROUTINE_BLOCK_SELL: ").append(params[0]).append(" ").append(params[1]).toString());
                            blockSell(params);
                            break;
                        case 50:
                            resetState();
                            break;
                        case 51:
                            GameState.log(new StringBuffer().append("ROUTINE_HIGHLIGHT_CELL: ").append(params[0]).toString());
                            highlightCell(params);
                            break;
                        case 52:
                            // keeps running the script until ROUTINE_STOP_EXECUTE_SERIAL clears the flag
                            serialRunning = true;
                            // Each pass runs the script, and when runAll returns true it runs the
                            // newly queued routines in a nested call. The loop ends only after
                            // such a nested call executes routine 53.
                            while (serialRunning) {
                                if (ScriptVM.runAll()) {
                                    executeRoutines();
                                }
                            }
                            break;
                        case 53:
                            serialRunning = false;
                            GameState.log("ROUTINE_STOP_EXECUTE_SERIAL");
                            break;
                        case 54:
                            GameState.log("ROUTINE_CINEMATIC_COOL_MSG");
                            showCoolMessages(params);
                            break;
                        case 56:
                            GameState.log("ROUTINE_SET_LIFE_FOR_TEAM");
                            setTeamLife(params);
                            break;
                        case 57:
                            GameState.log("ROUTINE_STOP_CINEMATIC_FOLLOW_GROUP");
                            stopFollowGroup(params);
                            break;
                        case 58:
                            GameState.log("ROUTINE_RESTORE_BUILDINGS_HITPOINTS");
                            restoreHitpoints(params);
                            break;
                        case 59:
                            GameState.log("ROUTINE_SKIRMISH_NEXT_WAVE");
                            nextSkirmishWave();
                            break;
                        case 60:
                            GameState.log("ROUTINE_LOAD_LEVEL");
                            GameState.levelToLoad = (byte) params[0];
                            GameState.setOverlay(37);
                            break;
                        case 61:
                            // Memory slot 38 is cleared only when money covers params[0] * 10.
                            // Example: 40 needs at least 400.
                            if (GameState.money >= params[0] * 10) {
                                ScriptVM.memory[38] = 0;
                            }
                            break;
                    }
                    // The cursor already stands on the next record.
                    continue;
            }
            // Words that do not start a record are skipped one at a time.
            cursor++;
        }
    }

    // =====================================================================
    //  Miscellaneous helpers
    // =====================================================================

    static void setTeamLife(short[] params) {
        UnitGroup g = findTeam(params[0], params[1]);
        int i = 0;
        while (i < g.count) {
            g.units[i].maxHealth = params[2];
            g.units[i].health = params[2];
            i++;
        }
    }

    /**
     * Each occupied building gets its buildPrice as maximum health, and pct percent of that as
     * health. Multiplying before dividing keeps integer precision. Example: price 400 and pct 75
     * give 300.
     */
    static void restoreHitpoints(short[] params) {
        short pct = params[0];
        int i = 0;
        while (i < GameState.buildings.length) {
            if (GameState.buildings[i].type >= 0) {
                GameState.buildings[i].maxHealth = Building.buildPrice[GameState.buildings[i].type];
                GameState.buildings[i].health = GameState.buildings[i].maxHealth * pct / 100;
            }
            i++;
        }
    }

    /**
     * Looks at table[1] to table[5] and returns the first i whose entry is nonzero and at least
     * value. Example: table[1..5] = 2, 0, 4, 6, 6 and value 3 skip 2 and the zero entry, then
     * return 2. It returns -1 when nothing matches.
     */
    public static int findIndex(int value, byte[] table) {
        int i = 0;
        while (i < 5) {
            if (table[i + 1] != 0) {
                if (value <= table[i + 1]) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    public static void nextSkirmishWave() {
        // Memory slot 20 selects the wave row. Word 0 of the row is the number of units to spawn,
        // and words 6 and up are the remaining counts per unit kind, which are used up here.
        byte wave = ScriptVM.memory[20];
        int totalSpawn = GameState.waveTable[wave][0];
        short[] unitParams = new short[7];
        unitParams[0] = 1;
        unitParams[2] = 2;
        while (totalSpawn != 0) {
            // Batch size runs from waveMin up to waveMax - 1, because the modulo excludes waveMax.
            // Example: waveMin 2 and waveMax 5 give 2 to 4. The last batch is cut to whatever is
            // left.
            int batchSize = GameState.waveMin + Math.abs(ScriptVM.random.nextInt()) % (GameState.waveMax - GameState.waveMin);
            if (batchSize > totalSpawn) {
                batchSize = totalSpawn;
            }
            // Each batch becomes its own alliance-1 team, with id waveIndex. The first addUnits
            // call creates the team, and later calls add to it, so batches above five go through
            // replaceUnit.
            unitParams[1] = (short) GameState.waveIndex;
            // Chooses a spawn point from index 3 upward, which needs hotspotCount above 3.
            unitParams[6] = (byte) (Math.abs(ScriptVM.random.nextInt()) % (Viewport.hotspotCount - 3) + 3);
            totalSpawn -= batchSize;
            while (batchSize > 0) {
                // Rolls 1 to 6 against the thresholds in the wave row, and rolls again until the
                // chosen kind still has units left.
                int unitKind = findIndex(Math.abs(ScriptVM.random.nextInt()) % 6 + 1, GameState.waveTable[wave]);
                while (GameState.waveTable[wave][6 + unitKind] <= 0) {
                    unitKind = findIndex(Math.abs(ScriptVM.random.nextInt()) % 6 + 1, GameState.waveTable[wave]);
                }
                // The unit type is the kind plus 20. A range of exactly 1 makes addUnits spawn one
                // unit per call.
                unitParams[3] = (byte) (unitKind + 20);
                unitParams[4] = 1;
                unitParams[5] = 1;
                GameState.waveTable[wave][6 + unitKind]--;
                batchSize--;
                addUnits(unitParams, true);
            }
            GameState.waveIndex++;
        }
    }

    static void clearLevelData() {
        // modulesLoaded goes false before the level references are dropped and garbage collection
        // is requested.
        Viewport.modulesLoaded = false;
        Viewport.tileIndexMap = null;
        Viewport.hotspots = null;
        Viewport.sprites = null;
        Viewport.frameCounts = null;
        Viewport.frameOffsetsX = null;
        Viewport.frameOffsetsY = null;
        Viewport.tileSheet = null;
        System.gc();
    }

    static void loadLevel(byte lvl) {
        clearLevelData();
        Viewport.levelId = lvl;
        Viewport.loadLevel();
        // The subtraction binds before the shift, so this is half the margin beyond a 240 by 320
        // screen. Example: a 480-pixel-wide map gives 120.
        Viewport.offsetX = Viewport.mapPixelWidth - 240 >> 1;
        Viewport.offsetY = Viewport.mapPixelHeight - 320 >> 1;
        Viewport.scrollX = 0;
        Viewport.scrollY = 0;
        Viewport.setViewport(0, 28, 240, 272);
        Viewport.playerX = Viewport.mapPixelWidth >> 1;
        Viewport.playerY = Viewport.mapPixelHeight >> 1;
        // Grid size in 16-pixel tiles. The viewport is 240 by 272, starting 28 pixels down.
        // modulesLoaded is set true only after everything else is in place.
        MapGrid.mapWidth = Viewport.mapPixelWidth / 16;
        MapGrid.mapHeight = Viewport.mapPixelHeight / 16;
        Viewport.setLevelViewport(0, 28, 240, 272, Viewport.mapPixelWidth, Viewport.mapPixelHeight);
        Viewport.resetBufferAt(0, 0);
        Viewport.modulesLoaded = true;
    }

    // =====================================================================
    //  String-animation intro
    // =====================================================================

    static void startFlyingText(int textIndex) {
        GameState.textBlock = TextRenderer.loadText(textIndex, null);
        TextRenderer.setGraphics(GameState.graphics);
        // Centres the text horizontally on a 240-pixel width. Example: width 100 gives 70.
        GameState.msgX = 240 - TextRenderer.textWidth(GameState.textBlock) >> 1;
        GameState.msgY = 160;
        // Java's remainder keeps the sign, so side is -1, 0 or 1. Nonzero: start 240 pixels left
        // or right of msgX, at a height from 0 to 159. Zero: start at a column from 0 to 239 and
        // at or above the top edge, up to 160 pixels.
        int side = GameState.random.nextInt() % 2;
        if (side != 0) {
            GameState.flyStartX = GameState.msgX + 240 * side;
            GameState.flyStartY = Math.abs(GameState.random.nextInt() % 160);
        } else {
            GameState.flyStartX = Math.abs(GameState.random.nextInt() % 240);
            GameState.flyStartY = -Math.abs(GameState.random.nextInt() % 320 >> 1);
        }
        GameState.textFlying = true;
        // The flight lasts 1000 ms, with its elapsed time restarted at 0.
        GameState.flyTimeMs = 1000;
        GameState.flyElapsed = 0;
    }

}
