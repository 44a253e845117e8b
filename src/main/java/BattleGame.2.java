import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleGame {

    private int mapSeed;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private Unit[] units;
    private int meter;
    private int originY;
    private int totalAttack;
    private int endTurnFlag;
    private int activeCount;
    private int activeIndex;
    private int state;
    private int[] extraStats;
    private int pc;
    private byte[] script;

    private int available;
    private int availableMask;
    private int frameTick2;
    private Unit[] allies;

    private Mover cursor;
    private TileMap camera;
    private int scrollOffset;
    private int optionCount;
    private byte menuFlag;
    private int groupCount;
    private int nextState;
    private int battleState;
    private byte[] counters;
    private byte[] fireTimers;
    private int[] unitStats;
    private byte[] actionUses;
    private String message;
    private int introStage;
    private int[] codePairs;
    private boolean inCombat;
    private byte[][] groupTable;
    private byte[][] messageLines;
    private Image backgroundImage;
    private Image overlayImage;
    private Image bannerImage;
    private Image cursorImage;

    private int helpLines;
    private int messageTimer;
    private int hoverTimer;
    private String[] labels;
    private int scriptOffset;
    private int selectedRow;

    private int conditionIndex;
    private int enemyCount;
    private int spawnCount;
    private int anchorX;
    private int playerCount;
    private int checksum;
    private boolean hardMode;
    private int activeItems;

    // Each slot uses six records: header, unit stats, extra stats, tables, units and script state.
    private boolean saveGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int count = store.getNumRecords();
            byte[] record = new byte[14];
            record[0] = (byte)mapSeed;
            record[1] = (byte)meter;
            record[2] = (byte)originY;
            record[3] = (byte)spawnCount;
            record[4] = (byte)anchorX;
            record[5] = (byte)((totalAttack >> 24) & 0xFF);
            record[6] = (byte)((totalAttack >> 16) & 0xFF);
            record[7] = (byte)((totalAttack >> 8) & 0xFF);
            record[8] = (byte)(totalAttack & 0xFF);
            record[9] = (byte)((endTurnFlag >> 24) & 0xFF);
            record[10] = (byte)((endTurnFlag >> 16) & 0xFF);
            record[11] = (byte)((endTurnFlag >> 8) & 0xFF);
            record[12] = (byte)(endTurnFlag & 0xFF);
            record[13] = (byte)(hardMode ? 0 : 1);
            if (count <= 6 * slot) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1 + 6 * slot, record, 0, record.length);
            }

            byte[] statsRecord = new byte[unitStats.length * 2 + counters.length];
            int i;
            for (i = 0; i < unitStats.length; i++) {
                statsRecord[i * 2] = (byte)((unitStats[i] >> 8) & 0xFF);
                statsRecord[i * 2 + 1] = (byte)(unitStats[i] & 0xFF);
            }
            for (i = 0; i < counters.length; i++) {
                statsRecord[unitStats.length * 2 + i] = counters[i];
            }
            if (count <= 6 * slot) {
                store.addRecord(statsRecord, 0, statsRecord.length);
            } else {
                store.setRecord(2 + 6 * slot, statsRecord, 0, statsRecord.length);
            }

            int extraLen;
            byte[] extraRecord;
            if (extraStats == null) {
                extraLen = 1;
                extraRecord = new byte[extraLen];
                extraRecord[0] = 0;
            } else {
                extraLen = 1 + extraStats.length * 2;
                extraRecord = new byte[extraLen];
                extraRecord[0] = (byte)extraStats.length;
                for (i = 0; i < extraStats.length; i++) {
                    extraRecord[i * 2 + 1] = (byte)((extraStats[i] >> 8) & 0xFF);
                    extraRecord[i * 2 + 2] = (byte)(extraStats[i] & 0xFF);
                }
            }
            if (count <= 6 * slot) {
                store.addRecord(extraRecord, 0, extraRecord.length);
            } else {
                store.setRecord(3 + 6 * slot, extraRecord, 0, extraRecord.length);
            }

            byte[] tableRecord = new byte[actionUses.length + fireTimers.length];
            for (i = 0; i < actionUses.length; i++) {
                tableRecord[i] = actionUses[i];
            }
            for (i = 0; i < fireTimers.length; i++) {
                tableRecord[i + actionUses.length] = fireTimers[i];
            }
            if (count <= 6 * slot) {
                store.addRecord(tableRecord, 0, tableRecord.length);
            } else {
                store.setRecord(4 + 6 * slot, tableRecord, 0, tableRecord.length);
            }

            int unitLen = 1;
            for (i = 0; i < units.length; i++) {
                unitLen++;
                if (units[i] != null) {
                    unitLen += 45;
                }
            }
            byte[] unitRecord = new byte[unitLen];
            unitRecord[0] = (byte)units.length;
            int pos = 1;
            for (i = 0; i < units.length; i++) {
                if (units[i] == null) {
                    unitRecord[pos++] = 0;
                } else {
                    unitRecord[pos++] = 1;
                    unitRecord[pos++] = (byte)((units[i].getTroops() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getTroops() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMaxTroops() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMaxTroops() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getExperience() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getExperience() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getLevel();
                    unitRecord[pos++] = (byte)units[i].getClassId();
                    unitRecord[pos++] = (byte)((units[i].getAttack() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getAttack() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getBaseAttack() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getBaseAttack() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getDefense() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getDefense() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getBaseDefense() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getBaseDefense() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getSpeed() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getSpeed() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMovement() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMovement() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getMorale() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getMorale() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getStatus();
                    unitRecord[pos++] = (byte)units[i].getMode();
                    unitRecord[pos++] = (byte)(units[i].isPlayer() ? 1 : 0);
                    unitRecord[pos++] = (byte)units[i].getAiType();
                    unitRecord[pos++] = (byte)units[i].getType();
                    unitRecord[pos++] = (byte)units[i].getFormation();
                    unitRecord[pos++] = (byte)units[i].getGroup();
                    unitRecord[pos++] = (byte)units[i].getArms();
                    unitRecord[pos++] = (byte)((units[i].getStrength() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getStrength() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getItem();
                    unitRecord[pos++] = (byte)((units[i].getScore() >> 24) & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getScore() >> 16) & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getScore() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getScore() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getX() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getX() & 0xFF);
                    unitRecord[pos++] = (byte)((units[i].getY() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getY() & 0xFF);
                    unitRecord[pos++] = (byte)units[i].getDirection();
                    unitRecord[pos++] = (byte)units[i].getFlags();
                    unitRecord[pos++] = (byte)((units[i].getIntelligence() >> 8) & 0xFF);
                    unitRecord[pos++] = (byte)(units[i].getIntelligence() & 0xFF);
                }
            }
            if (count <= 6 * slot) {
                store.addRecord(unitRecord, 0, unitRecord.length);
            } else {
                store.setRecord(5 + 6 * slot, unitRecord, 0, unitRecord.length);
            }

            int scanPtr = scriptOffset;
            byte[] scriptRecord = new byte[script[scriptOffset] + 2];
            scriptRecord[0] = script[scriptOffset];
            int outPos = 1;
            for (i = 0; i < script[scriptOffset]; i++) {
                byte op = script[++scanPtr];
                if (op == 1) {
                    scriptRecord[outPos++] = script[++scanPtr];
                    scanPtr += 6;
                } else if (op == 2) {
                    scriptRecord[outPos++] = -1;
                    scanPtr += 7;
                } else if (op == 3) {
                    scriptRecord[outPos++] = -1;
                    scanPtr += 5;
                } else if (op == 4) {
                    scriptRecord[outPos++] = script[++scanPtr];
                    scanPtr += 7;
                }
            }
            scriptRecord[outPos] = (byte)checksum;
            if (count <= 6 * slot) {
                store.addRecord(scriptRecord, 0, scriptRecord.length);
            } else {
                store.setRecord(6 + 6 * slot, scriptRecord, 0, scriptRecord.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            messageLines = TextRenderer.splitCommands(0, "$^SAVE FAILED ", 128);
            return false;
        }
        messageLines = TextRenderer.splitCommands(0, "$#SAVE COMPLETED ", 128);
        return true;
    }

    public final void resetTurn() {
        activeItems = 0;
        int i;
        for (i = 0; i < actionUses.length; i++) {
            if (actionUses[i] > 0) {
                activeItems++;
            }
        }
        for (i = 0; i < counters.length; i++) {
            counters[i] = 3;
        }
        for (i = 0; i < fireTimers.length; i++) {
            fireTimers[i] = 0;
        }
        battleState = 4;
        setState(13);
    }

    public final void loadData() {
        DataInputStream in;
        pc = 0;
        try {
            MainCanvas.readRecordSize(in = new DataInputStream(getClass().getResourceAsStream("/s.dat")), mapSeed);
            units = new Unit[in.readByte()];
            in.readInt();
            scriptOffset = MainCanvas.readVarShort(in);
            byte extraCount;
            if ((extraCount = in.readByte()) != 0) {
                extraStats = new int[extraCount * 4];
                for (int i = 0; i < extraStats.length; i++) {
                    extraStats[i] = MainCanvas.readVarShort(in);
                }
            }
            conditionIndex = in.readByte();
            byte groupCount;
            if ((groupCount = in.readByte()) != 0) {
                groupTable = new byte[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    byte memberCount = in.readByte();
                    groupTable[i] = new byte[memberCount];
                    for (int j = 0; j < memberCount; j++) {
                        groupTable[i][j] = in.readByte();
                    }
                }
            }
            int scriptLen = in.readInt();
            script = new byte[scriptLen];
            for (int i = 0; i < scriptLen; i++) {
                script[i] = in.readByte();
            }
            int labelCount = in.readInt();
            labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labels[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    // Executes script opcodes for as long as the game stays in the scripted state.
    private void runScript() {
        while (state == 13) {
            int i;
            int frames;
            switch (script[pc++] & 0xff) {
                case 0:
                    i = script[pc++] * tileWidth;
                    frames = script[pc++] * tileHeight;
                    byte unitKind = script[pc++];
                    byte unitDir = script[pc++];
                    byte unitNumber = script[pc++];
                    byte unitLevel = script[pc++];
                    pc++;  // unused byte
                    byte playerFlag = script[pc++];
                    byte spawnFlag = script[pc++];
                    spawnUnit(i, frames, unitKind, unitDir, unitNumber, unitLevel, playerFlag > 0, spawnFlag);
                    break;

                case 1:
                    activeIndex = script[pc++] - 1;
                    cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    setState(4);
                    break;

                case 2:
                    setPhase(script[pc++]);
                    readScriptInt();
                    initGroups(readScriptInt());
                    setState(9);
                    break;

                case 3:
                    int x = script[pc++] * tileWidth;
                    int y = script[pc++] * tileHeight;
                    int kind = script[pc++];
                    int weight = script[pc++];
                    deployUnit(x, y, kind, weight);
                    break;

                case 4:
                    activeCount = enemyCount;
                    inCombat = true;
                    battleState = 0;
                    setState(7);
                    break;

                case 5:
                    // 100 means "the active unit's position", otherwise a tile coordinate
                    int targetX = script[pc++] == 100 ? units[activeIndex].getX() : script[pc - 1] * tileWidth;
                    int targetY = script[pc++] == 100 ? units[activeIndex].getY() : script[pc - 1] * tileHeight;
                    cursor.setPosition2(targetX, targetY);
                    tracePath(targetX / tileWidth, targetY / tileHeight);
                    setState(1);
                    break;

                case 6:
                    messageTimer = helpLines;
                    helpLines = script[pc++];
                    introStage = script[pc++];
                    message = labels[script[pc++]];
                    setState(14);
                    break;

                case 7:
                    i = script[pc++];
                    switch (i & 0xff) {
                        case 0:
                            units[script[pc++] - 1].setOrder(readScriptInt());
                            break;
                        case 1:
                            units[script[pc++] - 1].clearOrder();
                    }
                    break;

                case 8:
                    battleState = 0;
                    setState(nextState);
                    break;

                case 9:
                    battleState = 0;
                    if (script[pc] == 12) {
                        message = "Commanding general $dead, failed!";
                    } else if (script[pc] == 11) {
                        message = "PASS!";
                    }
                    setState(script[pc++]);
                    break;

                case 10:
                    groupCount = script[pc++];
                    codePairs = new int[groupCount * 2];
                    for (i = 0; i < groupCount * 2; i += 2) {
                        codePairs[i] = script[pc++];
                        codePairs[i + 1] = readScriptInt();
                    }
                    selectedRow = 0;
                    setState(15);
                    break;

                case 11:
                    messageLines = TextRenderer.splitCommands(0, "$" + labels[0]
                            + " &$SUCCESS CONDITION: $" + labels[conditionIndex] + " ", 120);
                    nextState = state;
                    setState(20);
                    break;

                case 12:
                    conditionIndex = script[pc++];
                    break;

                case 13:
                    messageLines = TextRenderer.splitCommands(0, "$" + labels[0]
                            + " &$SUCCESS CONDITION: $" + labels[conditionIndex] + " ", 120);
                    battleState = 0;
                    setState(20);
                    break;

                case 14:
                    byte count = script[pc++];
                    for (i = 0; i < count; i++) {
                        actionUses[script[pc++]]++;
                        if (actionUses[script[pc - 1]] == 1) {
                            activeItems++;
                        }
                    }
                    break;

                case 15:
                    Unit unit = units[script[pc++] - 1];
                    int index = unit.getType();
                    unitStats[index * 10] = unit.getLevel();
                    unitStats[index * 10 + 1] = unit.getClassId();
                    unitStats[index * 10 + 2] = unit.getArms();
                    unitStats[index * 10 + 3] = unit.getStrength();
                    unitStats[index * 10 + 4] = unit.getBaseAttack();
                    unitStats[index * 10 + 5] = unit.getBaseDefense();
                    unitStats[index * 10 + 6] = unit.getIntelligence();
                    unitStats[index * 10 + 7] = unit.getSpeed();
                    unitStats[index * 10 + 8] = unit.getMovement();
                    unitStats[index * 10 + 9] = unit.getMaxTroops();
                    break;

                case 16:
                    mapSeed = script[pc++];
                    break;

                case 17:
                    byte varIndex = script[pc++];
                    if ((varIndex & 0x80) == 0) {
                        script[varIndex] = script[pc++];
                    } else {
                        int longIndex = ((varIndex & 0x7F) << 8) + (script[pc++] & 0xff);
                        script[longIndex] = script[pc++];
                    }
                    break;

                case 18:
                    snapToGrid();
                    break;

                case 19:
                    x = script[pc++];
                    y = script[pc++];
                    kind = script[pc++];
                    weight = script[pc++];
                    int kind2 = script[pc++];
                    int weight2 = script[pc++];
                    int weight3 = script[pc++];
                    boolean alive = script[pc++] > 0;
                    int flag = script[pc++];
                    spawnUnit(x, y, kind, weight, kind2, weight2, weight3, alive, flag);
                    break;

                case 20:
                    int metric = 0;
                    switch (script[pc++] & 0xff) {
                        case 0:
                            metric = meter;
                            break;
                        case 1:
                            metric = playerCount;
                            break;
                        case 2:
                            metric = enemyCount;
                            break;
                        case 3:
                            metric = units[activeIndex].getTroops();
                            break;
                        case 4:
                            metric = units[activeIndex].getStatus();
                            break;
                        case 5:
                            metric = originY;
                    }

                    byte comparator = script[pc++];
                    byte threshold = script[pc++];
                    // jump to the first target when the comparison holds, else to the second
                    switch (comparator & 0xff) {
                        case 0:
                            if (metric < threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 1:
                            if (metric <= threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 2:
                            if (metric == threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 3:
                            if (metric >= threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        case 4:
                            if (metric > threshold) {
                                pc = readScriptInt();
                            } else {
                                pc = readScriptIntAt(pc + 4);
                            }
                            break;
                        default:
                            pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 21:
                    if (units[script[pc++] - 1].isAlive()) {
                        pc = readScriptInt();
                    } else {
                        pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 22:
                    byte target = script[pc++];
                    switch (target & 0xff) {
                        case 0:
                            meter += script[pc++];
                            if (meter < 0) {
                                meter = 0;
                            } else if (meter > 100) {
                                meter = 100;
                            }
                            break;
                        case 1:
                            originY += script[pc++];
                    }
                    break;

                case 23:
                    units[activeIndex].addExperience(script[pc++] & 0xff);
                    break;

                case 24:
                    int unitIndex = script[pc++] - 1;
                    cursor.setPosition(units[unitIndex].getX(), units[unitIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    break;

                case 25:
                    if (units[activeIndex].isAlive() && checkTriggers()) {
                        break;
                    }
                    battleState = 0;
                    setState(nextState);
                    break;

                case 26:
                    cursor.setPosition(units[activeIndex].getX(), units[activeIndex].getY());
                    cursor.setKind(9);
                    camera.setViewCenter(cursor.getX(), cursor.getY());
                    break;

                case 27:
                    units[activeIndex].addTroops(script[pc++]);
                    break;

                case 99:
                    pc += script[pc++];
                    break;

                case 28:
                    byte side = script[pc++];
                    byte aiValue;
                    int index3;
                    if (side == 0) {
                        aiValue = script[pc++];

                        for (index3 = 0; index3 < units.length; index3++) {
                            if (units[index3] != null && units[index3].isAlive() && !units[index3].isPlayer()) {
                                units[index3].setAiMode(aiValue);
                            }
                        }
                    } else {
                        aiValue = script[pc++];

                        for (index3 = 0; index3 < units.length; index3++) {
                            if (units[index3] != null && units[index3].isAlive() && units[index3].isPlayer()) {
                                units[index3].setAiMode(aiValue);
                            }
                        }
                    }
                    break;

                case 29:
                    int unitNo = script[pc++] - 1;
                    byte unitType = script[pc++];
                    if (units[unitNo] != null && units[unitNo].getType() == unitType) {
                        pc = readScriptInt();
                    } else {
                        pc = readScriptIntAt(pc + 4);
                    }
                    break;

                case 30:
                    int group = script[pc++];
                    byte order = script[pc++];

                    for (int index2 = 0; index2 < groupTable[group].length; index2++) {
                        if (units[groupTable[group][index2] - 1] != null && units[groupTable[group][index2] - 1]
                                .isAlive() && units[groupTable[group][index2] - 1].isPlayer()) {
                            units[groupTable[group][index2] - 1].setGroupOrder(order);
                        }
                    }
                    break;

                case 31:
                    units[script[pc++] - 1].setAction(2);
                    units[script[pc++] - 1].damage(5000);
                    units[script[pc - 1] - 1].setAction(7);
                    if (units[script[pc - 1] - 1].isPlayer()) {
                        --playerCount;
                    } else {
                        --enemyCount;
                    }
            }
        }
    }

    private int readScriptInt() {
        return ((script[pc++] & 0xff) << 24) + ((script[pc++] & 0xff) << 16) + ((script[pc++] & 0xff) << 8) +
                (script[pc++] & 0xff);
    }

    private int readScriptIntAt(int offset) {
        return ((script[offset++] & 0xff) << 24) + ((script[offset++] & 0xff) << 16) + ((script[offset++] & 0xff) <<
                8) + (script[offset]
                & 0xff);
    }

    public final void loadImages() {
        if (backgroundImage == null) {
            backgroundImage = MainCanvas.loadImage(4);
            overlayImage = MainCanvas.loadImage(11);
            bannerImage = MainCanvas.loadImage(2);
            cursorImage = MainCanvas.loadImage(3);
        }
    }

    public static void clearDisplay() {
        AnimatedSprite.loadImages();
    }

    public static void releaseResources() {
        SpriteSheet.loadImages();
    }

    private void setPhase(int phase) {
        frameTick2 = phase;
        hoverTimer = 0;
    }

    public final int getSaveSlot() {
        return mapSeed;
    }

    public final void setSaveSlot(int slot) {
        mapSeed = slot;
    }

    private void initGroups(int availableMask) {
        groupCount = 0;

        int i;
        for (i = 0; i < 13; i++) {
            if ((1 << i & availableMask) != 0) {
                if (unitStats[i * 10] == 0 && i >= 10) {
                    availableMask &= ~(1 << i);
                } else {
                    groupCount++;
                }
            }
        }

        available = availableMask;
        this.availableMask = availableMask;
        allies = new Unit[groupCount];
    }

    private void spawnUnit(int x, int y, int kind, int direction, int unitNumber, int level, boolean isPlayer,
            int flag) {
        units[unitNumber - 1] = new Unit();
        if (kind < 13 && !isPlayer) {
            units[unitNumber - 1].init(x, y, kind, unitStats[kind * 10 + 3], unitStats[kind * 10 + 4],
                    unitStats[kind * 10 + 5], unitStats[kind * 10 + 6], unitStats[kind * 10 + 7],
                    unitStats[kind * 10 + 8], unitStats[kind * 10 + 9], unitNumber, unitStats[kind * 10],
                    unitStats[kind * 10 + 1], isPlayer, flag);
            spawnCount++;
            endTurnFlag += units[unitNumber - 1].getTroops();
            anchorX += units[unitNumber - 1].getLevel();
            totalAttack += unitStats[kind * 10 + 3] * units[unitNumber - 1].getTroops();
        } else {
            units[unitNumber - 1].init(x, y, kind, 0, 0, 0, 0, 0, 0, 0, unitNumber, level, 0, isPlayer, flag);
        }

        units[unitNumber - 1].setPose(6);
        setTerrain(x / tileWidth, y / tileHeight, unitNumber);
        if (isPlayer) {
            ++playerCount;
        } else {
            ++enemyCount;
        }

    }
}
