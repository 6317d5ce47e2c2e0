#!/usr/bin/env python3
"""Writes every resource the game loads as <id in decimal>.bin beside this script.

Run: python3 src/main/resources/res/make_res.py   (standard library only)

An id is (file << 10) | index. Every number below is a big-endian signed short unless noted.
All art is blank (fully transparent) and every string is empty: placeholders, no invented text.

Formats (BaseCanvas reads them):
  image         a PNG (8-bit RGBA, IHDR/IDAT/IEND) for Image.createImage(byte[]).
  sprite set    imageId, count, then count x 10 shorts in SpriteFrame.setFrame order:
                offsetX, offsetY, sourceX, sourceY, width, height, hotspotX, hotspotY,
                delayTicks, frameIndex. A set with index 1 (S) cuts its frames from the bank
                image S - 1; the fonts (0x0800..0x0802) and the soft-key icons (0x3000) use an
                image of their own at the set's id + 512. Font glyph of char c = frame c - 32.
  animations    resource B + 2 for every bank B: animCount; per animation stepCount, loop
                (1 = loops forever, 0 = ends after its last step), then stepCount x
                (frame, durationMs, dx, dy). dx/dy is movement the game adds to an object.
  strings       languages 0x5400..0x5405: count, then count x (byteLength, UTF-8 bytes).
  maps          0x3800 + eventGroup (playerGender == 1) and 0x3C00 + eventGroup (otherwise),
                eventGroup 0..4: mapCount; per map rowCount; per row n (<= 16), then n shorts. A
                row is one actors[] row: column 1 x, 2 y, 3 animation, 7 > 0 = active slot.
  tile blocks   0x1007, 0x1009..0x100F: layerCount; per layer imageId, tileW, tileH,
                layerColumns, layerRows, n, then n x (x, y, tile). The loader calls
                setTileSheet(imageId, tileW, tileH), buildLayer(layerColumns, layerRows) (stages
                2/3 get layerColumns * 10 columns, stages 4/5/6/9 get 19 or 20 rows whatever
                layerRows says), then setLayerTile(x, y, tile); tile is 1-based into the sheet,
                0 = empty.
  sounds        7168..7172: a silent MIDI file. 8191 (7 << 10 | 1023): sound type per sound
                index, 1024 bytes, 0 = MIDI.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def put(rid, data):
    with open(os.path.join(OUT, '%d.bin' % rid), 'wb') as f:
        f.write(data)


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def png(w, h):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    rows = (b'\0' + b'\0' * (4 * w)) * h          # filter byte 0, then transparent RGBA pixels
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


# ---- plain images: id -> (width, height) -----------------------------------------------------
IMAGES = {
    0x0401: (8, 8),      # timerIconImage, stages 0/1 (drawn at 6,101 and 75,94)
    0x0402: (8, 8),      # arrowImage, stages 0/1 (6,114 and 75,107)
    0x0409: (24, 12),    # iconFrameImage, the frame behind those two (3,101 / 3,114 / 71,93 / 71,106)
    0x0403: (96, 48),    # loading logo, centred at 64, 64 - h/2; bar below it at y 108
    0x0408: (96, 40),    # sound prompt, HCENTER|TOP at 64,53
    0x0C00: (90, 84),    # flag sheet: 5 x 6 flags of 13x8 at an 18x14 pitch
    0x5000: (128, 102),  # splash background at 0,26
    0x5001: (128, 26),   # title logo: at 0,0 on the splash, at 64 - w/2,-10 over the menus
}

# ---- sprite sets: set id -> (image id, frame count, cell w, cell h, columns, offsetX, offsetY) --
# Frames lie on a grid of cells, row by row; the image is sized to hold them all.
# Counts: highest item index drawn (drawSprite 7 args) + 1 and more; the animations use frames
# step % count.
SETS = {
    0x1801: (0x1800, 12, 16, 16, 10, -8, -16),   # background: items 0, 7..11
    0x2401: (0x2400, 96, 16, 16, 10, -8, -16),   # athletics: items 48, 93
    0x2801: (0x2800, 16, 16, 16, 10, -8, -16),   # cut-scene / medals: items 12..15
    0x2C01: (0x2C00, 24, 16, 16, 10, -8, -16),   # stage 0 clay shooting
    0x3401: (0x3400, 16, 16, 16, 10, -8, -16),   # stage 1 archery
    0x4001: (0x4000, 16, 16, 16, 10, -8, -16),   # stage 10 routine A
    0x4801: (0x4800, 8, 16, 16, 10, -8, -16),    # settings screen: items 0..3
    0x4C01: (0x4C00, 24, 16, 16, 10, -8, -16),   # stage 11 rings
    0x5801: (0x5800, 96, 16, 16, 10, -8, -16),   # stages 7/8 throws: items 19, 27, 92, 93
    0x6001: (0x6000, 16, 16, 16, 10, -8, -16),   # stage 12 routine B
    0x6801: (0x6800, 32, 16, 16, 10, -8, -16),   # HUD: items up to 29 (event-pool frames < 16)
    0x7001: (0x7000, 24, 16, 16, 10, -8, -16),   # stage 3 rowing: items 18..21, 23
    0x7401: (0x7400, 16, 16, 16, 10, -8, -16),   # stage 2 rowing
    # Body fonts are 13 high: callers space body lines getFontHeight() - 6 apart and divide by
    # getFontHeight() - 8, so a height of 8 or less gives 0 or negative line counts.
    0x0800: (0x0A00, 96, 6, 10, 16, 0, 0),       # title font (also capsFont); >= 9 for the same reason
    0x0801: (0x0A01, 96, 5, 13, 16, 0, 0),       # highlight body font
    0x0802: (0x0A02, 96, 5, 13, 16, 0, 0),       # normal body font
    0x3000: (0x3200, 5, 10, 8, 5, 0, -8),        # soft-key icons 0..4, drawn at 2,126 / 116,126
}

# ---- animations: bank -> (animation count, {animation: spec}) ---------------------------------
# spec = (steps, total ms, loop, dx, dy); dx/dy is one value for every step or a list per step.
# The total is spread evenly over the steps (the remainder goes to the last step). Animations not
# listed get DEFAULT. Totals marked "table" are the game's own animation lengths (getRunnerAnimDuration,
# getStageDelay, getFirstRoutineAnimDuration, getSecondRoutineAnimDuration), which the code compares elapsed time with.
DEFAULT = (3, 300, 0, 0, 0)
JUMP = [-4, -3, -2, -1, 0, 1, 2, 3, 4, 0, 0, 0, 0]     # up and down again, landed at step 9
HOP = [-2, -1, 1, 2, 0, 0, -2, -1, 1, 2, 0, 0, 0]      # hop (step 3) and step (step 9)
SWAY_X = [1, 1, 0, -1, -1, -1, 0, 1]                   # archery aim wobble, back to the start
SWAY_Y = [0, 1, 1, 1, 0, -1, -1, -1]
# Stages 7/8 (bank 0x5800): 0..6 and 9..15 are stage 7's, 16..22 and 25..31 stage 8's (table).
THROWS = {a: (4, 400, 0, 0, 0) for a in range(32)}
THROWS.update({1: (5, 700, 0, 0, 0), 10: (5, 700, 0, 0, 0),
               17: (5, 750, 0, 0, 0), 26: (5, 700, 0, 0, 0),   # run-up: 26 is 700 (playerGender 1)
               7: (10, 1200, 0, 0, 0), 23: (10, 1200, 0, 0, 0),   # landing (988 / 986): >= 1000
               8: (18, 1080, 0, 0, -2)})   # slot 990 meter: getAnimationStep 0..17, restarted at 1080
ANIMS = {
    0x1800: (3, {0: (4, 400, 0, 0, 0),       # slot 998 scrolling layer, restarted when it ends
                 1: (4, 400, 0, 0, 0),       # slot 997 front layer
                 2: (4, 400, 1, 0, 0)}),     # slot 998 in the cut-scene, never restarted
    0x2400: (20, {0: (6, 900, 1, 0, 0),      # run (male), never restarted while running; table 900
                  11: (6, 900, 1, 0, 0),     # run (female)
                  7: (5, 1550, 0, 0, [-3, -3, 0, 3, 3]),   # hurdle jump, steps 2..4 airborne; table
                  16: (5, 1550, 0, 0, [-3, -3, 0, 3, 3]),
                  5: (13, 2400, 0, 0, JUMP), 14: (13, 2400, 0, 0, JUMP),   # jumps: getAnimationStep 9, 11
                  8: (13, 3200, 0, 0, JUMP), 17: (13, 3200, 0, 0, JUMP),
                  9: (13, 3450, 0, 0, JUMP), 18: (13, 3450, 0, 0, JUMP),
                  10: (13, 3000, 0, 0, HOP), 19: (13, 3000, 0, 0, HOP)}),  # hop-step: getAnimationStep 3, 9
    0x2800: (9, {6: (4, 400, 1, 0, 0), 7: (4, 400, 1, 0, 0),   # slot 982 podium, never restarted
                 8: (4, 400, 1, 0, 0)}),                       # slot 979 cut-scene
    0x2C00: (11, {1: (4, 400, 0, 0, 0), 2: (4, 400, 0, 0, 0),  # launcher: elapsed >= 150
                  3: (8, 800, 0, 0, 0), 7: (8, 800, 0, 0, 0), 9: (8, 800, 0, 0, 0),  # aim: >= 600
                  # the clay: flies by dy. alignmentScore scores 8..44 px below the launcher
                  # (10 at 21..30, falling off on both sides), and the shot is open from launch
                  # (launcher elapsed >= 150) to slot 3 elapsed >= 600, about 450 ms: 5 px per
                  # 50 ms carries it through the whole band in that time.
                  5: (20, 1000, 0, 0, 5),
                  6: (10, 1000, 0, 0, 0)}),  # hit flash (slot 984): elapsed >= 1000
    0x3400: (8, {1: (8, 800, 0, 0, 0), 3: (8, 800, 0, 0, 0),   # draw the bow: elapsed >= 600
                 4: (5, 500, 0, 0, 0),                         # arrow: elapsedOf(3) >= 400
                 5: (8, 800, 1, SWAY_X, SWAY_Y)}),             # aim cursor wobble, never restarted
    0x4000: (7, {0: (1, 100, 0, 0, 0), 1: (6, 1200, 0, 0, 0), 2: (6, 2100, 0, 0, 0),   # table
                 3: (6, 2400, 0, 0, 0), 4: (6, 1800, 0, 0, 0), 5: (6, 1700, 0, 0, 0)}),
    0x4800: (1, {}),
    0x4C00: (20, {0: (10, 2000, 0, 0, 0),    # waits for getStageDelay(1, 4, 7, 10, 13) <= 1800
                  1: (4, 800, 0, 0, 0), 2: (3, 300, 0, 0, 0), 3: (5, 1000, 0, 0, 0),   # table
                  4: (8, 1600, 0, 0, 0), 5: (5, 250, 0, 0, 0), 6: (5, 1000, 0, 0, 0),
                  7: (8, 1600, 0, 0, 0), 8: (3, 300, 0, 0, 0), 9: (5, 1250, 0, 0, 0),
                  10: (9, 1800, 0, 0, 0), 11: (3, 300, 0, 0, 0), 12: (7, 1750, 0, 0, 0),
                  13: (6, 1200, 0, 0, 0), 14: (3, 300, 0, 0, 0), 15: (5, 750, 0, 0, 0),
                  16: (10, 1850, 0, 0, 0),   # getAnimationStep(0) > 6 and == 7: needs step 7
                  18: (5, 750, 0, 0, 0)}),
    0x5800: (32, THROWS),
    0x6000: (13, {0: (5, 1900, 0, 0, 0), 1: (5, 1000, 0, 0, 0), 2: (6, 2400, 0, 0, 0),  # table
                  3: (10, 6650, 0, 0, 0), 4: (10, 4750, 0, 0, 0), 5: (6, 3300, 0, 0, 0),
                  8: (5, 1350, 0, 0, 0), 9: (6, 2600, 0, 0, 0)}),
    0x6800: (12, {}),                        # 10, 11: hit/miss flashes, restarted when they end
    # Rowing: the code restarts a stroke at elapsed 600 (1, 5) / 750 (2, 6) on stage 3 and at
    # 400 (1, 4) on stage 2, so one stroke lasts that long; 1, 5 reach step 4 (getAnimationStep 4).
    0x7000: (8, {1: (8, 600, 1, 0, 0), 5: (8, 600, 1, 0, 0),
                 2: (8, 750, 1, 0, 0), 6: (8, 750, 1, 0, 0),
                 3: (9, 900, 0, 2, 0), 7: (9, 900, 0, 2, 0)}),  # false start: moves, >= 900
    0x7400: (6, {1: (8, 400, 1, 0, 0), 4: (8, 400, 1, 0, 0),
                 2: (12, 1200, 0, 2, 0), 5: (12, 1200, 0, 2, 0)}),  # false start: moves, >= 1200
}

# ---- maps: one per stage --------------------------------------------------------------------
# row(x, y, (animation if playerGender != 1, animation if playerGender == 1), active, column=value)


def row(x, y, anim, active=0, **cols):
    r = [0] * 16
    r[1], r[2], r[3], r[7] = x, y, anim, active
    for name, value in cols.items():
        r[int(name[1:])] = value
    return r


LANES = [84, 99, 114, 129]          # runner y, units 8..11 in stage 5, rows 0..3 in stage 4
STAGES = [
    # 0 clay: rows 0-2 launchers, 3 the gun (runs the shot sequence; [12] shots), 4 the clay
    [row(24, 40, (0, 0)), row(64, 40, (0, 0)), row(104, 40, (0, 0)),
     row(64, 120, (0, 0), 1), row(64, 40, (0, 0))],
    # 1 archery: 0 target (44,68), 1 bow ([5]..[6] cursor x bounds, [8]..[9] y bounds, [14] arrow
    # number 1..6; fires only while its animation is 0 / 2), 2 aim cursor, 3 arrow
    [row(44, 68, (6, 6)), row(64, 100, (0, 2), 1, c5=24, c6=104, c8=10, c9=74, c14=1),
     row(64, 34, (5, 5)), row(0, 0, (4, 4))],
    # 2 rowing, short boat (58): rows 0-2 computer boats, 3 the player ([4] -1 = before the start)
    [row(-7, y, (0, 3)) for y in (56, 74, 92)] + [row(-7, 110, (0, 3), 1, c4=-1)],
    # 3 rowing, long boat (106): as 2, plus rows 4 and 5 that the code holds at the finish
    [row(0, y, (0, 4)) for y in (56, 74, 92)] + [row(0, 110, (0, 4), 1, c4=-1)]
    + [row(0, 44, (0, 4)), row(0, 124, (0, 4))],
    # 4 100 m: four runners, all active; [4] 1 = drawn, [8] speed level, row 3 the player ([0] -1)
    [row(10, LANES[i], (1, 12), 1, c0=-1 if i == 3 else 0, c4=1, c8=3) for i in range(4)],
    # 5 hurdles: rows 0-7 hurdles (phase [6] -10, animation 3), two per lane 175 apart; unit u
    # (rows 8-11, phase 10) jumps rows (11 - u) * 2 and + 1; row 11 is the player
    [row(260 + 175 * (i & 1), LANES[3 - (i >> 1)], (3, 3), 1, c4=1, c6=-10) for i in range(8)]
    + [row(10, LANES[u - 8], (1, 12), 1, c0=-1 if u == 11 else 0, c4=1, c6=10, c8=3)
       for u in range(8, 12)],
    # 6 long jump: the player only
    [row(10, 110, (1, 12), 1, c0=-1, c4=1, c8=3)],
    # 7 shot put, 8 throw B: the athlete ([4] -1 = before the round banner, [8] attempt 1..3)
    [row(40, 100, (0, 9), 1, c4=-1, c8=1)],
    [row(40, 100, (16, 25), 1, c4=-1, c8=1)],
    # 9 triple jump: as 6
    [row(10, 110, (1, 12), 1, c0=-1, c4=1, c8=3)],
    # 10 routine A (state [6] 0), 11 rings (phase [5] -1, lap [10] 0), 12 routine B (state 10)
    [row(64, 100, (0, 0), 1)],
    [row(64, 100, (0, 0), 1, c5=-1)],
    [row(64, 100, (0, 0), 1, c6=10)],
]
# eventGroup -> stages (GameScreen.buildMapCopy: index = stage - counts of earlier groups {4,1,1,6,3}).
# Group 2 reaches no stage; its formula is group 3's, so it gets the same maps.
GROUPS = [[0, 1, 2], [3], [4, 5, 6, 7, 8, 9], [4, 5, 6, 7, 8, 9], [10, 11, 12]]

# ---- tile blocks: id -> (layerColumns, layerRows, columns, rows); 8x8 tiles, sheet id = block id + 64 ------------
# Tile width 8 is what the code assumes (finishLine = lap * tile width against 1400 / 2000, and
# columns * 8 as the map width). One row of tile 1 on row 15; the rest is empty.
BLOCKS = {
    0x1007: (16, 16, 16, 16),      # stages 0, 1: no scrolling
    0x1009: (50, 17, 500, 17),     # stage 2: race 500 * 8 px; one spare row for the camera
    0x100B: (50, 17, 500, 17),     #   overrun past the finish (cameraOffset up to finish + 227)
    0x100A: (168, 16, 168, 16),    # stages 10-12: the camera starts at x 150 * 8 = 1200
    0x100C: (16, 16, 16, 16),      # stages 7, 8: no scrolling
    0x100D: (106, 19, 106, 19),    # bottom layer (layerRows 19), nothing loads it
    0x100E: (106, 20, 106, 20),    # stages 6, 9: camera end 90 tiles = 106 * 8 - 128 px
    0x100F: (48, 20, 48, 20),      # stages 4, 5: camera end 32 tiles = 48 * 8 - 128 px
}
TILE_SHEET = (32, 32)

STRING_COUNT = 151                 # ids 0..150 are read; all empty
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def main():
    for rid, (w, h) in IMAGES.items():
        put(rid, png(w, h))

    for sid, (image, count, w, h, cols, ox, oy) in SETS.items():
        frames = []
        for i in range(count):
            frames += [ox, oy, i % cols * w, i // cols * h, w, h, 0, 0, 1, i]
        put(sid, shorts([image, count] + frames))
        put(image, png(cols * w, (count + cols - 1) // cols * h))

    for bank, (count, specs) in ANIMS.items():
        frames = SETS[bank + 1][1]
        data = [count]
        for a in range(count):
            steps, total, loop, dx, dy = specs.get(a, DEFAULT)
            data += [steps, loop]
            for k in range(steps):
                ms = total // steps + (total % steps if k == steps - 1 else 0)
                data += [k % frames, ms, dx[k] if isinstance(dx, list) else dx,
                         dy[k] if isinstance(dy, list) else dy]
        put(bank + 2, shorts(data))

    strings = struct.pack('>h', STRING_COUNT) + struct.pack('>h', 0) * STRING_COUNT
    for rid in range(0x5400, 0x5406):
        put(rid, strings)

    for base, gender in ((0x3C00, 0), (0x3800, 1)):
        for group, stages in enumerate(GROUPS):
            data = [len(stages)]
            for s in stages:
                data.append(len(STAGES[s]))
                for r in STAGES[s]:
                    r = r[:3] + [r[3][gender]] + r[4:]
                    data += [len(r)] + r
            put(base + group, shorts(data))

    for rid, (layer_columns, layer_rows, cols, rows) in BLOCKS.items():
        sheet = rid + 64
        tiles = []
        for x in range(cols):
            tiles += [x, 15, 1]
        put(rid, shorts([1, sheet, 8, 8, layer_columns, layer_rows, cols] + tiles))
        put(sheet, png(*TILE_SHEET))

    for rid in range(7168, 7173):
        put(rid, SILENT_MIDI)
    put(7 << 10 | 1023, bytes(1024))


if __name__ == '__main__':
    main()
