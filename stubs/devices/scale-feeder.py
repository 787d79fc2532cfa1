#!/usr/bin/env python3
# Stand-in for a serial scale: opens a pseudo-terminal and links its device to LINK (the address
# to give the program as the scale's port), then writes a weight line every half second in one of
# the formats the scale reader parses: st "ST,GS,+001.234kg", weight "Weight: 1.234kg",
# w "W: 1234g", raw "1234". The grams come from --grams, or from --grams-file when it exists
# (edit it to change the weight live). Runs until killed.
import argparse, os, time

ap = argparse.ArgumentParser()
ap.add_argument("link")
ap.add_argument("--format", choices=["st", "weight", "w", "raw"], default="st")
ap.add_argument("--grams", type=int, default=1234)
ap.add_argument("--grams-file")
ap.add_argument("--interval", type=float, default=0.5)
a = ap.parse_args()

master, slave = os.openpty()
if os.path.lexists(a.link):
    os.remove(a.link)
os.makedirs(os.path.dirname(os.path.abspath(a.link)), exist_ok=True)
os.symlink(os.ttyname(slave), a.link)
print(f"scale on {a.link} -> {os.ttyname(slave)}", flush=True)
os.set_blocking(master, False)
while True:
    g = a.grams
    if a.grams_file and os.path.exists(a.grams_file):
        try:
            g = int(open(a.grams_file).read().strip())
        except ValueError:
            pass
    kg = f"{g // 1000}.{g % 1000:03d}"
    line = {"st": f"ST,GS,+{g // 1000:03d}.{g % 1000:03d}kg", "weight": f"Weight: {kg}kg",
            "w": f"W: {g}g", "raw": str(g)}[a.format]
    try:
        os.write(master, (line + "\r\n").encode())
        os.read(master, 4096)  # what the program sends is dropped
    except (BlockingIOError, OSError):
        pass
    time.sleep(a.interval)
