#!/usr/bin/env python3
"""Fails when an id that aapt assigned (its R.java) differs from the committed R.java's."""
import re, sys

def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            cls = m.group(1)
            continue
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and cls != "styleable":
            out[(cls, m.group(1))] = int(m.group(2), 0)
    return out

generated, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: aapt {v:#x}, R.java {committed.get((c, n), 0):#x}"
       for (c, n), v in sorted(generated.items()) if committed.get((c, n)) != v]
for b in bad:
    print(b)
sys.exit(1 if bad else 0)
