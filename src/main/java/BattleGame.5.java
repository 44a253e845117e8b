import javax.microedition.lcdui.Graphics;

public final class BattleGame {
    private GameEngine engine;
    private int state;
    private Unit[] units;
    private int scrollX;
    private int scrollY;
    private int unitCount;
    private Unit[] reserveUnits;
    private int reserveCount;
    private int turn;
    private int phase;
    private int selection;
    private int subMode;
    private int groupCount;
    private int[] codePairs;
    private boolean vrsCounter;
    // pairs of (item kind, value)
    private int[] items = {0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};
    private boolean isMirror;
    private String[] labels;
    private AnimatedSprite[] rightSprites;
    private AnimatedSprite[] leftSprites;
    private final int[] gridDims = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
    private int[] menuItems;
    private int menuCount;
    private int menuColumnOffset;
    private int activeIndex;
    private int[] targetIndices;
    private int attackMode;
    private int skillMask;
    private int combatResult;
    private int frameCounter2;
    private boolean powerfulHit;
    private boolean missed;
    private int helpPage;
    private int introStage;

    private void drawClash(Graphics g) {
        boolean flag = false;
        boolean flag1 = false;
        int skillParam = 0;
        boolean isSummon = false;
        if (attackMode == 1) {
            skillParam = units[activeIndex].getTypeId();
            flag = SpriteSheet.isAllowed(1, skillParam);
            flag1 = SpriteSheet.isAllowed(1, units[targetIndices[0]].getTypeId());
        } else if (attackMode == 2) {
            skillParam = (tileCodes[units[activeIndex].getLocation()][selection] & 0xFF) >>> 3;
            if (skillCosts[skillParam * 5] == 0) {
                isSummon = true;
                frameCounter2 += 64;
            }
            flag = SpriteSheet.isAllowed(2, skillParam);
        } else if (attackMode == 3) {
            if (items[selection * 2] == 0) {
                skillParam = 0;
            } else if (items[selection * 2] == 1) {
                skillParam = 1;
            }
            isSummon = true;
            frameCounter2 += 64;
            flag = true;
        }
        if (frameCounter2 >= 16 * (isSummon || !vrsCounter ? 5 : 12)) {
            setState(27);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);

        // slide the two halves of the screen according to the animation frame
        int xLeft;
        int xRight;
        if (frameCounter2 <= 16) {
            if (!flag) {
                xLeft = frameCounter2 * 4;
                xRight = 128 - xLeft + 24;
            } else {
                xLeft = 64;
                xRight = 152;
            }
        } else if (frameCounter2 < 64) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                frameCounter2++;
            } else {
                xLeft = 64 - (frameCounter2 - 16) * 2;
                xRight = xLeft + 64 + 24;
                frameCounter2++;
            }
        } else if (frameCounter2 < 80) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                frameCounter2++;
            } else {
                xLeft = -32;
                xRight = 56;
            }
        } else if (!isSummon) {
            if (!flag) {
                xLeft = 64;
                xRight = 88;
                frameCounter2++;
            } else if (frameCounter2 < 96) {
                xLeft = -32;
                xRight = 56;
            } else if (frameCounter2 < 144) {
                xLeft = -32 + (frameCounter2 - 96) * 2;
                xRight = 56 + (frameCounter2 - 96) * 2;
                frameCounter2++;
            } else {
                xLeft = 64;
                xRight = 152;
                frameCounter2++;
            }
        } else {
            xLeft = -32;
            xRight = 56;
        }
        if (isMirror) {
            g.setColor(0xF4745E);
        } else {
            g.setColor(0x4878A8);
        }
        g.fillTriangle(xLeft + 24, 26, xLeft - 25 + 24, 134, xLeft + 24 - 25, 26);
        g.fillRect(0, 26, xLeft - 25 + 24, 109);
        if (isMirror) {
            g.setColor(0x4878A8);
        } else {
            g.setColor(0xF4745E);
        }
        g.fillTriangle(xRight, 26, xRight, 134, xRight - 25, 134);
        g.fillRect(xRight, 26, 128 - xRight, 109);

        int leftPad = leftSprites.length < 5 ? (5 - leftSprites.length) / 2 : 0;
        int rightPad = rightSprites.length < 5 ? (5 - rightSprites.length) / 2 : 0;
        int padDiff = leftPad - rightPad;
        int max = Math.max(padDiff, 0);
        for (int n = 0; n < leftSprites.length; n++) {
            int x = xLeft - (n + leftPad) / 5 * 24 - (n + leftPad) % 5 * 5;
            int y = (n + leftPad) % 5 * 20;
            if (isOffScreen(x, y)) {
                continue;
            }
            leftSprites[n].draw(g, x, y + 26, true);
            if (frameCounter2 < 80) {
                if (leftSprites[n].getKind() != 2 && leftSprites[n].getKind() != 4
                        && (flag || skillMask != 0 || n < 5 && xLeft == xRight - 24)) {
                    if (randomInt(0, 99) >= 50) {
                        if (!flag1 && !flag && (n < 5 || (skillMask & 2) != 0)
                                && n - padDiff < rightSprites.length && n - padDiff >= 0) {
                            leftSprites[n - padDiff].setKind(4);
                            if (rightSprites[n - padDiff].getKind() != 2) {
                                rightSprites[n - padDiff].setKind(2);
                            }
                        }
                    } else {
                        if (n < 5) {
                            leftSprites[n].setKind(2);
                        }
                        if (!flag && n + max < rightSprites.length && rightSprites[n + max].getKind() != 4) {
                            rightSprites[n + max].setKind(4);
                        }
                    }
                }
            } else if (flag && randomInt(0, 10) > (isSummon ? 2 : 9) && leftSprites[n].getKind() != 4) {
                leftSprites[n].setKind(4);
            }
            if (leftSprites[n].getKind() == 4) {
                if (attackMode == 1) {
                    if ((skillMask & 2) == 0) {
                        SpriteSheet.drawFrame(g, 1, units[targetIndices[0]].getLocation(), leftSprites[n].getFrame(), x + 12, y + 12 + 26, 3);
                    } else if (randomInt(0, 99) < 50) {
                        SpriteSheet.drawFrame(g, 2, 7, leftSprites[n].getFrame(), x + 12, y + 12 + 26, 3);
                    } else {
                        SpriteSheet.drawFrame(g, 1, units[targetIndices[0]].getLocation(), leftSprites[n].getFrame(), x + 12, y + 12 + 26, 3);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    SpriteSheet.drawFrame(g, 2, skillParam, leftSprites[n].getFrame(), x + 12, y + 12 + 26, 3);
                }
            }
            leftSprites[n].resetIfFinished();
        }

        int padDiff2 = rightPad - leftPad;
        int max1 = Math.max(padDiff2, 0);
        for (int n = 0; n < rightSprites.length; n++) {
            int x = xRight + (n + rightPad) / 5 * 24 - (n + rightPad) % 5 * 5 - 5;
            int y = (n + rightPad) % 5 * 20;
            if (isOffScreen(x, y)) {
                continue;
            }
            rightSprites[n].draw(g, x, y + 26, true);
            if (frameCounter2 < 80) {
                if (flag && randomInt(0, 10) == 5 && rightSprites[n].getKind() != 4) {
                    rightSprites[n].setKind(4);
                }
            } else if (!isSummon && rightSprites[n].getKind() != 2 && rightSprites[n].getKind() != 4
                    && (flag || (skillMask & 2) != 0 || n < 5 && xLeft == xRight - 24)) {
                if (randomInt(0, 99) < 50) {
                    if (n < 5) {
                        rightSprites[n].setKind(2);
                    }
                    if (!flag && n + max1 < leftSprites.length && leftSprites[n + max1].getKind() != 4) {
                        leftSprites[n + max1].setKind(4);
                    }
                } else if (!flag1 && !flag && n < 5 && n - padDiff2 < leftSprites.length && n - padDiff2 >= 0) {
                    rightSprites[n - padDiff2].setKind(4);
                    if (leftSprites[n - padDiff2].getKind() != 2) {
                        leftSprites[n - padDiff2].setKind(2);
                    }
                }
            }
            if (rightSprites[n].getKind() == 4) {
                if (attackMode == 1) {
                    if ((skillMask & 1) == 0) {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getLocation(), rightSprites[n].getFrame(), x + 12, y + 12 + 26, 4);
                    } else if (randomInt(0, 99) < 50) {
                        SpriteSheet.drawFrame(g, 2, 7, rightSprites[n].getFrame(), x + 12, y + 12 + 26, 4);
                    } else {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getLocation(), rightSprites[n].getFrame(), x + 12, y + 12 + 26, 4);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    SpriteSheet.drawFrame(g, 2, skillParam, rightSprites[n].getFrame(), x + 12, y + 12 + 26, 4);
                }
            }
            rightSprites[n].resetIfFinished();
        }

        frameCounter2++;

        if (!isSummon) {
            g.setClip(0, 0, 128, 160);

            int diffMor2 = units[activeIndex].getMorale() * 98 / 2 / units[activeIndex].getMaxMorale();
            if (units[activeIndex].getMorale() < 50) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            g.fillRect(7, 32, diffMor2, 3);

            int diffMor3 = units[targetIndices[0]].getMorale() * 98 / 2 / units[targetIndices[0]].getMaxMorale();
            if (units[targetIndices[0]].getMorale() < 50) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            g.fillRect(122 - diffMor3, 32, diffMor3, 3);

            g.setColor(0xFFFFFF);
            g.drawRect(6, 31, 49, 4);
            g.drawRect(72, 31, 49, 4);

            if (attackMode == 1 && frameCounter2 < 64 && (isMirror ? (skillMask & 1) == 0 : (skillMask & 2) == 0)) {
                int labelId = isMirror ? activeIndex : targetIndices[0];
                if (units[labelId].getSkillId() == 1 && units[labelId].getSpeed() > 20 && (isMirror || flag == flag1)) {
                    g.setColor(0x000000);
                    g.fillRect(0, 90, 128, 28);
                    TextRenderer.drawText(g, 0, "Press key 5 to use $military officer skill", 64, 94, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        frameCounter2 -= 64;
    }

    private void drawCombatRound(Graphics g) {
        int leftEdge;
        int rightEdge;
        if (combatResult == 0) {
            // the enemy runs away
            leftEdge = frameCounter2 * 4;
            if (frameCounter2 < 8) {
                rightEdge = 128 - leftEdge;
            } else if (frameCounter2 == 8) {
                rightEdge = 128 - leftEdge;
                rightSprites[0].setSequence(4);
            } else {
                rightEdge = 64 + frameCounter2 * 4;
            }
            if (frameCounter2 == 32) {
                setState(27);
                return;
            }
        } else {
            int subfc = frameCounter2 * 4 / 56;
            int turnFrame = frameCounter2 % 14;
            int targetAttack = units[targetIndices[0]].getAttack();
            int targetDefense = units[targetIndices[0]].getDefense();
            int activeAttack = units[activeIndex].getAttack();
            int activeDefense = units[activeIndex].getDefense();
            int activeSpeed = units[activeIndex].getSpeed();
            int targetSpeed = units[targetIndices[0]].getSpeed();
            if (subfc % 2 == 0) {
                leftEdge = turnFrame * 4;
                rightEdge = 56 - leftEdge;
                if (turnFrame == 13) {
                    leftSprites[0].setSequence(3);
                    rightSprites[0].setSequence(4);
                    if (!powerfulHit && !missed) {
                        units[targetIndices[0]].takeDamage(activeAttack / 6);
                    }
                } else if (leftEdge + 48 == rightEdge) {
                    leftSprites[0].setKind(2);
                    if (randomInt(0, 99) < (activeDefense - targetDefense + 1) * 20 && units[activeIndex].getHp() > 0) {
                        units[targetIndices[0]].takeDamage(activeAttack / 4);
                        powerfulHit = true;
                        frameCounter2++;
                        if (units[targetIndices[0]].getHp() <= 0) {
                            rightSprites[0].setKind(7);
                        } else {
                            rightSprites[0].setKind(4);
                        }
                        missed = false;
                    } else if (randomInt(0, 99) < 70 + (activeSpeed - targetSpeed >= 0 ? 5 : -5)) {
                        powerfulHit = false;
                        missed = false;
                    } else {
                        powerfulHit = false;
                        missed = true;
                    }
                } else if (rightEdge == leftEdge && units[activeIndex].getHp() <= 0) {
                    combatResult = 1;
                    setState(27);
                    return;
                }
            } else {
                rightEdge = turnFrame * 4;
                leftEdge = 56 - rightEdge;
                if (turnFrame == 13) {
                    leftSprites[0].setSequence(4);
                    rightSprites[0].setSequence(3);
                    if (!powerfulHit && !missed) {
                        units[activeIndex].takeDamage(targetAttack / 6);
                    }
                } else if (rightEdge + 48 == leftEdge) {
                    rightSprites[0].setKind(2);
                    if (randomInt(0, 99) < (targetDefense - activeDefense + 1) * 20 && units[targetIndices[0]].getHp() > 0) {
                        units[activeIndex].takeDamage(targetAttack / 4);
                        powerfulHit = true;
                        frameCounter2++;
                        if (units[activeIndex].getHp() <= 0) {
                            leftSprites[0].setKind(7);
                        } else {
                            leftSprites[0].setKind(4);
                        }
                        missed = false;
                    } else if (randomInt(0, 99) < 70 + (targetSpeed - activeSpeed >= 0 ? 5 : -5)) {
                        powerfulHit = false;
                        missed = false;
                    } else {
                        powerfulHit = false;
                        missed = true;
                    }
                } else if (rightEdge == leftEdge && units[targetIndices[0]].getHp() <= 0) {
                    combatResult = 2;
                    setState(27);
                    return;
                }
            }
            leftSprites[0].resetIfFinished();
            rightSprites[0].resetIfFinished();
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setClip(0, 0, 128, 160);

        if (powerfulHit && (rightSprites[0].getKind() == 4 || leftSprites[0].getKind() == 4
                || rightSprites[0].getKind() == 7 || leftSprites[0].getKind() == 7)) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 134);
        } else {
            g.setColor(0xF4745E);
            g.fillTriangle(88, 26, 63, 134, 63, 26);
            g.fillRect(0, 26, 63, 109);
            g.setColor(0x4878A8);
            g.fillTriangle(88, 26, 88, 134, 63, 134);
            g.fillRect(88, 26, 64, 109);
            frameCounter2++;
        }

        if (combatResult != 0) {
            for (int l = 0; l < 5; l++) {
                leftSprites[l + 1].draw(g, -l * 5, 26 + l * 20, true);
                rightSprites[l + 1].draw(g, 104 + l * 5, 26 + l * 20, true);
            }
        } else if (frameCounter2 % 10 > 5) {
            TextRenderer.drawEncodedText(g, 1, "ENEMY RUN AWAY", 64, 80, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 128, 160);
        }

        if (!isOffScreen(leftEdge, 0)) {
            int kind = leftSprites[0].getKind();
            if (units[activeIndex].getHp() <= 0 && kind != 7) {
                int team = units[activeIndex].isWinner() ? 1 : 2;
                String teamMsg = units[activeIndex].isWinner() ? "WIN" : "LOST";
                TextRenderer.drawEncodedText(g, team, teamMsg, 64, 26, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 128, 160);
            } else {
                leftSprites[0].draw(g, leftEdge + 24, 56, true);
                if (powerfulHit) {
                    if (kind == 4 || kind == 7) {
                        int effect = tileCodes[units[targetIndices[0]].getLocation()].length > 0 ? tileCodes[units[targetIndices[0]].getLocation()][0] >>> 3 : 5;
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getFrame(), leftEdge + 24 + 12, 68, 4);
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getFrame(), leftEdge + 12 + 12, 92, 4);
                        SpriteSheet.drawFrame(g, 2, effect, rightSprites[0].getFrame(), leftEdge + 34 + 12, 56, 4);
                        TextRenderer.drawEncodedText(g, 2, "POWERFUL HIT", 64, 114, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                } else if (leftEdge < 45 && leftSprites[0].getSequence() == 3) {
                    if (!missed) {
                        SpriteSheet.drawFrame(g, 1, units[targetIndices[0]].getLocation(), rightSprites[0].getFrame(), leftEdge + 24 + 12, 68, 3);
                    } else {
                        TextRenderer.drawEncodedText(g, 1, "MISS", leftEdge + 24 + 12, 42, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                }
            }
        }

        if (!isOffScreen(rightEdge, 0)) {
            int kind = rightSprites[0].getKind();
            if (units[targetIndices[0]].getHp() <= 0 && kind != 7) {
                int team = units[targetIndices[0]].isWinner() ? 1 : 2;
                String teamMsg = units[targetIndices[0]].isWinner() ? "WIN" : "LOST";
                TextRenderer.drawEncodedText(g, team, teamMsg, 64, 26, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 128, 160);
            } else {
                rightSprites[0].draw(g, rightEdge + 24, 56, true);
                if (powerfulHit) {
                    if (kind == 4 || kind == 7) {
                        int effect = tileCodes[units[activeIndex].getLocation()].length > 0 ? tileCodes[units[activeIndex].getLocation()][0] >>> 3 : 5;
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getFrame(), rightEdge + 24 + 12, 68, 3);
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getFrame(), rightEdge + 12, 62, 3);
                        SpriteSheet.drawFrame(g, 2, effect, leftSprites[0].getFrame(), rightEdge + 48 + 12, 92, 3);
                        TextRenderer.drawEncodedText(g, 2, "POWERFUL HIT", 64, 114, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                } else if (rightEdge < 45 && rightSprites[0].getSequence() == 3) {
                    if (!missed) {
                        SpriteSheet.drawFrame(g, 1, units[activeIndex].getLocation(), leftSprites[0].getFrame(), rightEdge + 24 + 12, 68, 3);
                    } else {
                        TextRenderer.drawEncodedText(g, 1, "MISS", rightEdge + 24 + 12, 42, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                    }
                }
            }
        }

        g.setColor(0x000000);
        g.setClip(0, 0, 128, 160);
        g.drawRect(6, 32, 49, 4);
        g.drawRect(73, 32, 49, 4);
        int barWidth = units[activeIndex].getHp() * 98 / 2 / units[activeIndex].getMaxHp();
        if (units[activeIndex].getHp() < 50) {
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x00FF00);
        }
        g.fillRect(7, 33, barWidth, 3);
        barWidth = units[targetIndices[0]].getHp() * 98 / 2 / units[targetIndices[0]].getMaxHp();
        if (units[targetIndices[0]].getHp() < 50) {
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x00FF00);
        }
        g.fillRect(122 - barWidth, 33, barWidth, 3);
    }

    private void drawOptionList(Graphics g) {
        int groupY = (160 - 15 * groupCount * 3) / 2;
        MainCanvas.drawBox(g, 0, groupY - 2, 128, 15 * groupCount * 3, 0);
        g.setColor(0xFFEF9C);
        for (int i = 0; i < groupCount; i++) {
            if (i < groupCount - 1) {
                g.drawLine(8, groupY + (i + 1) * 15 * 3, 64, groupY + (i + 1) * 15 * 3);
            }
            TextRenderer.drawText(g, 0, labels[codePairs[i * 2]], 8, groupY + 5 + i * 15 * 3, Graphics.TOP | Graphics.LEFT);
        }
        MainCanvas.drawSprite(g, 216, 1, 16, 16, 0, 104, groupY + 5 + selection * 15 * 3 - 4);
    }

    private void drawIntro(Graphics g) {
        boolean typewriter;
        if (introStage == 0) {
            typewriter = true;
        } else if (introStage == 1) {
            typewriter = true;
        } else if (introStage == 2) {
            typewriter = false;
        } else {
            return;
        }
        helpPage = drawSlotAnimation(g, typewriter, true);
    }
}
