import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleGame {

    private MapCursor cursor;
    private MapCamera camera;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private Unit[] units;
    private Image panelImage;
    private Image cursorImage;
    private int meter;
    private int frameTick;
    private int availableMask;
    private Unit[] allies;
    private int turnCount;
    private int frameTick2;
    private int hoverTimer;
    private int[] unitStats;
    private byte[] mapTiles;
    private int selectedRow; // selected row in the officer list and in menus
    private int optionCount; // info page shown for the selected officer
    private int scrollOffset;
    private byte menuChoice;
    private int groupCount;
    private int[] codePairs;
    private int[] effects;
    private int clickState;
    private boolean mirrorFlag;
    private byte[] script;
    private String[] labels;
    private AnimatedSprite[] formationsA;
    private AnimatedSprite[] decorations;
    private int[] costs;
    private int spawnCount;
    private int enemyCount;
    private int rankTotal;
    private int totalAttack;
    private int anchorX;
    private int playerCount;
    private int activeCount;
    private int activeIndex;
    private int[] candidateUnits;
    private int candidateCount;
    private int state;
    private MapCursor activeCursor;
    private String message;
    private byte[] terrainMap;
    private byte[] fogMask; // low 5 bits: unit slot, high 3 bits: tile flags
    private int turnNumber;
    private int attackMode;
    private int animFrame;
    private int[] mapHeader;
    private byte[][] mapLayers;
    private byte[] pathBuffer; // x/y pairs of free tiles found for spawning
    private int menuIndex;
    private byte[][] messageLines;

    // Collects up to count free, walkable tiles around (x + offset, y) into pathBuffer.
    private boolean collectNearbyTiles(int x, int y, int count, int offset) {
        menuIndex = 0;
        int column = x + offset;
        if (column < 0) {
            if (y == mapHeight - 1) {
                y += column;
            } else if (y == 0) {
                y -= column;
            }
            column = 0;
        } else if (column > mapWidth - 1) {
            if (y == mapHeight - 1) {
                y += column;
            } else if (y == 0) {
                y -= column;
            }
            column = mapWidth - 1;
        }
        int found = 0;
        if (getTerrain(column, y) == 0 && getTeam(column, y) != 0) {
            pathBuffer[0] = (byte) column;
            pathBuffer[1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (column > 0 && getTerrain(column - 1, y) == 0 && getTeam(column - 1, y) != 0) {
            pathBuffer[found * 2] = (byte) (column - 1);
            pathBuffer[found * 2 + 1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (column < mapWidth - 1 && getTerrain(column + 1, y) == 0 && getTeam(column + 1, y) != 0) {
            pathBuffer[found * 2] = (byte) (column + 1);
            pathBuffer[found * 2 + 1] = (byte) y;
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (y > 0 && getTerrain(column, y - 1) == 0 && getTeam(column, y - 1) != 0) {
            pathBuffer[found * 2] = (byte) column;
            pathBuffer[found * 2 + 1] = (byte) (y - 1);
            found++;
            if (--count == 0) {
                return true;
            }
        }
        if (y < mapHeight - 1 && getTerrain(column, y + 1) == 0 && getTeam(column, y + 1) != 0) {
            pathBuffer[found * 2] = (byte) column;
            pathBuffer[found * 2 + 1] = (byte) (y + 1);
            if (--count == 0) {
                return true;
            }
        }
        return false;
    }

    private void spawnUnit(int x, int y, int startClass, int level, int unitType, int forceId, int mode, boolean toOnTraining,
            int frameMirror) {
        if (mode > 0) {
            pathBuffer = new byte[10];
            for (
                int i = 0; !collectNearbyTiles(x, y, mode, i); i = (i <= 0) ? 1 - i : -i
            ) {
                // widen the search one column at a time, alternating sides
            }
        }
        int j = pathBuffer[menuIndex * 2] * tileWidth;
        int k = pathBuffer[menuIndex * 2 + 1] * tileHeight;
        menuIndex++;
        units[unitType - 1] = new Unit();
        if(startClass >= 13 || toOnTraining) {
            units[unitType - 1].init(j, k, startClass, 0, 0, 0, 0, 0, 0, 0, unitType, forceId, 0, toOnTraining, frameMirror);
        } else {
            units[unitType - 1].init(j, k, startClass, unitStats[startClass * 10 + 3], unitStats[startClass * 10 + 4], unitStats[startClass * 10 + 5], unitStats[startClass * 10 + 6], unitStats[startClass * 10 + 7], unitStats[startClass * 10 + 8], unitStats[startClass * 10 + 9], unitType, unitStats[startClass * 10], unitStats[startClass * 10 + 1], toOnTraining, frameMirror);
            enemyCount++;
            anchorX += units[unitType - 1].getSoldiers();
            rankTotal += units[unitType - 1].getRank();
            totalAttack += unitStats[startClass * 10 + 3] * units[unitType - 1].getSoldiers();
        }
        units[unitType - 1].setStatus(6);
        setTerrain(j / tileWidth, k / tileHeight, unitType);
        if(toOnTraining) {
            playerCount++;
        } else {
            spawnCount++;
            activeCount++;
        }
    }

    private void deployUnit(int x, int y, int startClass, int mode) {
        if(hoverTimer == 0) {
            return;
        }
        for(int i = 0; i < 13; i++) {
            if(((1 << i) & availableMask) != 0 && ((1 << i) & turnCount) == 0) {
                placeUnit(x, y, i, 0, startClass, 0, false, mode);
                availableMask ^= 1 << i;
                hoverTimer--;
                return;
            }
        }
    }

    private void setTerrain(int x, int y, int value) {
        int i = y * mapWidth + x;
        fogMask[i] &= 0xe0;
        fogMask[i] |= value;
    }

    private void clearTerrain(int x, int y) {
        fogMask[y * mapWidth + x] &= 0xe0;
    }

    private int getTerrain(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        return fogMask[y * mapWidth + x] & 0x1f;
    }

    private int getTeam(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        }
        int i = fogMask[y * mapWidth + x] & 0xff;
        return i >> 5;
    }

    private void reset() {
        playerCount = spawnCount = enemyCount = activeCount = rankTotal = anchorX = totalAttack = 0;
        turnNumber = 1;
        menuChoice = 0;
        codePairs = null;
        mapHeader = null;
        mapLayers = null;
        terrainMap = null;
        fogMask = null;
        effects = null;
        costs = null;
        message = null;
        messageLines = null;
        script = null;
        labels = null;
        AnimatedSprite.releaseAllImages();
        formationsA = null;
        decorations = null;
        camera.unloadMap();
        cursor = null;
        units = null;
        activeCursor = null;
        candidateUnits = null;
    }

    public final void paint(Graphics graphics) {
        if(state == 13) {
            return;
        }
        if (state == 16) {
            if (attackMode == 4) {
                drawCombatRound(graphics);
            } else {
                drawClash(graphics);
            }
            return;
        }
        if (state == 28) {
            graphics.setClip(0, 0, 128, 160);
            BitFont.drawString(graphics, 1, "LOADING", 128, Math.max(4, -25), 24);
            return;
        } else if(state == 9) {
            Hud.fillPanel(graphics, 0, 0, 128, 160, 0x232620);
            BitFont.drawString(graphics, 0, frameTick2 - hoverTimer + "", 112, 18, 24);
            BitFont.drawMultiline(graphics, 1, "SELECT MILITARY $OFFICER", 8, 8, 20);
            int j = 0;
            int k = 0;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xff00);
            if(scrollOffset > 0) {
                graphics.fillTriangle(13, 129, 13, 141, 7, 135);
            }
            if(scrollOffset < groupCount - 4) {
                graphics.fillTriangle(115, 129, 115, 141, 121, 135);
            }
            for(int l = 0; l < 13; l++) {
                if(((1 << l) & availableMask) == 0) {
                    continue;
                }
                if(allies[k] == null) {
                    allies[k] = new Unit();
                    allies[k].init(0, 0, l, unitStats[l * 10 + 3], unitStats[l * 10 + 4], unitStats[l * 10 + 5], unitStats[l * 10 + 6], unitStats[l * 10 + 7], unitStats[l * 10 + 8], unitStats[l * 10 + 9], 0, unitStats[l * 10], unitStats[l * 10 + 1], false, 0);
                }
                allies[k].setSelectable((1 << l & turnCount) == 0);
                if((k - scrollOffset + 1) * 24 <= 112 && k >= scrollOffset) {
                    allies[k].drawSprite(graphics, 16 + (k - scrollOffset) * 24, 112 + 8, true);
                }
                if(k == selectedRow) {
                    SpriteBank.drawFrame(graphics, 9, animFrame, 16 + (k - scrollOffset) * 24 + 12, 132, 0);
                    animFrame = (animFrame + 1) % 4;
                    Hud.fillPanel(graphics, 0, 28, 128, 52, 0x232620);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0xff00);
                    if(optionCount > 0) {
                        graphics.fillTriangle(6, 49, 18, 49, 12, 43);
                    }
                    if(optionCount < 2) {
                        graphics.fillTriangle(6, 68, 18, 68, 12, 74);
                    }
                    BitFont.drawString(graphics, 2, allies[k].getName(), 4, 34, 20);
                    if(optionCount == 0) {
                        BitFont.drawString(graphics, 1, "RANK", 25, 45, 20);
                        BitFont.drawString(graphics, 0, allies[k].getRank() + "", 123, 44, 24);
                        BitFont.drawString(graphics, 1, "LIFE", 25, 56, 20);
                        BitFont.drawString(graphics, 0, allies[k].getLife() + "", 123, 55, 24);
                        BitFont.drawString(graphics, 1, "COMMAND", 25, 67, 20);
                        BitFont.drawString(graphics, 0, allies[k].getCommand() + "", 123, 56 + 10, 24);
                    } else if(optionCount == 1) {
                        BitFont.drawMultiline(graphics, 1, "MILITARY $FORCE", 25, 45, 20);
                        BitFont.drawString(graphics, 0, allies[k].getForce() + "", 123, 45 + 5, 24);
                        BitFont.drawMultiline(graphics, 1, "INTELLECT", 25, 67, 20);
                        BitFont.drawString(graphics, 0, allies[k].getIntellect() + "", 123, 56 + 10, 24);
                    } else if(optionCount == 2) {
                        if(allies[k].getTroopType() == 29) {
                            BitFont.drawMultiline(graphics, 1, "ARCHER$CAVALRY", 25, 45, 20);
                        } else {
                            BitFont.drawString(graphics, 1, Unit.troopTypeName(allies[k].getTroopType()), 25, 45, 20);
                        }
                        BitFont.drawString(graphics, 0, allies[k].getSoldiers() + "", 123, 44, 24);
                    }
                }
                k++;
            }
            if(menuChoice != 0) {
                Hud.fillPanel(graphics, 0, 53, 128, 53, 0x232620);
                BitFont.drawString(graphics, menuChoice == 1 ? 2 : 1, "OK", 64, 70, 17);
                BitFont.drawString(graphics, menuChoice == 1 ? 1 : 2, "REDO", 64, 82, 17);
            } else {
                Hud.drawRegion(graphics, 216, 1, 16, 16, 0, 105, 140);
            }
            return;
        } else if(state == 23) {
            Hud.fillFramedPanel(graphics, 0, 0, 128, 160, false, 0x232620);
            BitFont.drawString(graphics, 1, "SAVE GAME?", 16, 21, 20);
            int i = 0;
            BitFont.drawString(graphics, menuChoice == 1 ? 2 : 1, "YES", 64, 70, 17);
            BitFont.drawString(graphics, menuChoice == 1 ? 1 : 2, "NO", 64, 82, 17);
            return;
        } else if(state == 22) {
            drawIntro(graphics);
            return;
        } else if(state == 20 && (menuChoice == 3 || menuChoice == 4)) {
            Hud.drawEncodedMessage(graphics, messageLines[0], 80);
            return;
        } else if(state == 24 && animFrame < 5 + (candidateCount - 1) * 2) {
            if(animFrame % 2 == 0) {
                graphics.translate(0, -3);
            } else {
                graphics.translate(0, 6);
            }
        }
        camera.paint(graphics);
        if(state == 4) {
            drawTerrainAndPath(graphics);
        } else if(state == 8) {
            if(attackMode == 1) {
                drawHighlights(graphics, costs, units[activeIndex].getMoveType(), false);
            } else if(attackMode == 4) {
                drawHighlights(graphics, costs, units[activeIndex].getMoveType(), false);
            } else if(attackMode == 2) {
                int j = units[activeIndex].getSkillRow();
                int i = (tileCodes[j][selectedRow] & 0xff) >>> 3;
                drawHighlights(graphics, costs, i, skillCosts[i * 5] == 0);
            } else if(attackMode == 3) {
                drawHighlights(graphics, costs, 0, true);
            }
        }
        int cursorMirror = 0;
        int cursorFrame = 0;
        for(int m = 0; m < 8; m++) {
            if(effects[m * 3 + 2]++ < 5) {
                graphics.setClip(effects[m * 3] - camera.getViewX(), effects[m * 3 + 1] - camera.getViewY(), 9, 8);
                graphics.drawImage(cursorImage, effects[m * 3] - effects[m * 3 + 2] * 9 - camera.getViewX(), effects[m * 3 + 1] - camera.getViewY(), 20);
            }
        }

        for(int i2 = 0; i2 < units.length; i2++) {
            if(units[i2] != null && (units[i2].isVisible() || units[i2].getState() == 7)) {
                int k = units[i2].getX() - camera.getViewX();
                int i = units[i2].getY() - camera.getViewY();
                if(!isOffScreen(k, i)) {
                    units[i2].drawSprite(graphics, k, i, mirrorFlag);
                } else {
                    units[i2].updateOffScreen(mirrorFlag);
                }
            }
        }
        for(int j2 = 0; j2 < units.length; j2++) {
            int j, k;
            if(units[j2] != null) {
                j = units[j2].getX() - camera.getViewX();
                k = units[j2].getY() - camera.getViewY();
                graphics.setClip(0, 0, 128, 160);
                if(!isOffScreen(j, k)) {
                    units[j2].drawStatus(graphics, j, k);
                }
            }
        }
        cursor.drawCursor(graphics, cursor.getX() - camera.getViewX(), cursor.getY() - camera.getViewY());
        switch(state) {
            case 7:
                if(turnNumber > 0) {
                    Hud.drawMessage(graphics, "Turn " + turnNumber, 80);
                } else {
                    Hud.drawMessage(graphics, message, 80);
                }
                return;

            case 18:
                drawSkills(graphics, units[activeIndex].getX() - camera.getViewX(), units[activeIndex].getY() - camera.getViewY());
                return;

            case 1:
                clickState = (clickState + 1) % 8;
                effects[clickState * 3] = units[activeIndex].getX() + 7;
                effects[clickState * 3 + 1] = units[activeIndex].getY() + 14;
                effects[clickState * 3 + 2] = -3;
                return;

            case 2:
                drawActionMenu(graphics, activeCursor.getX() - camera.getViewX(), activeCursor.getY() - camera.getViewY());
                return;

            case 11:
            case 12:
                Hud.fillPanel(graphics, 0, 74, 128, 32, 0);
                BitFont.drawMultiline(graphics, 0, message, 64, 80, 17);
                return;

            case 19:
                paintMainMenu(graphics);
                return;

            case 14:
                drawIntro2(graphics);
                return;

            case 3:
                int k3;
                if(candidateCount < 0) {
                    return;
                }
                if(((k3 = units[activeIndex].getState()) == 5 || k3 == 9 || k3 == 8)
                        && (units[candidateUnits[0]].getState() == 4 || units[activeIndex].getState() == 9)) {
                    for(int i3 = 0; i3 < candidateCount; i3++) {
                        int k = units[candidateUnits[i3]].getX() - camera.getViewX();
                        int i = units[candidateUnits[i3]].getY() - camera.getViewY();
                        if(attackMode == 1) {
                            SpriteBank.drawMarker(graphics, 13, 11, 11, 11, k + 6, i + 6);
                        } else if(attackMode == 2) {
                            int j = units[activeIndex].getSkillRow();
                            int skill = (tileCodes[j][selectedRow] & 0xff) >>> 3;
                            SpriteBank.drawMarker(graphics, skillCosts[skill * 5] == 0 ? 0 : 13, 11, 11, 11, k + 6, i + 6);
                        } else if(attackMode == 3) {
                            SpriteBank.drawMarker(graphics, 0, 11, 11, 11, k + 6, i + 6);
                        }
                    }
                }
                return;

            case 15:
                drawOptionList(graphics);
                return;

            case 17:
                drawGeneralInfo(graphics);
                return;

            case 20:
                if(menuChoice != 3) {
                    if(menuChoice == 4) {
                        return;
                    }
                    if(messageLines.length == 1) {
                        Hud.drawEncodedMessage(graphics, messageLines[0], 80);
                        return;
                    }
                    Hud.fillPanel(graphics, 0, 0, 128, 160, 0);
                    for(int j = scrollOffset; j < messageLines.length; j++) {
                        int i = 8 + (j - scrollOffset) * 15;
                        if(i <= 151) {
                            BitFont.drawEncoded(graphics, 0, messageLines[j], messageLines.length < 3 ? 64 : 4, i, 0x10 | (
                                    messageLines.length < 3 ? 1 : 4));
                        }
                    }
                }
                return;

            case 21:
                drawStats(graphics, units[activeIndex].getX() - camera.getViewX(), units[activeIndex].getY() - camera.getViewY());
                return;

            case 24:
                for(int i3 = 0; i3 < candidateCount; i3++) {
                    if(animFrame <= 10 + (candidateCount - i3) * 5) {
                        int j = candidateUnits[i3] % mapWidth * tileWidth - camera.getViewX();
                        int i = candidateUnits[i3] / mapWidth * tileHeight - camera.getViewY();
                        camera.drawOverlay(graphics, j, i - Math.max(20 * (animFrame - 5 - i3 * 2), 0));
                    }
                }
                return;

            case 26:
                graphics.setClip(0, 0, 128, 160);
                BitFont.drawString(graphics, 1, "LOADING", 64, 80, 17);
                return;

            default:
                drawTileInfo(graphics, cursor.getX(), cursor.getY());
                break;
        }
    }

    private void paintMainMenu(Graphics graphics) {
        int i = Math.max(31, 0);
        Hud.fillPanel(graphics, 0, i, 128, Math.min(96, 160 - i), 0);
        for(int k = 0; k < 6; k++) {
            BitFont.drawString(graphics, selectedRow == k ? 2 : 1, menuLabels[k], 64, 47 + k * 12, 0x10 | (k == 3 ? 8 : 1));
        }
        BitFont.drawString(graphics, selectedRow == 3 ? 2 : 1, Hud.isMusicOn() ? "MUSIC ON" : "MUSIC OFF", 64, 83, 17);
    }

    private String[] menuLabels = {"NEXT TURN", "SUCCESS CONDITION", "SAVE GAME", "", "HELP", "MAIN MENU"};

}
