/*
 * Holds one battle unit's stats and drives its animation state, which reuses the inherited kind: 0
 * idle, 1 walking, 3 done, 7 dying, plus one-shot states that settle back on their own. The
 * loading constructor or init fills the stats, and init and scaleTo pass any missing stat to
 * derive, which builds it from the level and from whether the unit is an officer. The side is the
 * inherited mirrored flag. convert flips it, and endRound flips it back while also aging the timed
 * move and disguise effects once a round. drawSprite or updateOffScreen must run every frame,
 * because only they call settle to end a one-shot animation.
 */
import javax.microedition.lcdui.Graphics;

// A unit on the battle map: an officer (kind 0-24) or a generic troop (25-33). The animation state is the inherited kind.
public final class Unit extends AnimatedSprite {
    public static String[] commanderNames = new String[]{
        "HAN XIN", "ZHANG LIANG", "XIAO HE", "CAO SHEN", "FAN KUAI", "GUAN YING", "LI ZUOCHE",
        "ZHOU BO", "CHEN PING", "XIAHOU YING", "PENG YUE", "YING BU", "SHANG GUANHENG",
        "XIANG YU", "FAN ZENG", "LONG QIE", "ZHONG LIMO", "JI BU", "XIANG ZHUANG", "CHEN YU",
        "TIAN GUANG", "WEI BAO", "LIU BANG", "SUI HE", "CAO JIU",
        "INFANTRY", "HALBERDIER", "ARCHERS", "GIANTS", "ARCHER CAVALRY", "HALBERDIER", "CAVALRY",
        "HALBERDIER", "ARCHERS"};
    // troop kind led by each sprite sheet (AnimatedSprite.typeImageIndex)
    private static final byte[] troopOfImage = {25, 31, 27, 29, 25, 31, 30, 26, 28, 33};
    // class of troop kinds 25-33 in the order of BattleGame.attackFactors (the help's "advantage over"):
    // 0 infantry, 1 spear cavalry, 2 halberdier, 3 archers, 4 archer cavalry, 5 giants; 33 shoots (SpriteSheet.isAllowed)
    private static final byte[] troopClass = {0, 2, 3, 5, 4, 2, 1, 2, 3};
    // per class: move points, terrain cost column, attack range bit
    private static final byte[] classStats = {9, 2, 0, 12, 0, 1, 9, 2, 2, 9, 1, 3, 12, 0, 5, 9, 1, 4};
    private int id;
    private int troops;
    private int maxTroops;
    private int experience;
    private int level;
    private int supply;
    private int attack;
    private int defense;
    private int vigor;
    private int intelligence;
    private int command;
    private int morale;
    private int life;
    private int skillPoints;
    private int rage;
    private int status;
    private int aiType;
    private int order;
    /**
     * Rounds left on the other side; 0 means the unit is on its own side.
     */
    private int converted;
    private int disguise;
    /**
     * Stands in for the class move points while effectTurns is above 0.
     */
    private int effectMove;
    private int effectTurns;
    /**
     * Saved as bit 2 of getFlags.
     */
    private boolean roster;
    /**
     * Pixel target of walkTo, compared in update.
     */
    private int targetX;
    private int targetY;
    /**
     * -1 means no end is queued; otherwise it is the state settle switches to when the current
     * one-shot animation ends.
     */
    private int animEnd = -1;

    public Unit() {
    }

    /**
     * Restores a saved unit. Bit 2 of flags sets roster and bit 1 puts the unit in the done pose,
     * the same bits getFlags packs, so both survive a save. vigor restarts at the saved defense.
     */
    public Unit(int troops, int maxTroops, int experience, int level, int supply, int attack, int baseAttack,
            int defense, int baseDefense, int command, int morale, int status, int converted, int kind,
            int skillPoints, int id, int troopType, int strength, int life, int order, int px, int py,
            int flags, int intelligence) {
        // attack, defense, troopType and strength are saved copies of baseAttack, baseDefense, getTroopType() and troops
        this.troops = troops;
        this.maxTroops = maxTroops;
        this.experience = experience;
        this.level = level;
        this.supply = supply;
        this.attack = baseAttack;
        this.defense = baseDefense;
        this.vigor = baseDefense;
        this.command = command;
        this.morale = morale;
        this.status = status;
        this.converted = converted;
        this.type = kind;
        this.spriteIndex = typeImageIndex[kind];
        this.skillPoints = skillPoints;
        this.id = id;
        this.life = life;
        this.order = order;
        setPosition(px, py);
        this.roster = (flags & 2) != 0;
        if ((flags & 1) != 0) {
            setKind(3);
        }
        this.intelligence = intelligence;
    }

