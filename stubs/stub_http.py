"""Shared part of the stand-ins in this folder: a quiet JSON request handler and the start-up
(`python3 stubs/<name>.py <port>`, 0 = any free port; prints "READY <port>" once listening)."""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class StubHandler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def serve(handler):
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), handler)
    print("READY %d" % server.server_address[1], flush=True)
    server.serve_forever()
