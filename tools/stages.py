#!/usr/bin/env python3
"""Writes the stage data of HAN DYNASTY II: src/main/resources/m.dat (maps, read by
TileMap.loadMap) and src/main/resources/s.dat (stage scripts, read by BattleGame.loadData
and run by BattleGame.runScript). Record i of both files is stage (BattleGame.stage) i, 0..20.
Run:  python3 tools/stages.py   (it checks each stage, then rewrites both files)

Both files: varShort N, u16 offsets[N+1] (from the end of the table), records.
m.dat record: UTF surface, UTF "/terrain.png", u16 w, u16 h, u8 24, u8 24, w*h*(layer0, layer1).
s.dat record: s8 units, s32 0, varShort eventsAt, s8 granaries + 4 varShorts each (owner 1 =
ours, 0 = enemy; x; y; provisions), s8 goal label, s8 groups + (s8 n, n unit numbers) each,
s32 script length + script (code, then the event table), s32 label count + UTF labels.

A stage is a map drawn in characters (LAND below) and a script: a list of opcodes built by the
functions below, where at('x') marks a place that events and jumps name. stage() adds to every
script the same frame:
    29 1 0 ->leader ->intro   unit 1 there: a mid-battle save was continued, so skip the intro
  intro: 0 <Han Xin as unit 1> 7 0 1 ->leader 24 1 <setup> 11 4
                              Han Xin, a leader (Unit.isLeader), the camera on him, the stage's
                              own opening, the success condition, "Turn 1"
  leader: 21 1 ->ok ->lost    runScript goes on here when a leader dies: Han Xin alive?
  ok: 8, lost: 9 12           go on / "Commanding general dead, failed!"
and every handler ends with end() (8, then a jump back to leader, for the next leader death).
"""
import os
import struct

# Map characters: (layer 0 tile, layer 1 tile); 63 = no overlay. Attributes from
# TileMap.attributeTable: 1 plain, 2 marsh, 3 forest, 4 hill, 5 water, 6 shallows,
# 7 fort, 8 blocked. P and E are our and the enemy's granaries (forts).
LAND = {
    '/surface1.png': {'.': (0, 63), '~': (13, 63), '=': (16, 63)},
    '/surface2.png': {'.': (0, 63), '~': (29, 63), '=': (24, 63)},
}
OVERLAY = {'g': 20, 'f': 6, 'h': 32, 'c': 28, 'P': 28, 'E': 28, '#': 0}
ATTR = [[1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 8, 8, 8, 5, 8, 1, 6, 1, 6, 8, 5, 1, 6, 5, 8, 5, 8, 5, 6, 1, 6, 1, 6, 5, 5],
        [1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 1, 8, 6, 1, 6, 1, 6, 5, 8, 8],
        [8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 2, 8, 8, 8, 8, 3, 3, 3, 7, 8, 7, 3] + [4] * 24]
FONT0 = set("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:?';,.!-_\"/ $&")

# Unit kinds (Unit.commanderNames): 0-12 our officers, 13-24 other named generals, 25-33 troops.
# Speakers of say(): a kind, or one of the fixed speakers of BattleGame.setState(14).
HAN_XIN, PENG_YUE, YING_BU, SHANG_GUANHENG = 0, 10, 11, 12
XIANG_YU, LONG_QIE, ZHONG_LIMO, JI_BU, XIANG_ZHUANG, CHEN_YU, TIAN_GUANG, WEI_BAO, LIU_BANG, CAO_JIU = \
    13, 15, 16, 17, 18, 19, 20, 21, 22, 24
INFANTRY, HALBERD, ARCHERS, HORSE_ARCHERS, CAVALRY = 25, 26, 27, 29, 31
UNDERLING, NARRATOR, ACTIVE, SPY, ZHAO_ARMY, JI_XIN, KUAI_TONG, YU_JI = -1, -2, -3, -4, -5, -6, -7, -8
# The last byte of a spawn is the unit's AI type (Unit.aiType, BattleGame.selectTarget): 0 holds
# its ground, 1 attacks what comes within 5 tiles, 2 also rouses its group, 6 attacks from afar.
ALL_OFFICERS = range(1, 13)  # offered in selection; 10-12 only once they joined (op 15)


class at(str): pass     # marks a place in the script
class to(str): pass     # s32 absolute address of a mark
class rel(str): pass    # s8 jump of op 99 to a mark
class arm(str): pass    # 2-byte long index (op 17) of the armed byte of the event aimed at a mark
class text(str): pass   # s8 index of a label


def s32(v): return list(struct.pack('>i', v))


