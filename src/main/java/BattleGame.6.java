import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleGame {
    private int mapSeed;
    private Mover cursor;
    private TileMap camera;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private Unit[] units;
    private Image backgroundImage;
    private Image overlayImage;
    private Image bannerImage;
    private Image iconImage;
    private Unit[] reserveUnits;
    private int phase;
    private int selectedRow;
    private boolean playerTurn;
    private int[] valueTable;
    private int spawnCount;
    private int anchorX;
    private int totalAttack;
    private int endTurnFlag;
    private int activeIndex;
    private int[] candidateUnits;
    private int candidateCount;
    private Mover activeCursor;
    private byte[] fogMask;
    private int animFrame;
    private byte[][] messageLines;
    private int helpPage;
    private int[] pathNodes;
    private int moveTargetIndex;
    private int skillCount;
    private int activeItems;
    private int lastAction;
    private int[] campaignSlots;

    // Draws the message box and returns its updated scroll offset.
    private int drawSlotAnimation(Graphics g, boolean selectedSlot, boolean animateText) {
        int base_y = 25;
        if (!selectedSlot) {
            base_y = 105;
        }
        int animation = helpPage;
        byte[][] lines = messageLines;
        if (animation < 0) {
            if (animateText) {
                MainCanvas.drawBox(g, 0, base_y - animation / 2 - 6, 128, 30 + animation + 12, 0);
            } else {
                MainCanvas.drawBox(g, 0, base_y + 15 + animation / 2 - 6, 128, 0 - animation + 12, 0);
            }
        } else if (animateText) {
            MainCanvas.drawBox(g, 0, base_y - 6, 128, 30 + 12, 0);
        }
        if (animateText) {
            g.setColor(16777215);
            base_y += 3;
            if (animation < 0) {
                g.setClip(13, base_y - animation / 2, 128, Math.max(0, 30 + animation - 6));
                TextRenderer.drawGlyphsClipped(base_y - animation / 2, Math.max(0, 30 + animation - 6), g, 0, lines[selectedRow * 2], 4, base_y + 2, 20);
                if (selectedRow * 2 + 1 < lines.length) {
                    TextRenderer.drawGlyphsClipped(base_y - animation / 2, Math.max(0, 30 + animation - 6), g, 0, lines[selectedRow * 2 + 1], 4, base_y + 9 + 4, 20);
                }
                animation = animation + Math.min(8, -animation);
            } else if (animation == 0) {
                g.setClip(4, base_y + 2, 108, 20);
                if (animateText) {
                    TextRenderer.drawGlyphs(g, 0, lines[selectedRow * 2], 4, base_y + 2, 20);
                    if (selectedRow * 2 + 1 < lines.length) {
                        TextRenderer.drawGlyphs(g, 0, lines[selectedRow * 2 + 1], 4, base_y + 9 + 4, 20);
                    }
                }
            } else {
                g.setClip(4, base_y + 2, 108, 20);
                if (animation < 9) {
                    TextRenderer.drawGlyphsClipped(base_y + 2, 20, g, 0, lines[selectedRow * 2], 4, base_y + 2 - animation, 20);
                } else {
                    if (selectedRow * 2 + 3 < lines.length) {
                        TextRenderer.drawGlyphsClipped(base_y + 2, 20, g, 0, lines[selectedRow * 2 + 3], 4, base_y + 27 + 8 - animation, 20);
                    }
                }
                if (selectedRow * 2 + 1 < lines.length) {
                    TextRenderer.drawGlyphsClipped(base_y + 2, 20, g, 0, lines[selectedRow * 2 + 1], 4, base_y + 9 + 4 - animation, 20);
                }
                if (selectedRow * 2 + 2 < lines.length) {
                    TextRenderer.drawGlyphsClipped(base_y + 2, 20, g, 0, lines[selectedRow * 2 + 2], 4, base_y + 18 + 6 - animation, 20);
                }
                animation = animation + Math.min(4, 22 - animation);
                if (animation >= 22) {
                    animation = 0;
                    selectedRow++;
                }
            }
        }
        return animation;
    }

    private void drawHighlights(Graphics g, int[] overlay, int tileFlag, boolean side) {
        int side_ = gridSide(overlay.length);
        int selectedFlag = 1 << tileFlag;
        int cell = 0;
        int unitX = units[activeIndex].getX();
        int unitY = units[activeIndex].getY();
        int base_x = unitX - side_ / 2 * tileWidth - camera.getViewX();
        int base_y = unitY - side_ / 2 * tileHeight - camera.getViewY();
        int gridX = unitX / tileWidth - side_ / 2;
        int gridY = unitY / tileHeight - side_ / 2;
        g.setClip(0, 0, 128, 160);
        for (int idx = 0; idx < overlay.length; idx++) {
            int team = getTeam(idx % side_ + gridX, idx / side_ + gridY);
            if (tileFlag == 16) {
                int occupant = getTerrain(idx % side_ + gridX, idx / side_ + gridY);
                if ((overlay[idx] & selectedFlag) != 0 && occupant == 0 && (team == 1 || team == 5 || team == 6)) {
                    int x = base_x + idx % side_ * tileWidth;
                    int y = base_y + idx / side_ * tileHeight;
                    g.drawImage(overlayImage, x, y, 20);
                    if (cell++ == lastAction) {
                        candidateUnits[0] = -idx;
                        candidateCount = 1;
                    }
                }
            } else {
                if ((overlay[idx] & selectedFlag) == 0) continue;
                if ((team == 5 || team == 6) && overlay == spriteFlags && (tileFlag == 2 || tileFlag == 3)) continue;
                if ((team == 5 || team == 6) || overlay != spriteFlags || tileFlag != 11) {
                    int occupant;
                    int x = base_x + idx % side_ * tileWidth;
                    int y = base_y + idx / side_ * tileHeight;
                    g.drawImage(overlayImage, x, y, 20);
                    if ((occupant = getTerrain(idx % side_ + gridX, idx / side_ + gridY)) <= 0) continue;
                    if (units[occupant - 1].isPlayerSide() != (playerTurn ^ side)) continue;
                    if (tileFlag == 15 && overlay == spriteFlags && (units[occupant - 1].getHealth() < 25 || occupant == 12 && mapSeed == 0)) continue;
                    if (!playerTurn) continue;
                    if (cell++ == lastAction) {
                        candidateUnits[0] = occupant - 1;
                        if (tileFlag == 15) {
                            units[candidateUnits[0]].setStatus(0);
                        }
                        candidateCount = 1;
                    }
                }
            }
        }
    }

    private static int gridSide(int len) {
        switch (len) {
            case 9: {
                return 3;
            }
            case 25: {
                return 5;
            }
            case 49: {
                return 7;
            }
            case 81: {
                return 9;
            }
        }
        return 0;
    }

    private void drawTerrainAndPath(Graphics g) {
        int idx = 0;
        g.setClip(0, 0, 128, 160);
        int camX = units[activeIndex].getX();
        int camY = units[activeIndex].getY();
        int refX = camera.getViewX();
        int refY = camera.getViewY();
        int tx = camX - 4 * tileWidth - refX;
        int ty = camY - refY;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (fogMask[idx++] >= 0 && !isOffScreen(tx, ty)) {
                    g.drawImage(backgroundImage, tx, ty, 20);
                }
                tx += tileWidth;
                ty -= tileHeight;
            }
            tx -= tileWidth * 4;
            ty += tileHeight * 6;
        }
        tx = tx - tileWidth * 4;
        ty = ty - tileHeight * 5;
        g.setColor(16773020);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (fogMask[idx++] >= 0 && !isOffScreen(tx, ty)) {
                    g.drawImage(backgroundImage, tx, ty, 20);
                }
                tx += tileWidth;
                ty -= tileHeight;
            }
            tx -= tileWidth * 3;
            ty += tileHeight * 5;
        }
        int dstX = cursor.getX() / tileWidth;
        int dstY = cursor.getY() / tileHeight;
        int mode = cursor.getMoveMode();
        int cell = getTerrain(dstX, dstY);
        if (cell == 0 && isReachable(dstX, dstY)) {
            if (mode == 0) {
                tracePath(dstX, dstY);
            }
            for (int step = 0; step < pathNodes.length; ++step) {
                int node = pathNodes[pathNodes.length - 1 - step];
                if (node < 0) continue;
                int px = node % mapWidth * tileWidth;
                int py = node / mapWidth * tileHeight;
                if (camX < px) {
                    g.fillRect(camX + 8 - refX, camY + 8 - refY, 32, 8);
                    camX += 24;
                    continue;
                }
                if (camX > px) {
                    g.fillRect(camX - 16 - refX, camY + 8 - refY, 32, 8);
                    camX -= 24;
                    continue;
                }
                if (camY < py) {
                    g.fillRect(camX + 8 - refX, camY + 8 - refY, 8, 32);
                    camY += 24;
                    continue;
                }
                g.fillRect(camX + 8 - refX, camY - 16 - refY, 8, 32);
                camY -= 24;
            }
            g.drawImage(bannerImage, camX - refX, camY - refY, 20);
        }
    }

    private void drawActionMenu(Graphics g, int baseX, int baseY) {
        int nx = baseX + tileWidth / 2 > 64 ? baseX - Math.min(59, baseX) : baseX + Math.min(tileWidth + 5, 74 - baseX);
        int ny = baseY + tileHeight / 2 > 80 ? baseY - Math.min(41, baseY) : baseY + Math.min(5, 106 - baseY);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, 0, nx + 18 * 2, ny + 18 * 2);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, 16384, nx + 18 * 2, ny + 8);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, 8192, nx + 8, ny + 18 * 2);
        MainCanvas.drawSprite(g, 162, 0, 10, 10, 24576, nx + 8, ny + 8);
        MainCanvas.drawSprite(g, moveTargetIndex > 0 ? 0 : 90, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 0);
        MainCanvas.drawSprite(g, skillCount > 0 ? 18 : 108, 0, 18, 18, 0, nx + 18 * 0, ny + 18 * 1);
        MainCanvas.drawSprite(g, activeItems > 0 ? 36 : 126, 0, 18, 18, 0, nx + 18 * 2, ny + 18 * 1);
        MainCanvas.drawSprite(g, 54, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 2);
        MainCanvas.drawSprite(g, 72, 0, 18, 18, 0, nx + 18 * 1, ny + 18 * 1);
    }

    private void drawTurnPanel(Graphics g) {
        MainCanvas.drawBoxFlagged(g, 0, 0, 128, 160, true, 0);
        g.translate(0, -8);
        for (int slot = 0; slot < 2; slot++) {
            int cy = slot * 160 / 2 + 20;
            g.setColor(16777215);
            g.translate(0, -(5 + slot * 5));
            if (campaignSlots[slot * 2] == -1) {
                TextRenderer.drawEncodedText(g, 0, "Empty", 64, cy + 9 + 4, 17);
            } else {
                TextRenderer.drawEncodedText(g, 0, "   " + (campaignSlots[slot * 2] > 18 ? campaignSlots[slot * 2] - 3 : campaignSlots[slot * 2] + 1), 64, cy + 9 + 5, 20);
                if (campaignSlots[slot * 2 + 1] != 0) {
                    TextRenderer.drawEncodedText(g, 0, "   " + campaignSlots[slot * 2 + 1], 64, cy + 26 + 1, 20);
                }
                TextRenderer.drawEncodedText(g, 0, "Campaign", 64, cy + 9 + 4, 24);
                TextRenderer.drawEncodedText(g, 0, campaignSlots[slot * 2 + 1] == 0 ? "Prelude" : "Turn", 64, cy + 26, 16 | (campaignSlots[slot * 2 + 1] == 0 ? 1 : 8));
            }
            if (slot == selectedRow) {
                g.setColor(animFrame % 10 < 5 ? 16711680 : 16699249);
                animFrame = animFrame == 0 ? 10 : animFrame - 1;
            } else {
                g.setColor(8947848);
            }
            g.setClip(0, 0, 128, 160);
            g.fillRect(124, 24 + slot * 160 / 2, -16, 2);
            g.fillRect(118, 24 + slot * 160 / 2, 2, 35);
            g.fillRect(10, 59 + slot * 160 / 2, 110, 2);
            g.fillRect(10, 24 + slot * 160 / 2, 2, 35);
            g.fillRect(10, 24 + slot * 160 / 2, 10, 2);
            if (slot == selectedRow) {
                TextRenderer.drawEncodedText(g, 2, "PROGRESS" + (slot == 0 ? " ONE" : " TWO"), 24, cy, 20);
            } else {
                TextRenderer.drawEncodedText(g, 1, "PROGRESS" + (slot == 0 ? " ONE" : " TWO"), 24, cy, 20);
            }
            g.translate(0, 5 + slot * 5);
        }
        g.translate(0, 8);
    }

    public final void handleInput() {
        switch (activeCursor.getMoveMode()) {
            case 0: {
                runState();
                break;
            }
            case 1: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? 1 : 0);
                break;
            }
            case 2: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? 2 : 0);
                break;
            }
            case 3: {
                camera.setScrollDirection(activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0);
                break;
            }
            case 4: {
                camera.setScrollDirection(activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0);
                break;
            }
            case 5: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 5 : 1) : (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0));
                break;
            }
            case 6: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() < tileHeight * 2 ? (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 6 : 1) : (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0));
                break;
            }
            case 7: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 7 : 2) : (activeCursor.getX() - camera.getViewX() < tileWidth * 2 ? 3 : 0));
                break;
            }
            case 8: {
                camera.setScrollDirection(activeCursor.getY() - camera.getViewY() > 160 - tileHeight * 3 ? (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 8 : 2) : (activeCursor.getX() - camera.getViewX() > 128 - tileWidth * 3 ? 4 : 0));
            }
        }
        cursor.update();
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == null || !(units[i].isActive() || units[i].getState() == 7)) continue;
            units[i].update();
        }
        camera.scroll();
    }

    // Rounds the offsets to the nearest grid cell and moves every unit that is not moving there.
    private void snapToGrid() {
        int fx = anchorX / spawnCount + (anchorX % spawnCount * 2 >= spawnCount ? 1 : 0);
        int fy = totalAttack / endTurnFlag + (totalAttack % endTurnFlag >= endTurnFlag / 2 ? 1 : 0);
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == null || units[i].isMoving()) continue;
            units[i].setGridPosition(fx, fy);
        }
    }
}
