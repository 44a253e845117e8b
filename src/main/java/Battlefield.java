import javax.microedition.lcdui.Image;

/**
 * 전장 로직
 */
public final class Battlefield {
    private int currentLevel;
    private Cursor cursor; // 커서
    private Camera camera; // 카메라
    private int mapWidth; // 맵 가로폭(칸 수)
    private int mapHeight; // 맵 세로폭(칸 수)
    private int tileWidth; // 타일 한 개당 가로폭
    private int tileHeight; // 타일 한 개당 세로폭
    private Unit[] units; // 모든 유닛의 리스트
    private Image mapImage;
    private Image statusImage;
    private int availableMask; // 고를 수 있는 항목의 비트 마스크
    private Unit[] allies;
    private int turnCount; // 제외된 항목의 비트 마스크
    private int frameTick2; // 고를 수 있는 최대 수
    private int hoverTimer; // 현재 고른 수
    private byte[] counters; // 스킬 번호 13 이상인 스킬의 남은 사용 횟수
    private byte[] fireTimers;
    private int selectedRow; // 선택한 메뉴 줄 번호
    private int optionCount;
    private int scrollOffset;
    private byte menuChoice;
    private int groupCount;
    private int[] codePairs;
    private boolean counterAttack;
    private byte[] actionUses; // 아이템별 보유 수
    private int conditionIndex;
    private final int[] attackValues = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0, 0};
    private final int[] pathTargets = {0, 1, 0, 1, 1, 1, 0, 1, 0};
    private final byte[] DEFAULT_DAMAGE_FACTOR_CHART = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80, 100, -126, 100, 80, 80, 110, 70,
            -126, 120, 100, 110, 80, 120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};
    private boolean playerTurn; // 현재 턴인 쪽
    private int battleState;
    private String[] menuLabels; // 0: 스테이지 이름, conditionIndex: 성공 조건
    private int[] costs; // 현재 쓰이는 대상 패턴
    private int anchorX;
    private int anchorY;
    private int spawnCount;
    private int totalAttack;
    private int activeIndex; // 현재 선택된 유닛
    private int[] candidateUnits; // 공격 대상의 유닛리스트
    private int candidateCount;
    private int state;
    private int nextState;
    private Cursor activeCursor;
    private int battleStarted; // 0이면 아직 전투 시작 전
    private int originX; // 이동 전의 위치
    private int originY;
    private int attackMode;
    private int achievementFlags;
    private int pc;
    private String[] system_menu_text_list = {"NEXT TURN", "SUCCESS CONDITION", "SAVE GAME", "", "HELP", "MAIN MENU"};
    private int frameTick;
    private byte[][] messageLines;
    private int helpPage;
    private int moveTargetIndex; // 공격할 수 있는 대상 수
    private int matchCount; // 스킬 수
    private int itemCount; // 아이템 종류 수
    private int lastAction;
    private int lastResult;
    private int[] campaignSlots;

    /**
     * 키 입력 처리. 키: 0 위, 1 아래, 2 왼쪽, 3 오른쪽, 4 메뉴, 5 취소, 6 정보, 7 결정
     */
    public final int onKey(int keyCode) {
        if (this.cursor.getMoveMode() != 0) { // 이동중일 때에는 다른 명령은 쓰지 않는다
            return keyCode;
        }
        switch (this.state) {
            case 0:
            case 4:
                if (!this.playerTurn) { // 플레이어 턴이 아닐 때는 입력도 안됨
                    return -1;
                }
                switch (keyCode) {
                    case -1:
                        this.camera.setScrollMode(0);
                        return -1;
                    case 0:
                        if (this.cursor.getY() / this.tileHeight > 0) {
                            this.cursor.startMove(1, this.tileHeight);
                            return keyCode;
                        }
                        return -1;
                    case 1:
                        if (this.cursor.getY() / this.tileHeight < this.mapHeight - 1) {
                            this.cursor.startMove(2, this.tileHeight);
                            return keyCode;
                        }
                        return -1;
                    case 2:
                        if (this.cursor.getX() / this.tileWidth > 0) {
                            this.cursor.startMove(3, this.tileWidth);
                            return keyCode;
                        }
                        return -1;
                    case 3:
                        if (this.cursor.getX() / this.tileWidth < this.mapWidth - 1) {
                            this.cursor.startMove(4, this.tileWidth);
                            return keyCode;
                        }
                        return -1;
                    case 4: // 시스템 메뉴
                        if (this.state == 0 && this.camera.getScrollDirection() == 0) {
                            this.setState(19);
                        }
                        return -1;
                    case 5: // 돌아오기
                        if (this.state == 4) {
                            this.setTerrain(this.units[this.activeIndex].getX() / this.tileWidth,
                                this.units[this.activeIndex].getY() / this.tileHeight,
                                this.units[this.activeIndex].getKind());
                        } else {
                            this.selectNextUnit();
                        }
                        this.setState(10);
                        return -1;
                    case 6: { // 커서 위치의 유닛 정보
                        int groundType = this.getTerrain(this.cursor.getX() / 24, this.cursor.getY() / 24) - 1;

                        if (groundType >= 0) {
                            this.nextState = this.state; // 돌아갈 상태를 저장
                            this.setState(17);
                            this.selectedRow = 0;
                            this.optionCount = 0;
                            this.messageLines = TextRenderer.splitCommands(0,
                                "$" + this.units[groundType].getName(), 118);
                        }
                        return -1;
                    }
                    case 7: {
                        int cursorX = this.cursor.getX() / this.tileWidth;
                        int cursorY = this.cursor.getY() / this.tileHeight;
                        int terrainValue = this.getTerrain(cursorX, cursorY);

                        if (this.state == 4) { // 이동할 곳을 고르는 중
                            if (terrainValue != 0 || !this.isReachable(cursorX, cursorY)) {
                                return -1;
                            }
                            this.setState(1);
                        } else {
                            if (terrainValue == 0
                                || this.units[terrainValue - 1].isEnemy() == this.playerTurn
                                || !this.units[terrainValue - 1].isAlive()
                                || !this.units[terrainValue - 1].canAct()) {
                                return -1;
                            }
                            this.activeIndex = terrainValue - 1;
                            this.setState(4);
                        }
                        return -1;
                    }
                    default:
                        return -1;
                }

            case 2: // 명령 메뉴
                switch (keyCode) {
                    case 0:
                        if (this.moveTargetIndex > 0) {
                            this.attackMode = 1;
                            this.costs = this.attackValues;
                            this.lastAction = 0;
                            this.lastResult = this.moveTargetIndex;
                            this.cursor.setKind(11);
                            this.candidateCount = 0;
                            this.setState(8);
                            break;
                        }
                        return -1;
                    case 1:
                        this.attackMode = 0;
                        this.candidateUnits[0] = this.activeIndex;
                        this.units[this.activeIndex].setKind(3);
                        this.setState(3);
                        break;
                    case 2:
                        if (this.matchCount > 0) {
                            this.setState(18);
                            break;
                        }
                        return -1;
                    case 3:
                        if (this.itemCount > 0) {
                            // 첫 번째로 가진 아이템을 고른다
                            this.selectedRow = 0;
                            while (this.actionUses[this.selectedRow] == 0) {
                                this.selectedRow++;
                            }
                            this.setState(21);
                            break;
                        }
                        return -1;
                    case 5: // 이동 취소, 원래 위치로 되돌린다
                        this.clearTile(this.units[this.activeIndex].getX() / this.tileWidth,
                            this.units[this.activeIndex].getY() / this.tileHeight);
                        this.units[this.activeIndex].setPosition(this.originX, this.originY);
                        this.cursor.setPosition(this.originX, this.originY);
                        this.camera.centerOn(this.originX, this.originY);
                        this.setState(4);
                        break;
                    default:
                        return -1;
                }
                return -1;

            case 7:
                switch (keyCode) {
                    case 7:
                        if (this.battleStarted == 0) {
                            this.battleStarted++;
                            break;
                        }
                        this.selectNextUnit();
                        this.activeCursor = this.cursor;
                        this.setState(10);
                        break;
                    default:
                        break;
                }
                return -1;

            case 8: // 대상 선택
                if (!this.playerTurn) {
                    return -1;
                }
                switch (keyCode) {
                    case 0:
                    case 2:
                        this.lastAction = (this.lastAction + this.lastResult - 1) % this.lastResult;
                        break;
                    case 1:
                    case 3:
                        this.lastAction = (this.lastAction + 1) % this.lastResult;
                        break;
                    case 5:
                        this.setState(2);
                        this.cursor.setKind(9);
                        break;
                    case 7:
                        if (this.candidateUnits[0] < 0) {
                            this.setState(24);
                            this.cursor.setKind(9);
                        } else {
                            this.nextState = this.units[this.candidateUnits[0]].getActionCode();
                            this.collectCandidates();
                            if (this.attackMode == 1) {
                                // 같은 종류의 공격이고 반격할 수 있으면 반격한다
                                this.counterAttack = SpriteSheet.getAttribute(1, this.units[this.activeIndex].getType())
                                        == SpriteSheet.getAttribute(1, this.units[this.candidateUnits[0]].getType())
                                    && this.units[this.candidateUnits[0]].getAttack() > 0;
                            } else {
                                this.counterAttack = false;
                            }
                            this.setState(3);
                        }
                        this.units[this.activeIndex].setKind(2);
                        break;
                    default:
                        break;
                }
                return -1;

            case 9:
                switch (keyCode) {
                    case 0:
                    case 1:
                        if (this.menuChoice == 1) {
                            this.menuChoice = 2;
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.menuChoice = 1;
                            break;
                        }
                        if (this.menuChoice == 0) {
                            if (keyCode == 1) {
                                this.optionCount = Math.min(this.optionCount + 1, 2);
                                break;
                            }
                            this.optionCount = Math.max(this.optionCount - 1, 0);
                        }
                        break;
                    case 2:
                        if (this.menuChoice == 0) {
                            this.selectedRow = Math.max(this.selectedRow - 1, 0);
                            if (this.selectedRow < this.scrollOffset) {
                                this.scrollOffset = this.selectedRow; // 한 줄 스크롤
                            }
                        }
                        break;
                    case 3:
                        if (this.menuChoice == 0) {
                            this.selectedRow = Math.min(this.selectedRow + 1, this.groupCount - 1);
                            if (this.selectedRow > this.scrollOffset + 4 - 1) {
                                this.scrollOffset = this.selectedRow + 1 - 4; // 한 줄 스크롤
                            }
                        }
                        break;
                    case 4:
                    case 7: {
                        if (this.menuChoice == 1) { // YES
                            this.menuChoice = 0;
                            this.setState(13);
                            this.allies = null;
                            break;
                        }
                        if (this.menuChoice == 2) { // NO
                            this.menuChoice = 0;
                            break;
                        }
                        int selection = 0;
                        for (int i = 0; i < 13; i++) {
                            if ((1 << i & this.availableMask) != 0) {
                                if (selection == this.selectedRow) {
                                    if ((this.turnCount & 1 << i) == 0) {
                                        this.hoverTimer--;
                                        this.turnCount ^= 1 << i;
                                        break;
                                    }
                                    if (this.hoverTimer < this.frameTick2) {
                                        this.hoverTimer++;
                                        this.turnCount ^= 1 << i;
                                    }
                                    break;
                                }
                                selection++;
                            }
                        }
                        break;
                    }
                    case 5:
                        if (this.menuChoice == 0) {
                            this.menuChoice = 1;
                        }
                        break;
                    default:
                        break;
                }
                return -1;

            case 11:
                if (keyCode == 7) {
                    if (this.currentLevel == 99) {
                        this.reset();
                        this.actionUses = null;
                        this.battleState = 3;
                    } else if (this.currentLevel == 18) {
                        this.reset();
                        this.battleState = 1;
                    } else {
                        this.camera.unloadTileImages();
                        AnimatedSprite.releaseAllImages();
                        this.setState(23);
                    }
                }
                return -1;

            case 12:
                if (keyCode == 7) {
                    this.reset();
                    this.actionUses = null;
                    this.battleState = 2;
                }
                return -1;

            case 14:
                if (keyCode == 7) {
                    if (this.selectedRow * 2 < this.messageLines.length - 2) {
                        if (this.helpPage == 0) {
                            this.helpPage = 1;
                        }
                        return -1;
                    }
                } else if (keyCode != 5) {
                    return -1;
                }
                this.setState(13);
                return -1;

            case 15:
                if (keyCode == 7) {
                    this.pc = this.codePairs[this.selectedRow * 2 + 1];
                    this.setState(13);
                } else if (keyCode == 0) {
                    this.selectedRow = (this.selectedRow + this.groupCount - 1) % this.groupCount;
                } else if (keyCode == 1) {
                    this.selectedRow = (this.selectedRow + 1) % this.groupCount;
                }
                return -1;

            case 16:
                if (keyCode == 5 && this.attackMode != 4) {
                    this.setState(27);
                } else if (keyCode == 7 && this.attackMode == 1 && this.frameTick < 64) {
                    if (this.playerTurn
                        && this.units[this.activeIndex].getAttackType() == 1
                        && this.units[this.activeIndex].getHp() > 20) {
                        this.achievementFlags |= 1;
                    }
                    if (!this.playerTurn
                        && this.units[this.candidateUnits[0]].getAttackType() == 1
                        && this.units[this.candidateUnits[0]].getHp() > 20) {
                        this.achievementFlags |= 2;
                    }
                }
                return -1;

            case 17: // 유닛 정보창
                if (keyCode == 5) {
                    this.setState(this.nextState);
                } else if (keyCode == 2) {
                    this.selectedRow = (this.selectedRow + 2) % 3;
                    this.optionCount = 0;
                } else if (keyCode == 3) {
                    this.selectedRow = (this.selectedRow + 1) % 3;
                    this.optionCount = 0;
                } else if (keyCode == 0 && this.optionCount == 1) {
                    this.optionCount = 0;
                } else if (keyCode == 1 && this.optionCount == 0
                    && (this.messageLines.length > 5 || this.selectedRow != 2)) {
                    this.optionCount = 1;
                }
                return -1;

            case 18: { // 스킬 메뉴
                final int currentActionType = this.units[this.activeIndex].getUnitClass();

                if (keyCode == 7) { // 스킬을 사용할 때
                    int childrenIndex = 0;
                    while (childrenIndex < this.matchCount) {
                        final int actionType = (this.tileCodes[currentActionType][childrenIndex] & 0xff) >>> 3;

                        if (this.units[this.activeIndex].getRank() <= (this.tileCodes[currentActionType][childrenIndex] & 7)
                            || this.selectedRow != childrenIndex) {
                            childrenIndex++;
                            continue;
                        }

                        boolean hasSkill;
                        if (actionType > 12) { // 횟수제 스킬
                            hasSkill = this.counters[actionType - 13] > 0;
                        } else { // 스킬 포인트 비교
                            hasSkill = this.units[this.activeIndex].getSkillPoints() >= this.skillCosts[actionType * 5 + 4];
                        }

                        if (hasSkill) {
                            boolean actMode = this.skillCosts[actionType * 5] == 0;
                            this.moveTargetIndex = this.countTargets(
                                this.units[this.activeIndex].getX() / this.tileWidth,
                                this.units[this.activeIndex].getY() / this.tileHeight,
                                this.spriteFlags, actionType, actMode);

                            if (this.moveTargetIndex > 0) {
                                this.attackMode = 2;
                                this.costs = this.spriteFlags;
                                this.lastAction = 0;
                                this.lastResult = this.moveTargetIndex;

                                if (actMode) {
                                    this.cursor.setKind(10);
                                } else {
                                    this.cursor.setKind(11);
                                }

                                this.candidateCount = 0;
                                this.setState(8);
                            } else {
                                this.messageLines = TextRenderer.splitCommands(0,
                                    actionType == 16
                                    ? "$No empty place " :
                                    "$No aim ", 112);
                            }
                        } else if (actionType > 12) {
                            this.messageLines = TextRenderer.splitCommands(0,
                                "$No enough skill point ", 112);
                        } else {
                            this.messageLines = TextRenderer.splitCommands(0,
                                "$No enough skill point ", 112);
                        }

                        break;
                    }

                    // 마지막 줄은 결투 신청
                    if (this.selectedRow != this.matchCount) {
                        return -1;
                    }
                    if (this.units[this.activeIndex].getSkillPoints()
                        < this.units[this.activeIndex].getMaxSkillPoints() / 3) {
                        this.messageLines = TextRenderer.splitCommands(0,
                            "$No enough skill point ", 112);
                        return -1;
                    }
                    if (this.moveTargetIndex <= 0) {
                        this.messageLines = TextRenderer.splitCommands(0,
                            "$No aim ", 112);
                        return -1;
                    }

                    this.attackMode = 4;
                    this.costs = this.attackValues;
                    this.lastAction = 0;
                    this.lastResult = this.moveTargetIndex;
                    this.cursor.setKind(11);
                    this.candidateCount = 0;
                    this.setState(8);
                } else if (keyCode == 1) {
                    this.selectedRow = Math.min(this.matchCount, this.selectedRow + 1);

                    if (this.selectedRow - this.scrollOffset > 1) {
                        this.scrollOffset = this.selectedRow - 1;
                    }

                    // 계급이 충분하면 스킬 설명, 아니면 경고
                    if (this.selectedRow < this.matchCount) {
                        if (this.units[this.activeIndex].getRank()
                            > (this.tileCodes[currentActionType][this.selectedRow] & 7)) {
                            this.messageLines = TextRenderer.splitCommands(0,
                                this.skillTable[((this.tileCodes[currentActionType][this.selectedRow] & 0xff) >>> 3) * 2 + 1],
                                112);
                            return -1;
                        }
                        this.messageLines = TextRenderer.splitCommands(0,
                            "$Rank too low ", 112);
                        return -1;
                    }
                    this.messageLines = TextRenderer.splitCommands(0,
                        "$Invite opponent's military officer to a duel ", 112);
                    return -1;
                } else if (keyCode == 0) {
                    this.selectedRow = Math.max(this.selectedRow - 1, 0);

                    if (this.selectedRow < this.scrollOffset) {
                        this.scrollOffset = this.selectedRow;
                    }

                    if (this.selectedRow < this.matchCount) {
                        if (this.units[this.activeIndex].getRank()
                            > (this.tileCodes[currentActionType][this.selectedRow] & 7)) {
                            this.messageLines = TextRenderer.splitCommands(0,
                                this.skillTable[((this.tileCodes[currentActionType][this.selectedRow] & 0xff) >>> 3) * 2 + 1],
                                112);
                            return -1;
                        }
                        this.messageLines = TextRenderer.splitCommands(0,
                            "$Rank too low ", 112);
                        return -1;
                    }
                    this.messageLines = TextRenderer.splitCommands(0,
                        "$Invite opponent's military officer to a duel ", 112);
                    return -1;
                } else if (keyCode == 5) {
                    this.setState(2);
                }

                return -1;
            }

            case 19: // 시스템 메뉴
                if (keyCode == 7) {
                    switch (this.selectedRow) {
                        case 0: // next turn
                            this.setState(5);
                            break;
                        case 1: // 성공 조건
                            this.messageLines = TextRenderer
                                .splitCommands(0, "$" + this.menuLabels[0]
                                        + " &$SUCCESS CONDITION: $"
                                        + this.menuLabels[this.conditionIndex] + " ", 120);
                            this.nextState = this.state;
                            this.setState(20);
                            break;
                        case 2: // save game
                            this.setState(22);
                            break;
                        case 3:
                            MainCanvas.toggleSound();
                            break;
                        case 4: // help
                            this.battleState = 5;
                            break;
                        case 5: // main menu
                            this.reset();
                            this.actionUses = null;
                            this.battleState = 6;
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == 5) {
                    this.setState(0);
                } else if (keyCode == 1) {
                    this.selectedRow = (this.selectedRow + 1) % this.system_menu_text_list.length;
                } else if (keyCode == 0) {
                    this.selectedRow = (this.selectedRow + this.system_menu_text_list.length - 1)
                        % this.system_menu_text_list.length;
                }
                return -1;

            case 20:
                if (keyCode == 7) {
                    if (this.menuChoice == 3) {
                        this.reset();
                        this.battleState = 1;
                    } else if (this.menuChoice == 4) {
                        this.reset();
                        this.actionUses = null;
                        this.battleState = 6;
                    } else {
                        this.setState(this.nextState);
                    }
                } else if (keyCode == 1 && this.messageLines.length > 10) {
                    this.scrollOffset = Math.min(this.scrollOffset + 1, this.messageLines.length - 10);
                } else if (keyCode == 0) {
                    this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
                }
                return -1;

            case 21: // 아이템 메뉴
                if (keyCode == 7) {
                    this.moveTargetIndex = this.countTargets(
                        this.units[this.activeIndex].getX() / this.tileWidth,
                        this.units[this.activeIndex].getY() / this.tileHeight,
                        this.pathTargets, 0, true);
                    if (this.moveTargetIndex > 0) {
                        this.attackMode = 3;
                        this.costs = this.pathTargets;
                        this.lastAction = 0;
                        this.lastResult = this.moveTargetIndex;
                        this.cursor.setKind(10);
                        this.candidateCount = 0;
                        this.setState(8);
                    }
                    // 목록 줄 번호를 아이템 번호로 바꾼다
                    int visible = -1;
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.selectedRow = index;
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 1) {
                    this.selectedRow = Math.min(this.selectedRow + 1, this.itemCount - 1);
                    if (this.scrollOffset + 3 < this.selectedRow) {
                        this.scrollOffset = this.selectedRow - 3;
                    }
                    int visible = -1;
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.messageLines = TextRenderer.splitCommands(0, this.itemTable[index * 2 + 1], 110);
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 0) {
                    this.selectedRow = Math.max(this.selectedRow - 1, 0);
                    if (this.scrollOffset > this.selectedRow) {
                        this.scrollOffset = this.selectedRow;
                    }
                    int visible = -1;
                    for (int index = 0; index < this.actionUses.length; index++) {
                        if (this.actionUses[index] != 0) {
                            visible++;
                            if (visible == this.selectedRow) {
                                this.messageLines = TextRenderer.splitCommands(0, this.itemTable[index * 2 + 1], 110);
                                return -1;
                            }
                        }
                    }
                } else if (keyCode == 5) {
                    this.setState(2);
                }
                return -1;

            case 22: // 세이브 슬롯 선택
                if (this.campaignSlots[0] != -1 && (keyCode == 1 || keyCode == 0)) {
                    this.selectedRow ^= 1;
                } else if (keyCode == 7) {
                    this.saveGame(this.selectedRow);
                    if (this.battleStarted != 0) {
                        this.nextState = 0;
                    } else {
                        this.menuChoice = 3;
                    }
                    this.setState(20);
                } else if (keyCode == 5) {
                    this.setState(this.battleStarted != 0 ? 19 : 23);
                }
                return -1;

            case 23:
                switch (keyCode) {
                    case 0:
                    case 1:
                        if (this.menuChoice == 1) {
                            this.menuChoice = 2;
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.menuChoice = 1;
                        }
                        break;
                    case 7:
                        if (this.menuChoice == 1) {
                            this.setState(22);
                            break;
                        }
                        if (this.menuChoice == 2) {
                            this.reset();
                            this.battleState = 1;
                        }
                        break;
                    default:
                        break;
                }
                return -1;

            default:
                return -1;
        }
    }

    /**
     * 스킬의 범위에 맞는 추가 대상 유닛들을 모은다
     */
    private void collectCandidates() {
        if (this.costs == this.spriteFlags) {
            final int currentActionType = this.units[this.activeIndex].getUnitClass();
            final int actionType = (this.tileCodes[currentActionType][this.selectedRow] & 0xff) >>> 3;

            int x = this.units[this.candidateUnits[0]].getX() / this.tileWidth;
            int y = this.units[this.candidateUnits[0]].getY() / this.tileHeight;

            if (actionType == 8) { // 주변 3x3
                int index = 1;

                for (int j = 0; j < 9; ++j) {
                    int foundIndex;

                    if ((foundIndex = this.getTerrain(x - 1 + (j % 3), y - 1 + (j / 3))) > 0
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() == this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (actionType == 3) { // 십자 모양 4방향
                int index = 1;

                for (int candidate = 0; candidate < 9; ++candidate) {
                    int foundIndex;

                    if ((foundIndex = this.getTerrain(x - 1 + (candidate % 3), y - 1 + (candidate / 3))) > 0
                        && (candidate % 2) == 1
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() == this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (actionType == 4 || actionType == 13) { // 십자 모양 4방향, 반대편 유닛
                int index = 1;

                for (int candidate = 0; candidate < 9; ++candidate) {
                    int foundIndex;

                    if ((foundIndex = this.getTerrain(x - 1 + (candidate % 3), y - 1 + (candidate / 3))) > 0
                        && (candidate % 2) == 1
                        && this.units[foundIndex - 1].isAlive()
                        && this.units[foundIndex - 1].isEnemy() != this.playerTurn
                        && this.candidateUnits[0] != foundIndex - 1) {
                        this.candidateUnits[index++] = foundIndex - 1;
                        ++this.candidateCount;
                    }
                }
                return;
            }
            if (actionType == 6) { // 바라보는 방향 뒤쪽 한 칸
                int foundIndex;
                int facing;

                if ((facing = this.units[this.activeIndex].getFacing()) == 2) {
                    foundIndex = this.getTerrain(x, y + 1);
                } else if (facing == 1) {
                    foundIndex = this.getTerrain(x, y - 1);
                } else if (facing == 3) {
                    foundIndex = this.getTerrain(x - 1, y);
                } else {
                    foundIndex = this.getTerrain(x + 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[1] = foundIndex - 1;
                    this.candidateCount = 2;
                }
                return;
            }
            if (actionType == 7) { // 바라보는 방향의 양 옆
                int index = 1;
                int foundIndex;
                int direction;

                if ((direction = this.units[this.activeIndex].getFacing()) != 2 && direction != 1) {
                    foundIndex = this.getTerrain(x, y - 1);
                } else {
                    foundIndex = this.getTerrain(x - 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[index++] = foundIndex - 1;
                    ++this.candidateCount;
                }

                if (direction != 2 && direction != 1) {
                    foundIndex = this.getTerrain(x, y + 1);
                } else {
                    foundIndex = this.getTerrain(x + 1, y);
                }

                if (foundIndex > 0
                    && this.units[foundIndex - 1].isAlive()
                    && this.units[foundIndex - 1].isEnemy() == this.playerTurn) {
                    this.candidateUnits[index] = foundIndex - 1;
                    ++this.candidateCount;
                }
            }
        }
    }

    /**
     * 다음으로 행동할 수 있는 유닛을 고른다
     */
    private void selectNextUnit() {
        int baseIndex = this.activeIndex;

        do {
            this.activeIndex = (this.activeIndex + 1) % this.units.length;

            if (this.activeIndex == baseIndex) {
                break;
            }
        } while (this.units[this.activeIndex] == null
            || this.units[this.activeIndex].isEnemy() == this.playerTurn
                || !this.units[this.activeIndex].canAct()
                || !this.units[this.activeIndex].isAlive());
    }
}
