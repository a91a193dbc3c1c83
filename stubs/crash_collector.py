#!/usr/bin/env python3
"""Stand-in for the crash-report backend (replaces https://crash-reports.example/api/crash).

POST /api/crash -> stores the JSON body as one file in the reports folder, answers 201.
GET  /api/crash -> the stored reports, oldest first, as a JSON array.
Usage: python3 stubs/crash_collector.py <port> [folder]   (0 = any free port; prints "READY <port>";
the folder defaults to a fresh temporary one).
"""
import json, os, sys, tempfile, threading
from stub_http import StubHandler, serve

FOLDER = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="crashes-")
LOCK = threading.Lock()


class Handler(StubHandler):
    def do_POST(self):
        if self.path != "/api/crash":
            return self.send(404, b'{"error":"not found"}')
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            json.loads(body)
        except ValueError:
            return self.send(400, b'{"error":"not json"}')
        with LOCK:
            name = "%06d.json" % len(os.listdir(FOLDER))
            with open(os.path.join(FOLDER, name), "wb") as f:
                f.write(body)
        self.send(201, b'{"ok":true}')

    def do_GET(self):
        if self.path != "/api/crash":
            return self.send(404, b'{"error":"not found"}')
        with LOCK:
            reports = []
            for name in sorted(os.listdir(FOLDER)):
                with open(os.path.join(FOLDER, name)) as f:
                    reports.append(json.load(f))
        self.send(200, json.dumps(reports).encode())


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    serve(Handler)
