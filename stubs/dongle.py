#!/usr/bin/env python3
"""Stand-in for the BLE USB dongle (HCI over a serial port) and three Bluetooth multimeters in its range.

Not the real hardware: `python3 stubs/dongle.py PATH` opens a pseudo-terminal, links PATH to it and
answers the program's HCI commands with the dongle's events, from its own state. A linked meter sends a
reading every 0.5 s and acts on the keys written to it. Every command and key is printed."""
import os, pty, random, select, signal, struct, sys, time, tty

FUNCS = [0, 1, 4, 6, 13]  # select cycles DC V, AC V, ohm, Hz, NCV (function bits of a reading)
NAMES = {0xFE00: "GAP_DeviceInit", 0xFE04: "GAP_DeviceDiscoveryRequest", 0xFE09: "GAP_EstablishLinkRequest",
         0xFE0A: "GAP_TerminateLinkRequest", 0xFDB4: "GATT_ReadUsingCharUUID", 0xFD92: "GATT_WriteCharValue"}
ON_LINK = (0xFE0A, 0xFDB4, 0xFD92)  # the commands that name a link handle first
KEYS = {1: "select", 2: "range", 3: "hold", 4: "rel", 5: "hz", 6: "max", 7: "all"}


class Meter:
    def __init__(self, addr, name, write_handle, notify_handle, func, limit):
        self.addr, self.name = addr, name
        self.wire = bytes.fromhex(addr.replace(":", ""))[::-1]
        self.write_handle, self.notify_handle = write_handle, notify_handle
        self.func, self.limit = func, limit
        self.point, self.value = 2, limit // 3
        self.hold = self.rel = self.max = False
        self.auto, self.conn = True, None

    def key(self, key, press):
        print(f"{self.name} key {key} {KEYS.get(key, '?')} {'long' if press == 0 else 'once'}", flush=True)
        if press == 0:
            return
        if key == 1:
            self.func = FUNCS[(FUNCS.index(self.func) + 1) % len(FUNCS)] if self.func in FUNCS else FUNCS[0]
            self.auto, self.point = True, 0 if self.func == 13 else 2
        elif key == 2 and self.func != 13:
            self.point, self.auto = self.point % 4 + 1, False
        elif key == 3:
            self.hold = not self.hold
        elif key == 4:
            self.rel = not self.rel
        elif key == 5:
            self.func, self.point = 6, 2
        elif key == 6:
            self.max = not self.max

    def reading(self):
        if self.func == 13:
            low, high = 0, 4
        else:
            low, high = (-self.limit if self.func == 0 else 0), self.limit
        if not self.hold:
            self.value += random.randint(-1, 1) if self.func == 13 else random.randint(-self.limit // 50, self.limit // 50)
        self.value = min(max(self.value, low), high)
        prefix = 5 if self.func == 4 else 4  # kilo for ohms, none for the rest
        status = self.hold | self.rel << 1 | self.auto << 2 | self.max << 5
        return struct.pack("<HHH", self.point | prefix << 3 | self.func << 6, status,
                           (0x8000 if self.value < 0 else 0) | abs(self.value))


def event(code, status, params=b""):
    return bytes([0x04, 0xFF, 3 + len(params)]) + struct.pack("<HB", code, status) + params


class Dongle:
    def __init__(self, fd):
        self.fd, self.next_conn = fd, 0
        self.meters = [Meter("11:22:33:44:55:01", "BT-1", 0x2B, 0x2E, 0, 9999),
                       Meter("11:22:33:44:55:02", "B41-2", 0x2B, 0x2E, 4, 32767),
                       Meter("11:22:33:44:55:03", "OW18-3", 0x19, 0x1B, 1, 9999)]

    def send(self, data):
        os.write(self.fd, data)
        time.sleep(0.01)  # one event a write, as the dongle's UART sends them

    def linked(self, conn):
        return next((m for m in self.meters if m.conn == conn), None)

    def command(self, opcode, p):
        print(f"command {NAMES.get(opcode, hex(opcode))} {p.hex(' ').upper()}", flush=True)
        meter = self.linked(struct.unpack_from("<H", p)[0]) if opcode in ON_LINK else None
        if opcode in ON_LINK and meter is None:
            return self.send(event(0x067F, 0x14, struct.pack("<HB", opcode, 0)))  # not connected
        self.send(event(0x067F, 0, struct.pack("<HB", opcode, 0)))
        if opcode == 0xFE00:
            self.send(event(0x0600, 0, bytes.fromhex("A0B1C2D3E4F5") + struct.pack("<HB", 27, 4) + bytes(32)))
        elif opcode == 0xFE04:
            for m in self.meters:
                ad = bytes([len(m.name) + 1, 0x09]) + m.name.encode()
                self.send(event(0x060D, 0, bytes([0, 0]) + m.wire + bytes([random.randint(190, 220), len(ad)]) + ad))
            self.send(event(0x0601, 0, bytes([len(self.meters)]) + b"".join(bytes([0, 0]) + m.wire for m in self.meters)))
        elif opcode == 0xFE09:
            meter = next((m for m in self.meters if m.wire == p[3:9]), None)
            if meter is None or meter.conn is not None:
                return self.send(event(0x0605, 0x3E, bytes([0]) + p[3:9] + struct.pack("<HHHHB", 0xFFFF, 0, 0, 0, 0)))
            meter.conn, self.next_conn = self.next_conn, self.next_conn + 1
            self.send(event(0x0605, 0, bytes([0]) + meter.wire + struct.pack("<HHHHB", meter.conn, 80, 0, 2000, 0)))
        elif opcode == 0xFE0A:
            conn, meter.conn = meter.conn, None
            self.send(event(0x0606, 0, struct.pack("<HB", conn, 0x16)))
        elif opcode == 0xFDB4:
            if struct.unpack_from("<H", p, 6)[0] != 0x2A00:
                return self.send(event(0x0509, 0x0A, struct.pack("<HB", meter.conn, 0)))
            pair = struct.pack("<H", 3) + meter.name.encode()
            self.send(event(0x0509, 0, struct.pack("<HBB", meter.conn, 1 + len(pair), len(pair)) + pair))
        elif opcode == 0xFD92:
            handle = struct.unpack_from("<H", p, 2)[0]
            self.send(event(0x0513, 0 if handle == meter.write_handle else 0x01, struct.pack("<HB", meter.conn, 0)))
            if handle == meter.write_handle and len(p) >= 6:
                meter.key(p[4], p[5])

    def notify(self):
        for m in self.meters:
            if m.conn is not None:
                self.send(event(0x051B, 0, struct.pack("<HBH", m.conn, 8, m.notify_handle) + m.reading()))

    def serve(self):
        buf, tick = b"", time.monotonic() + 0.5
        while True:
            if select.select([self.fd], [], [], max(0, tick - time.monotonic()))[0]:
                buf += os.read(self.fd, 1024)
                while buf and (buf[0] != 1 or len(buf) >= 4 and len(buf) >= 4 + buf[3]):
                    if buf[0] != 1:
                        buf = buf[1:]
                        continue
                    self.command(buf[1] | buf[2] << 8, buf[4:4 + buf[3]])
                    buf = buf[4 + buf[3]:]
            if time.monotonic() >= tick:
                self.notify()
                tick = time.monotonic() + 0.5


def main(path):
    master, slave = pty.openpty()
    tty.setraw(master)
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
    print(f"dongle on {path} -> {os.ttyname(slave)}", flush=True)
    try:
        Dongle(master).serve()
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(path)


if __name__ == "__main__":
    main(sys.argv[1])
