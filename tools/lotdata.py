#!/usr/bin/env python3
"""Makes the lot's binary data in src/main/resources/lot: flat-colour placeholder PNGs and each object type's data
(GameEntity.loadData, the sprite chunks read by Animation). Run from the repo root: python3 tools/lotdata.py"""
import os, struct, zlib

OUT = "src/main/resources/lot/"
for d in ("thoughts", "needs_icons"):
    os.makedirs(OUT + d, exist_ok=True)
n = [0]

def png(name, w, h):
    n[0] += 1  # each image its own colour
    c = bytes([(n[0] * 67) % 200 + 40, (n[0] * 151) % 200 + 40, (n[0] * 37) % 200 + 40])
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + c * w for _ in range(h))
    with open(OUT + name + ".png", "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def anim(dirs, frames):  # dirs: (frame, hot x, hot y, mirror); frames: (step, time / 10 ms, dx, dy)
    out = bytes([len(dirs)]) + b"".join(bytes(d) for d in dirs)
    return out + bytes([len(frames)]) + b"".join(bytes([s, t, dx & 255, dy & 255]) for s, t, dx, dy in frames)

def data(slot, off, path, hits, chunks, sheet):
    b = bytes([0, 0, 0, 0, 0, off[0], off[1], len(path)]) + b"".join(bytes([x & 255, y & 255, t]) for x, y, t in path)
    b += bytes([len(hits)]) + b"".join(bytes([x & 255, y & 255, i]) for x, y, i in hits)
    b += bytes([len(chunks)]) + b"".join(chunks) + bytes([1]) + struct.pack(">I", sheet)
    open(OUT + "%d.bin" % slot, "wb").write(b)

png("tiles", 14, 8)
png("edges", 8, 8)
for i, (w, h) in enumerate([(8, 8), (10, 8), (4, 4)] + [(12, 12)] * 8):
    png("34000_%d" % i, w, h)  # cursor, hover marker, -, arrows up down left right, the same lit
png("34540_0", 8, 8)
for s in (34849, 34850, 34852, 34853, 34855, 34856, 34857, 34858):
    png("%d_0" % s, 24, 4)
for name, w, h in [("thoughts/Thought_Skills_Strip", 32, 19), ("plumb_bob", 8, 12), ("thoughts/DoublePlus", 16, 16),
                   ("thoughts/DoubleMinus", 16, 16), ("needs_icons/NeedsIcons_minus_Strip", 32, 16),
                   ("needs_icons/NeedsIcons_plus_Strip", 32, 16)]:
    png(name, w, h)

# the Sims (slot 0): idle front, idle back, walking front, walking back; facing +x, -y, -x, +y
for i in range(4):
    png("34100_%d" % i, 16, 36)
turns = lambda f: [(f, 8, 24, 0), (f + 1, 8, 24, 0), (f + 1, 8, 24, 1), (f, 8, 24, 1)]
empty = anim([], [])
data(0, (1, 1), [], [], [empty] * 5 + [anim(turns(2), [(0, 25, 0, 0), (0, 25, 0, -2)]), anim(turns(0), [(0, 0, 0, 0)])], 34100)

# objects: slot, height, use points (faced), where a Sim stands for each
for slot, h, path, hits in [(1, 28, [(0, 0, 0)], [(0, 1, 0)]),                          # fridge
                            (2, 16, [(0, 0, 0), (0, 0, 1)], [(1, 0, 0), (-1, 0, 1)]),   # sofa
                            (3, 20, [(0, 0, 0)], [(-1, 0, 0)]),                         # TV
                            (4, 32, [(0, 0, 0)], [(0, -1, 0)]),                         # shower
                            (5, 24, [], [])]:                                           # plant
    png("%d_0" % (34100 + slot), 16, h)
    data(slot, (1, 1), path, hits, [anim([(0, 8, h - 12, 0)], [(0, 0, 0, 0)])], 34100 + slot)  # as the Sims': the bottom on its own tile
