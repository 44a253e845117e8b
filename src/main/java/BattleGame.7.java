import javax.microedition.lcdui.Image;

public final class BattleGame {
	private Cursor cursor;
	private Panel panel;
	private int mapWidth;
	private int mapHeight;
	private int tileWidth;
	private int tileHeight;
	private Unit[] units;
	private Image mapImage;
	private Image spriteImage;
	private Image overlayImage;
	private int scrollX;
	private int scrollY;
	private int frameCounter;
	private Unit[] reserveUnits;
	private int cursorTile;
	private int selectedTile;
	private int[] tileData;
	private byte[] itemCounts;
	private int actionSlot;
	private boolean playerTurn;
	private int scriptMode;
	private byte[] script;
	private int scriptStart;
	private int[] rangeMap;
	private int menuIndex;
	private int menuCount;
	private int menuTop;
	private int remainingUnits;
	private int activeUnit;
	private int[] targets;
	private int targetCount;
	private int state;
	private int nextState;
	private int turnNumber;
	private int actionType;
	private int timer;
	private int[] bases;
	private int scriptPos;
	private int[] path;

	/**
	 * Advances the current action of the active unit according to the state.
	 */
	private void updateAction() {
		switch(state) {
			case 1: {
				Unit unit = units[activeUnit];
				int unitState = unit.getState();
				if(unitState == 0) {
					panel.setState(0);
					arriveAt(unit.getX() / tileWidth, unit.getY() / tileHeight, unit.getId());
					if(scriptMode == 4) setState(13);
					else setState(2);
					return;
				}
				//walk to the next tile of the path, taken from its end
				if(unitState == 1 && unit.getStepOffset() == 0) {
					for(int n = 0; n < path.length; n++) {
						int tile;
						if((tile = path[path.length - 1 - n]) >= 0) {
							int tileX = tile % mapWidth * tileWidth;
							int tileY = tile / mapWidth * tileHeight;
							if(unit.getX() < tileX) unit.move(4, tileWidth);
							else if(unit.getX() > tileX) unit.move(3, tileWidth);
							else if(unit.getY() < tileY) unit.move(2, tileHeight);
							else unit.move(1, tileHeight);
							path[path.length - 1 - n] = -1;
							return;
						}
					}
				}
				return;
			}
			case 3: {
				if(scrollCursorTo(units[activeUnit].getX(), units[activeUnit].getY()) != 0) return;
				panel.setState(0);
				int unitState = units[activeUnit].getState();
				if(targets[0] == activeUnit) {
					if(units[activeUnit].isAlive() && unitState != 10) {
						if(unitState == 0) {
							units[activeUnit].setState(6);
							setState(25);
							return;
						}
						if(unitState == 6) {
							units[activeUnit].setState(9);
							return;
						}
						if(unitState == 5) {
							if(actionType != 0) {
								for(int n = 0; n < targetCount; n++) {
									attack(units[activeUnit], units[targets[n]], actionType);
									units[activeUnit].setAnimation(2);
									units[targets[n]].setAnimation(2);
								}
							}
							if(actionType == 2) {
								int row = units[activeUnit].getClassIndex();
								int item;
								//items above 12 are consumables
								if((item = (unitData[row][actionSlot] & 0xff) >>> 3) > 12) {
									itemCounts[item - 13]--;
									return;
								}
								units[activeUnit].applyBonus(statTable[item * 5 + 4]);
								return;
							}
							return;
						}
						if(unitState == 3) {
							units[activeUnit].setState(10);
							return;
						}
						return;
					}
					units[activeUnit].setState(3);
					remainingUnits--;
					finishUnit(activeUnit);
					units[activeUnit].setPose(6);
					if(remainingUnits == 0) nextState = 5;
					else nextState = 0;
					if(!units[activeUnit].isAlive()) {
						removeUnitAt(units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight);
						setState(nextState);
						return;
					}
					if(!checkTileEvents()) setState(nextState);
					return;
				}
				if(units[activeUnit].isAlive() && unitState != 3) {
					int targetState;
					if((targetState = units[targets[0]].getState()) != 0 && targetState != 3) return;
					if(unitState == 0) {
						units[activeUnit].setState(6);
						setState(25);
						return;
					}
					if(unitState == 6) {
						units[activeUnit].setState(5);
						units[targets[0]].setState(4);
						return;
					}
					if(unitState != 5 && unitState != 8) return;
					if(targetState == 0) {
						if(actionType != 0) {
							if(units[activeUnit].hasSpecial() && units[activeUnit].isPlayerSide() != units[targets[0]].isPlayerSide()) {
								units[activeUnit].setSpecial(0);
							}
							for(int n = 0; n < targetCount; n++) {
								attack(units[activeUnit], units[targets[n]], actionType);
								units[activeUnit].setAnimation(2);
								units[targets[n]].setAnimation(2);
							}
						}
						if(actionType == 2) {
							int row = units[activeUnit].getClassIndex();
							int item;
							//items above 12 are consumables
							if((item = (unitData[row][actionSlot] & 0xff) >>> 3) > 12) {
								itemCounts[item - 13]--;
								return;
							}
							units[activeUnit].applyBonus(statTable[item * 5 + 4]);
							return;
						}
						return;
					}
					if(targetState == 3) units[activeUnit].setState(3);
					return;
				}
				remainingUnits--;
				if(units[targets[0]].isPlayerSide() != playerTurn) units[targets[0]].setState(nextState);
				finishUnit(activeUnit);
				units[activeUnit].setPose(6);
				if(remainingUnits == 0) nextState = 5;
				else nextState = 0;
				if(!units[activeUnit].isAlive()) {
					removeUnitAt(units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight);
					setState(nextState);
					return;
				}
				if(!checkTileEvents()) setState(nextState);
				return;
			}
			case 4:
				if(!playerTurn && --timer == 0) setState(1);
				return;
			case 8: {
				if(targetCount == 0) return;
				int destX;
				int destY;
				int dx;
				int dy;
				if(targets[0] < 0) {
					//a negative target is an offset inside a 9x9 grid around the unit
					destX = units[activeUnit].getX() + (-targets[0] % 9 - 4) * tileWidth;
					destY = units[activeUnit].getY() + (-targets[0] / 9 - 4) * tileHeight;
					dx = -(-targets[0] % 9 - 4) * tileWidth;
					dy = -(-targets[0] / 9 - 4) * tileHeight;
				} else {
					destX = units[targets[0]].getX();
					destY = units[targets[0]].getY();
					dx = units[activeUnit].getX() - destX;
					dy = units[activeUnit].getY() - destY;
				}
				//face the target
				if(Math.abs(dx) > Math.abs(dy)) {
					if(dx > 0) units[activeUnit].setDirection(3);
					else units[activeUnit].setDirection(4);
				} else if(dy > 0) units[activeUnit].setDirection(1);
				else units[activeUnit].setDirection(2);
				if(scrollCursorTo(destX, destY) == 0) {
					panel.setState(0);
					if(!playerTurn && --timer == 0) {
						nextState = units[targets[0]].getState();
						prepareBattle();
						setState(3);
					}
				}
				return;
			}
			case 10:
				if(scrollCursorTo(units[activeUnit].getX(), units[activeUnit].getY()) == 0) {
					panel.setState(0);
					panel.select(6);
					cursor.setMode(6);
					if(playerTurn) setState(0);
					else setState(4);
				}
				return;
			case 13:
				runScript();
				return;
			case 24:
				timer--;
				if(timer == 0) {
					for(int n = 0; n < targetCount; n++) {
						clearTile(targets[n] % mapWidth, targets[n] / mapWidth);
					}
					units[activeUnit].setCasting(false);
					remainingUnits--;
					finishUnit(activeUnit);
					if(remainingUnits == 0) nextState = 5;
					else nextState = 0;
					if(!checkTileEvents()) setState(nextState);
				}
				return;
			case 25:
				setState(26);
				return;
			case 26:
				setState(16);
				return;
			case 27:
				setState(28);
				return;
			case 28:
				setState(3);
				return;
			default:
				return;
		}
	}

