#!/usr/bin/env python3
"""Writes the placeholder art that code sets (res/drawable/*.png): one solid oval or rectangle each, sized in dp."""
import os, struct, zlib

ART = {  # name: (shape, width, height, colour)
    "star": ("oval", 15, 15, 0xFFFFFF),                   # tinted by ScatterView, on the dark dashboard
    "ico_error": ("oval", 24, 24, 0xD32F2F),
    "ico_warning": ("oval", 24, 24, 0xF57C00),
    "ico_success": ("oval", 24, 24, 0x388E3C),
    "welranor_plus_banner": ("rect", 320, 120, 0x3949AB),
    "progressopen": ("oval", 16, 16, 0xFDD835),
    "progressoff": ("oval", 16, 16, 0x9E9E9E),
    "progressfail": ("oval", 16, 16, 0xE53935),
    "ic_progresscoach": ("oval", 16, 16, 0x43A047),
    "ic_mna_live": ("oval", 48, 48, 0x1E88E5),            # the red live badge sits on it
    "ic_mna_live_disabled": ("oval", 48, 48, 0xBDBDBD),
}

def png(shape, w, h, rgb):
    r, g, b = rgb >> 16, rgb >> 8 & 255, rgb & 255
    rows = b""
    for y in range(h):
        rows += b"\0"
        for x in range(w):
            dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
            rows += bytes((r, g, b, 255 if shape == "rect" or dx * dx + dy * dy <= 1 else 0))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")
for name, art in ART.items():
    with open(os.path.join(out, name + ".png"), "wb") as f:
        f.write(png(*art))
