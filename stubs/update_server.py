#!/usr/bin/env python3
"""Stand-in for the app's update server (replaces https://updates.example/api/manifest).

GET /api/manifest  -> {"signedPayload": base64(payload JSON), "signature": base64(DER ECDSA)}, the
                      payload signed with SHA-256 + EC P-256 by `openssl` with data/update_key.pem
                      (the app ships its public key, data/update_key.pub.b64). The payload comes from
                      data/update.json: versionCode, versionName, minVersionCode, notes, and the
                      url, sha256 and sizeBytes of the file it names.
GET /files/<name>  -> that file from data/.
For tests, ?fault=signature signs another payload and ?fault=sha256 gives a wrong sha256.
Usage: python3 stubs/update_server.py <port>   (0 = any free port; prints "READY <port>").
"""
import base64, hashlib, json, os, subprocess
from stub_http import StubHandler, serve
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def sign(payload):
    return subprocess.run(["openssl", "dgst", "-sha256", "-sign", os.path.join(DATA, "update_key.pem")],
                          input=payload, capture_output=True, check=True).stdout


class Handler(StubHandler):
    def do_GET(self):
        url = urlparse(self.path)
        fault = parse_qs(url.query).get("fault", [""])[0]
        if url.path == "/api/manifest":
            with open(os.path.join(DATA, "update.json")) as f:
                info = json.load(f)
            name = info.pop("file")
            with open(os.path.join(DATA, name), "rb") as f:
                blob = f.read()
            info["url"] = "http://%s/files/%s" % (self.headers["Host"], name)
            info["sha256"] = ("0" * 64) if fault == "sha256" else hashlib.sha256(blob).hexdigest()
            info["sizeBytes"] = len(blob)
            payload = json.dumps(info).encode()
            signature = sign(payload + b" " if fault == "signature" else payload)
            body = {"signedPayload": base64.b64encode(payload).decode(),
                    "signature": base64.b64encode(signature).decode()}
            return self.send(200, json.dumps(body).encode())
        if url.path.startswith("/files/"):
            path = os.path.join(DATA, os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(200, f.read(), "application/vnd.android.package-archive")
        self.send(404, b'{"error":"not found"}')


if __name__ == "__main__":
    serve(Handler)