	/**
	 * Checks the script triggers bound to the tile the active unit stands on.
	 * Returns true if a script was started.
	 */
	private boolean checkTileEvents() {
		Unit unit = units[activeUnit];
		int pos = scriptStart;
		for(int n = 0; n < script[scriptStart]; n++) {
			switch(script[++pos]) {
				case 1:
					if(!playerTurn) {
						pos += 7;
						break;
					}
					if(script[++pos] != 0 && unit.getX() / tileWidth == script[pos + 1] && unit.getY() / tileHeight == script[pos + 2]) {
						script[pos] = 0;
						scriptPos = readScriptInt(pos + 3);
						scriptMode = 4;
						setState(13);
						return true;
					}
					pos += 6;
					break;
				case 2: {
					byte base = script[++pos];
					if(unit.getX() / tileWidth == script[pos + 1] && unit.getY() / tileHeight == script[pos + 2] && bases[base * 4] == 0 == playerTurn) {
						bases[base * 4] = playerTurn ? 1 : 0;
						for(int m = 0; m < units.length; m++) {
							if(units[m] != null && units[m].isPlayerSide() != playerTurn && units[m].isAlive()) {
								bases[base * 4 + 3] -= units[m].absorb(bases[base * 4 + 3]);
							}
						}
						scriptPos = readScriptInt(pos + 3);
						scriptMode = 4;
						setState(13);
						return true;
					}
					pos += 6;
					break;
				}
				case 3:
					pos += 5;
					break;
				case 4:
					if(!playerTurn) {
						pos += 8;
						break;
					}
					if(script[++pos] != 0 && script[pos + 1] == unit.getId() && unit.getX() / tileWidth == script[pos + 2] && unit.getY() / tileHeight == script[pos + 3]) {
						script[pos] = 0;
						scriptPos = readScriptInt(pos + 4);
						scriptMode = 4;
						setState(13);
						return true;
					}
					pos += 7;
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Starts the script bound to the current turn number, if any.
	 */
	private void checkTurnEvents() {
		int pos = scriptStart;
		for(int n = 0; n < script[scriptStart]; n++) {
			switch(script[++pos]) {
				case 1:
					pos += 7;
					break;
				case 2:
					pos += 7;
					break;
				case 3:
					if(turnNumber == script[++pos]) {
						nextState = state;
						scriptPos = readScriptInt(pos + 1);
						scriptMode = 4;
						setState(13);
						return;
					}
					pos += 5;
					break;
				case 4:
					pos += 8;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Moves the cursor one step towards the given position.
	 * Returns the direction moved, or 0 if the cursor is already there.
	 */
	private int scrollCursorTo(int x, int y) {
		int cursorX = this.cursor.getX();
		int cursorY = this.cursor.getY();
		int dir = 0;
		if(cursorX > x) {
			dir = cursorY < y ? 7 : cursorY > y ? 5 : 3;
			this.cursor.move(dir, tileWidth);
		} else if(cursorX < x) {
			dir = cursorY < y ? 8 : cursorY > y ? 6 : 4;
			this.cursor.move(dir, tileWidth);
		} else {
			if(cursorY < y) {
				dir = 2;
				this.cursor.move(2, tileHeight);
			} else {
				if(cursorY <= y) return dir;
				dir = 1;
				this.cursor.move(1, tileHeight);
			}
		}
		return dir;
	}
}
