#!/usr/bin/env python3
"""Stand-in for the school's tracking server, which can't be had here; written from the app's
calls alone. POST, form fields in, JSON out, on localhost at api_url's port (8080, or the first
argument). Drivers and routes come from seed.json beside it; journeys, points, swipes and marked
places live in memory. The app always sends key "N/A", so a driver is known by user or ID_driver
and no key is checked. Each request prints a line with its fields and its answer.
Run: python3 stubs/server.py [port]"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl

SEED = json.loads((Path(__file__).parent / "seed.json").read_text())
DRIVERS = {d["ID"]: d for d in SEED["drivers"]}
ROUTES = {r["ID"]: r for r in SEED["routes"]}
JOURNEYS = {}  # ID_journey -> {driver, route, direction, open, students}
POINTS = {}    # ID_journey -> points in the order they were stored
MARKS = {}     # ID_journey -> named places


def number(fields, name, kind=int):
    try:
        return kind(fields[name])
    except (KeyError, ValueError):
        return None


def driver(fields):
    return DRIVERS.get(number(fields, "user"))


def driver_login(f):
    for d in DRIVERS.values():
        if d["email"] == f.get("email") and d["password"] == f.get("password"):
            user = {"status": 1, "ID": d["ID"], "first_name": d["first_name"], "email": d["email"]}
            return {"status": 1, "msg": "Welcome", "user": user}
    return {"status": 0, "msg": "Wrong email or password"}


def change_pass(f):
    d = driver(f)
    if d is None or d["password"] != f.get("password"):
        return {"status": 0, "msg": "The old password is wrong"}
    d["password"] = f.get("newpassword", "")
    return {"status": 1, "msg": "Password changed"}


def get_routes(f):
    return {"status": 1, "msg": "", "routes": [{"ID": r["ID"], "name": r["name"]} for r in ROUTES.values()]}


def save_journey(f):
    route = ROUTES.get(number(f, "ID_route"))
    if route is None:
        return {"status": 0, "msg": "Unknown route"}
    journey = len(JOURNEYS) + 1
    JOURNEYS[journey] = {"driver": number(f, "user"), "route": route["ID"], "direction": number(f, "direction"),
                         "open": True, "students": [dict(s, status=0) for s in route["students"]]}
    return {"status": 1, "msg": "Journey started", "ID_journey": journey}


def stop_journey(f):
    journey = JOURNEYS.get(number(f, "ID_journey"))
    if journey is None or not journey["open"]:
        return {"status": 0, "msg": "No open journey"}
    journey["open"] = False
    return {"status": 1, "msg": "Journey stopped"}


def get_all_students_tracking(f):
    journey = JOURNEYS.get(number(f, "ID_journey"))
    if journey is None:
        return {"status": 0, "msg": "Unknown journey", "student_data": []}
    return {"status": 1, "msg": "", "student_data": journey["students"]}


def save_inst_location(f):
    point = {"ID_driver": number(f, "ID_driver"), "order": number(f, "order"), "time": number(f, "time")}
    for name in ("latitude", "longitude", "accuracy"):
        point[name] = number(f, name, float)
    journey = number(f, "ID_journey")
    if journey is None or None in point.values():
        return {"status": 0, "msg": "A field is missing or not a number"}
    point["rfid"] = f.get("rfid")
    POINTS.setdefault(journey, []).append(point)
    for student in JOURNEYS.get(journey, {}).get("students", []):
        if point["rfid"] is not None and student["rfid_no"] == point["rfid"] and student["status"] < 2:
            student["status"] += 1
    return {"status": 1}


def mark_location(f):
    if not f.get("name", "").strip():
        return {"status": 0, "msg": "Give the place a name"}
    MARKS.setdefault(number(f, "ID_journey"), []).append(
        {"name": f["name"], "latitude": f.get("latitude"), "longitude": f.get("longitude")})
    return {"status": 1, "msg": "Location marked"}


PATHS = {"/auth/driver_login": driver_login, "/drivermanage/change_pass": change_pass,
         "/drivermanage/get_routes": get_routes, "/drivermanage/save_journey": save_journey,
         "/drivermanage/stop_journey": stop_journey,
         "/drivermanage/get_all_students_tracking": get_all_students_tracking,
         "/drivermanage/save_inst_location": save_inst_location, "/drivermanage/mark_location": mark_location}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        handle = PATHS.get(self.path)
        if handle is None:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length", 0))
        fields = dict(parse_qsl(self.rfile.read(length).decode(), keep_blank_values=True))
        body = json.dumps(handle(fields))
        print(self.path, fields, "->", body, flush=True)
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("school server stand-in on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
