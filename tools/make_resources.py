#!/usr/bin/env python3
"""Writes the pool game's binary resources: palette, colour tables, pointer sprite, placeholder PNGs, MIDI.
Run from the repo root: python3 tools/make_resources.py"""
import struct, zlib

R = "src/main/resources/"

def put(name, data):
    open(name, "wb").write(data)

def ints(*v):
    return b"".join(struct.pack(">I", x) for x in v)

def png(name, w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    row = b"\0" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))

def midi(name, notes):
    ev = b"\0\xc0\x00"
    for n in notes:
        ev += bytes([0, 0x90, n, 96, 48, 0x80, n, 0])
    ev += b"\0\xff\x2f\0"
    put(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev)

# 11: ball colours; 0 cue ball and stripe base, 1-7 solids, 8 black, 9-15 stripes
solids = [0xE8C020, 0x2040C0, 0xD02020, 0x7030A0, 0xE07020, 0x80E060, 0x802020]
put(R + "11.dat", ints(0xF0F0F0, *solids, 0x181818, *solids))
# 112: four colour sets, six ints each (cue line, ...)
put(R + "112.dat", ints(0xF0E0B0, 1, 0xC08040, 2, 0x603010, 3, 0x80E0FF, 1, 0x4080C0, 2, 0x204060, 3,
                        0xFF9090, 1, 0xC04040, 2, 0x602020, 3, 0xB0FF90, 1, 0x60C040, 2, 0x306020, 3))
# 12: the menu pointer: id 3, 2 points, 2 frames, 1 sequence
put(R + "12.dat", bytes([3, 0, 2, 2, 1,
                         0, 8, 8, 0, 0, 0, 0,  0, 6, 6, 0, 8, 0, 1,
                         4, 1, 0, 0, 0, 0,  4, 1, 3, 1, 1, 0,
                         2, 0, 1]))
png(R + "13.png", 16, 8, 0xFFD040)   # pointer sheet
png(R + "20.png", 92, 262, 0x5A3A22)  # backdrop left
png(R + "21.png", 92, 262, 0x4A2E1A)  # backdrop right
png(R + "69.png", 9, 205, 0xE04020)   # power bar
png(R + "98.png", 160, 118, 0x10506A)  # card picture
midi(R + "156.mid", [60, 64, 67, 72, 67, 64, 60, 55] * 2)  # menu
midi(R + "155.mid", [48, 55, 52, 55, 48, 55, 52, 59] * 2)  # table