# The opcodes of BattleGame.runScript, one function each (the first number is the opcode).
def spawn(x, y, kind, unit, ai=1): return [0, x, y, kind, 0, unit, 1, 0, 1, ai]        # an enemy
def ours(x, y, kind, unit): return [0, x, y, kind, 0, unit, 1, 0, 0, 0]                 # one of ours
def spawn_near(x, y, kind, unit, count, side=1, ai=6): return [19, x, y, kind, 0, unit, 1, count, side, ai]
def walk(unit, x, y): return [1, unit, 5, x, y]
def select(most, officers=ALL_OFFICERS, but=-1): return [2, most] + s32(0) + s32(sum(1 << o for o in officers if o != but))
def deploy(x, y, unit): return [3, x, y, unit, 0]
def say(who, words, box=0): return [6, who, box, text(words)]
def leader(unit): return [7, 0, unit, to('leader')]   # its death runs the script (Unit.isLeader)
def no_leader(unit): return [7, 1, unit]
def end(): return [8, 99, rel('leader')]
def choice(*rows): return [10, len(rows)] + [b for words, mark in rows for b in (text(words), to(mark))]
def new_goal(words): return [12, text(words), 13, 99, rel('leader')]
def items(*kinds): return [14, len(kinds)] + list(kinds)
def enlist(unit): return [15, unit]
def goto(mark): return [99, rel(mark)]
def win(next_stage): return [16, next_stage, 9, 11]
def rearm(mark): return [17, arm(mark), 1]
def scale(): return [18]
def test(metric, cmp, value, yes, no): return [20, metric, cmp, value, to(yes), to(no)]   # cmp 0 < 1 <= 2 = 3 >= 4 >
def if_alive(unit, yes, no): return [21, unit, to(yes), to(no)]
def meter(d): return [22, 0, d]
def campaign(d): return [22, 1, d]
def experience(n): return [23, n]
def look(unit): return [24, unit]
def more_events(): return [25, 99, rel('leader')]
def look_active(): return [26]
def troops(d): return [27, d]
def ai_mode(side, v): return [28, side, v]
def if_kind(unit, kind, yes, no): return [29, unit, kind, to(yes), to(no)]
def group_order(group, order): return [30, group, order]
def kill(by, unit): return [31, by, unit]
METER, FOES, OURS, TROOPS, STATUS, CAMPAIGN = range(6)

# Events (condition table entries), each aimed at a mark.
def on_tile(x, y, mark, armed=1): return [1, armed, x, y, to(mark)]
def on_granary(g, mark): return [2, g, None, None, to(mark)]   # tile filled in from the map
def on_turn(n, mark): return [3, n, to(mark)]
def on_unit_tile(unit, x, y, mark, armed=1): return [4, armed, unit, x, y, to(mark)]


def utf(s): b = s.encode(); return struct.pack('>H', len(b)) + b
def var_short(v): return bytes([v]) if v < 128 else bytes([0x80 | v >> 8, v & 255])


def mark(name): return [at(name)]


