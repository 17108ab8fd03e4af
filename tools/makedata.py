#!/usr/bin/env python3
"""Writes the game's data files and placeholder art under src/main/assets.

Run from the repository root:  python3 tools/makedata.py

Every .hy file is big-endian, as the game's DataInputStream readers read it.
Every image is a plain placeholder: solid shapes in colours that tell things apart.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


# ---------------------------------------------------------------- writers

class Out:
    """Big-endian writer with the DataInputStream read names."""

    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v & 0xFF)

    def s8(self, v):
        self.b += struct.pack('>b', v)

    def s16(self, v):
        self.b += struct.pack('>h', v)

    def s32(self, v):
        self.b += struct.pack('>i', v)

    def utf(self, s):
        data = s.encode('utf-8')
        self.s16(len(data))
        self.b += data


def save(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def png(path, w, h, shapes, background=(0, 0, 0, 0)):
    """Writes an RGBA PNG: the background, then each (x, y, w, h, colour) rectangle."""
    pixels = [[background] * w for _ in range(h)]
    for x0, y0, sw, sh, colour in shapes:
        rgba = colour if len(colour) == 4 else colour + (255,)
        for y in range(max(0, y0), min(h, y0 + sh)):
            for x in range(max(0, x0), min(w, x0 + sw)):
                pixels[y][x] = rgba
    raw = b''.join(b'\x00' + b''.join(struct.pack('4B', *p) for p in row) for row in pixels)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)

    data = (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))
    save(path + '.png', data)


def solid(path, w, h, colour):
    png(path, w, h, [(0, 0, w, h, colour)])


def cells(path, pitch, h, count, colours, width=None):
    """A strip of count blocks, pitch apart, one pixel of gap between them."""
    shapes = [(i * pitch, 0, pitch - 1, h, colours[i % len(colours)]) for i in range(count)]
    png(path, width or pitch * count, h, shapes)


# ---------------------------------------------------------------- colours

WHITE = (240, 240, 240)
GREY = (128, 128, 128)
DARK = (40, 40, 48)
RED = (200, 40, 40)
GREEN = (40, 170, 60)
BLUE = (40, 80, 210)
CYAN = (40, 190, 200)
PURPLE = (150, 60, 190)
YELLOW = (230, 200, 40)
ORANGE = (235, 130, 30)
BROWN = (130, 80, 40)
TAN = (190, 160, 110)
PINK = (230, 120, 170)


# ---------------------------------------------------------------- images

def images():
    # UI (/u): menu atlas, placeholder for an empty name, keypad, title, digit strips, hero panels
    solid('/u/ui', 164, 122, TAN)
    solid('/u/blank', 48, 48, GREY)               # what loadImage("") returns
    solid('/u/keyPad', 226, 127, (70, 90, 120, 160))  # KeyPad.keyPadName; half transparent
    png('/u/title', 360, 640, [(60, 240, 240, 120, YELLOW)], DARK + (255,))
    cells('/u/n0', 40, 22, 10, [WHITE, GREY])     # digit strips: HudRenderer.digitMetrics pitch x height
    cells('/u/n1', 13, 18, 10, [WHITE, GREY])
    cells('/u/n2', 6, 7, 13, [WHITE, GREY], 75)   # + slash, plus, percent at x 60, 65, 70
    cells('/u/n3', 15, 23, 12, [YELLOW, ORANGE])  # + heal and damage signs at x 150, 165
    solid('/u/ganjiang', 60, 60, BLUE)            # hero panels, one colour per hero
    solid('/u/moxie', 60, 60, CYAN)
    solid('/u/longyuan', 60, 60, PURPLE)
    # marker (0..14) and the up, equal, down arrows at x 14, 25, 36
    png('/u/arrow', 47, 11, [(0, 0, 14, 11, RED), (14, 0, 10, 11, GREEN), (25, 0, 10, 11, YELLOW),
                             (36, 0, 11, 11, RED)])
    # /h: item icons (6 columns of 20 px), heads, backdrop, story picture 1
    cells('/h/icon', 20, 20, 6, [RED, BLUE, GREEN, YELLOW, PURPLE, CYAN])
    cells('/h/head', 64, 64, 3, [BLUE, CYAN, PURPLE])  # one head per hero (GameMenu.headRegions)
    solid('/h/bg', 32, 32, DARK)
    png('/h/1', 360, 300, [(40, 60, 280, 180, ORANGE)], PURPLE + (255,))
    # battle (/f)
    cells('/f/b', 9, 9, 8, [RED, GREEN, BLUE, YELLOW])
    png('/f/F_BG', 360, 640, [(0, 400, 360, 240, BROWN)], (40, 90, 60, 255))
    solid('/f/fightUI', 24, 37, TAN)
    cells('/f/f_icon', 20, 20, 6, [BLUE, CYAN, PURPLE, RED, YELLOW, WHITE], 120)
    # map tile sheets: a = ground layer, b = overlay layer (16 px tiles)
    png('/m/a', 64, 16, [(0, 0, 16, 16, GREEN), (16, 0, 16, 16, GREY), (32, 0, 16, 16, YELLOW),
                         (48, 0, 16, 16, TAN)])
    png('/m/b', 32, 16, [(5, 5, 6, 6, PINK), (16, 0, 16, 4, DARK)])
    # sprite art (/c)
    for name, w, h, colour in SPRITE_ART:
        if name != 'cur':
            solid('/c/' + name, w, h, colour)
    # the battle cursor: one 12 x 12 block per look, side by side
    png('/c/cur', 12 * len(CURSOR_LOOKS), 12, [(i * 12, 0, 12, 12, look[0]) for i, look in enumerate(CURSOR_LOOKS)])


SPRITE_ART = [
    ('h0', 16, 24, BLUE), ('h1', 16, 24, CYAN), ('h2', 16, 24, PURPLE),
    ('sw', 16, 16, YELLOW), ('bub', 16, 12, WHITE), ('fx', 24, 24, ORANGE),
    ('npc', 16, 24, (0, 110, 110)), ('chest', 16, 14, BROWN), ('pick', 8, 8, YELLOW), ('mob', 16, 16, RED),
    ('foe', 40, 40, RED), ('boss', 56, 56, (120, 20, 20)), ('cur', 12, 12, WHITE),
    ('b0', 32, 40, BLUE), ('b1', 32, 40, CYAN), ('b2', 32, 40, PURPLE), ('hit', 16, 16, WHITE),
]
ART = {name: (w, h) for name, w, h, _ in SPRITE_ART}

# The battle cursor (200) shows the chosen command by a colour and place of its own (OptionsMenu: 7 or 2
# attack in the middle, 11 or 6 left, 10 or 5 right, 8 or 3 up, 9 or 4 down, 12 the purchase above 8).
#                colour  dx   dy
CURSOR_LOOKS = [(GREY, 0, 0), (RED, 0, 0), (GREEN, -14, 0), (WHITE, 14, 0), (YELLOW, 0, -14), (PINK, 0, 14),
                (ORANGE, 0, -28)]
CURSOR_ACTIONS = [0, 0, 1, 4, 5, 3, 2, 1, 4, 5, 3, 2, 6]   # action -> look


# ---------------------------------------------------------------- sprites (/c/<id>.hy)
# utf image ; u8 clips, clips x {h, w, srcX, srcY} ; u8 frames, frames x (u8 rows, rows x 4 bytes) ;
# u8 actions, actions x (u8 length, frame indices).
# Frame rows: 0 = hit box, 1 = body box, each {bottom, left, right, top} around the sprite's feet;
# 2.. = parts {clip, flip, dx, dy}. Every sprite has 13 actions (the battle cursor needs 13), each
# two frames (a one-pixel bob) of one look; only the cursor has more than one look.

NO_BOX = (0, 0, 0, 0)

#         id   art     hit box            body box
SPRITES = [
    (0, 'h0', (2, -8, 8, -14), (3, -11, 15, -8)),      # map heroes 0..2 (MapSprite fixes their body box)
    (1, 'h1', (2, -8, 8, -14), (3, -11, 15, -8)),
    (2, 'h2', (2, -8, 8, -14), (3, -11, 15, -8)),
    (3, 'sw', (2, -6, 6, -10), (3, -7, 7, -8)),        # sword form (ImageLoader.hero)
    (4, 'bub', NO_BOX, NO_BOX),                        # speech bubble (dialogSprite, op 13)
    (5, 'fx', NO_BOX, NO_BOX),                         # map effect (effectSprite, op 21)
    (6, 'npc', (10, -16, 16, -30), (2, -8, 8, -10)),   # NPC: wide hit box to talk, body blocks
    (7, 'chest', (8, -14, 14, -22), (2, -8, 8, -10)),  # chest
    (8, 'pick', (2, -8, 8, -10), NO_BOX),              # pickup: no body, walked over
    (9, 'mob', (48, -56, 56, -64), (2, -8, 8, -14)),   # roaming enemy: hit box = chase area
    (11, 'fx', (0, -12, 12, -24), NO_BOX),             # battle cast effect
    (12, 'foe', (0, -20, 20, -40), (0, -20, 20, -40)), # battle enemy
    (13, 'boss', (0, -28, 28, -56), (0, -28, 28, -56)),  # scripted-battle boss
    (200, 'cur', (0, -6, 6, -12), NO_BOX),             # battle cursor
    (201, 'b0', (0, -16, 16, -40), (0, -16, 16, -40)), # battle allies 201..203
    (202, 'b1', (0, -16, 16, -40), (0, -16, 16, -40)),
    (203, 'b2', (0, -16, 16, -40), (0, -16, 16, -40)),
    (204, 'hit', (0, -8, 8, -16), NO_BOX),             # hit spark
    (303, 'fx', (0, -12, 12, -24), NO_BOX),            # battle effect
]


def sprites():
    for sid, art, hit, body in SPRITES:
        w, h = ART[art]
        looks, actions = (CURSOR_LOOKS, CURSOR_ACTIONS) if sid == 200 else ([(None, 0, 0)], [0] * 13)
        o = Out()
        o.utf('/c/' + art)
        o.u8(len(looks))
        for i in range(len(looks)):
            for v in (h, w, i * w, 0):
                o.u8(v)
        o.u8(2 * len(looks))
        for i, (_, dx, dy) in enumerate(looks):
            for bob in (0, 1):
                o.u8(3)
                for row in (hit, body, (i, 0, dx - w // 2, dy - h - bob)):
                    for v in row:
                        o.s8(v)
        o.u8(len(actions))
        for look in actions:
            o.u8(2)
            o.u8(2 * look)
            o.u8(2 * look + 1)
        save('/c/%d.hy' % sid, o.b)


# ---------------------------------------------------------------- maps (/m/<id>.hy, /m/o<id>.hy)

W, H = 20, 20            # 320 x 320 px, centred on the 360 x 640 screen (clear of the keypad)
EMPTY = 0x3F             # no tile
GRASS, WALL, EXIT, FLOOR = 0, 1, 2, 3
FREE, SOLID = -1, 0


def tile_map(path, exits, decor):
    """Grass field walled on every side; exits = {(col, row): label}; decor = overlay cells."""
    o = Out()
    o.s8(W)
    o.s8(H)
    for r in range(H):
        for c in range(W):
            border = r in (0, H - 1) or c in (0, W - 1)
            base = EXIT if (c, r) in exits else WALL if border else GRASS
            o.u8(base)
            o.u8(decor.get((c, r), EMPTY))
    for r in range(H):
        for c in range(W):
            border = r in (0, H - 1) or c in (0, W - 1)
            o.s8(exits.get((c, r), SOLID if border else FREE))
    save(path, o.b)


# Map-object flags (MapSprite.loadState byte 1)
NPC, SPAWNER, CHEST, PICKUP = 0x08, 0x04, 0x20, 0x80
VIEW = [8, -16, 16, -40]   # view bounds: bottom, left, right, top around the feet

# (sprite id, x, y, state bytes after {action, flags, view bounds})
MAP_OBJECTS = {
    1: [
        (6, 96, 112, NPC, [1]),                    # NPC, tag 1 -> rows [3,1,..] in /s/e1
        (7, 256, 112, CHEST, [0, 201, 0, 1]),      # chest, ID = item 201
        (8, 256, 240, PICKUP, [0, 200]),           # pickup, ID = item 200
        (9, 40, 160, SPAWNER, [1, 0, 1, 0, 40]),   # roaming enemy: group 1, speed y 1, range y 40 (west,
                                                   # clear of the start and of the NPC's row)
    ],
    2: [
        (6, 160, 96, NPC, [2]),                    # guardian, tag 2 -> rows [3,2,..] in /s/e2
        (9, 96, 200, SPAWNER, [1, 0, 1, 0, 40]),   # roaming enemy: group 1, speed y 1, range y 40
    ],
}


def maps():
    tile_map('/m/1.hy', {(9, 0): 9, (10, 0): 9}, {(4, 4): 0, (15, 14): 0, (3, 17): 1})
    tile_map('/m/2.hy', {(W - 1, 9): 10, (W - 1, 10): 10}, {(5, 5): 1, (14, 15): 0})
    for map_id, objects in MAP_OBJECTS.items():
        o = Out()
        o.u8(len(objects))
        for sid, x, y, flags, extra in objects:
            state = [0, flags] + VIEW + extra
            o.s16(sid)
            o.s16(x)
            o.s16(y)
            o.u8(len(state))
            for v in state:
                o.u8(v)
        save('/m/o%d.hy' % map_id, o.b)


# ---------------------------------------------------------------- tables (/d)
# Names in the tables are glyph rows for ImageLoader.fontData (glyphs 0..7, plain shapes).

def short_rows(o, rows):
    """s16 length, then the row as s16 values (glyph names and the shop lists)."""
    for row in rows:
        o.s16(len(row))
        for v in row:
            o.s16(v)


def data_rows(o, rows):
    """u8 length, then the row as s16 values."""
    for row in rows:
        o.u8(len(row))
        for v in row:
            o.s16(v)


def items():
    """/d/i.hy, Party.loadAllData: group 0 gems, group 1 stat items, group 2 consumables."""
    o = Out()
    gems = [[10, 0, 0, 1, 100, 10, 0, 0, 1]]       # price, icon, type label, rank, success %, cost, stat, %, add
    o.u8(len(gems))
    data_rows(o, gems)
    stat_items = [[10, 1, 0, 10, 0, 1]]            # item 100: price, icon, -, unit price, stat 0, +1
    o.s8(len(stat_items))
    short_rows(o, [[2, 3]])
    data_rows(o, stat_items)
    consumables = [                                 # items 200..203: price, icon, (type, amount)
        [10, 2, 9, 50],                             # 200: HP +50
        [10, 3, 10, 30],                            # 201: MP +30
        [30, 4, 9, 150],                            # 202: HP +150
        [20, 5, 7, 20],                             # 203: exp +20
    ]
    o.s8(len(consumables))
    short_rows(o, [[5, 0], [5, 1], [5, 2], [5, 3]])
    data_rows(o, consumables)
    save('/d/i.hy', o.b)


def moves():
    """/d/wk.hy, Party.loadMoves: 21 skill slots (3 heroes x 7), then 10 skills."""
    o = Out()
    o.s8(21)
    short_rows(o, [[6, i % 8] for i in range(21)])
    # 0, rank (-1 sealed), socket, active, stat, then power by rank at 5, 7, 9, 11 and upgrade cost
    # by rank at 8, 10, 12, 14
    slot = [0, -1, -1, 0, 0, 1, 0, 2, 10, 3, 20, 4, 30, 0, 40]
    data_rows(o, [slot] * 21)
    o.s8(10)
    short_rows(o, [[7, i % 8] for i in range(10)])
    skills = []
    for i in range(10):
        mode = [1, 2, -1, 1, 2, -2, 1, 2, 1, -1][i]   # single, all enemies, self heal, party heal
        usable = 1 if i in (0, 3, 5) else 0           # first skill of each hero usable
        #          mode mp% by rank     pow% spr act anim attacker - rank usable
        skills.append([mode, 10, 10, 10, 10, 50, 11, 0, -1, 1, 0, 0, usable])
    data_rows(o, skills)
    save('/d/wk.hy', o.b)


def quests():
    """/d/ef.hy, Party.loadEffects: quest-list names, row i = GameMain.slotFlags[i]."""
    o = Out()
    rows = [[0, i] for i in range(8)]
    o.u8(len(rows))
    short_rows(o, rows)
    save('/d/ef.hy', o.b)


def shops():
    """/d/sk.hy, Party.loadSkills: itemTableA (shop stock), itemTableB (battle shop): {item, count}."""
    o = Out()
    for table in ([[200, 1], [201, 1], [202, 1], [100, 1]], [[200, 1], [201, 1]]):
        o.s16(len(table))
        short_rows(o, table)
    save('/d/sk.hy', o.b)


def grid(o, rows):
    o.s16(len(rows))
    o.s16(len(rows[0]))
    for row in rows:
        for v in row:
            o.s16(v)


def stats():
    """/d/st.hy, OptionsMenu.loadStatTables."""
    o = Out()
    #        0  1  2  3 dodge spd crit gauge hit sprite 10..13  skill%
    grid(o, [[0, 0, 0, 0, 5, 100, 5, 4800, 40, 12, 0, 0, 0, 0, 0],    # enemyTable row 0
             [0, 0, 0, 0, 10, 120, 5, 4800, 40, 12, 0, 0, 0, 0, 0]])  # row 1
    grid(o, [[200]] * 10)                               # rareDrops, one row per 10 levels
    grid(o, [[0, 5, 30, 1]] * 5)                        # mpCurves
    # curve rows {a, b, c, d}: value (a*(L-1)^2 + b*(L-1) + c) / d; rows 0..2 heroes, rows 3, 4 enemies
    grid(o, [[0, 20, 100, 1]] * 3 + [[0, 5, 10, 1]] * 2)   # hpCurves
    grid(o, [[0, 2, 10, 1]] * 3 + [[0, 1, 2, 1]] * 2)      # attackCurves
    grid(o, [[0, 1, 5, 1]] * 3 + [[0, 1, 2, 1]] * 2)       # defenseCurves
    grid(o, [[0, 10, 20], [0, 2, 5]])                   # expCurves: hero, enemy
    # expTable, one column per ten levels: rows 0..3 hero stat bases, 4 exp to next level,
    # 5..7 enemy attack, defence, HP bases, 8 enemy exp base. A level-1 enemy: atk 8, def 5, HP 20.
    bases = [10, 10, 10, 10, 10, 6, 3, 10, 10]
    o.s16(len(bases))
    for base in bases:
        o.s16(10)
        for _ in range(10):
            o.s32(base)
    save('/d/st.hy', o.b)


def bosses():
    """/d/en.hy, OptionsMenu.loadEnemyTable: scripted-battle enemies (bossTable)."""
    o = Out()
    names = ['Guardian']
    o.s8(len(names))
    for name in names:
        o.utf(name)
    #       atk def hp/100 3 4 spd 6 gauge 8 sprite 10 lvl 12 13 14 exp money drops
    rows = [[10, 5, 1, 0, 0, 100, 0, 4800, 40, 13, 0, 3, 0, 0, 0, 20, 10, 200, -1, -1]]
    o.s8(len(rows[0]))
    for row in rows:
        for v in row:
            o.s16(v)
    save('/d/en.hy', o.b)


# ---------------------------------------------------------------- scripts (/s)

def string_table():
    """/s/n.hy: three string tables for GameMain (A = map names by mapId - 1)."""
    o = Out()
    for table in (['Map 1', 'Map 2'], [''], ['']):
        o.u8(len(table))
        for s in table:
            o.utf(s)
    save('/s/n.hy', o.b)


def xy(v):
    return [(v >> 8) & 0xFF, v & 0xFF]


def chapter(path, pool, rows, strings):
    """rows: list of byte lists; a str entry names a label, ('goto', label) is an op-11 jump."""
    labels = {}
    code = []
    for row in rows:
        if isinstance(row, str):
            labels[row] = len(code)
        else:
            code.append(row)
    o = Out()
    o.s8(len(pool))
    for v in pool:
        o.s8(v)
    o.s32(len(code))
    for row in code:
        if row[0] == 'goto':          # op 11 resumes at target + 1, so aim one row earlier
            row = [11] + xy(labels[row[1]] - 1)
        o.u8(len(row))
        for v in row:
            o.u8(v)
    o.s32(len(strings))
    for s in strings:
        o.utf(s)
    save(path, o.b)


def say(i):
    return [2, 0] + xy(i)


START_X, START_Y = 160, 208      # map 1 start (new game: Party.targetX/Y, mode 1)
ARRIVE2_X, ARRIVE2_Y = 264, 160  # map 2, in front of its east exit
BACK1_X, BACK1_Y = 160, 48       # map 1, below its north exit


def scripts():
    chapter('/s/e1.hy', [0, 1], [
        # opening: runs once on a new game (slotFlags[0] == 0)
        [0, 1, 1, 0, 0] + xy(START_X) + xy(START_Y),
        [12] + xy(START_X) + xy(START_Y) + [0, 0xFF, 0],   # place the party at the start at once
        say(0),                                            # opening line
        [7, 0, 2],                                         # slotFlags[0] = 2: opening seen
        [0, 0],                                            # end section / "enter map" marker
        # NPC tag 1 (GameMain: eventKey = tag, jumpOnChoice), quest not given (slotFlags[1] == 0)
        [3, 1, 1, 1, 0],
        [13, 1, 0],                                        # speech bubble over the NPC
        say(1),
        [29, 2] + xy(2),                                   # choice: strings 2, 3
        [31, 0, 3],                                        # 0 -> next row, 1 -> 'later'
        say(4),
        [7, 1, 0],                                         # quest 1 accepted (slotFlags[1] = 1)
        [4],
        'later',
        say(5),
        [4],
        # NPC tag 1, any other time
        [3, 1, 0],
        say(6),
        [4],
        # exit tile label 9 -> map 2
        [42, 9, 2, 0] + xy(ARRIVE2_X) + xy(ARRIVE2_Y) + [2],
    ], ['Welcome, traveller. Press 5 to talk.',
        'The road north is closed by a guardian.',
        'I will help.',
        'Not now.',
        'Thank you. Defeat the guardian to the north.',
        'Come back when you are ready.',
        'The guardian waits to the north.'])

    chapter('/s/e2.hy', [1, 0], [
        # arrival: runs once (slotFlags[2] == 0)
        [0, 1, 1, 2, 0] + xy(ARRIVE2_X) + xy(ARRIVE2_Y),
        [41, 1, 0, 0],                                     # story picture /h/1
        say(0),
        [7, 2, 2],                                         # slotFlags[2] = 2: arrival seen
        [0, 0],                                            # end section / "enter map" marker
        # guardian tag 2, after the win (slotFlags[3] == 2)
        [3, 2, 1, 3, 2],
        say(5),
        [4],
        # guardian tag 2, first meeting
        [3, 2, 0],
        [13, 2, 1],
        say(1),
        [99, 1],                                           # checkPermission(1)
        ('goto', 'refused'),                               # not granted: this row only
        say(2),                                            # granted: continues here
        [51, 0, 0, 0],                                     # activeUnitIds = bossTable row 0
        [0, 2, 1, 0, 0],                                   # scripted battle: 1 enemy, no autoBattle
        say(3),
        [7, 3, 2],                                         # slotFlags[3] = 2: guardian beaten
        [7, 1, 1],                                         # quest 1 done (slotFlags[1] = -1)
        [4],
        'refused',
        say(4),
        [4],
        # exit tile label 10 -> map 1
        [42, 10, 1, 0] + xy(BACK1_X) + xy(BACK1_Y) + [1],
    ], ['A cold wind blows through the pass.',
        'Halt. Only the worthy pass.',
        'Then show me your strength!',
        'You have proven yourself.',
        'Come back when you are ready.',
        'The way north is open.'])


def main():
    images()
    sprites()
    maps()
    items()
    moves()
    quests()
    shops()
    stats()
    bosses()
    string_table()
    scripts()


if __name__ == '__main__':
    main()
