#!/usr/bin/env python3
"""Stand-in for the ficha service (replaces https://ficha-api.example/api/ficha): cast and overview
of a movie or series, looked up in data/ficha.json by kind ("movie" / "tv"), title and year.

GET /api/ficha?kind=movie&t=<title>[&y=<year>] ->
  {"found": true, "overview": "...", "cast": [{"n": name, "c": character, "p": https photo or null}]}
  or {"found": false} when no entry matches (titles compare case-insensitively; without y any year).
Usage: python3 stubs/ficha_service.py <port>   (0 = any free port; prints "READY <port>").
"""
import json, os
from stub_http import StubHandler, serve
from urllib.parse import urlparse, parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "ficha.json")) as f:
    FICHAS = json.load(f)


class Handler(StubHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/ficha":
            body, code = b'{"error":"not found"}', 404
        else:
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            match = next((e for e in FICHAS
                          if e["kind"] == q.get("kind")
                          and e["title"].lower() == q.get("t", "").strip().lower()
                          and ("y" not in q or str(e.get("year")) == q["y"])), None)
            answer = {"found": False} if match is None else \
                {"found": True, "overview": match.get("overview"), "cast": match.get("cast", [])}
            body, code = json.dumps(answer).encode(), 200
        self.send(code, body)


if __name__ == "__main__":
    serve(Handler)
