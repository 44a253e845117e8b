import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleGame {

   private int anchorX;
   private byte[] actionUses;
   private int activeCount;
   private int activeIndex;
   private int activeItems;
   private byte[] fogMask;
   private boolean playerTurn;
   private Image backgroundImage;
   private Cursor cursor;
   private TileMap tileMap;
   private int mapHeight;
   private int mapWidth;
   private int tileWidth;
   private int tileHeight;
   private int selectedRow;
   private int[] candidateUnits;
   private int[] itemEffects = {
         0, 300,
         0, 200,
         1, 33,
         1, 66,
         1, 100,
         2, 30,
         2, 60,
         3, 1,
         3, 3,
         4, 3,
   };
   private Unit[] units;
   private byte[] mapHeader;
   private int nextState;
   private int aiMode;
   private final byte[] damageFactors = {
         100, 100, 100, 100, 100, 100,
         -126, 70, 110, 80, 120, 60,
         120, 80, 105, 90, 110, 70,
         80, 70, 70, 120, 90, 80,
         80, 120, 80, 120, 80, 120,
         90, 110, 90, 110, 90, 110,
         50, 50, 50, 70, 40, 60
   };
   private final int[] gridDims = { 
         3, 3, 3, 
         5, 4, 4,
         4, 3, 4, 
         7, 4, 5,
         7, 6, 6, 
         4, 4, 6, 
         4, 4, 4
   };
   private final byte[] attackFactors = {
         100, 70, 100, -126, 90, 110,
         120, 100, 80, 80, 110, 80,
         100, -126, 100, 80, 80, 110,
         70, -126, 120, 100, 110, 80,
         120, 90, 120, 90, 100, 80,
         90, 115, -126, 115, 100, 100
   };
   private byte[][] groupTable;
   private final int[] attackValues = {
         0, 0, 40, 0, 0,
         0, 60, 55, 60, 0,
         40, 55, 0, 55, 40,
         0, 60, 55, 60, 0,
         0, 0, 40, 0, 0 
   };
   private int turnCount;
   private int frameTick2;
   private String message;
   private int[] unitStats;
   private int[] order;
   private int pc;
   private int achievementFlags;
   private int battleState;
   private int hoverTimer;
   private boolean counterAttack;
   private int enemyCount;
   private int playerCount;
   private int mapSeed;
   private int leaderSlot;
   private static Random random = new Random();
   private int[] campaignSlots;

   // Moves the cursor to the reachable cell from which the weakest non-enemy unit in range can be hit.
   private void selectTarget() {
      int unitType = units[this.activeIndex].getType();
      int range = unitType
            + ((getTerrain(
                  units[this.activeIndex]
                        .getX() / tileWidth,
                  units[this.activeIndex]
                        .getY() / tileHeight) == 4) ? 3
                        : 0);
      // 0: nothing found, 1: reachable cell out of attack range, 2: cell within attack range
      int matchState = 0;
      int bestCost = 9999;
      int bestDistance = 9999;

      int unitIndex;
      for (unitIndex = 0; unitIndex < units.length; unitIndex++) {
         Unit unit;
         if ((unit = units[unitIndex]) == null || !unit.isAlive() || unit.isHidden() || unit.isEnemy()) {
            continue;
         }
         int targetX = unit.getX() / tileWidth;
         int targetY = unit.getY() / tileHeight;
         int distance;
         if (BattleGame.manhattanDistance(targetX, targetY,
               units[this.activeIndex]
                     .getX() / tileWidth,
               units[this.activeIndex]
                     .getY()
                     / tileHeight) <= (4 + range)) {
            int cost = unit.getCost();
            int cellCounter = 0;
            int cellX = units[this.activeIndex]
                        .getX() / tileWidth - 4;
            int cellY = units[this.activeIndex]
                  .getY() / tileHeight;

            // 5x5
            for (int j = 0; j < 5; j++) {
               for (int k = 0; k < 5; k++) {
                  if (this.fogMask[cellCounter++] >= 0
                        && this.getOccupant(cellX, cellY) == 0
                        && BattleGame.manhattanDistance(cellX, cellY, targetX, targetY) <= range) {
                     distance = BattleGame.manhattanDistance(targetX, targetY, cellX, cellY);
                     if (this.canReach(targetX,
                           targetY, cellX, cellY,
                           this.attackValues,
                           this.units[this.activeIndex].getMoveClass())) {
                        if (matchState == 1 || matchState == 0) {
                           bestCost = cost;
                           matchState = 2;

                           this.cursor.setPosition2(cellX
                                 * tileWidth, cellY * tileHeight);
                        } else if (cost < bestCost) {
                           bestCost = cost;

                           this.cursor.setPosition2(cellX
                                 * tileWidth, cellY * tileHeight);
                        } else if (cost == bestCost
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition2(
                                 cellX * tileWidth, cellY * tileHeight);
                        }
                     } else if (matchState == 0
                           || matchState == 1 && cost < bestCost) {
                        bestCost = cost;
                        matchState = 1;

                        this.cursor.setPosition2(cellX * tileWidth,
                              cellY * tileHeight);
                        bestDistance = distance;
                     } else if (matchState == 1 && cost == bestCost) {
                        if (distance < bestDistance) {
                           this.cursor.setPosition2(
                                 cellX * tileWidth, cellY * tileHeight);
                           bestDistance = distance;
                        } else if (distance == bestDistance
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition2(cellX * tileWidth,
                                 cellY * tileHeight);
                        }
                     }
                  }

                  cellX++;
                  cellY--;
               }

               cellX -= 4;
               cellY += 6;
            }

            cellX -= 4;
            cellY -= 5;

            // 4x4
            for (int k = 0; k < 4; k++) {
               for (int m = 0; m < 4; m++) {
                  if (this.fogMask[cellCounter++] >= 0
                        && this.getOccupant(cellX, cellY) == 0
                        && BattleGame.manhattanDistance(cellX, cellY, targetX, targetY) <= range) {
                     int innerCost = unit.getCost();
                     distance = BattleGame.manhattanDistance(targetX, targetY, cellX, cellY);
                     if (this.canReach(targetX,
                           targetY, cellX, cellY,
                           this.attackValues,
                           this.units[this.activeIndex].getMoveClass())
                           ) {
                        if (matchState == 1 || matchState == 0) {
                           bestCost = innerCost;
                           matchState = 2;

                           this.cursor.setPosition2(cellX
                                 * tileWidth,
                           cellY * tileHeight);
                        } else if (innerCost < bestCost) {
                           bestCost = innerCost;

                           this.cursor.setPosition2(
                                 cellX * tileWidth, cellY * tileHeight);
                        } else if (innerCost == bestCost
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition2(
                                 cellX * tileWidth, cellY * tileHeight);
                        }
                     } else if (matchState == 0
                           || matchState == 1 && innerCost < bestCost) {
                        bestCost = innerCost;
                        matchState = 1;

                        this.cursor.setPosition2(cellX * tileWidth, cellY * tileHeight);
                        bestDistance = distance;
                     } else if (matchState == 1 && innerCost <= bestCost) {
                        if (distance < bestDistance) {
                           this.cursor.setPosition2(cellX * tileWidth, cellY * tileHeight);
                           bestDistance = distance;
                        } else if (distance == bestDistance
                              && randomInt(0, 99) < 50) {
                           this.cursor.setPosition2(cellX * tileWidth, cellY * tileHeight);
                        }
                     }
                  }

                  cellX++;
                  cellY--;
               }

               cellX -= 3;
               cellY += 5;
            }
         }
      }

      if (matchState != 0) {
         if (unitType == 2) {
            for (unitIndex = 0; unitIndex < groupTable.length; unitIndex++) {
               int m = 0;
               while (true) {
                  if (m >= groupTable[unitIndex].length) {
                     break;
                  }
                  if (groupTable[unitIndex][m] == this.units[this.activeIndex].getId()) {
                     for (int n = 0; n < groupTable[unitIndex].length; n++) {
                        this.units[groupTable[unitIndex][n] - 1].setCondition(6);
                     }
                     break;
                  }
                  m++;
               }
            }
         }
      }
   }

   private static int manhattanDistance(int x, int y, int x2, int y2) {
      return Math.abs(x - x2) + Math.abs(y - y2);
   }

   private boolean canReach(int fromX, int fromY, int toX, int toY, int[] flagmap, int flagIdx) {
      int terrain;
      if ((((terrain = getTerrain(toX, toY)) == 5) || (terrain == 6))
            && ((flagmap == spriteFlags) && ((flagIdx == 2)
                  || (flagIdx == 3)))) {
         return false;
      }
      if (((terrain != 5) && (terrain != 6))
            && (flagmap == spriteFlags) &&
            (flagIdx == 11)) {
         return false;
      }

      int dx = toX - fromX;
      int dy = fromY - toY;
      int size = gridSide(flagmap.length);
      if ((Math.abs(dx) > size / 2) 
            || (Math.abs(dy) > size / 2)) {
         return false;
      }
      final int Y = flagmap.length / 2;
      int p = (((dy * size) + dx) + Y);
      if ((flagmap[p] & (1 << flagIdx)) != 0) {
         return true;
      }
      return false;
   }

   private void computeReach() {
      for (int index = 0; index < fogMask.length; index++) {
         fogMask[index] = -1;
      }

      floodReach(0, 0, units[activeIndex].getMoveRange(),
            units[activeIndex].getSightRange());
   }

   // Flood fill of the remaining movement points around the active unit.
   private void floodReach(int x, int y, int energy, int moveClass) {
      int tileIdx;
      if ((tileIdx = tileIndex(x, y)) == -1) {
         return;
      }

      int tileByte;
      int terrainGroup;
      if ((terrainGroup = ((tileByte = (mapHeader[tileIdx] & 0xFF)) >> 5)) == 0) {
         return;
      }

      int tag;
      if ((((tag = (tileByte & 31)) != 0)
            && (units[tag - 1].isEnemy()
                  != units[activeIndex].isEnemy()))) {
         return;
      }

      int cell = cellIndex(x, y);
      if (this.fogMask[cell] < (byte) energy) {
         this.fogMask[cell] = (byte) energy;
      } else {
         return;
      }

      if (energy >= this.gridDims[(terrainGroup - 1) * 3 + moveClass]) {
         int cost = (energy > 15) ? 25 : this.gridDims[(terrainGroup - 1) * 3
               + moveClass];

         energy -= cost;
         this.floodReach(x - 1, y, energy, moveClass);
         this.floodReach(x + 1, y, energy, moveClass);
         this.floodReach(x, y - 1, energy, moveClass);
         this.floodReach(x, y + 1, energy, moveClass);
      }
   }

   // Walks back from the target cell to the active unit along the highest remaining movement points.
   private void tracePath(int targetX, int targetY) {
      int dx = (targetX - (this.units[this.activeIndex]
            .getX() / this.tileWidth));
      int dy = ((this.units[this.activeIndex]
            .getY() / this.tileHeight) - targetY);
      int pathLen = 0;
      for (int s = 0; s < this.order.length; s++) {
         this.order[s] = -1;
      }

      while ((((dx != 0)
            ? 1
            : 0) | ((dy != 0) ? 1 : 0)) != 0) {
         this.order[pathLen++] = this.tileIndex(dx, dy);
         byte bestValue = -1;

         int originX = -1;
         int originY = -1;
         int leftCell;
         if (((leftCell = cellIndex(dx - 1, dy)) != -1)
               && (this.fogMask[leftCell] > -1)) {
            bestValue = this.fogMask[leftCell];
            originX = dx - 1;
            originY = dy;
         }

         int rightCell;
         if (((rightCell = cellIndex(dx + 1, dy)) != -1)
               && (this.fogMask[rightCell] > bestValue)) {
            bestValue = this.fogMask[rightCell];
            originX = dx + 1;
            originY = dy;
         }

         int upCell;
         if (((upCell = cellIndex(dx, dy - 1)) != -1)
               && (this.fogMask[upCell] > bestValue)) {
            bestValue = this.fogMask[upCell];
            originX = dx;
            originY = dy - 1;
         }

         int downCell;
         if (((downCell = cellIndex(dx, dy + 1)) != -1)
               && (this.fogMask[downCell] > bestValue)) {
            originX = dx;
            originY = dy + 1;
         }

         dx = originX;
         dy = originY;
      }
   }

   // Index into the 41-cell diamond of radius 4: a 5x5 grid for even cells, then a 4x4 grid for odd ones.
   private static int cellIndex(int dx, int dy) {
      int manh = Math.abs(dx) + Math.abs(dy);
      if (manh > 4) {
         return -1;
      }
      if ((((dx + dy) & 1) == 0)) {
         return (((dx - dy) / 2) + 2) * 5 + (((dx + dy) / 2) + 2);
      }

      return 25 + (((dx - 1) - dy) / 2 + 2) * 4 + (2 + (((dx - 1) + dy) / 2));
   }

   private int tileIndex(int dx, int dy) {
      int absX = (dx + (this.units[this.activeIndex].getX() / this.tileWidth));
      int absY = ((this.units[this.activeIndex].getY() / this.tileHeight) - dy);
      if (((absX < 0) || (absY < 0)) || ((absX >= this.mapWidth) || (absY >= this.mapHeight))) {
         return -1;
      }

      return absY * this.mapWidth + absX;
   }

   private boolean isReachable(int x, int y) {
      int index;
      if ((index = cellIndex(x - this.units[this.activeIndex].getX() / this.tileWidth,
            this.units[this.activeIndex].getY() / this.tileHeight - y)) < 0) {
         return false;
      }

      if (this.fogMask[index] >= 0) {
         return true;
      }
      return false;
   }

   private int countTargets(int x, int y, int[] flagCode, int flagBit, boolean q) {
      int flagBitMask = 1 << flagBit;
      int side = gridSide(flagCode.length);
      int tCount = 0;
      int startX = x - side / 2;
      int startY = y - side / 2;

      for (int j = 0; j < side; j++) {
         for (int k = 0; k < side; k++) {
            int tCode = j * side + k;
            if ((flagCode[tCode] & flagBitMask) != 0) {
               int tileObject = getOccupant(startX, startY);
               int tileType = this.getTerrain(startX, startY);
               if ((tileType != 5) && (tileType != 6)
                     || ((flagCode != this.spriteFlags) || ((flagBit != 2) && (flagBit != 3)))) {
                  if ((tileType == 5) || (tileType == 6)
                        || ((flagCode != this.spriteFlags) || (flagBit != 11))) {
                     if (flagBit == 16) {
                        if ((tileType == 1) || (tileType == 5) || (tileType == 6)) {
                           if (tileObject == 0) {
                              tCount++;
                           }
                        }
                     } else if (flagBit == 15) {
                        if ((tileObject > 0)
                              && (units[tileObject - 1].isEnemy() == (this.playerTurn ^ q))
                              && (units[tileObject - 1].getClassId() > 24)
                              && ((tileObject != 12) || (this.mapSeed != 0))) {
                           tCount++;
                        }
                     } else if (flagBit == 18) {
                        if ((tileObject > 0)
                              && (units[tileObject - 1].isEnemy() == (this.playerTurn ^ q))
                              && (units[tileObject - 1].isBlocked() == false)) {
                           tCount++;
                        }
                     } else if ((tileObject > 0)
                           && (units[tileObject - 1].isEnemy() == (this.playerTurn ^ q))) {
                        tCount++;
                     }
                  }
               }
            }

            startX++;
         }

         startX -= side;
         startY++;
      }

      return tCount;
   }

   // type 2: skill, 3: item, 4: special action, any other: normal attack
   private void resolveAttack(Unit attacker, Unit defender, int type) {
      int levelDiff = defender.getLevel() - attacker.getLevel();
      if (type == 3) {
         actionUses[selectedRow]--;
         if (actionUses[selectedRow] == 0) {
            activeItems--;
         }

         if (itemEffects[selectedRow * 2] == 0) {
            defender.setHp(defender.getMaxHp() * defender.getSpirit()
                  / itemEffects[selectedRow * 2 + 1]);
         } else if (itemEffects[selectedRow * 2] == 1) {
            defender.setStamina((itemEffects[selectedRow * 2 + 1] * defender
                  .getStamina()) / 100);
         } else if (itemEffects[selectedRow * 2] == 2) {
            defender.boostAttack(itemEffects[selectedRow * 2 + 1]);
            defender.boostDefense(itemEffects[selectedRow * 2 + 1]);
            defender.setAnimation(8);
         } else if (itemEffects[selectedRow * 2] == 3) {
            defender.setStatus(itemEffects[selectedRow * 2
                  + 1]);
         } else if (itemEffects[selectedRow * 2] == 4) {
            defender.setHp(10000);
            defender.resetStatus();
         }
         return;
      }

      if (type == 2) {
         int classId = attacker.getClassId();
         int op = (this.tileCodes[classId][selectedRow] & 255) >>> 3;
         switch (this.skillCosts[op * 5]) {
            case 0:
               if (this.skillCosts[op * 5 + 1] == 0) {
                  defender.setHp(attacker.getMaxHp() * attacker.getSpirit() / this.skillCosts[op * 5 + 3]);
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.adjustMorale(this.skillCosts[op * 5 + 2] / this.skillCosts[op * 5 + 3]);
                  defender.boostDefense(this.skillCosts[op * 5 + 2] / this.skillCosts[op * 5 + 3]);
                  if (defender != this.units[this.candidateUnits[0]] && defender != attacker) {
                     if (defender.isFlipped()) {
                        defender.setAnimation(11);
                     } else {
                        defender.setAnimation(12);
                     }
                  } else {
                     defender.setAnimation(8);
                  }
               } else if (this.skillCosts[op * 5 + 1] == 2) {
                  if (this.nextState == 3) {
                     this.nextState = 0;
                     this.activeCount = this.activeCount + 1;
                  }
                  defender.setAnimation(3);
               } else if (this.skillCosts[op * 5 + 1] == 3) {
                  defender.applyEffect(100, this.skillCosts[op * 5 + 3]);
                  if (defender != this.units[this.candidateUnits[0]] && defender != attacker) {
                     if (defender.isFlipped()) {
                        defender.setAnimation(11);
                     } else {
                        defender.setAnimation(12);
                     }
                  } else {
                     defender.setAnimation(8);
                  }
               } else if (this.skillCosts[op * 5 + 1] == 4) {
                  defender.setSpecialState(3);
                  defender.setAnimation(13);
               }
               break;
            case 1:
               if (this.skillCosts[op * 5 + 1] == 0) {
                  defender.takeDamage(Math.max(attacker.getMagic() / defender.getSpirit() * attacker.getMaxHp()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxHp() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.takeDamage(Math.max(attacker.getAttackBase() / defender.getSpirit() * attacker.getMaxHp()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxHp() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 2) {
                  defender.takeDamage(defender.getMaxHp() / this.skillCosts[op * 5 + 2]);
                  attacker.setHp(defender.getMaxHp() / this.skillCosts[op * 5 + 2]);
               }
               break;
            case 2:
               defender.adjustMorale(-this.skillCosts[op * 5 + 3]);
               defender.boostDefense(-this.skillCosts[op * 5 + 3]);
               defender.setAnimation(8);
               break;
            case 3:
               defender.addStatus(3, 1);
               if (this.skillCosts[op * 5 + 1] == 0) {
                  defender.takeDamage(Math.max(attacker.getMagic() / defender.getSpirit() * attacker.getMaxHp()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxHp() / this.skillCosts[op * 5 + 3]));
               } else if (this.skillCosts[op * 5 + 1] == 1) {
                  defender.takeDamage(Math.max(attacker.getAttackBase() / defender.getSpirit() * attacker.getMaxHp()
                        / this.skillCosts[op * 5 + 2], attacker.getMaxHp() / this.skillCosts[op * 5 + 3]));
               }
               break;
            case 4:
               defender.applyEffect(this.skillCosts[op * 5 + 2], this.skillCosts[op * 5 + 3]);
               defender.setAnimation(8);
               break;
            case 5:
               defender.revive(this.skillCosts[op * 5 + 1]);
               defender.setAnimation(13);
               this.enemyCount = this.enemyCount + 1;
               this.playerCount = this.playerCount - 1;
               this.activeCount = this.activeCount + 1;
               if (this.playerCount == 0) {
                  this.mapSeed = this.mapSeed + 1;
                  if (this.mapSeed == 21) {
                     this.mapSeed = 17;
                  }

                  this.message = "All enemy killed. $Victory!";
                  setState(11);
               }
               break;
            default:
               break;
         }

         attacker.setCooldown(Math.max(7 + 2 * levelDiff, 0));
      } else if (type == 4) {
         attacker.setEnergy(units[this.activeIndex].getStamina() / 3);
         if (this.aiMode == 0) {
            attacker.setAnimation(3);
         } else if (this.aiMode == 1) {
            attacker.takeDamage(10000);
         } else {
            defender.takeDamage(10000);
         }
      } else {
         int attackerStrength = attacker.getStrength();
         int defenderStrength = defender.getStrength();
         int attackerAgility = attacker.getAgility();
         int defenderAgility = defender.getAgility();
         int attackerCost = attacker.getCost();
         int defenderCost = defender.getCost();
         int attackArmor = attacker.getArmorType();
         int defendArmor = defender.getArmorType();
         int defenderType = getTerrain(
               defender.getX() / tileWidth,
               defender.getY() / tileHeight);
         int attackFactor = this.attackFactors[6 * attackArmor + defendArmor] & 0xFF;
         int terrainFactor = this.damageFactors[6 * (defenderType - 1) + attackArmor] & 0xFF;
         int baseDamage = (attackerStrength - 2 * defenderStrength / 7) * 5 / defenderAgility;
         if (baseDamage < attackerCost / 5) {
            baseDamage = attackerCost / 5;
         }

         int damage = baseDamage * attackFactor * terrainFactor / 10000;
         if ((achievementFlags & 1) != 0
               && attacker.getRank() == 1
               && attacker.getRage() > 20) {
            damage += (attacker.getAttackBase() - 60) * (attacker.getLevel()
                  + 4) * 2 / defenderAgility;
            attacker.adjustRage(-25);
         }

         defender.takeDamage(damage);
         int cd = Math.max(7 + 2 * levelDiff, 0);
         attacker.setCooldown(cd);

         if (this.counterAttack) {
            int counterFactor = this.attackFactors[6 * defendArmor + attackArmor] & 0xFF;
            terrainFactor = this.damageFactors[6 * (defenderType - 1) + defendArmor] & 0xFF;

            baseDamage = (defenderStrength - 2 * attackerStrength / 7) * 5 / attackerAgility;
            if (baseDamage < defenderCost / 5) {
               baseDamage = defenderCost / 5;
            }

            damage = baseDamage * counterFactor * terrainFactor / 10000;
            if ((achievementFlags & 2) != 0
                  && defender.getRank() == 1
                  && defender.getRage() > 20) {
               damage += (defender.getAttackBase() - 60) * (defender.getLevel()
                     + 4) * 2 / attackerAgility;
               defender.adjustRage(-25);
            }

            attacker.takeDamage(damage);
            cd = Math.max(3 - 2 * levelDiff, 0);
            defender.setCooldown(cd);
         }

         this.achievementFlags = 0;
      }

      if (!attacker.isAlive()) {
         int cd = Math.max(25 - 5 * levelDiff, 0);
         defender.setCooldown(cd);
         cd = 5 + Math.max(0, -levelDiff);
         defender.adjustMorale(cd);
         if (attacker.isEnemy()) {
            this.playerCount = this.playerCount - 1;
            for (int j = 0; j < this.groupTable.length; j++) {
               for (int k = 0; k < this.groupTable[j].length; k++) {
                  if (this.groupTable[j][k] == attacker.getId()) {
                     for (int m = 0; m < this.groupTable[j].length; m++) {
                        this.units[this.groupTable[j][m] - 1].adjustMorale(-5);
                     }
                     break;
                  }
               }
            }

            if (this.playerCount == 0) {
               this.mapSeed = this.mapSeed + 1;
               if (this.mapSeed == 21) {
                  this.mapSeed = 17;
               }

               this.message = "All enemy killed. $Victory!";
               setState(11);
               this.nextState = 11;
            }
         } else {
            this.enemyCount -= 1;
            for (int n = 0; n < this.units.length; n++) {
               if ((this.units[n] != null)
                     && (!this.units[n].isEnemy())
                     && (this.units[n].isAlive())) {
                  this.units[n].adjustMorale(-5);
               }
            }

            if (this.enemyCount == 0) {
               this.message = "Completely annihilated. $Failed!";
               setState(12);
            }
         }

         if ((attacker.isLeader()) && (!attacker.isBlocked())) {
            if (this.nextState != 11) {
               this.nextState = 3;
            }

            this.leaderSlot = attacker.getSlot();
            this.battleState = 4;
            setState(13);
         }
      }

      if (!defender.isAlive()) {
         int cd = Math.max(25 + 5 * levelDiff, 0);
         attacker.setCooldown(cd);
         cd = 5 + Math.max(0, levelDiff);
         attacker.adjustMorale(cd);
         this.clearTerrain(defender.getX()
               / this.tileWidth, defender.getY()
               / this.tileHeight);
         if (defender.isEnemy()) {
            this.playerCount -= 1;
            for (int i1 = 0; i1 < this.groupTable.length; i1++) {
               for (int j1 = 0; j1 < this.groupTable[i1].length; j1++) {
                  if (this.groupTable[i1][j1] == defender.getId()) {
                     for (int k1 = 0; k1 < this.groupTable[i1].length; k1++) {
                        this.units[this.groupTable[i1][k1] - 1].adjustMorale(-5);
                     }
                     break;
                  }
               }
            }

            if (this.playerCount == 0) {
               this.mapSeed = this.mapSeed + 1;
               if (this.mapSeed == 21) {
                  this.mapSeed = 17;
               }

               this.message = "All enemy killed. $Victory!";
               setState(11);
               this.nextState = 11;
            }
         } else {
            this.enemyCount -= 1;
            for (int i1 = 0; i1 < this.units.length; i1++) {
               if ((this.units[i1] != null) && (!this.units[i1].isEnemy())
                     && (this.units[i1].isAlive())) {
                  this.units[i1].adjustMorale(-5);
               }
            }

            if (this.enemyCount == 0) {
               this.message = "Completely annihilated. $Failed!";
               setState(12);
            }
         }

         if ((defender.isLeader()) && (!attacker.isBlocked())) {
            if (this.nextState != 11) {
               this.nextState = 3;
            }

            this.leaderSlot = defender.getSlot();
            this.battleState = 4;
            setState(13);
         }
      }

   }

   public final int getState() {
      return this.battleState;
   }

   public static int randomInt(int min, int max) {
      if (max == min) {
         return min;
      }
      if (max < min) {
         int swap = min;
         min = max;
         max = swap;
      }

      int num1;
      if ((num1 = random.nextInt()) < 0) {
         num1 = -num1;
      }

      return num1 % (max - min + 1) + min;
   }

   private void loadSaveData() {
      try {
         RecordStore recordStore;
         int numRecords;
         if ((numRecords = (recordStore = RecordStore.openRecordStore("ki",
               true)).getNumRecords()) == 6) {
            this.campaignSlots[0] = recordStore.getRecord(1)[0];
            byte[] lastRecord = recordStore.getRecord(6);
            this.campaignSlots[1] = lastRecord[lastRecord.length - 1];
         } else if (numRecords == 12) {
            this.campaignSlots[0] = recordStore.getRecord(1)[0];
            byte[] firstEnd = recordStore.getRecord(6);
            this.campaignSlots[1] = firstEnd[firstEnd.length - 1];
            this.campaignSlots[2] = recordStore.getRecord(7)[0];
            byte[] secondEnd = recordStore.getRecord(12);
            this.campaignSlots[3] = secondEnd[secondEnd.length - 1];
         }

         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   private void clearTile(int x, int y) {
      this.tileMap.setTileByte(x, y, (byte) 29, 1);
      this.mapHeader[y * this.mapWidth + x] = 0;
   }

   private void restoreTile(int x, int r) {
      this.tileMap.setTileByte(x, r, (byte) 63, 1);
      this.mapHeader[r * this.mapWidth + x] = this.tileMap.getTileByte(x, r);
   }
}
