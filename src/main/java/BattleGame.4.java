import javax.microedition.lcdui.Graphics;

public final class BattleGame {
    private Cursor cursor;
    private Camera camera;
    private int mapWidth;
    private int tileWidth;
    private int tileHeight;
    private Unit[] units;
    private int unitCount;
    private int unitCursor;
    private int unitPhase;
    private Unit[] reserveUnits;
    private int reserveCount;
    private int reserveCursor;
    private int reservePhase;
    private int[] valueBuffer;
    private byte[] counters;
    private byte[] unitFlags;
    private int selectedRow;
    private int optionCount;
    private int scrollOffset;
    private byte phase;
    private int turnCount;
    private int[] pathBuffer;
    private boolean busy;
    private byte[] actionUses;
    private int[] rangeCells;
    private int targetX;
    private int targetY;
    private int targetIndex;
    private int activeIndex;
    private int[] candidateUnits;
    private int state;
    private int attackMode;
    private int animStep;
    private int[] extraStats;
    private int aggression;
    private byte[][] messageLines;
    private int skillCount;
    private int activeItems;

    private void drawSkills(Graphics g, int x, int y) {
        int panelX = x + 12 > 64 ? Math.max(0, (x - 120) - 10 - 4) : Math.min((x + 24) + 4, 128 - 130);
        int panelY = y + 12 > 80 ? Math.min((y + 12) - (48 + 5), 48 + 5) : Math.max((y + 12) - (48 + 5), 0);
        MainCanvas.drawPanel(g, panelX, panelY, 130, 107, 0);
        g.setColor(65280);
        if (this.scrollOffset > 0) {
            g.fillTriangle(panelX + 7, (9 + panelY) + 8 + 3, panelX + 4, (9 + panelY) + 11 + 3, panelX + 10, (9 + panelY) + 11 + 3);
        }
        if (this.scrollOffset + 1 < this.skillCount) {
            g.fillTriangle(panelX + 7, (22 + panelY) + 6 + 6, panelX + 4, ((22 + panelY) + 6) - 3 + 6, panelX + 10, ((22 + panelY) + 6) - 3 + 6);
        }
        g.translate(10, 0);
        g.setColor(255);
        for (int i = 0; i < this.messageLines.length; i++) {
            TextRenderer.drawEncoded(g, 0, this.messageLines[i], panelX + 4, (3 + i) * 14 + panelY + 6, 20);
        }
        g.setColor(16777215);
        TextRenderer.drawString(g, 1, "SKILLS", panelX + 5, panelY + 6, 20);
        TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[this.activeIndex].getSkillPoints()).append("/").append(this.units[this.activeIndex].getMaxSkillPoints()).toString(), (panelX + 120) - 6, panelY + 6, 24);
        int offY = panelY + 14;
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(panelX + 4 - 10, offY + 1, 122, 1);
        g.fillRect(panelX + 4 - 10, offY + 28 + 3, 122, 1);
        int bunker = this.units[this.activeIndex].getGeneralId();
        for (int i2 = this.scrollOffset; i2 < this.scrollOffset + 2; i2++) {
            if (i2 == this.skillCount) {
                TextRenderer.drawString(g, this.selectedRow == i2 ? 2 : 1, "PK", panelX + 5, offY + 6, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[this.activeIndex].getMaxSkillPoints() / 3).append("").toString(), (panelX + 120) - 6, offY + 6, 24);
            } else if (i2 <= this.skillCount) {
                // low three bits: rank needed to show the cost; upper bits: skill index
                int code = this.tileCodes[bunker][i2] & 255;
                if (this.units[this.activeIndex].getRank() > (code & 7)) {
                    TextRenderer.drawString(g, 0, new StringBuffer().append(code >>> 3 > 12 ? this.counters[(code >>> 3) - 13] : this.skillCosts[((code >>> 3) * 5) + 4]).append("").toString(), (panelX + 120) - 6, offY + 6, 24);
                }
                TextRenderer.drawString(g, this.selectedRow == i2 ? 2 : 1, this.skillTable[(code >>> 3) * 2], panelX + 5, offY + 6, 20);
            }
            offY += 14;
        }
        g.translate(-10, 0);
    }

        private void drawStats(Graphics g, int x, int y) {
        int panelY = y + 12 > 80 ? Math.min((y + 12) - 48, 63) : Math.max((y + 12) - 48, 0);
        MainCanvas.drawPanel(g, 0, panelY, 128, 97, 0);
        g.setColor(65280);
        if (this.scrollOffset > 0) {
            g.fillTriangle(7, panelY + 7 + 3, 4, (panelY + 10) + 3, 10, (panelY + 10) + 3);
        }
        if (this.scrollOffset + 4 < this.activeItems) {
            g.fillTriangle(7, (33 + panelY) + 6 + 7, 4, ((33 + panelY) + 6) - 3 + 7, 10, ((33 + panelY) + 6) - 3 + 7);
        }
        g.translate(10, 0);
        g.setColor(16777215);
        int n = 0;
        for (int i = 0; i < this.actionUses.length; i++) {
            if (this.actionUses[i] > 0) {
                if (n >= this.scrollOffset) {
                    if (i == 2) {
                        TextRenderer.drawWrapped(g, this.selectedRow == n ? 2 : 1, this.itemTable[(i << 1) + 0], 5, panelY + 6, 20);
                        TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.actionUses[i]).toString(), 112, panelY + 6 + 6, 24);
                    } else {
                        TextRenderer.drawString(g, this.selectedRow == n ? 2 : 1, this.itemTable[(i << 1) + 0], 5, panelY + 6, 20);
                        TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.actionUses[i]).toString(), 112, panelY + 6, 24);
                    }
                    if (n == 2) {
                        panelY += 22;
                    } else {
                        panelY += 11;
                    }
                }
                if (++n == this.activeItems) {
                    break;
                } else if (n == this.scrollOffset + 4) {
                    break;
                }
            }
        }
        if (this.activeItems < 4) {
            panelY += (4 - this.activeItems) * 11;
        }
        g.setColor(16777215);
        g.setClip(0, 0, 128, 160);
        g.drawLine(-6, panelY + 3, 114, panelY + 3);
        g.setColor(255);
        for (int i2 = 0; i2 < this.messageLines.length; i2++) {
            TextRenderer.drawEncoded(g, 0, this.messageLines[i2], 4, panelY + 6, 20);
            panelY += 11;
        }
        g.translate(-10, 0);
    }

        private void drawTileInfo(Graphics g, int mapX, int mapY) {
        if (this.cursor.getMoveMode() != 0) {
            this.animStep = 6;
            return;
        }
    
        int index = getTerrain(mapX / 24, mapY / 24) - 1;
    
        // four ints per granary: owner, tile x, tile y, provisions
        int base = -1;
        if (this.extraStats != null) {
            for (int i = 0; i < this.extraStats.length; i += 4) {
                if (mapX / 24 == this.extraStats[i + 1] && mapY / 24 == this.extraStats[i + 2]) {
                    base = i / 4;
                    break;
                }
            }
        }
    
        if (index >= 0) {
            if (this.state == 8 && this.attackMode == 4 && index == this.candidateUnits[0]) {
                int panelY = this.units[index].getPixelY() - this.camera.getViewY() + 12 > 80 ? 0 : 32;
                MainCanvas.drawPanel(g, 0, panelY, 128, 128, 0);
                AnimatedSprite.drawPortrait(g, 5, (64 + panelY) - 12, this.units[index].getGeneralId(), this.units[index].isEnemy());
                g.setClip(0, panelY, 128, 128);
    
                int targetRank = this.units[index].getRank();
                int targetLife = this.units[index].getLife();
                int targetMilitary = this.units[index].getMilitary();
                int targetIntellect = this.units[index].getIntellect();
                int targetForce = this.units[index].getForce();
                int ownRank = this.units[this.activeIndex].getRank();
                int ownLife = this.units[this.activeIndex].getLife();
                int ownMilitary = this.units[this.activeIndex].getMilitary();
                int ownForce = this.units[this.activeIndex].getForce();
    
                TextRenderer.drawString(g, 0, "RANK", 32, panelY + 10, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetRank).toString(), 128 - 5, panelY + 10, 24);
                TextRenderer.drawWrapped(g, 0, "MILITARY $FORCE", 32, panelY + 10 + 9 + 6, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetMilitary).toString(), 128 - 5, panelY + 10 + 9 + 12, 24);
                TextRenderer.drawString(g, 0, "LIFE", 32, panelY + 10 + 45, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(targetLife).toString(), 128 - 5, panelY + 10 + 45, 24);
                TextRenderer.drawWrapped(g, 0, "PHYSICAL $FORCE", 32, panelY + 10 + 60, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getPhysicalForce()).toString(), 128 - 5, panelY + 10 + 6 + 60, 24);
    
                this.aggression = ownForce * 15 / targetForce + targetMilitary * 15 / ownMilitary + (targetRank - ownRank) * 15 + targetLife - ownLife + (10 - targetIntellect / 10) * 2;
    
                if (this.aggression < 0) {
                    this.aggression = 0;
                } else if (this.aggression > 100) {
                    this.aggression = 100;
                }
    
                TextRenderer.drawWrapped(g, 0, "Probability $of PK", 32, panelY + 10 + 90, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.aggression).toString(), 128 - 5, panelY + 10 + 6 + 90, 24);
                return;
            }
    
            if (this.animStep < 0) {
                int showGauge = !this.units[index].isEnemy() && this.units[index].getGeneralId() < 13 ? 1 : 0;
                int extra = 0;
                int panelY = mapY - this.camera.getViewY() + 12 > 80 ? 0 : 160 - 52 - (showGauge != 0 ? 8 : 0);
                MainCanvas.drawPanel(g, 0, panelY, 128, 52, 0);
                AnimatedSprite.drawPortrait(g, 5, (panelY + 26) - 7, this.units[index].getGeneralId(), this.units[index].isEnemy());
                g.setClip(0, panelY, 128, 52);
                TextRenderer.drawString(g, this.units[index].isEnemy() ? 2 : 1, this.units[index].getName(), 5, panelY + 7, 20);
                TextRenderer.drawString(g, 0, "FORCE", 32 + 1, panelY + 7 + 22, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getForce()).toString(), 128 - 5, panelY + 7 + 22, 24);
                TextRenderer.drawString(g, 0, "RANK", 32 + 1, panelY + 7 + 9 + 2, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getRank()).toString(), 128 - 5, panelY + 7 + 9 + 2, 24);
                TextRenderer.drawString(g, 0, "PROVISIONS", 1 + 32, panelY + 7 + 33, 20);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getProvisions()).toString(), 128 - 5, panelY + 7 + 33, 24);
    
                if (showGauge != 0) {
                    MainCanvas.drawPanel(g, 0, panelY + 52, 128, 8, 0);
                    g.setColor(2003199);
                    g.fillRect(4, panelY + 52 + 3, this.units[index].getGaugePercent() * 120 / 100, 2);
                }
                return;
            }
    
            this.animStep--;
            return;
        }
    
        if (base != -1) {
            if (this.animStep < 0) {
                int panelY = mapY - this.camera.getViewY() + 12 > 80 ? 0 : 160 - 40;
                MainCanvas.drawStyledPanel(g, 0, panelY, 128, 40, true, 0);
    
                if (this.extraStats[base * 4 + 0] == 0) {
                    TextRenderer.drawString(g, 2, "ENEMY GRANARY", 16, panelY + 10, 20);
                    TextRenderer.drawString(g, 0, new StringBuffer().append("PROVISIONS: ").append(this.extraStats[base * 4 + 3]).toString(), 16, panelY + 10 + 9 + 6, 20);
                } else if (this.extraStats[base * 4 + 0] == 1) {
                    TextRenderer.drawString(g, 1, "OUR GRANARY", 16, panelY + 10, 20);
                    TextRenderer.drawString(g, 0, new StringBuffer().append("PROVISIONS: ").append(this.extraStats[base * 4 + 3]).toString(), 16, panelY + 10 + 9 + 6, 20);
                } else {
                    g.setColor(0);
                    TextRenderer.drawString(g, 2, "BURNED GRANARY", 16, panelY + 15, 20);
                }
                return;
            }
    
            this.animStep--;
            return;
        }
    
        this.animStep = 6;
    }

        private void drawGeneralInfo(Graphics g) {
        int index = getTerrain(this.cursor.getX() / 24, this.cursor.getY() / 24) - 1;
        MainCanvas.drawPanel(g, Math.max(0, 0), Math.max(16, 0), Math.min(128, 128), Math.min(128, 160), 0);
        AnimatedSprite.drawPortrait(g, 8, 27, this.units[index].getGeneralId(), this.units[index].isEnemy());
        g.setClip(0, 16, 128, 128);
    
        // generals above this id are shown without a personal name
        boolean generic = this.units[index].getGeneralId() > 24;
        int color;
        String title = this.units[index].isEnemy() ? (generic ? "ENEMY" : this.units[index].getName()) : (generic ? "OUR GENERAL" : this.units[index].getName());
    
        color = this.units[index].isEnemy() ? 2 : 1;
        if (title.equals("SHANG GUANHENG")) {
            TextRenderer.drawWrapped(g, color, "SHANG$GUANHENG", 32 + 1 + 1, 37, 36);
        } else {
            TextRenderer.drawString(g, color, title, 32 + 1 + 1, 48, 36);
        }
    
        if (this.selectedRow == 1) {
            if (this.optionCount == 0) {
                TextRenderer.drawString(g, 2, new StringBuffer().append(Unit.troopTypeName(this.units[index].getTroopType())).append(":").toString(), 32 - 24, 80 - 16, 36);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 96 - 16, 36);
                TextRenderer.drawString(g, 0, new StringBuffer().append(this.units[index].getForce()).append(" / ").append(this.units[index].getMaxForce()).toString(), 32 + 120 - 24 - 8, 95 - 16, 40);
                TextRenderer.drawString(g, 1, "BATTLE", 32 - 24, 112 - 16, 36);
                TextRenderer.drawString(g, 1, "EFFECTIVENESS", 32 - 24, 112 - 5, 36);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getBattleEffectiveness()).toString(), (32 + 120 - 24) - 8, 111 - 16, 40);
            } else {
                TextRenderer.drawString(g, 1, "MORALE", 32 - 24, 80 - 16, 36);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getMorale()).toString(), (32 + 120 - 24) - 8, 79 - 16, 40);
                TextRenderer.drawString(g, 1, "EXPERIENCE", 32 - 24, 96 - 16, 36);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getExperience()).toString(), (32 + 120 - 24) - 8, 95 - 16, 40);
            }
        } else if (this.selectedRow == 2) {
            if (generic) {
                TextRenderer.drawString(g, 2, new StringBuffer().append(Unit.troopTypeName(this.units[index].getTroopType())).append(":").toString(), 32 - 24, 80 - 16, 36);
            }
            if (this.optionCount == 0) {
                for (int i4 = 0; i4 < 5; i4++) {
                    TextRenderer.drawEncoded(g, 0, this.messageLines[i4], 5, 53 + (i4 + 2) * 11, 36);
                }
            } else {
                for (int i5 = 5; i5 < this.messageLines.length; i5++) {
                    TextRenderer.drawEncoded(g, 0, this.messageLines[i5], 5, 53 + ((i5 - 5) + 2) * 11, 36);
                }
            }
        } else {
            if (this.optionCount == 0) {
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getRank()).toString(), 32 + 120 - 24 - 8, 81 - 16, 40);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getCommand()).toString(), 32 + 120 - 24 - 8, 93 - 16, 40);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getMilitary()).toString(), 32 + 120 - 24 - 8, 110 - 16, 40);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getIntellect()).toString(), 32 + 120 - 24 - 8, 128 - 16, 40);
                TextRenderer.drawString(g, 1, "RANK", 32 - 24, 82 - 16, 36);
                TextRenderer.drawString(g, 1, "COMMAND", 32 - 24, 94 - 16, 36);
                TextRenderer.drawString(g, 1, "MILITARY", 32 - 24, 106 - 16, 36);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 117 - 16, 36);
                TextRenderer.drawString(g, 1, "INTELLECT", 32 - 24, 129 - 16, 36);
            } else {
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getLife()).append(" / ").append(this.units[index].getMaxLife()).toString(), 32 + 120 - 24 - 8, 82 - 16, 40);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getPhysicalForce()).append(" / ").append(this.units[index].getMaxPhysicalForce()).toString(), 32 + 120 - 24 - 8, 103 - 16, 40);
                TextRenderer.drawString(g, 0, new StringBuffer().append("").append(this.units[index].getSkillPoints()).append(" / ").append(this.units[index].getMaxSkillPoints()).toString(), 32 + 120 - 24 - 8, 125 - 16, 40);
                TextRenderer.drawString(g, 1, "LIFE", 32 - 24, 83 - 16, 36);
                TextRenderer.drawString(g, 1, "PHYSICAL", 32 - 24, 99 - 16, 36);
                TextRenderer.drawString(g, 1, "FORCE", 32 - 24, 110 - 16, 36);
                TextRenderer.drawString(g, 1, "SKILL", 32 - 24, 126 - 16, 36);
            }
        }
        g.setColor(16769147);
        g.setClip(0, 0, 128, 160);
        g.fillRect(32 - 24, 51, 128 - 16, 1);
        g.setColor(65280);
        if (this.optionCount == 0) {
            if (this.messageLines.length > 5 || this.selectedRow != 2) {
                g.fillTriangle(64, 144 - 20, 61, 141 - 20, 67, 141 - 20);
            }
        } else {
            g.fillTriangle(64, 141 - 20, 61, 144 - 20, 67, 144 - 20);
        }
        g.fillTriangle(40, 133, 43, 130, 43, 130 + 6);
        g.fillTriangle(88, 133, 88 - 3, 130, 88 - 3, 130 + 6);
        TextRenderer.drawString(g, 0, new StringBuffer().append(this.selectedRow + 1).append(" / 3").toString(), 64, 127 + 2, 17);
    }

        private boolean isOffScreen(int x, int y) {
        return x + 1 < -this.tileWidth || x + 1 > 128 || y + 1 < -this.tileHeight || y + 1 > 160;
    }
}
