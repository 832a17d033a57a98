"""A small writer of OLE compound files (version 3, 512-byte sectors), used by the msg-cli
stand-in. A tree is a dict: bytes values are streams, dict values are storages.
"""
import struct

SECTOR, MINI, CUTOFF = 512, 64, 4096
FREE, END, FATSECT, NOSTREAM = 0xFFFFFFFF, 0xFFFFFFFE, 0xFFFFFFFD, 0xFFFFFFFF


def _sort_key(name):
    return (len(name), name.upper())


def _filetime(seconds):
    return int((seconds + 11644473600) * 10_000_000)


class _Entry:
    def __init__(self, name, kind, data=b""):
        self.name, self.kind, self.data = name, kind, data
        self.children, self.left, self.right, self.child = [], NOSTREAM, NOSTREAM, NOSTREAM
        self.start, self.size = END, 0


def _flatten(tree, parent, entries):
    for name in sorted(tree, key=_sort_key):
        value = tree[name]
        entry = _Entry(name, 1 if isinstance(value, dict) else 2, b"" if isinstance(value, dict) else value)
        entries.append(entry)
        parent.children.append(len(entries) - 1)
        if isinstance(value, dict):
            _flatten(value, entry, entries)


def _link(ids, entries):
    """Links sorted siblings into a balanced binary tree; returns its root id."""
    if not ids:
        return NOSTREAM
    middle = len(ids) // 2
    entry = entries[ids[middle]]
    entry.left = _link(ids[:middle], entries)
    entry.right = _link(ids[middle + 1:], entries)
    return ids[middle]


def _chain(table, start, count):
    for index in range(start, start + count):
        table.append(index + 1 if index < start + count - 1 else END)


def build(tree, timestamp):
    root = _Entry("Root Entry", 5)
    entries = [root]
    _flatten(tree, root, entries)
    for entry in entries:
        entry.child = _link(entry.children, entries)

    sectors, fat, mini, minifat = bytearray(), [], bytearray(), []

    def allocate(data):
        count = -(-len(data) // SECTOR)
        start = len(fat)
        _chain(fat, start, count)
        sectors.extend(data.ljust(count * SECTOR, b"\0"))
        return start if count else END

    for entry in entries[1:]:
        if entry.kind != 2 or not entry.data:
            continue
        entry.size = len(entry.data)
        if entry.size < CUTOFF:
            count = -(-entry.size // MINI)
            entry.start = len(minifat)
            _chain(minifat, entry.start, count)
            mini.extend(entry.data.ljust(count * MINI, b"\0"))
        else:
            entry.start = allocate(entry.data)
    root.start, root.size = allocate(bytes(mini)), len(mini)
    minifat_data = b"".join(struct.pack("<I", v) for v in minifat)
    minifat_start = allocate(minifat_data.ljust(-(-len(minifat_data) // SECTOR) * SECTOR, b"\xff"))
    minifat_count = -(-len(minifat_data) // SECTOR)

    stamp = _filetime(timestamp)
    directory = bytearray()
    for entry in entries:
        name = entry.name.encode("utf-16-le") + b"\0\0"
        times = (0, 0) if entry.kind == 2 else (stamp, stamp)
        directory += struct.pack("<64sHBBIII16sIQQIQ", name, len(name), entry.kind, 1,
                                 entry.left, entry.right, entry.child, bytes(16), 0,
                                 times[0], times[1], entry.start, entry.size)
    while len(directory) % SECTOR:
        directory += struct.pack("<64sHBBIII16sIQQIQ", b"", 0, 0, 0, NOSTREAM, NOSTREAM,
                                 NOSTREAM, bytes(16), 0, 0, 0, 0, 0)
    directory_start = allocate(bytes(directory))

    fat_count = 1
    while len(fat) + fat_count > fat_count * (SECTOR // 4):
        fat_count += 1
    fat_start = len(fat)
    fat.extend([FATSECT] * fat_count)
    fat_data = b"".join(struct.pack("<I", v) for v in fat).ljust(fat_count * SECTOR, b"\xff")
    if fat_count > 109:
        raise ValueError("compound file too large for this writer")

    difat = [fat_start + i for i in range(fat_count)] + [FREE] * (109 - fat_count)
    header = struct.pack("<8s16sHHHHH6sIIIIIIIII", bytes.fromhex("D0CF11E0A1B11AE1"), bytes(16),
                         0x003E, 0x0003, 0xFFFE, 9, 6, bytes(6), 0, fat_count, directory_start,
                         0, CUTOFF, minifat_start if minifat_count else END, minifat_count, END, 0)
    header += b"".join(struct.pack("<I", v) for v in difat)
    return header + bytes(sectors) + fat_data
