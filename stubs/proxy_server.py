#!/usr/bin/env python3
"""Stand-in for the app's own server that hands out the Telegram proxy list (it can't be reached
here): GET /json_proxies.php?imei=... answers the JSON array [{server, port, secret}] held in
proxies.json beside this file. Usage: proxy_server.py [port] (default 8088)."""
import os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "proxies.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/json_proxies.php":
            return self.send_error(404)
        with open(DATA, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    print("Proxy list server stand-in on http://127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
