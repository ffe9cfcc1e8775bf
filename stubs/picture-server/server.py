#!/usr/bin/env python3
# Stand-in for the picture service that ApiRepository reads (the real service cannot be had here):
# serves a folder of images, each subfolder a category and each image file in it a picture.
#   GET /categories                -> [{"name": <subfolder>, "title": <subfolder>}, ...]
#   GET /pictures?category=<name>  -> [{"thumb": <url>, "regular": <url>}, ...]  (404 if no such category)
#   GET /images/<category>/<file>  -> the image file itself
# Usage: python3 server.py --dir DIR [--port 8765]   (binds 127.0.0.1)
import argparse
import json
import mimetypes
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp"}


def make_handler(root):
    def categories():
        return sorted(d for d in os.listdir(root) if os.path.isdir(os.path.join(root, d)))

    def pictures(category):
        folder = os.path.join(root, category)
        return sorted(f for f in os.listdir(folder)
                      if os.path.splitext(f)[1].lower() in IMAGE_EXTENSIONS
                      and os.path.isfile(os.path.join(folder, f)))

    class Handler(BaseHTTPRequestHandler):
        def send_body(self, status, body, content_type):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def send_json(self, status, value):
            self.send_body(status, json.dumps(value).encode("utf-8"), "application/json; charset=utf-8")

        def do_GET(self):
            url = urlparse(self.path)
            base = "http://%s" % (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
            if url.path == "/categories":
                self.send_json(200, [{"name": c, "title": c} for c in categories()])
            elif url.path == "/pictures":
                category = parse_qs(url.query).get("category", [""])[0]
                if category not in categories():
                    self.send_json(404, {"error": "no such category"})
                    return
                links = ["%s/images/%s/%s" % (base, quote(category), quote(f)) for f in pictures(category)]
                self.send_json(200, [{"thumb": link, "regular": link} for link in links])
            elif url.path.startswith("/images/") and url.path.count("/") == 3:
                category, name = (unquote(p) for p in url.path.split("/")[2:])
                if category not in categories() or name not in pictures(category):
                    self.send_json(404, {"error": "no such image"})
                    return
                with open(os.path.join(root, category, name), "rb") as f:
                    body = f.read()
                self.send_body(200, body, mimetypes.guess_type(name)[0] or "application/octet-stream")
            else:
                self.send_json(404, {"error": "not found"})

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Serves a folder of images as the picture service.")
    parser.add_argument("--dir", required=True, help="folder whose subfolders are the categories")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(os.path.abspath(args.dir)))
    print("picture service on http://127.0.0.1:%d/ serving %s" % (args.port, os.path.abspath(args.dir)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
