import javax.microedition.lcdui.Image;

/*
 * Battle screen: state changes of the battle and the supply helpers they use.
 */
public final class BattleGame {
    private int mapSeed;
    private Mover cursor;
    private TileMap camera;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private Unit units[];
    private Image highImage;
    private Image traitImage;
    private int originY;
    private int availableMask;
    private Unit[] allies;
    private int turnCount;
    private int frameTick2;
    private int hoverTimer;
    private int[] unitStats;
    private byte[] counters;
    private byte[] fireTimers;

    private int selectedRow;
    private int optionCount;
    private int scrollOffset;
    private byte menuChoice;
    private int[] markerValues;
    private boolean counterAttack;
    private byte[] itemCounts;
    private int clickState;
    private final int[] attackValues = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0,
            40, 0, 0};
    private final byte[] terrainRates = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80, 100, -126, 100, 80,
            80, 110, 70, -126, 120, 100, 110, 80, 120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};

    private boolean playerTurn;
    private int battleState;
    private byte[] scriptData;
    private int scriptPos;
    private AnimatedSprite[] formationsA;
    private AnimatedSprite[] decorations;
    private int[] costs;
    private int enemyCount;
    private int spawnCount;
    private int totalAttack;
    private int endTurnFlag;
    private int troopDivisor;
    private int playerCount;

    /** Unit count taken from enemyCount or playerCount when the turn changes. */
    private int activeCount;
    private int activeIndex;
    private int[] candidateUnits;
    private int candidateCount;
    private int state;
    private Mover activeCursor;
    private String message;
    private int checksum;
    private int recordCount;
    private int pendingCount;
    private int attackMode;
    private int animFrame;
    private int animStep;
    private int[] extraStats;

    private int achievementFlags;
    private int aggression;
    private int aiMode;
    private int frameTick;
    private byte[][] messageLines;
    private int helpPage;
    private int helpLines;
    private int moveTargetIndex;
    private int skillCount;

    /**
     * Enters the given battle state and prepares what that state needs.
     */
    public final void setState(int state) {
        animStep = 6;
        this.state = state;
        switch (this.state) {
        case 0:
            if (!playerTurn) {
                planEnemyTurn();
                setState(10);
            }
            activeCursor = cursor;
            break;
        case 1:
            clickState = 0;
            activeCursor = units[activeIndex];
            if (isOffScreen(activeCursor.getX() - camera.getViewX(), activeCursor.getY()
                    - camera.getViewY())) {
                camera.setViewCenter(activeCursor.getX(), activeCursor.getY());
            }
            units[activeIndex].setBounds(cursor.getX() / tileWidth, cursor.getY() / tileHeight,
                    tileWidth, tileWidth);
            break;
        // Action step. For the player it counts the reachable targets; for the
        // enemy AI it picks a skill or attack target, or stands by.
        case 2: {
            int cx = units[activeIndex].getX();
            int cy = units[activeIndex].getY();
            int px = cx / tileWidth;
            int py = cy / tileHeight;
            int cap = units[activeIndex].getAmmo();
            if (playerTurn) {
                cursor.setPosition2(cx, cy);
                if (isOffScreen(cx - camera.getViewX(), cy - camera.getViewY())) {
                    camera.setViewCenter(cx, cy);
                }
                if (cap == 0) {
                    moveTargetIndex = 0;
                    skillCount = -1;
                } else {
                    moveTargetIndex = countTargets(px, py, attackValues,
                            units[activeIndex].getKindIndex(), false);
                    skillCount = getMoveRange(units[activeIndex].getTypeId());
                }
            } else {
                if (cap > 0) {
                    int kindIdx = units[activeIndex].getKindIndex();
                    int myRank = units[activeIndex].getLevel();
                    int bestAtk = 9999;
                    int bestDmg = 9999;
                    int bestAtkHpIfDef = -1;
                    int defTarget = 0;
                    attackMode = 0;
                    int myType = units[activeIndex].getTypeId();
                    for (int j = 0; j < units.length; j++) {
                        if (units[j] == null || !units[j].isAlive() || units[j].isRouted())
                            continue;
                        int atkHp = units[j].getHp();
                        int maxHp = units[j].getMaxHp();
                        if (randomInt(0, 99) < 50) {
                            for (int i = 0; i < tileCodes[myType].length; i++) {
                                int ti = (tileCodes[myType][i] & 0xff) >>> 3;
                                if (units[activeIndex].getRank() <= (tileCodes[myType][i] & 7)
                                        ||
                                     units[activeIndex].getSkillPoints() < skillCosts[ti
                                        * 5 + 4]
                                        || (skillCosts[ti * 5] != 0) != (units[j]
                                        .getTeam() == playerTurn)
                                        || !canReach(px, py, units[j].getX() / tileWidth,
                                                units[j].getY() / tileHeight, spriteFlags, ti))
                                    continue;
                                if (ti == 4) {
                                    if (atkHp <= bestAtkHpIfDef) continue;
                                    bestAtkHpIfDef = atkHp;
                                    if (randomInt(0, 99) >= 50 || myRank <= 2) continue;
                                    candidateUnits[0] = j;
                                    attackMode = 2;
                                    costs = spriteFlags;
                                    selectedRow = i;
                                    continue;
                                }
                                if (ti == 10) continue;
                                if (atkHp > bestAtk) continue;
                                if (ti == 0) {
                                    if (!(atkHp < maxHp / 3)) continue;
                                    bestAtk = atkHp;
                                    candidateUnits[0] = j;
                                    attackMode = 2;
                                    costs = spriteFlags;
                                    selectedRow = i;
                                    continue;
                                }
                                int chance = (atkHp < bestAtk)
                                        ? 100
                                        : 30;
                                if (randomInt(0, 99) < chance) {
                                    candidateUnits[0] = j;
                                    bestAtk = atkHp;
                                    attackMode = 2;
                                    costs = spriteFlags;
                                    selectedRow = i;
                                }
                            }
                        }
                        if (units[j].getTeam() != playerTurn || attackMode == 2)
                            continue;
                        if (!canReach(px, py, units[j].getX() / tileWidth,
                                units[j].getY() / tileHeight, attackValues, kindIdx))
                            continue;
                        if (bestAtk == 9999) {
                            // First candidate found - take it.
                            candidateUnits[0] = j;
                            bestAtk = atkHp;
                            defTarget = j;
                        } else if (atkHp <= bestAtk) {
                            // New lowest HP: the old lowest becomes the second
                            // lowest, and the pick is 50/50 between the two.
                            bestDmg = bestAtk;
                            bestAtk = atkHp;
                            candidateUnits[0] = randomInt(0, 99) < 50
                                    ? j : defTarget;
                            defTarget = j;
                        } else if (atkHp <= bestDmg) {
                            // New second lowest HP: 50/50 against the lowest.
                            bestDmg = atkHp;
                            candidateUnits[0] = randomInt(0, 99) < 50
                                    ? j : defTarget;
                        } else {
                            continue;
                        }
                        attackMode = 1;
                        costs = attackValues;
                    }
                }
                if (attackMode == 0) {
                    setState(3);
                    candidateUnits[0] = activeIndex;
                    units[activeIndex].setAction(3);
                } else {
                    candidateCount = 1;
                    setState(8);
                    if (attackMode == 1) {
                        counterAttack = SpriteSheet.getAlignment(1, units[activeIndex].getFaction())
                                        == SpriteSheet.getAlignment(1, units[candidateUnits[0]].getFaction())
                                && (units[candidateUnits[0]].getAmmo() > 0);
                    } else {
                        counterAttack = false;
                    }
                    animFrame = 6;
                    units[activeIndex].setAction(2);
                }
            }
            activeCursor = cursor;
            break;
        }
        case 3:
            // Back to the map: drop the battle sprites and reload the map images.
            formationsA = null;
            decorations = null;
            SpriteSheet.unloadExtraImages();
            camera.loadTileImages();
            AnimatedSprite.ensureImages();
            cursor.setAction(9);
            if (playerTurn) {
                animFrame = 0;
            }
            break;
        case 4: {
            // Movement: frees the unit's start tile and computes its reach; the
            // AI then picks a destination and traces the path to it.
            recordCount = units[activeIndex].getX();
            pendingCount = units[activeIndex].getY();
            clearTerrain(recordCount / tileWidth, pendingCount / tileHeight);
            computeReach();
            if (battleState == 4) {
                setState(13);
            } else if (!playerTurn) {
                selectTarget();
                int targetX = cursor.getX();
                int targetY = cursor.getY();
                tracePath(targetX / tileWidth, targetY / tileHeight);
                if (targetX == recordCount && targetY == pendingCount) {
                    setState(1);
                } else {
                    animFrame = 6;
                }
            }
            break;
        }
        // End of turn: resets the units, resupplies them, checks whether a side
        // ran out of provisions, switches sides and ages the fire timers.
        case 5: {
            int alliedRank = 1;
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].isAlive()) {
                    units[i].setActed(false);
                    if (!units[i].canAct()) {
                        units[i].setReady(true);
                    } else if (playerTurn && !units[i].getTeam()) {
                        assignSupply(i);
                        units[i].setStatus(6);
                        units[i].setReady(false);
                    }
                    if (!playerTurn && units[i].isCaptured()) {
                        --enemyCount;
                        ++playerCount;
                    }
                    if (units[i].getTeam() != playerTurn && units[i].getAmmo() > 0) {
                        alliedRank = 0;
                    }
                }
            }
            if (alliedRank != 0) {
                if (playerTurn) {
                    message = "Provisions exhausted. $Failed!";
                    setState(12);
                } else {
                    ++mapSeed;
                    if (mapSeed == 21) {
                        mapSeed = 17;
                    } else if (mapSeed == 18) {
                        mapSeed = 99;
                    }
                    message = "Enemy's provisions $exhausted. Victory!";
                    setState(11);
                }
                break;
            }
            playerTurn = !playerTurn;
            if (playerTurn) {
                for (int i = 0; i < 3; ++i) {
                    if (fireTimers[i << 2] <= 0) continue;
                    fireTimers[i << 2]--;
                    if (fireTimers[i << 2] != 0) continue;
                    int pos = ((fireTimers[(i << 2) + 1] & 0xff)
                         << 8) + (fireTimers[(i << 2) + 2] & 0xff);
                    int row = pos / mapWidth;
                    int col = pos % mapWidth;
                    int bit = 0;
                    for (int i2 = -1; i2 < 2; ++i2) {
                        for (int j2 = -1; j2 < 2; ++j2) {
                            if ((i2 == 0 && j2 == 0)
                                    || (fireTimers[(i << 2) + 3] & (1 << bit++)) != 0) {
                                restoreTile(col + i2, row + j2);
                            }
                        }
                    }
                }
                activeCount = enemyCount;
                ++checksum;
                setState(7);
                checkScriptEvents();
            } else {
                activeCount = playerCount;
                setState(0);
            }
            break;
        }
        case 9:
            optionCount = 0;
            selectedRow = 0;
            scrollOffset = 0;
            break;
        case 10:
            cursor.setSpeed(12);
            camera.setScrollSpeed(12);
            break;
        case 11:
            // Victory: store the stats of the player's units.
            if (playerCount == 0)
                message = "All enemy killed. $Victory!";
            for (int k = 0; k < units.length; ++k) {
                if (units[k] == null || units[k].getTeam() || units[k].getTypeId() >=
                        13) continue;
                int fileOffset = units[k].getTypeId() * 10;
                if (units[k].isAlive()) {
                    unitStats[fileOffset + 1] = units[k].getSupplyLeft();
                    unitStats[fileOffset + 3] = units[k].getMaxSupply()
                            * units[k].getHp() / units[k].getMaxHp();
                } else {
                    unitStats[fileOffset + 1] = 0;
                    unitStats[fileOffset + 3] = 0;
                }
                unitStats[fileOffset++] = units[k].getRank();
                ++fileOffset;
                unitStats[fileOffset++] = units[k].getFaction();
                ++fileOffset;
                unitStats[fileOffset++] = units[k].getAttack();
                unitStats[fileOffset++] = units[k].getDefense();
                unitStats[fileOffset++] = units[k].getMobility();
                unitStats[fileOffset++] = units[k].getRange();
                unitStats[fileOffset++] = units[k].getMorale();
                unitStats[fileOffset] = units[k].getMaxHp();
            }
            break;
        case 14:
            // Dialogue: start at the top with a -30 frame delay and prefix the
            // message with its speaker. helpLines >= 0 is a commander index,
            // negative values pick a fixed speaker.
            selectedRow = 0;
            helpPage = -30;
            message = "$" + (helpLines >= 0 ? ( Unit.getCommanderName(helpLines) + ": ") :
                    (helpLines == -1 ?  "UNDERLING: " :
                    ((helpLines == -3 ? Unit.commanderNames[units[activeIndex].getTypeId()] + ": " :
                    ((helpLines == -4 ? "SPY: " :
                    ((helpLines == -5 ? "ZHAO ARMY: " :
                    ((helpLines == -6 ? "JI XIN: " :
                    ((helpLines == -7 ? "KUAI TONG: " :
                    ((helpLines == -8 ? "YU JI: " : "")))))))))))))) + message + " ";
            messageLines = TextRenderer.splitCommands(0, message, 120);
            break;
        case 16: {
            // Battle start: set up the troop sprites of both sides.
            frameTick = 0;
            camera.releaseTileImages();
            if (playerTurn && units[candidateUnits[0]].getClassType() == 1
                    && units[candidateUnits[0]].getKills() > 20 && randomInt(0, 99) < 50) {
                achievementFlags |= 2;
            }
            if (!playerTurn && units[activeIndex].getClassType() == 1
                    && units[activeIndex].getKills() > 20 && randomInt(0, 99) < 50) {
                achievementFlags |= 1;
            }
            int attackerType = units[activeIndex].getTypeId();
            int defenderType = units[candidateUnits[0]].getTypeId();
            int attackerFaction = units[activeIndex].getFaction();
            int defenderFaction = units[candidateUnits[0]].getFaction();
            for (int s = 0; s < 20; s++) {
                if (s != units[activeIndex].getSpriteIndex() && s != units[activeIndex].getAltSpriteIndex()
                        && s != units[candidateUnits[0]].getSpriteIndex()
                        && s != units[candidateUnits[0]].getAltSpriteIndex()) {
                    AnimatedSprite.unloadImage(s);
                }
            }
            SpriteSheet.loadExtraImages();
            if (attackMode == 4) {
                formationsA = new AnimatedSprite[6];
                decorations = new AnimatedSprite[6];
                formationsA[0] = new AnimatedSprite(1, defenderType, 3, units[candidateUnits[0]].getTeam());
                decorations[0] = new AnimatedSprite(1, attackerType, 4, units[activeIndex].getTeam());
                for (int n = 0; n < 5; n++) {
                    formationsA[n + 1] = new AnimatedSprite(1, defenderFaction, 3,
                            units[candidateUnits[0]].getTeam());
                    decorations[n + 1] = new AnimatedSprite(1, attackerFaction, 4, units[activeIndex].getTeam());
                }
                if (aggression > randomInt(0, 99)) {
                    aiMode = -1;
                } else {
                    aiMode = 0;
                }
                break;
            }
            int attackerHp = units[activeIndex].getHp();
            int defenderHp = units[candidateUnits[0]].getHp();
            formationsA = new AnimatedSprite[Math.max(25 * defenderHp * spawnCount / troopDivisor, 1)];
            decorations = new AnimatedSprite[Math.max(25 * attackerHp * spawnCount / troopDivisor, 1)];
            // The commander stands in the middle of the first five troops.
            for (int n = 0; n < formationsA.length; n++) {
                if (n == Math.min(5, formationsA.length) / 2) {
                    formationsA[n] = new AnimatedSprite(1, defenderType, 3, units[candidateUnits[0]].getTeam());
                } else {
                    formationsA[n] = new AnimatedSprite(1, defenderFaction, 3, units[candidateUnits[0]].getTeam());
                }
            }
            for (int n = 0; n < decorations.length; n++) {
                if (n == Math.min(5, decorations.length) / 2) {
                    decorations[n] = new AnimatedSprite(1, attackerType, 4, units[activeIndex].getTeam());
                } else {
                    decorations[n] = new AnimatedSprite(1, attackerFaction, 4, units[activeIndex].getTeam());
                }
            }
            break;
        }
        case 18: {
            // Skill menu: show the first skill's description, or a warning if
            // the unit's rank is too low for it.
            selectedRow = 0;
            scrollOffset = 0;
            int m = units[activeIndex].getTypeId();
            if (units[activeIndex].getRank() > (tileCodes[m][selectedRow] & 7)) {
                messageLines = TextRenderer.splitCommands(0, skillTable[((tileCodes[m][selectedRow] & 0xff) >>> 3) * 2 + 1],
                        112);
            } else {
                messageLines = TextRenderer.splitCommands(0, "$Rank too low ", 112);
            }
            break;
        }
        case 19:
            selectedRow = 0;
            if (battleState == 5) {
                battleState = 0;
            }
            break;
        case 20:
            scrollOffset = 0;
            break;
        case 21: {
            // Item menu: show the description of the first item in stock.
            scrollOffset = 0;
            selectedRow = 0;
            int visible = -1;
            for (int n = 0; n < itemCounts.length; n++) {
                if (itemCounts[n] != 0) {
                    visible++;
                    if (visible == selectedRow) {
                        messageLines = TextRenderer.splitCommands(0, itemTexts[n * 2 + 1], 110);
                        break;
                    }
                }
            }
            break;
        }
        case 22:
            selectedRow = 0;
            animFrame = 10;
            loadSaveData();
             break;
        case 23:
            selectedRow = 0;
            menuChoice = 1;
            checksum = 0;
             break;
        case 24: {
            // Fire: candidateUnits[0] holds an offset in a 9x9 grid around the
            // unit. The burning tiles are stored in a free fireTimers slot.
            int tx = (units[activeIndex].getX() / tileWidth) + (-candidateUnits[0] % 9 - 4);
            int ty = (units[activeIndex].getY() / tileHeight) + (-candidateUnits[0] / 9 - 4);
            candidateUnits[0] = ty * mapWidth + tx;
            counters[3]--;
            fireTimers[counters[3] << 2] = 3;
            byte b = (byte)(randomInt(0, 255) & 0xFF);
            int k = 0;
            animFrame = 7;
            for (int i = -1; i < 2; ++i) {
                for (int j = -1; j < 2; ++j) {
                    if (i != 0 || j != 0) {
                        int n = getTeam(tx + i, ty + j);
                        int myclass = getTerrain(tx + i, ty + j);
                        if ((n == 1 || n == 5 || n == 6)
                                && myclass == 0 && (b & (1 << k)) != 0) {
                            fireTimers[(counters[3] << 2) + 3] = (byte)(fireTimers
                                    [(counters[3] << 2) + 3] | (1 << k));
                            animFrame = animFrame + 2;
                            candidateUnits[candidateCount++] = (ty + j) * mapWidth + tx + i;
                        }
                        ++k;
                    }
                }
            }
            int channelSlot = (ty * mapWidth) + tx;
            fireTimers[(counters[3] << 2) + 1] = (byte)((channelSlot >> 8) & 0xFF);
            fireTimers[(counters[3] << 2) + 2] = (byte)(channelSlot & 0xFF);
             break;
        }
        default:
            break;
        }
    }

    /**
     * Number of skills of a unit type. Types 2, 6 and 5 have two fewer
     * until their bit in MainCanvas.getPhase() is set.
     */
    private int getMoveRange(int unitType) {
        int penalty = 0;
        byte phase = MainCanvas.getPhase();
        if (unitType == 2 ? (phase & 1) == 0 : unitType == 6 ? (phase & 2) == 0
                : unitType == 5 && (phase & 4) == 0) {
            penalty = -2;
        }
        return tileCodes[unitType].length + penalty;
    }

    /**
     * Resupplies a unit from the nearest depot of the side in turn that still
     * has stock. The depot loses one plus what the unit took. Without such a
     * depot the unit retreats.
     */
    private void assignSupply(int caller) {
        if (this.extraStats == null) {
            this.units[caller].retreat();
            return;
        }
        int n = this.extraStats.length / 4;
        int cx = this.units[caller].getX() / this.tileWidth;
        int cy = this.units[caller].getY() / this.tileHeight;
        int best = -1;
        int bestDist = 999;
        int i = 0;
        while (i < n) {
            int owner = (this.extraStats[(i << 2) + 0] == 1)
                    == this.playerTurn ? 1 : 0;
            int x = this.extraStats[(i << 2) + 1];
            int y = this.extraStats[(i << 2) + 2];
            int prov;
            if ((prov = this.extraStats[(i << 2) + 3]) != 0 && owner != 0) {
                int dst = manhattanDistance(x, y, cx, cy);
                if (dst < bestDist) {
                    bestDist = dst;
                    best = i;
                }
            }
            ++i;
        }
        if (best != -1) {
            int i9 = (best << 2) + 3;
            this.extraStats[i9] -= 1;
            i = this.units[caller].consumeSupply(this.extraStats[(best << 2) + 3]);
            i9 = (best << 2) + 3;
            this.extraStats[i9] -= i;
        } else {
            this.units[caller].retreat();
        }
    }
}
