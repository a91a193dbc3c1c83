#!/usr/bin/env python3
"""Stand-in for an Xtream Codes IPTV provider (replaces the preset server http://iptv.example:8080
and any server a user types): serves data/provider.json.

GET /player_api.php?username=&password=[&action=]
  no action                      -> {"user_info": {...}, "server_info": {...}} (login info)
  get_live_categories / get_vod_categories / get_series_categories
  get_live_streams / get_vod_streams / get_series   [&category_id=]
  get_vod_info&vod_id= / get_series_info&series_id= (seasons + episodes)
  get_short_epg&stream_id=[&limit=] (titles and descriptions base64, slots around the current time)
GET /live/<user>/<pass>/<id>.ts|.m3u8, /movie/<user>/<pass>/<id>.<ext>, /series/<user>/<pass>/<id>.<ext>
  -> data/sample.ts or data/sample.mp4; an item with "fail": <code> answers that code, one with "text": true
  answers plain text. GET /images/<name>.png -> a 1x1 PNG.
Users carry password, status, expiry (exp_days from now) and connection limits. As real providers do:
wrong credentials get {"user_info":{"auth":0}} (HTTP 200 on login, 401 on actions and streams); an expired
line logs in with status "Expired" and gets 403 on actions and streams; a user whose active_cons reached
max_connections gets 403 on streams.
Usage: python3 stubs/xtream_provider.py <port>   (0 = any free port; prints "READY <port>").
Env XTREAM_DATA = another data file (default data/provider.json); it is re-read when it changes.
"""
import base64, json, os, struct, time, zlib
from stub_http import StubHandler, serve
from urllib.parse import parse_qs, urlparse

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
DATA_FILE = os.environ.get("XTREAM_DATA") or os.path.join(DATA_DIR, "provider.json")
DATA, DATA_MTIME = None, None


def load():
    """(Re)reads the data file when it changed, so a test can edit a copy while the stub runs."""
    global DATA, DATA_MTIME
    mtime = os.stat(DATA_FILE).st_mtime_ns
    if mtime != DATA_MTIME:
        with open(DATA_FILE, encoding="utf-8") as f:
            DATA, DATA_MTIME = json.load(f), mtime
SECTIONS = {"live": "live", "movie": "movies", "series": None}


def png():
    row = b"\x00\xe0\x70\x20"
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(row)) + chunk(b"IEND", b"")


def user_of(name, password):
    return next((u for u in DATA["users"] if u["username"] == name and u["password"] == password), None)


def expired(user):
    return user["status"] == "Expired" or user["exp_days"] < 0


def user_info(user):
    return {"username": user["username"], "password": user["password"], "message": "", "auth": 1,
            "status": user["status"], "exp_date": str(int(time.time()) + int(user["exp_days"] * 86400)),
            "is_trial": "0", "active_cons": str(user["active_cons"]), "created_at": "1700000000",
            "max_connections": str(user["max_connections"]), "allowed_output_formats": ["m3u8", "ts"]}


def episodes_of(series):
    out, next_id = {}, series["series_id"] * 100
    for season, titles in series["seasons"].items():
        for number, title in enumerate(titles, 1):
            next_id += 1
            out.setdefault(season, []).append({
                "id": str(next_id), "episode_num": number, "season": int(season), "container_extension": "mp4",
                "title": "%s - S%02dE%02d - %s" % (series["name"], int(season), number, title),
                "info": {"duration_secs": 1500, "plot": title, "movie_image": ""}})
    return out


