#!/usr/bin/env python3
"""Stand-in for a Matrix homeserver (no homeserver can be reached here): the client-server
endpoints the app calls, with users from the command line and tokens, rooms, members and events
kept in memory. Usage: matrix_homeserver.py [port] user:password [user:password ...]"""
import json, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SERVER_NAME = "localhost"
lock = threading.Condition()
passwords, tokens, rooms, events, txns = {}, {}, {}, [], {}


def user_id(name):
    return name if name.startswith("@") else "@%s:%s" % (name, SERVER_NAME)


def add_event(room_id, sender, type_, content, state_key=None, ts=None):
    """Appends to the one stream; an event's position in it is its stream ordering."""
    event = {"event_id": "$%d" % len(events), "room_id": room_id, "sender": sender, "type": type_,
             "content": content, "origin_server_ts": ts or int(time.time() * 1000)}
    if state_key is not None:
        event["state_key"] = state_key
        rooms[room_id]["state"][(type_, state_key)] = event
    events.append(event)
    lock.notify_all()
    return event


def joined(room_id, user):
    member = rooms.get(room_id, {}).get("state", {}).get(("m.room.member", user))
    return member is not None and member["content"]["membership"] == "join"


def position(token, default):
    return int(token[1:]) if token and token.startswith("s") else default


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, errcode, message):
        self.answer(code, {"errcode": errcode, "error": message})

    def handle_any(self, method):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = json.loads(raw) if raw.strip() else {}
        with lock:
            if method == "POST" and re.fullmatch(r"/_matrix/client/(r0|v3)/login", path):
                user = user_id(body.get("user") or body.get("identifier", {}).get("user", ""))
                if passwords.get(user) is None or passwords[user] != body.get("password"):
                    return self.error(403, "M_FORBIDDEN", "Invalid username or password")
                token = secrets.token_hex(16)
                tokens[token] = user
                return self.answer(200, {"access_token": token, "user_id": user, "device_id": token[:8]})
            auth = self.headers.get("Authorization", "")
            user = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
            if user is None:
                return self.error(401, "M_UNKNOWN_TOKEN", "Unknown or missing access token")
            m = re.fullmatch(r"/_matrix/client/(r0|v3)/(.*)", path)
            route = m.group(2) if m else ""
            if method == "GET" and route == "account/whoami":
                return self.answer(200, {"user_id": user})
            if method == "POST" and route == "logout":
                del tokens[auth[7:]]
                return self.answer(200, {})
            if method == "POST" and route == "createRoom":
                room_id = "!%s:%s" % (secrets.token_hex(8), SERVER_NAME)
                rooms[room_id] = {"state": {}}
                add_event(room_id, user, "m.room.create", {"creator": user}, "")
                add_event(room_id, user, "m.room.member", {"membership": "join"}, user)
                if body.get("name"):
                    add_event(room_id, user, "m.room.name", {"name": body["name"]}, "")
                return self.answer(200, {"room_id": room_id})
            if method == "GET" and route == "sync":
                since = position(query.get("since"), 0)
                deadline = time.time() + int(query.get("timeout", "0")) / 1000
                while True:
                    new = [e for e in events[since:] if joined(e["room_id"], user)]
                    if new or time.time() >= deadline:
                        break
                    lock.wait(max(0.01, deadline - time.time()))
                join = {}
                for e in new:
                    join.setdefault(e["room_id"], {"timeline": {"events": []}})["timeline"]["events"].append(e)
                return self.answer(200, {"next_batch": "s%d" % len(events), "rooms": {"join": join}})
            if method == "POST" and route.startswith("join/"):
                room_id = unquote(route[5:])
                if room_id not in rooms:
                    return self.error(404, "M_NOT_FOUND", "No such room")
                add_event(room_id, user, "m.room.member", {"membership": "join"}, user)
                return self.answer(200, {"room_id": room_id})
            m = re.fullmatch(r"rooms/([^/]+)/(.*)", route)
            room_id, rest = (unquote(m.group(1)), m.group(2)) if m else (None, "")
            if room_id not in rooms:
                return self.error(404, "M_NOT_FOUND", "No such room")
            if not joined(room_id, user):
                return self.error(403, "M_FORBIDDEN", "You are not in this room")
            state = rooms[room_id]["state"]
            if method == "GET" and rest == "members":
                return self.answer(200, {"chunk": [e for (t, _), e in state.items() if t == "m.room.member"]})
            if method == "GET" and rest == "state/m.room.name":
                if ("m.room.name", "") not in state:
                    return self.error(404, "M_NOT_FOUND", "Event not found")
                return self.answer(200, state[("m.room.name", "")]["content"])
            m = re.fullmatch(r"send/([^/]+)/([^/]+)", rest)
            if method == "PUT" and m:
                key = (auth, room_id, m.group(2))
                if key not in txns:
                    ts = int(query["ts"]) if "ts" in query else None
                    txns[key] = add_event(room_id, user, unquote(m.group(1)), body, ts=ts)["event_id"]
                return self.answer(200, {"event_id": txns[key]})
            if method == "GET" and rest == "messages":
                limit, backward = int(query.get("limit", "10")), query.get("dir", "b") == "b"
                in_room = [i for i, e in enumerate(events) if e["room_id"] == room_id]
                start = position(query.get("from"), len(events) if backward else 0)
                if backward:
                    page = [i for i in reversed(in_room) if i < start][:limit]
                    more = bool(page) and page[-1] > in_room[0]
                    end = page[-1] if page else start
                else:
                    page = [i for i in in_room if i >= start][:limit]
                    more = bool(page) and page[-1] < in_room[-1]
                    end = page[-1] + 1 if page else start
                result = {"chunk": [events[i] for i in page], "start": "s%d" % start}
                if more:
                    result["end"] = "s%d" % end
                return self.answer(200, result)
            return self.error(404, "M_UNRECOGNIZED", "Unrecognized request")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")


if __name__ == "__main__":
    args = sys.argv[1:]
    port = int(args.pop(0)) if args and args[0].isdigit() else 8008
    for arg in args:
        name, _, password = arg.partition(":")
        passwords[user_id(name)] = password
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Matrix homeserver stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
