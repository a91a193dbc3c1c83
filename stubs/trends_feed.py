#!/usr/bin/env python3
"""Stand-in for the trends feed (replaces https://feed.example/api/tendencias): serves
data/trends.json as is ({"version": 1, "rows": [{"key", "title", "kind": "MOVIE"|"SERIES",
"titles": [{"t", "o", "y"} or "title"]}]}).

GET /api/tendencias -> the feed.
Usage: python3 stubs/trends_feed.py <port>   (0 = any free port; prints "READY <port>").
"""
import os
from stub_http import StubHandler, serve

FEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "trends.json")


class Handler(StubHandler):
    def do_GET(self):
        if self.path.split("?")[0] == "/api/tendencias":
            with open(FEED, "rb") as f:
                body, code = f.read(), 200
        else:
            body, code = b'{"error":"not found"}', 404
        self.send(code, body)


if __name__ == "__main__":
    serve(Handler)
