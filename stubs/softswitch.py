#!/usr/bin/env python3
"""Stand-in for the VoIP operator's servers, on one UDP port of 127.0.0.1: the SIP registrar
(digest check), the switch's answers to INVITE, ACK and BYE (no media), and the opcode
provisioning answer to "FETCH <opcode>". Usage: softswitch.py PORT"""
import hashlib
import secrets
import socket
import sys

ACCOUNTS = {"1001": "secret1001", "1002": "secret1002"}
# opcode -> outbound, sip ip, balance URL, header, footer, dp
OPERATORS = {"7788": ("proxy.operator.test:5060", "sip.operator.test", "http://operator.test/balance",
                      "Operator Test", "Thank you", "00")}
REALM = "softswitch"
TAG = secrets.token_hex(4)


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def parse(msg):
    lines = msg.split("\r\n\r\n")[0].split("\r\n")
    return lines[0], {k.strip().lower(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:])}


def user_of(value):
    return value.split("sip:", 1)[-1].split("@")[0]


def param(value, name):
    return value.split(name + '="', 1)[1].split('"')[0] if name + '="' in value else ""


class Switch:
    def __init__(self, port):
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(("127.0.0.1", port))
        self.nonces, self.bindings, self.calls = set(), {}, set()

    def reply(self, addr, h, code, reason, extra="", body=""):
        to = h["to"] if ";tag=" in h["to"] or code == 100 else h["to"] + ";tag=" + TAG
        msg = (f"SIP/2.0 {code} {reason}\r\nVia: {h['via']}\r\nFrom: {h['from']}\r\nTo: {to}\r\n"
               f"Call-ID: {h['call-id']}\r\nCSeq: {h['cseq']}\r\n{extra}Content-Length: {len(body)}\r\n\r\n{body}")
        self.sock.sendto(msg.encode(), addr)

    def register(self, addr, h):
        user, auth = user_of(h["to"]), h.get("authorization", "")
        if user not in ACCOUNTS:
            return self.reply(addr, h, 404, "Not Found")
        if not auth:
            nonce = secrets.token_hex(8)
            self.nonces.add(nonce)
            return self.reply(addr, h, 401, "Unauthorized", f'WWW-Authenticate: Digest realm="{REALM}", nonce="{nonce}", algorithm=MD5\r\n')
        nonce = param(auth, "nonce")
        ha1 = md5(f"{user}:{REALM}:{ACCOUNTS[user]}")
        ha2 = md5(f"REGISTER:{param(auth, 'uri')}")
        if nonce not in self.nonces or param(auth, "response") != md5(f"{ha1}:{nonce}:{ha2}"):
            return self.reply(addr, h, 403, "Forbidden")
        if h.get("expires") == "0":
            self.bindings.pop(user, None)
        else:
            self.bindings[user] = addr
        self.reply(addr, h, 200, "OK", f"Expires: {h.get('expires', '3600')}\r\n")

    def invite(self, addr, h, number):
        if user_of(h["from"]) not in self.bindings:
            return self.reply(addr, h, 403, "Forbidden")
        if not number.isdigit():
            return self.reply(addr, h, 404, "Not Found")
        ip = self.sock.getsockname()[0]
        sdp = f"v=0\r\no=- 2 2 IN IP4 {ip}\r\ns=-\r\nc=IN IP4 {ip}\r\nt=0 0\r\nm=audio 4002 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
        self.reply(addr, h, 100, "Trying")
        self.reply(addr, h, 180, "Ringing")
        self.calls.add(h["call-id"])
        self.reply(addr, h, 200, "OK", "Content-Type: application/sdp\r\n", sdp)

    def serve(self):
        while True:
            data, addr = self.sock.recvfrom(65535)
            msg = data.decode(errors="replace")
            if msg.startswith("FETCH "):
                record = OPERATORS.get(msg[6:].strip())
                fields = ("1",) + record if record else ("0", "", "", "", "", "", "")
                self.sock.sendto("\n".join(fields).encode(), addr)
                continue
            first, h = parse(msg)
            method, uri = (first.split() + ["", ""])[:2]
            if method == "REGISTER":
                self.register(addr, h)
            elif method == "INVITE":
                self.invite(addr, h, user_of(uri))
            elif method == "BYE":
                known = h["call-id"] in self.calls
                self.calls.discard(h["call-id"])
                self.reply(addr, h, 200 if known else 481, "OK" if known else "Call/Transaction Does Not Exist")


if __name__ == "__main__":
    switch = Switch(int(sys.argv[1]))
    print(f"softswitch on 127.0.0.1:{sys.argv[1]}", flush=True)
    switch.serve()