class Handler(StubHandler):
    def do_GET(self):
        load()
        url = urlparse(self.path)
        base = "http://%s" % self.headers.get("Host", "127.0.0.1")
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            self.api(user_of(q.get("username"), q.get("password")), q, base)
        elif len(parts) == 4 and parts[0] in SECTIONS:
            self.stream(user_of(parts[1], parts[2]), parts[0], parts[3])
        elif len(parts) == 2 and parts[0] == "images":
            self.send(200, png(), "image/png")
        else:
            self.send(404, {"error": "not found"})

    def api(self, user, q, base):
        action = q.get("action")
        if user is None:
            return self.send(401 if action else 200, {"user_info": {"auth": 0}})
        if action is None:
            return self.send(200, {"user_info": user_info(user), "server_info": {
                "url": "127.0.0.1", "port": str(self.server.server_port), "https_port": "", "server_protocol": "http",
                "timezone": DATA["timezone"], "timestamp_now": int(time.time())}})
        if expired(user):
            return self.send(403, {"user_info": {"auth": 1, "status": "Expired"}})
        for kind in ("live", "vod", "series"):
            if action == "get_%s_categories" % kind:
                return self.send(200, [dict(c, parent_id=0) for c in DATA["%s_categories" % kind]])
        only = q.get("category_id")
        pick = lambda items: [i for i in items if only in (None, i["category_id"])]
        if action == "get_live_streams":
            return self.send(200, [{"num": n, "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"],
                                    "stream_icon": "%s/images/live%d.png" % (base, c["stream_id"]),
                                    "epg_channel_id": "ch%d" % c["stream_id"], "added": "1700000000",
                                    "category_id": c["category_id"], "tv_archive": 0}
                                   for n, c in enumerate(pick(DATA["live"]), 1)])
        if action == "get_vod_streams":
            return self.send(200, [{"num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                                    "stream_icon": "%s/images/movie%d.png" % (base, m["stream_id"]),
                                    "rating": m.get("rating", ""), "added": str(1700000000 + m["stream_id"]),
                                    "category_id": m["category_id"], "container_extension": "mp4"}
                                   for n, m in enumerate(pick(DATA["movies"]), 1)])
        if action == "get_series":
            return self.send(200, [self.series_entry(s, base) | {"num": n} for n, s in enumerate(pick(DATA["series"]), 1)])
        if action == "get_vod_info":
            m = next((m for m in DATA["movies"] if str(m["stream_id"]) == q.get("vod_id")), None)
            if m is None:
                return self.send(200, {"info": [], "movie_data": []})
            info = {k: m[k] for k in ("plot", "cast", "genre", "rating", "duration_secs", "tmdb_id", "youtube_trailer") if k in m}
            info.update(name=m["name"], releaseDate="%s-01-01" % m.get("year", "2020"),
                        movie_image="%s/images/movie%d.png" % (base, m["stream_id"]),
                        backdrop_path=["%s/images/backdrop%d.png" % (base, m["stream_id"])])
            return self.send(200, {"info": info, "movie_data": {
                "stream_id": m["stream_id"], "name": m["name"], "added": str(1700000000 + m["stream_id"]),
                "category_id": m["category_id"], "container_extension": "mp4"}})
        if action == "get_series_info":
            s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id")), None)
            if s is None:
                return self.send(200, {"seasons": [], "info": [], "episodes": []})
            episodes = episodes_of(s)
            return self.send(200, {"seasons": [{"season_number": int(n), "name": "Temporada %s" % n, "episode_count": len(e)}
                                               for n, e in episodes.items()],
                                   "info": self.series_entry(s, base), "episodes": episodes})
        if action == "get_short_epg":
            c = next((c for c in DATA["live"] if str(c["stream_id"]) == q.get("stream_id")), None)
            slot, now = 3600, int(time.time())
            start = now - now % slot
            b64 = lambda text: base64.b64encode(text.encode("utf-8")).decode("ascii")
            listings = [{"id": str(i), "epg_id": "ch%s" % q.get("stream_id"), "title": b64(t), "description": b64(d), "lang": "es",
                         "start": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(start + i * slot)),
                         "end": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(start + (i + 1) * slot)),
                         "start_timestamp": str(start + i * slot), "stop_timestamp": str(start + (i + 1) * slot)}
                        for i, (t, d) in enumerate(c["epg"] if c else [])]
            return self.send(200, {"epg_listings": listings[:int(q.get("limit", len(listings)))]})
        self.send(200, [])

    def series_entry(self, s, base):
        return {"name": s["name"], "series_id": s["series_id"], "cover": "%s/images/series%d.png" % (base, s["series_id"]),
                "plot": s["plot"], "cast": s["cast"], "genre": s["genre"], "releaseDate": "%s-01-01" % s["year"],
                "last_modified": "1700000000", "rating": s["rating"], "category_id": s["category_id"],
                "backdrop_path": ["%s/images/backdrop%d.png" % (base, s["series_id"])], "tmdb": s.get("tmdb_id", "")}

    def stream(self, user, section, name):
        stream_id, _, ext = name.partition(".")
        if user is None:
            return self.send(401, {"user_info": {"auth": 0}})
        if expired(user) or user["active_cons"] >= user["max_connections"]:
            return self.send(403, b"Forbidden", "text/plain")
        if section == "series":
            ids = {e["id"] for s in DATA["series"] for season in episodes_of(s).values() for e in season}
            item = {} if stream_id in ids else None
        else:
            item = next((i for i in DATA[SECTIONS[section]] if str(i["stream_id"]) == stream_id), None)
        if item is None:
            return self.send(404, b"Not Found", "text/plain")
        if "fail" in item:
            return self.send(item["fail"], b"Unavailable", "text/plain")
        if item.get("text"):
            return self.send(200, b"this is not a media file\n", "text/plain")
        live = section == "live"
        with open(os.path.join(DATA_DIR, "sample.ts" if live else "sample.mp4"), "rb") as f:
            self.send(200, f.read(), "video/mp2t" if live else "video/mp4")


if __name__ == "__main__":
    load()
    serve(Handler)
