#!/usr/bin/env python3
"""Renumbers the resource types in an aapt-built apk to the committed R.java's.

aapt always gives the attr type id 1; the committed R.java has drawable at 1 and style at 2.
This reorders the package's type strings and type chunks to that order and moves every own
reference (0x7fTTEEEE) in it and in the binary manifest with them. Usage: pin_ids.py APK drawable style
"""
import struct
import sys
import zipfile


def fix_arsc(data, order):
    data = bytearray(data)
    pkg = struct.unpack_from('<H', data, 0)[0] == 2 and struct.unpack_from('<H', data, 2)[0]
    # Skip the table header and the global string pool to the package chunk.
    at = pkg
    while struct.unpack_from('<H', data, at)[0] != 0x0200:
        at += struct.unpack_from('<I', data, at + 4)[0]
    head = struct.unpack_from('<H', data, at + 2)[0]
    size = struct.unpack_from('<I', data, at + 4)[0]
    type_strings = at + struct.unpack_from('<I', data, at + 268)[0]
    count = struct.unpack_from('<I', data, type_strings + 8)[0]
    flags = struct.unpack_from('<I', data, type_strings + 16)[0]
    start = type_strings + struct.unpack_from('<I', data, type_strings + 20)[0]
    offs_at = type_strings + struct.unpack_from('<H', data, type_strings + 2)[0]
    offsets = list(struct.unpack_from('<%dI' % count, data, offs_at))
    names = []
    for off in offsets:
        p = start + off
        if flags & 0x100:  # UTF-8: char count, byte count, bytes
            p += 2 if data[p] & 0x80 else 1
            n = data[p]
            p += 1
            names.append(bytes(data[p:p + n]).decode())
        else:
            n = struct.unpack_from('<H', data, p)[0]
            names.append(bytes(data[p + 2:p + 2 + 2 * n]).decode('utf-16-le'))
    wanted = [n for n in order if n in names] + [n for n in names if n not in order]
    new_id = {names.index(n) + 1: wanted.index(n) + 1 for n in names}
    struct.pack_into('<%dI' % count, data, offs_at, *[offsets[names.index(n)] for n in wanted])
    p = at + head
    end = at + size
    while p < end:
        kind, chead, csize = struct.unpack_from('<HHI', data, p)
        if kind in (0x0201, 0x0202):
            data[p + 8] = new_id[data[p + 8]]
            move_refs(data, p + chead, p + csize, new_id)
        p += csize
    return bytes(data), new_id


def move_refs(data, start, end, new_id):
    for q in range(start, end - 3, 4):
        v = struct.unpack_from('<I', data, q)[0]
        if v >> 24 == 0x7f and (v >> 16 & 0xff) in new_id:
            struct.pack_into('<I', data, q, (v & 0xff00ffff) | new_id[v >> 16 & 0xff] << 16)


def main(apk, order):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        arsc, new_id = fix_arsc(dict((i.filename, b) for i, b in items)['resources.arsc'], order)
        for info, body in items:
            if info.filename == 'resources.arsc':
                body = arsc
            elif info.filename == 'AndroidManifest.xml':
                # The binary manifest's own references (icon, theme) move with their types.
                body = bytearray(body)
                move_refs(body, 8, len(body), new_id)
                body = bytes(body)
            z.writestr(info, body)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2:])
