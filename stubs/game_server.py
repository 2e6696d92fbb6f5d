#!/usr/bin/env python3
# ゲームサーバの代役（stand-in）: このマシンで動く。python3 stubs/game_server.py [port]（既定 8080、設定 game_server_url と同じ）
# GET はページを返し、Set-Cookie（fuel_csrf_token）と X-Open-Social-Id を付ける（ヘッダ名は書いたとおりの大小文字で送る）。
# POST は送られたフォームを、パスが .xml なら XML、.txt ならテキスト、それ以外は JSON で返す。
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl
from xml.sax.saxutils import escape

SOCIAL_ID = str(secrets.randbelow(10 ** 8))


class GameServer(BaseHTTPRequestHandler):
    def answer(self, body, kind, session=False):
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if session:
            self.send_header("Set-Cookie", "fuel_csrf_token=" + secrets.token_hex(16))
            self.send_header("X-Open-Social-Id", SOCIAL_ID)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("<html><body><h1>タイトル</h1><p>%s</p></body></html>" % escape(self.path), "text/html", True)

    def do_POST(self):
        form = parse_qsl(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode(), keep_blank_values=True)
        path = self.path.split("?")[0]
        if path.endswith(".xml"):
            items = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in form)
            self.answer('<?xml version="1.0" encoding="UTF-8"?><xml>%s</xml>' % items, "text/xml")
        elif path.endswith(".txt"):
            self.answer("\n".join("%s=%s" % kv for kv in form), "text/plain")
        else:
            self.answer(json.dumps(dict(form)), "application/json")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("localhost", port), GameServer).serve_forever()
