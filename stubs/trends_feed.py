#!/usr/bin/env python3
"""Stand-in for the trends feed (replaces https://feed.example/api/tendencias): serves
data/trends.json as is ({"version": 1, "rows": [{"key", "title", "kind": "MOVIE"|"SERIES",
"titles": [{"t", "o", "y"} or "title"]}]}).

GET /api/tendencias -> the feed.
Usage: python3 stubs/trends_feed.py <port>   (0 = any free port; prints "READY <port>").
"""
import os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "trends.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] == "/api/tendencias":
            with open(FEED, "rb") as f:
                body, code = f.read(), 200
        else:
            body, code = b'{"error":"not found"}', 404
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("READY %d" % server.server_address[1], flush=True)
    server.serve_forever()