    // Roster values of 0 mean a fresh officer; generic units get stats from kind and level.
    public void init(int px, int py, int kind, int strength, int baseAttack, int baseDefense, int intelligence,
            int command, int morale, int maxTroops, int id, int level, int supply, boolean enemy, int aiType) {
        setPosition(px, py);
        setSpeed(6);
        setKind(0);
        this.type = kind;
        this.spriteIndex = typeImageIndex[kind];
        this.mirrored = enemy;
        // Only player kinds 0-12 keep roster stats, and an enemy never does, whatever its kind.
        this.roster = kind < 13 && !enemy;
        this.id = id;
        this.aiType = aiType;
        // A level below 1 becomes 1 before derive reads it.
        this.level = Math.max(level, 1);
        this.supply = supply > 0 ? supply : 30;
        this.morale = morale > 0 ? morale : 80;
        derive(baseAttack, baseDefense, intelligence, command, maxTroops);
        // Runs after derive so the clamp uses the final maximum. Strength 150 against a maximum of
        // 140 gives 140, and 0 gives a full unit.
        this.troops = strength > 0 ? Math.min(strength, this.maxTroops) : this.maxTroops;
        this.life = 100;
    }

    /**
     * Any argument of 0 or less is rebuilt from the level, and officers (kind below 25) get 10
     * more on each stat and 20 more troops. A level 3 officer gets base 50+6+10 = 66 and maxTroops
     * 60+60+20 = 140; a level 1 troop gets 52 and 80. level and type must be set first. vigor
     * starts full and skill points start at their maximum.
     */
    private void derive(int baseAttack, int baseDefense, int intelligence, int command, int maxTroops) {
        int base = 50 + level * 2 + (type < 25 ? 10 : 0);
        this.attack = baseAttack > 0 ? baseAttack : base;
        this.defense = baseDefense > 0 ? baseDefense : base;
        this.intelligence = intelligence > 0 ? intelligence : base;
        this.command = command > 0 ? command : base;
        this.maxTroops = maxTroops > 0 ? maxTroops : 60 + level * 20 + (type < 25 ? 20 : 0);
        this.vigor = this.defense;
        this.skillPoints = getMaxSkillPoints();
    }

    // Scales a unit without roster stats to the average level and troops of the deployed officers.
    public void scaleTo(int level, int strength) {
        // The zeros make derive rebuild every stat from the new level, with strength as the new
        // maximum. Strength 0 falls back to the level formula, and troops are then refilled to
        // that maximum.
        this.level = Math.max(level, 1);
        derive(0, 0, 0, 0, strength);
        troops = maxTroops;
    }

    public static String getCommanderName(int kind) {
        return commanderNames[kind];
    }

