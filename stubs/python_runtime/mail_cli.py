"""Stand-in for the product's eml-cli and msg-cli console scripts.

eml-cli / msg-cli --html F --output F --subject S --sender-email E --sender-name N
                  --recipients-file F
The recipients file is {"to": [{"email", "name"}], "cc": [...], "bcc": [...]}.
eml-cli writes an RFC 5322 message (Bcc kept out of the headers); msg-cli writes an Outlook
.msg file: an OLE compound file with the subject, sender, recipients and HTML body.
"""
import argparse
import json
import struct
import sys
import time
from email.message import EmailMessage
from email.policy import SMTP
from email.utils import formataddr, formatdate, make_msgid

import cfb


def parse_args(prog):
    parser = argparse.ArgumentParser(prog=prog)
    for name in ("--html", "--output", "--subject", "--sender-email", "--sender-name", "--recipients-file"):
        parser.add_argument(name, required=name in ("--html", "--output", "--recipients-file"), default="")
    args = parser.parse_args()
    with open(args.html, encoding="utf-8") as handle:
        html = handle.read()
    with open(args.recipients_file, encoding="utf-8") as handle:
        recipients = json.load(handle)
    return args, html, {kind: recipients.get(kind) or [] for kind in ("to", "cc", "bcc")}


def addresses(entries):
    return ", ".join(formataddr((r.get("name") or "", r.get("email") or "")) for r in entries)


def eml_main():
    args, html, recipients = parse_args("eml-cli")
    message = EmailMessage()
    message["Subject"] = args.subject
    message["From"] = formataddr((args.sender_name, args.sender_email))
    if recipients["to"]:
        message["To"] = addresses(recipients["to"])
    if recipients["cc"]:
        message["Cc"] = addresses(recipients["cc"])
    message["Date"] = formatdate(localtime=True)
    domain = args.sender_email.rpartition("@")[2] or None
    message["Message-ID"] = make_msgid(domain=domain)
    message.set_content(html, subtype="html")
    with open(args.output, "wb") as handle:
        handle.write(message.as_bytes(policy=SMTP))
    print(json.dumps({"output": args.output, "recipients": sum(len(v) for v in recipients.values())}))


# MAPI property types and the tags written into the .msg file
PT_LONG, PT_UNICODE, PT_BINARY = 0x0003, 0x001F, 0x0102
RECIPIENT_TYPES = {"to": 1, "cc": 2, "bcc": 3}


def properties(entries, header):
    """The __properties_version1.0 stream: the header, then 16 bytes a property."""
    out = bytearray(header)
    for tag, ptype, value in entries:
        out += struct.pack("<II", (tag << 16) | ptype, 0x6)
        if ptype == PT_LONG:
            out += struct.pack("<II", value, 0)
        else:
            out += struct.pack("<II", len(value) + (2 if ptype == PT_UNICODE else 0), 0)
    return bytes(out)


def storage(props, header):
    """Streams for the given (tag, type, value) properties, plus their property stream."""
    entries, node = [], {}
    for tag, ptype, value in props:
        if ptype == PT_UNICODE:
            value = value.encode("utf-16-le")
        if ptype != PT_LONG:
            node["__substg1.0_%04X%04X" % (tag, ptype)] = value
        entries.append((tag, ptype, value))
    node["__properties_version1.0"] = properties(entries, header)
    return node


def msg_main():
    args, html, recipients = parse_args("msg-cli")
    listed = [(kind, r) for kind in ("to", "cc", "bcc") for r in recipients[kind]]
    root = storage([
        (0x001A, PT_UNICODE, "IPM.Note"),
        (0x0037, PT_UNICODE, args.subject),
        (0x0C1A, PT_UNICODE, args.sender_name),
        (0x0C1F, PT_UNICODE, args.sender_email),
        (0x0C1E, PT_UNICODE, "SMTP"),
        (0x0E04, PT_UNICODE, "; ".join(r.get("name") or r.get("email") or "" for r in recipients["to"])),
        (0x0E03, PT_UNICODE, "; ".join(r.get("name") or r.get("email") or "" for r in recipients["cc"])),
        (0x1013, PT_BINARY, html.encode("utf-8")),
        (0x0E07, PT_LONG, 0x1),
    ], struct.pack("<8xIIII8x", len(listed), 0, len(listed), 0))
    for index, (kind, recipient) in enumerate(listed):
        root["__recip_version1.0_#%08X" % index] = storage([
            (0x3001, PT_UNICODE, recipient.get("name") or recipient.get("email") or ""),
            (0x3003, PT_UNICODE, recipient.get("email") or ""),
            (0x39FE, PT_UNICODE, recipient.get("email") or ""),
            (0x3002, PT_UNICODE, "SMTP"),
            (0x0C15, PT_LONG, RECIPIENT_TYPES[kind]),
        ], bytes(8))
    root["__nameid_version1.0"] = {"__substg1.0_00020102": b"", "__substg1.0_00030102": b"",
                                   "__substg1.0_00040102": b""}
    with open(args.output, "wb") as handle:
        handle.write(cfb.build(root, time.time()))
    print(json.dumps({"output": args.output, "recipients": len(listed)}))


if __name__ == "__main__":
    sys.exit(eml_main())
