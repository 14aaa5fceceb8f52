#!/usr/bin/env python3
# Makes the falling-block score's resources: a flat glyph strip (12 glyphs of 5 x 7) and tiny MIDI sounds.
import os, struct, zlib
out = os.path.join(os.path.dirname(__file__), "../src/main/resources/tetris/")
os.makedirs(out, exist_ok=True)

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

w, h = 60, 7
rows = b"".join(b"\0" + b"\xff\xcc\x00" * w for _ in range(h))
open(out + "numbers.png", "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

sounds = {"clear": [72, 76], "tetris": [72, 76, 79, 84], "tetrisx2": [72, 76, 79, 84, 79, 84], "levelup": [60, 64, 67, 72]}
for name, notes in sounds.items():
    track = b"".join(bytes([0, 0x90, n, 100, 60, 0x80, n, 0]) for n in notes) + b"\0\xff\x2f\0"
    open(out + name + ".mid", "wb").write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