    public String getName() {
        return getCommanderName(type);
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /**
     * Follows the sprite sheet that the kind chose, so an officer's troop type is the troop type
     * of its sheet.
     */
    public int getTroopType() {
        return troopOfImage[spriteIndex];
    }

    public int getTroopClass() {
        return troopClass[getTroopType() - 25];
    }

    public int getMoveRange() {
        // A timed effect replaces the class's move points rather than adding to them, until
        // endRound counts effectTurns down to 0.
        return effectTurns > 0 ? effectMove : classStats[getTroopClass() * 3];
    }

    public int getTerrainClass() {
        return classStats[getTroopClass() * 3 + 1];
    }

    public int getAttackPattern() {
        return classStats[getTroopClass() * 3 + 2];
    }

    public int getSpriteIndex() {
        // Two images per sheet: index 2n for the player's side and 2n+1 when mirrored as an enemy,
        // so sheet 4 gives 8 or 9.
        return spriteIndex * 2 + (mirrored ? 1 : 0);
    }

    public int getTroopSpriteIndex() {
        // Same layout, but for the sheet of the unit's troop kind, so an officer can be drawn as
        // its troops.
        return typeImageIndex[getTroopType()] * 2 + (mirrored ? 1 : 0);
    }

    public boolean hasRosterStats() {
        return roster;
    }

    public boolean isEnemy() {
        return mirrored;
    }

    public void setEnemy(boolean enemy) {
        mirrored = enemy;
    }

    // Changes side for the given number of rounds (GUHUO).
    public void convert(int rounds) {
        // endRound flips mirrored back when this counter reaches 0.
        converted = rounds;
        mirrored = !mirrored;
    }

    // Called once a round, at the end of the enemy turn: ages the timed effects; true when a converted unit returns.
    public boolean endRound() {
        if (disguise > 0) {
            disguise--;
        }
        if (effectTurns > 0) {
            effectTurns--;
        }
        // Pre-decrement, so after convert(2) the second call returns true, as the side flips back.
        // The disguise and effect counters stop at 0.
        if (converted > 0 && --converted == 0) {
            mirrored = !mirrored;
            return true;
        }
        return false;
    }

    public int getConverted() {
        return converted;
    }

    public int getDirection() {
        return getSequenceNumber();
    }

    public void setDirection(int direction) {
        setSequence(direction);
    }

    public boolean isFlipped() {
        return getDirection() == 3;
    }

    // Walks toward the tile (tx, ty); update() makes the state 0 on arrival.
    public void walkTo(int tx, int ty, int tileWidth, int tileHeight) {
        // Pixel coordinates: tile 4 with 24-pixel tiles is 96, the value update compares x and y
        // against.
        targetX = tx * tileWidth;
        targetY = ty * tileHeight;
        setState(1);
    }

    public void move(int direction, int distance) {
        startMove(direction, distance);
        setDirection(direction);
    }

    public int getStepOffset() {
        return remaining;
    }

    public void update() {
        super.update();
        // Arrival needs both the step to finish (remaining 0) and the exact target pixel, so a
        // walk of several steps stays in state 1 between tiles.
        if (kind == 1 && remaining == 0 && x == targetX && y == targetY) {
            setState(0);
        }
    }

    public int getState() {
        return kind;
    }

    public void setState(int state) {
        // A dead unit stays in state 7 for good, so no later attack, hit or done pose brings its
        // sprite back. Every accepted change drops a queued animEnd, which is why setAnimation
        // sets it again after calling this.
        if (kind == 7 && !isAlive()) {
            return;
        }
        setKind(state);
        animEnd = -1;
    }

    // Plays an effect that ends in 3 (done), or in 0 for a unit that was idle before the first effect.
    public void setAnimation(int state) {
        // An end saved by an earlier effect is kept, so a chained second effect does not end in
        // the first effect's state. Otherwise an idle unit returns to 0 and any other unit to the
        // done pose 3.
        int end = animEnd >= 0 ? animEnd : kind == 0 ? 0 : 3;
        setState(state);
        // A dead unit gets no queued end, so settle leaves it in the dying state.
        if (isAlive()) {
            animEnd = end;
        }
    }

    // 3 is the "done" pose: such a unit has acted in this turn.
    public void setActed(boolean done) {
        int state = done ? 3 : 0;
        // Skips the call when the pose already matches, so a queued animEnd and the running
        // animation are left alone.
        if (kind != state) {
            setState(state);
        }
    }

    public boolean canAct() {
        // A unit with no provisions cannot act even when it is not in the done pose.
        return kind != 3 && getProvisions() > 0;
    }

    public boolean isAlive() {
        return troops > 0;
    }

    public void drawSprite(Graphics g, int px, int py, boolean flip) {
        // Once the dying animation has ended (negative frameCounter), the unit is neither drawn
        // nor advanced, so it vanishes after its blink.
        if (kind == 7 && frameCounter < 0) {
            return;
        }
        draw(g, px, py, flip);
        // Settling after drawing lets the frame that ends an animation be shown before the state
        // changes.
        settle();
    }

    public void updateOffScreen(boolean flip) {
        if (kind == 7 && frameCounter < 0) {
            return;
        }
        advance(flip);
        settle();
    }

    // At the end of a one-shot animation: effects as setAnimation says, attack (2) and hit (4) in 0, casting (9) in 5.
    private void settle() {
        // A non-negative frameCounter means the animation is still running.
        if (frameCounter >= 0) {
            return;
        }
        // A queued end takes priority over the fixed ends below, and any state not named here,
        // such as 0, 1, 3 or 7, keeps running.
        if (animEnd >= 0) {
            setState(animEnd);
        } else if (kind == 2 || kind == 4) {
            setState(0);
        } else if (kind == 9) {
            setState(5);
        }
    }

    public void drawStatus(Graphics g, int px, int py) {
        if (!isAlive()) {
            return;
        }
        g.setColor(mirrored ? 0xFF0000 : 0x0000FF);
        // The bar scales to 20 pixels, so 40 of 80 troops draws 10.
        g.fillRect(px + 2, py + 21, getTroops() * 20 / getMaxTroops(), 2);
    }

    public int getTroops() {
        return troops;
    }

    public int getMaxTroops() {
        return maxTroops;
    }

    public void takeDamage(int amount) {
        if (!isAlive()) {
            return;
        }
        // Each hit adds 10 rage, capped at 100, before the loss. A dead unit gains none because of
        // the early return.
        rage = Math.min(rage + 10, 100);
        troops = Math.max(troops - amount, 0);
        // Reaching 0 starts the dying state, and setState then holds it there.
        if (troops == 0) {
            setState(7);
        }
    }

    // Adds troops, up to the maximum.
    public void addTroops(int amount) {
        troops = Math.min(troops + amount, maxTroops);
    }

    public int getBattleEffectiveness() {
        // 100 troops with command 60 and morale 80 give 100*140/200 = 70.
        return getTroops() * (command + morale) / 200;
    }

    public int getLevel() {
        return level;
    }

    public int getExperience() {
        return experience;
    }

    // Gains experience; every 100 points is a level.
    public void addExperience(int points) {
        experience += points;
        // A loop, so one large gain can give several levels: 95 + 7 = 102 gives one level with 2
        // left, and 250 from 0 gives two levels with 50 left. The skill point maximum grows with
        // level, but current points are not raised here.
        while (experience >= 100) {
            experience -= 100;
            level++;
        }
    }

    public int getMorale() {
        return morale;
    }

    public void setMorale(int morale) {
        this.morale = morale;
    }

    public void adjustMorale(int amount) {
        morale = Math.max(Math.min(morale + amount, 100), 0);
    }

    public int getMaxMorale() {
        return 100;
    }

    public int getSpirit() {
        // Morale 80 gives 90, and morale 0 to 100 maps onto 50 to 100.
        return 50 + morale / 2;
    }

    public int getAttack() {
        return attack;
    }

    public int getDefense() {
        return defense;
    }

    public int getPhysicalForce() {
        return vigor;
    }

    public void adjustPhysicalForce(int amount) {
        // vigor is held between 0 and defense, which is also its starting value in derive and in
        // the constructor.
        vigor = Math.max(Math.min(vigor + amount, defense), 0);
    }

    public int getAgility() {
        // Defense 52 gives 15. The tests' damage rule divides by this value.
        return 5 + getDefense() / 5;
    }

    public int getIntelligence() {
        return intelligence;
    }

    public int getCommand() {
        return command;
    }

    public int getLife() {
        return life;
    }

    public int getMaxLife() {
        return 100;
    }

    public void adjustLife(int amount) {
        life = Math.max(Math.min(life + amount, 100), 0);
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public int getMaxSkillPoints() {
        // 3 points per level from a base of 30, reaching the cap of 120 at level 30.
        return Math.min(30 + level * 3, 120);
    }

    public void spendSkillPoints(int cost) {
        // A cost larger than the points held leaves 0.
        skillPoints = Math.max(skillPoints - cost, 0);
    }

    public void restoreSkillPoints(int amount) {
        skillPoints = Math.min(skillPoints + amount, getMaxSkillPoints());
    }

    public int getProvisions() {
        return supply;
    }

    // Takes provisions from a granary holding the given amount, up to 30; returns what was taken.
    public int takeProvisions(int available) {
        // Tops supply up to 30: with 25 held and 10 available, 5 are taken. A supply already at 30
        // or more takes 0, never a negative amount.
        int taken = Math.max(Math.min(available, 30 - supply), 0);
        supply += taken;
        return taken;
    }

    // No granary in reach: the unit eats its own provisions.
    public void eatProvisions() {
        // Stops at 0, and at 0 canAct returns false.
        if (supply > 0) {
            supply--;
        }
    }

    public int getSpecialType() {
        // 1 for officers (kind below 25), 0 for generic troops.
        return type < 25 ? 1 : 0;
    }

    public int getRage() {
        return rage;
    }

    public void adjustRage(int amount) {
        // Unlike takeDamage, this has no upper cap.
        rage = Math.max(rage + amount, 0);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void resetStatus() {
        status = 6;
    }

    public void addStatus(int status, int amount) {
        // Adds status times amount to the current value.
        this.status += status * amount;
    }

    // Move points for the given number of rounds (SHENXING, BINGSHAN, CHIHUAN).
    public void applyEffect(int movePoints, int rounds) {
        // getMoveRange uses these move points until endRound counts rounds down to 0.
        effectMove = movePoints;
        effectTurns = rounds;
    }

    public boolean isDisguised() {
        return disguise > 0;
    }

    public void setDisguise(int rounds) {
        disguise = rounds;
    }

    public int getAiType() {
        return aiType;
    }

    public void setAiType(int aiType) {
        this.aiType = aiType;
    }

    // Script position run when this unit dies.
    public int getOrder() {
        return order;
    }

    public boolean isLeader() {
        // Any nonzero script position counts.
        return getOrder() != 0;
    }

    public void setOrder(int position) {
        order = position;
    }

    public void clearOrder() {
        setOrder(0);
    }

    public int getFlags() {
        // Bit 1 is the done pose and bit 2 is roster stats, the same bits the loading constructor
        // reads back.
        return (kind == 3 ? 1 : 0) | (roster ? 2 : 0);
    }
}