def stage(name, goal, rows, han, setup, handlers=(), events=(), groups=((),), surface='/surface1.png',
          provisions=(400, 300), leader_check=()):
    rows = rows.split()
    w, h = len(rows[0]), len(rows)
    assert w >= 6 and h >= 7 and all(len(r) == w for r in rows), name
    cells, attr = bytearray(), {}
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            l0, l1 = LAND[surface]['.' if c in OVERLAY else c]
            l1 = OVERLAY.get(c, l1)
            cells += bytes([l0, l1])
            attr[x, y] = ATTR[2][l1] if l1 != 63 else ATTR[surface == '/surface2.png'][l0]
    granaries = [(1 if c == 'P' else 0, x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c in 'PE']

    setup = [ours(han[0], han[1], HAN_XIN, 1), leader(1), look(1)] + list(setup)
    taken, units = set(), 0          # ops 0 and 3 place units without looking: look here
    for op in list(setup) + list(handlers):
        if op[0] in (0, 3, 19):
            x, y, unit = op[1], op[2], op[3 if op[0] == 3 else 5]
            units = max(units, unit)
            if op[0] != 19:
                assert 1 <= attr[x, y] <= 7 and (x, y) not in taken, (name, 'cell', x, y)
                taken.add((x, y))

    code = if_kind(1, HAN_XIN, 'leader', 'intro') + [at('intro')] + sum(setup, []) + [11, 4] + \
        [at('leader')] + if_alive(1, 'alive', 'lost') + [at('alive')] + sum(leader_check, []) + \
        [at('ok'), 8, 99, rel('leader'), at('lost'), 9, 12] + sum(handlers, [])
    table = [len(events)]
    for e in events:
        table += [2, e[1], granaries[e[1]][1], granaries[e[1]][2], e[4]] if e[0] == 2 else e
    labels, marks, pos = [name, goal], {}, 0
    for item in code + [at('events')] + table:   # pass 1: where each mark is
        if isinstance(item, at):
            marks[item] = pos
        else:
            pos += 4 if isinstance(item, to) else 2 if isinstance(item, arm) else 1
    armed, pos = {}, marks['events'] + 1      # where the armed byte of each event is (types 1 and 4)
    for e in events:
        armed[e[-1]] = pos + 1
        pos += {1: 8, 2: 8, 3: 6, 4: 9}[e[0]]
    script = bytearray()
    for item in code + table:                    # pass 2: the bytes
        if isinstance(item, to):
            script += struct.pack('>i', marks[item])
        elif isinstance(item, rel):
            script += struct.pack('b', marks[item] - len(script))
        elif isinstance(item, arm):
            script += bytes([0x80 | armed[item] >> 8, armed[item] & 255])
        elif isinstance(item, text):
            if item not in labels:
                labels.append(item)
            script += struct.pack('b', labels.index(item))
        elif not isinstance(item, at):
            assert -128 <= item < 256, (name, item)
            script.append(item & 255)

    assert granaries and groups and units <= 31 and len(labels) < 128, name
    assert all(1 <= attr[x, y] <= 7 for _, x, y in granaries), name
    for s in labels:
        assert set(s) <= FONT0, (name, s)
    m = utf(surface) + utf('/terrain.png') + struct.pack('>HHBB', w, h, 24, 24) + bytes(cells)
    s = bytes([units]) + struct.pack('>i', 0) + var_short(marks['events']) + bytes([len(granaries)])
    for owner, x, y in granaries:
        s += var_short(owner) + var_short(x) + var_short(y) + var_short(provisions[1 - owner])
    s += bytes([1, len(groups)]) + b''.join(bytes([len(g)] + list(g)) for g in groups)
    s += struct.pack('>i', len(script)) + bytes(script) + struct.pack('>i', len(labels))
    return m, s + b''.join(utf(t) for t in labels)


def pack(records):
    data, offsets = b'', []
    for r in records:
        offsets.append(len(data))
        data += r
    assert len(data) < 65536
    return var_short(len(records)) + b''.join(struct.pack('>H', o) for o in offsets + [len(data)]) + data


STAGES = [
    # 0: the first officers by op 0, items (14), a hint on turn 2 (type 3).
    dict(name='Chencang Road', goal='Defeat all enemy troops.', rows="""
        #hh.E.f#
        #..f...#
        ...g.f..
        .f.....h
        ..~~=~~.
        .......f
        f.g..h..
        ..P.....
        #......#""",
         han=(3, 7),
         setup=[ours(4, 6, 1, 2), ours(2, 8, 2, 3),
                spawn(3, 1, INFANTRY, 4), spawn(5, 1, ARCHERS, 5, ai=2), spawn(4, 2, INFANTRY, 6), scale(),
                say(NARRATOR, 'Summer, 206 BC. The Han army mends the plank roads in plain sight of the Qin.'),
                say(HAN_XIN, 'While they watch the roads, we march by the old path to Chencang!'),
                say(UNDERLING, 'Lord Xiao He sends flags and food for the march.', 2), items(0, 5)],
         handlers=[mark('hint'), say(HAN_XIN, 'Fight from forest and hill: there the enemy strikes less hard.'), end()],
         events=[on_turn(2, 'hint')], groups=[[4, 5, 6]]),

    # 1: officer selection and deployment (2, 3); a village (type 1) gives troops and experience (26, 27, 23).
    dict(name='Haozhi', goal='Defeat all enemy troops.', rows="""
        .E..h..#
        ..f....#
        h...g.f.
        ..c.....
        .f..~~~.
        ....=...
        .h...f..
        ...P....
        ........""",
         han=(3, 8),
         setup=[select(2, [1, 2, 3, 4]), deploy(2, 8, 2), deploy(4, 8, 3),
                spawn(1, 1, INFANTRY, 4), spawn(5, 1, HALBERD, 5), spawn(3, 2, ARCHERS, 6, ai=2), spawn(6, 3, INFANTRY, 7),
                scale(), say(NARRATOR, 'Zhang Han, king of Yong, bars the road at Haozhi.'),
                say(HAN_XIN, 'The village on the road will feed whoever reaches it first.')],
         handlers=[mark('village'), look_active(), say(ACTIVE, 'The villagers bring food, and their sons join us!'),
                   troops(20), experience(30), end()],
         events=[on_tile(2, 3, 'village')], groups=[[4, 5], [6, 7]]),

    # 2: a granary to take (type 2); on turn 3 the flood: a scripted kill (31 a a), then the enemy counted (20 metric 1).
    dict(name='Feiqiu Flood', goal='Defeat all enemy troops.', rows="""
        ~~~~=~~~~
        ..f...h..
        .h.cEc...
        ...ccc.f.
        .g.....g.
        ..f..h...
        h.......f
        ...P.....""",
         han=(4, 7),
         setup=[select(2), deploy(3, 6, 2), deploy(5, 7, 3),
                spawn(4, 3, INFANTRY, 4, ai=0), spawn(3, 2, ARCHERS, 5, ai=2), spawn(5, 2, INFANTRY, 6), spawn(7, 1, HALBERD, 7),
                scale(), say(NARRATOR, 'Zhang Han shuts himself up in Feiqiu.'),
                say(HAN_XIN, 'Then the river will open the gates. Hold them until the dykes are cut.')],
         handlers=[mark('granary'), say(UNDERLING, 'A granary has changed hands!', 2), end(),
                   mark('flood'), say(NARRATOR, 'The dykes break and the river pours into Feiqiu. Zhang Han takes his own life.'),
                   if_alive(4, 'drown', 'count'), mark('drown'), kill(4, 4),
                   mark('count'), test(FOES, 2, 0, 'won', 'go'), mark('won'), win(3), mark('go'), end()],
         events=[on_granary(0, 'granary'), on_turn(3, 'flood')], groups=[[4, 5, 6, 7]]),

    # 3: a scripted walk (1, 5), the camera on a unit (24); on turn 2 the enemy charges (28).
    dict(name='Sai and Di', goal='Defeat all enemy troops.', rows="""
        ..E...h.
        .f..g...
        ....f..h
        h.......
        ..ff.g..
        .....f..
        .g......
        ...P..f.
        ........""",
         han=(3, 7),
         setup=[select(2), deploy(2, 8, 2), deploy(4, 8, 3),
                spawn(2, 1, HORSE_ARCHERS, 4), spawn(1, 2, INFANTRY, 5), spawn(5, 1, ARCHERS, 6), spawn(6, 2, HALBERD, 7),
                scale(), walk(1, 3, 6), look(4), say(NARRATOR, 'The kings of Sai and Di will not kneel to Han.'),
                say(HAN_XIN, 'Then they will kneel to defeat.')],
         handlers=[mark('charge'), say(UNDERLING, 'General, the enemy is charging!', 2), ai_mode(1, 6), end()],
         events=[on_turn(2, 'charge')], groups=[[4, 5], [6, 7]]),

    # 4: a choice (10) that moves the meter and the campaign value (22 0, 22 1).
    dict(name='Yin Kingdom', goal='Defeat all enemy troops.', rows="""
        .h..E..f
        ...f....
        .c.....g
        ...g.h..
        f.......
        ...~~=~~
        .h......
        ..f.P...
        ........""",
         han=(4, 8),
         setup=[select(3), deploy(3, 8, 2), deploy(5, 8, 3), deploy(2, 7, 4),
                spawn(1, 2, INFANTRY, 5), spawn(4, 1, ARCHERS, 6, ai=2), spawn(6, 1, INFANTRY, 7), spawn(5, 3, HALBERD, 8),
                scale(), say(UNDERLING, 'General, the Yin scouts we caught beg for their lives.', 2),
                choice(('Spare them', 'spare'), ('Punish them', 'punish')),
                mark('spare'), meter(10), campaign(5), say(HAN_XIN, 'Let them go home and tell of Han mercy.'), goto('fight'),
                mark('punish'), meter(-10), campaign(-5), say(HAN_XIN, 'Spies get no mercy. Take their stores.'),
                items(3), mark('fight')],
         groups=[[5, 6, 7, 8]]),

    # 5: Peng Yue (officer 10) joins (15); the governor is a leader (7 0) until he slips away (7 1);
    #    his guards hold until turn 3 (30); Han Xin takes the palace (type 4).
    dict(name='Pengcheng', goal='Han Xin enters the palace, or defeat all enemy troops.', rows="""
        #.cc.cc.#
        #.c.E.c.#
        ..c...c..
        .f.....f.
        ..g...h..
        h..f.....
        ....g..f.
        ..P......""",
         han=(3, 7),
         setup=[ours(5, 7, PENG_YUE, 2), enlist(2),
                say(PENG_YUE, 'My men know every road of Liang. I ride with you, general!'),
                select(2, but=PENG_YUE), deploy(4, 6, 3), deploy(1, 7, 4),
                spawn(4, 2, INFANTRY, 5, ai=0), spawn(3, 1, ARCHERS, 6, ai=0), spawn(6, 3, HALBERD, 7), spawn(1, 3, INFANTRY, 8),
                leader(5), scale(), say(HAN_XIN, 'Xiang Yu is away in Qi. Pengcheng is ours to take!')],
         leader_check=[if_alive(5, 'ok', 'governor')],
         handlers=[mark('governor'), say(UNDERLING, 'The governor is dead! The palace is open!', 2), end(),
                   mark('release'), say(UNDERLING, 'The governor slips away, and his guards leave the gate!', 2),
                   no_leader(5), group_order(0, 6), end(),
                   mark('palace'), say(HAN_XIN, 'The Chu capital is ours!'), win(6)],
         events=[on_turn(3, 'release'), on_unit_tile(1, 4, 1, 'palace')], groups=[[5, 6], [7, 8]]),

    # 6: the rout of Pengcheng: Chu riders arrive by op 19 (count 2, then 0); Han Xin must escape (type 4).
    dict(name='Retreat from Peng', goal='Han Xin escapes by the west road, or defeat all enemy troops.', rows="""
        ....h..E.
        .f.....f.
        ...g.....
        .......h.
        h..f.....
        ......g..
        .f.......
        ....P..f.""",
         han=(6, 7),
         setup=[select(3), deploy(5, 7, 2), deploy(6, 6, 3), deploy(8, 6, 4),
                spawn(6, 1, INFANTRY, 5), spawn(8, 2, HALBERD, 6, ai=6), spawn(4, 2, ARCHERS, 7), scale(),
                say(NARRATOR, 'Xiang Yu has come back from Qi with thirty thousand riders. The Han army breaks.'),
                say(HAN_XIN, 'Save the men! To the west road!')],
         handlers=[mark('chu'), say(XIANG_YU, 'Not one of them shall leave Pengcheng!', 2),
                   spawn_near(8, 0, CAVALRY, 8, 2), spawn_near(8, 0, HORSE_ARCHERS, 9, 0), end(),
                   mark('escape'), say(HAN_XIN, 'We are through. Regroup at Xingyang!'), win(7)],
         events=[on_turn(2, 'chu'), on_unit_tile(1, 0, 0, 'escape')], groups=[[5, 6, 7]]),

    # 7: a spy (-4); the meter decides a gift (20 metric 0); on turn 2 the riders behind the hills strike (30).
    dict(name='Jing and Suo', goal='Defeat all enemy troops.', rows="""
        ..E..h..
        .f...f..
        h..g....
        ....h..f
        .f......
        ...g..h.
        f.......
        ...P....
        ........""",
         han=(3, 8),
         setup=[select(3), deploy(2, 8, 2), deploy(4, 8, 3), deploy(5, 7, 4),
                spawn(2, 1, ZHONG_LIMO, 5), spawn(1, 2, ARCHERS, 6), spawn(4, 1, CAVALRY, 7, ai=0), spawn(6, 2, CAVALRY, 8, ai=0),
                scale(), say(SPY, 'The Chu riders wait behind the hills, ready to strike.', 2),
                test(METER, 3, 55, 'liked', 'plain'),
                mark('liked'), say(UNDERLING, 'The people remember your mercy and bring us medicine.', 2), items(2, 3),
                mark('plain')],
         handlers=[mark('strike'), say(ZHONG_LIMO, 'Riders, now!', 2), group_order(1, 6), end()],
         events=[on_turn(2, 'strike')], groups=[[5, 6], [7, 8]]),

    # 8: on turn 3 a new goal (12, 13), and the crossing event, unarmed so far, is armed (17); Han Xin crosses (type 4).
    dict(name='Xiayang Crossing', goal='Defeat all enemy troops.', rows="""
        ..E..h...
        .f.....f.
        ...g.....
        ~~~=~~~~~
        ~~~~~~~=~
        .h.......
        ...f..g..
        .P.......""",
         han=(2, 7),
         setup=[select(3), deploy(1, 6, 2), deploy(3, 7, 3), deploy(4, 6, 4),
                spawn(2, 1, WEI_BAO, 5, ai=0), spawn(4, 2, ARCHERS, 6), spawn(6, 1, INFANTRY, 7), spawn(8, 2, HALBERD, 8),
                scale(), say(WEI_BAO, 'The Yellow River guards Wei. Let them drown trying.', 2),
                say(HAN_XIN, 'Build boats at Linjin where they can see us, and jars of wood where they cannot.')],
         handlers=[mark('jars'), say(HAN_XIN, 'The jars are ready. Across, at Xiayang!'), rearm('crossed'),
                   new_goal('Han Xin reaches the north bank, or defeat all enemy troops.'),
                   mark('crossed'), say(WEI_BAO, 'They are behind us! Anyi is lost...', 2), win(9)],
         events=[on_turn(3, 'jars'), on_unit_tile(1, 4, 2, 'crossed', armed=0)], groups=[[5, 6, 7, 8]]),

    # 9: two events on one tile: Han Xin's (type 4) hands on (25) to the armory's (type 1); the troops decide (20 metric 3).
    dict(name='Anyi', goal='Defeat all enemy troops.', rows="""
        .h..E...
        ..cc.c..
        .f.c.c.f
        ...g....
        h....f..
        ..f.....
        ......h.
        .P......
        ........""",
         han=(1, 8),
         setup=[select(3), deploy(2, 8, 2), deploy(0, 7, 3), deploy(2, 7, 4),
                spawn(4, 1, INFANTRY, 5), spawn(2, 1, ARCHERS, 6, ai=2), spawn(6, 2, HALBERD, 7), spawn(5, 4, INFANTRY, 8),
                scale(), say(HAN_XIN, 'Wei Bao is taken. Clear the last of his men from Anyi.')],
         handlers=[mark('hall'), say(HAN_XIN, 'The hall of Wei. See what the armory holds.'), more_events(),
                   mark('armory'), say(ACTIVE, 'Spears, flags and herbs!'), items(0, 6),
                   test(TROOPS, 0, 100, 'refill', 'full'), mark('refill'), troops(30), mark('full'), end()],
         events=[on_unit_tile(1, 3, 2, 'hall'), on_tile(3, 2, 'armory')], groups=[[5, 6], [7, 8]]),

    # 10: the Zhao army (-5); our riders appear by op 19 (ours); on turn 4 our units are counted (20 metric 2).
    dict(name='Jingxing Pass', goal='Defeat all enemy troops.', rows="""
        ......E..
        .h..c....
        ...f...f.
        #..g.....
        ##.....h#
        #..f....#
        ~~~=~~~~~
        ....P....""",
         han=(4, 7),
         setup=[select(3), deploy(3, 7, 2), deploy(5, 7, 3), deploy(2, 7, 4),
                spawn(4, 1, CHEN_YU, 5, ai=6), spawn(6, 1, INFANTRY, 6, ai=6), spawn(2, 2, ARCHERS, 7, ai=6), spawn(7, 3, HALBERD, 8, ai=6),
                scale(), say(ZHAO_ARMY, 'Ha! Han has put its back to the river. There is no way back for them!', 2),
                say(HAN_XIN, 'Men with no way back fight to the death.')],
         handlers=[mark('flags'), say(HAN_XIN, 'Our riders are in their camp. Raise the red flags!'),
                   spawn_near(7, 0, CAVALRY, 9, 2, side=0), spawn_near(7, 0, CAVALRY, 10, 0, side=0),
                   say(ZHAO_ARMY, 'Red flags on our walls! The camp is lost!', 2), end(),
                   mark('count'), test(OURS, 1, 2, 'few', 'many'), mark('few'),
                   say(UNDERLING, 'We are few, general, but they are fewer still!', 2), items(1), mark('many'), end()],
         events=[on_turn(2, 'flags'), on_turn(4, 'count')], groups=[[5, 6], [7, 8]]),

    # 11: Ying Bu (officer 11) joins (15).
    dict(name='Jiujiang', goal='Defeat all enemy troops.', rows="""
        .E...h..
        ...f....
        .h....g.
        ..~~=~..
        .f....f.
        ...g....
        h.....h.
        ...P....
        ........""",
         han=(3, 8),
         setup=[ours(4, 8, YING_BU, 2), enlist(2),
                say(YING_BU, 'Sui He has opened my eyes. The king of Jiujiang fights for Han!'),
                select(3, but=YING_BU), deploy(2, 8, 3), deploy(3, 7, 4), deploy(5, 8, 5),
                spawn(1, 1, JI_BU, 6), spawn(3, 1, INFANTRY, 7), spawn(6, 2, ARCHERS, 8, ai=2), spawn(5, 0, HALBERD, 9),
                scale(), say(JI_BU, 'Traitor! Chu will have your head.', 2)],
         groups=[[6, 7], [8, 9]]),

    # 12: Ji Xin (-6), as the king, dies in his place: one unit kills another by script (31 a b); hold out (type 3).
    dict(name='Xingyang', goal='Hold out until turn 5, or defeat all enemy troops.', rows="""
        ..h.E..f.
        .f.....h.
        ...g.....
        ..cccc...
        ..c..c.f.
        ..cccc...
        .h......g
        ...P.....""",
         han=(3, 4),
         setup=[ours(4, 4, LIU_BANG, 2), select(2), deploy(3, 6, 3), deploy(5, 6, 4),
                spawn(4, 1, XIANG_YU, 5, ai=6), spawn(2, 2, INFANTRY, 6), spawn(6, 2, ARCHERS, 7), spawn(8, 4, HALBERD, 8),
                spawn(0, 4, INFANTRY, 9), scale(),
                say(JI_XIN, 'Xingyang cannot hold. I will ride out in the king\'s carriage while the king escapes.'),
                say(HAN_XIN, 'Hold the walls until the king is safe.')],
         handlers=[mark('carriage'), if_alive(2, 'seen', 'gone'), mark('seen'), if_alive(5, 'burn', 'gone'), mark('burn'),
                   say(XIANG_YU, 'That is not the king of Han! Burn him!', 2), kill(5, 2),
                   say(NARRATOR, 'Ji Xin dies in the flames. The king of Han is far away.'), mark('gone'), end(),
                   mark('held'), say(HAN_XIN, 'The king is safe. Fall back!'), win(13)],
         events=[on_turn(2, 'carriage'), on_turn(5, 'held')], groups=[[6, 7], [8, 9]]),

    # 13: the Wei River dam: a scripted kill (31) and the enemy counted (20 metric 1); at the ford the unit's state (20 metric 4).
    dict(name='Wei River', goal='Defeat all enemy troops.', rows="""
        ...E.h...
        .f.....f.
        ..g...h..
        ~~~=~~~=~
        ~~~~~~~~~
        .h....f..
        ...g.....
        ....P....""",
         han=(4, 7),
         setup=[select(3), deploy(3, 7, 2), deploy(5, 7, 3), deploy(4, 6, 4),
                spawn(3, 1, LONG_QIE, 5, ai=6), spawn(2, 4, INFANTRY, 6, ai=6), spawn(6, 4, HALBERD, 7, ai=6), spawn(1, 1, ARCHERS, 8),
                scale(), say(LONG_QIE, 'Han Xin once crawled between a butcher\'s legs. I fear no coward!', 2),
                say(HAN_XIN, 'Hold the sandbags upstream until their van is in the river.')],
         handlers=[mark('dam'), say(HAN_XIN, 'Now! Open the dam!'), if_alive(6, 'swept', 'count'), mark('swept'),
                   kill(6, 6), mark('count'), test(FOES, 2, 0, 'won', 'go'), mark('won'), win(14), mark('go'), end(),
                   mark('ford'), test(STATUS, 2, 6, 'fresh', 'tired'),
                   mark('fresh'), say(ACTIVE, 'The ford is ours, and we can still fight!'), end(),
                   mark('tired'), say(ACTIVE, 'The ford is ours.'), end()],
         events=[on_turn(2, 'dam'), on_tile(3, 3, 'ford')], groups=[[5, 8], [6, 7]]),

    # 14: Kuai Tong (-7) at his hut (type 4): the choice (10) between the main line and the branch (16 15 / 16 19).
    dict(name='Linzi', goal='Defeat all enemy troops.', rows="""
        .E...h..
        ..f..c..
        h...g...
        ...f...f
        .g......
        ....h...
        .f......
        ..P.....
        ........""",
         han=(2, 8),
         setup=[select(3), deploy(1, 8, 2), deploy(3, 8, 3), deploy(3, 7, 4),
                spawn(1, 1, TIAN_GUANG, 5), spawn(3, 0, INFANTRY, 6), spawn(6, 2, ARCHERS, 7, ai=2), spawn(4, 1, HALBERD, 8),
                scale(), say(TIAN_GUANG, 'Qi made peace with Han, and Han attacks anyway!', 2),
                say(KUAI_TONG, 'General, come to my hut on the hill when you have a moment.', 2)],
         handlers=[mark('hut'), say(KUAI_TONG, 'Han and Chu both need you. Stand apart, rule Qi, and the land is split in three.', 2),
                   choice(('Stay loyal', 'loyal'), ('Rule Qi', 'qi')),
                   mark('loyal'), campaign(10), say(HAN_XIN, 'The king gave me his own food and clothes. I stay loyal.'), win(15),
                   mark('qi'), campaign(-20), say(HAN_XIN, 'Qi needs a king. Send word to the king of Han.'), win(19)],
         events=[on_unit_tile(1, 5, 1, 'hut')], groups=[[5, 6, 7, 8]]),

    # 15: Shang Guanheng (officer 12) joins (15).
    dict(name='Guling', goal='Defeat all enemy troops.', rows="""
        ...h..E.
        .f......
        ...g..f.
        h.......
        ..f..h..
        ........
        .g....f.
        ..P.....
        ........""",
         han=(2, 8),
         setup=[ours(3, 8, SHANG_GUANHENG, 2), enlist(2),
                say(SHANG_GUANHENG, 'I have heard of your fame, general. Let me fight at your side.'),
                select(3, but=SHANG_GUANHENG), deploy(1, 8, 3), deploy(2, 6, 4), deploy(4, 8, 5),
                spawn(6, 1, ZHONG_LIMO, 6), spawn(4, 1, INFANTRY, 7), spawn(7, 2, ARCHERS, 8, ai=2), spawn(5, 2, HALBERD, 9),
                scale(), say(HAN_XIN, 'The king was beaten at Guling while we waited. Not again.')],
         groups=[[6, 7], [8, 9]]),

    # 16: the campaign value decides what the king sends (20 metric 5).
    dict(name='Chenxia', goal='Defeat all enemy troops.', surface='/surface2.png', rows="""
        .E..h...
        ...f..f.
        .g......
        ...~~=~.
        h.......
        ..f..g..
        ......h.
        ...P....
        ........""",
         han=(3, 8),
         setup=[select(4), deploy(2, 8, 2), deploy(4, 8, 3), deploy(3, 7, 4), deploy(5, 8, 5),
                spawn(1, 1, JI_BU, 6), spawn(3, 1, INFANTRY, 7), spawn(6, 1, ARCHERS, 8, ai=2), spawn(2, 0, HALBERD, 9),
                scale(), test(CAMPAIGN, 3, 60, 'trusted', 'doubted'),
                mark('trusted'), say(LIU_BANG, 'I trust you, general. Take my best stores.'), items(1, 4), goto('go'),
                mark('doubted'), say(LIU_BANG, 'You waited long, general. Fight well now.'), mark('go')],
         groups=[[6, 7], [8, 9]]),

    # 17: the ring closes; on turn 3 Chu charges (28). A kill-all here loads stage 18 at once.
    dict(name='Gaixia Siege', goal='Defeat all enemy troops.', surface='/surface2.png', rows="""
        ..h.E..h.
        .f.......
        ...g...f.
        .......~.
        h..f.....
        .....g...
        .h.....f.
        ....P....""",
         han=(4, 7),
         setup=[select(4), deploy(3, 7, 2), deploy(5, 7, 3), deploy(4, 6, 4), deploy(6, 7, 5),
                spawn(4, 1, XIANG_ZHUANG, 6), spawn(2, 2, INFANTRY, 7), spawn(6, 2, ARCHERS, 8), spawn(7, 0, CAVALRY, 9),
                spawn(1, 0, INFANTRY, 10), scale(), say(HAN_XIN, 'Ten sides of Gaixia are closed. Now the last.')],
         handlers=[mark('charge'), say(XIANG_ZHUANG, 'Break through, for the king of Chu!', 2), ai_mode(1, 6), end()],
         events=[on_turn(3, 'charge')], groups=[[6, 7, 8], [9, 10]]),

    # 18: Yu Ji (-8); Xiang Yu is a leader (7 0): his fall ends the war by script (16 99, 9 11).
    dict(name='Songs of Chu', goal='Defeat Xiang Yu.', surface='/surface2.png', rows="""
        .h..E..h.
        ..cc.cc..
        .f.....f.
        ...g.....
        .........
        h..f...h.
        ......g..
        ....P....""",
         han=(4, 7),
         setup=[select(4), deploy(3, 7, 2), deploy(5, 7, 3), deploy(4, 6, 4), deploy(6, 7, 5),
                spawn(4, 1, XIANG_YU, 6, ai=6), spawn(2, 2, INFANTRY, 7, ai=6), spawn(6, 2, ARCHERS, 8, ai=6),
                spawn(4, 3, CAVALRY, 9, ai=6), leader(6), scale(), look(6),
                say(XIANG_YU, 'My strength could pull up mountains. Come, then!', 2)],
         leader_check=[if_alive(6, 'ok', 'won')],
         handlers=[mark('songs'), say(NARRATOR, 'At night the songs of Chu rise on every side of the camp.'),
                   say(YU_JI, 'The Han army holds all of Chu. Why should I live on?', 2), ai_mode(1, 1), end(),
                   mark('won'), say(HAN_XIN, 'Xiang Yu has fallen. The empire is at peace.'), win(99)],
         events=[on_turn(2, 'songs')], groups=[[6, 7, 8, 9]]),

    # 19: branch (shown as campaign 16): Han Xin as king of Qi; the campaign value sets the tone (20 metric 5).
    dict(name='King of Qi', goal='Defeat all enemy troops.', rows="""
        ..E..h..
        .f....f.
        ...g....
        h.......
        ...~=~~.
        .f......
        ....h...
        ..P.....
        ........""",
         han=(2, 8),
         setup=[select(3), deploy(1, 8, 2), deploy(3, 8, 3), deploy(2, 6, 4),
                spawn(2, 1, CAO_JIU, 5), spawn(4, 1, INFANTRY, 6), spawn(6, 2, ARCHERS, 7, ai=2), spawn(1, 2, HALBERD, 8),
                scale(), test(CAMPAIGN, 0, 60, 'alone', 'go'),
                mark('alone'), say(KUAI_TONG, 'Qi is yours, my king. Now Chu comes to test you.', 2), mark('go')],
         groups=[[5, 6], [7, 8]]),

    # 20: branch (shown as campaign 17): back to Han; a kill-all goes on to stage 17 (21 -> 17).
    dict(name='Return to Han', goal='Defeat all enemy troops.', rows="""
        .h...E..
        ...f....
        .g....h.
        ....f...
        h.......
        ..g..f..
        .....h..
        ..P.....
        ........""",
         han=(2, 8),
         setup=[select(3), deploy(1, 8, 2), deploy(3, 8, 3), deploy(2, 6, 4),
                spawn(5, 1, XIANG_ZHUANG, 5), spawn(3, 1, INFANTRY, 6), spawn(6, 2, ARCHERS, 7, ai=2), spawn(1, 2, HALBERD, 8),
                scale(), say(HAN_XIN, 'Qi alone cannot stand. We join the king at Gaixia.')],
         groups=[[5, 6], [7, 8]]),
]

if __name__ == '__main__':
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    built = [stage(**s) for s in STAGES]
    for i, fname in enumerate(('m.dat', 's.dat')):
        with open(os.path.join(out, fname), 'wb') as f:
            f.write(pack([b[i] for b in built]))
    print('%d stages written' % len(built))
