#!/usr/bin/env python3
"""Stand-in for the driver API server, which cannot be had here.

Serves what the profile screen calls, on 127.0.0.1, for the drivers in a JSON file keyed by
session token; changes stay in memory while it runs.
  GET   /api/driver/info        the profile of the driver whose token is in Authorization (401 if none)
  PATCH /api/driver/update      a multipart photo: driver[car], driver[license] or driver[avatar]
  PATCH /api/driver/companion   form field driver[companion]=true|false
  GET   /uploads/...            a stored photo
Usage: python3 stubs/server/driver_api.py [port] [drivers.json]
"""
import json
import os
import sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'drivers.json')
PROFILE = ('board', 'telephone', 'balance', 'rating', 'driver_name', 'tariff_id')
PHOTOS = {'driver[car]': 'car_image_url', 'driver[license]': 'id_image_url', 'driver[avatar]': 'tp_image_url'}
MISSING = 'images/missing.png'

with open(DATA, encoding='utf-8') as f:
    drivers = json.load(f)
photos = {}


def image_type(data):
    if data.startswith(b'\xff\xd8\xff'):
        return 'jpg', 'image/jpeg'
    if data.startswith(b'\x89PNG\r\n\x1a\n'):
        return 'png', 'image/png'
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def driver(self):
        token = self.headers.get('Authorization', '')
        if token not in drivers:
            self.answer(401, {'success': False, 'data': 'Сессия истекла, войдите снова'})
        return drivers.get(token), token

    def do_GET(self):
        path = self.path.lstrip('/')
        if path == 'api/driver/info':
            driver, _ = self.driver()
            if driver is not None:
                profile = {key: driver.get(key) for key in PROFILE}
                profile.update({url: driver.get(url) or MISSING for url in PHOTOS.values()})
                self.answer(200, dict(success=True, **profile))
        elif path in photos:
            self.answer(200, photos[path][1], photos[path][0])
        else:
            self.answer(404, {'success': False, 'data': 'Не найдено'})

    def do_PATCH(self):
        driver, token = self.driver()
        if driver is None:
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        path = self.path.lstrip('/')
        if path == 'api/driver/companion':
            value = parse_qs(body.decode()).get('driver[companion]', [''])[0]
            driver['companion'] = value == 'true'
            self.answer(200, {'success': True, 'data': 'Заказы до вашей точки ' + ('включены' if driver['companion'] else 'выключены')})
        elif path == 'api/driver/update':
            head = ('Content-Type: %s\r\n\r\n' % self.headers.get('Content-Type', '')).encode()
            message = BytesParser(policy=HTTP).parsebytes(head + body)
            parts = list(message.iter_parts()) if message.is_multipart() else []
            if len(parts) != 1 or parts[0].get_param('name', header='content-disposition') not in PHOTOS:
                return self.answer(200, {'success': False, 'data': 'Ожидается одно фото: ' + ', '.join(PHOTOS)})
            name = parts[0].get_param('name', header='content-disposition')
            data = parts[0].get_payload(decode=True) or b''
            kind = image_type(data)
            if kind is None:
                return self.answer(200, {'success': False, 'data': 'Фото должно быть в формате JPEG или PNG'})
            stored = 'uploads/%s/%s_%d.%s' % (driver['board'], PHOTOS[name][:-10], len(photos) + 1, kind[0])
            photos[stored] = (kind[1], data)
            driver[PHOTOS[name]] = stored
            self.answer(200, {'success': True})
        else:
            self.answer(404, {'success': False, 'data': 'Не найдено'})


if __name__ == '__main__':
    print('Driver API stand-in on http://127.0.0.1:%d/ with %d drivers' % (PORT, len(drivers)), flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
