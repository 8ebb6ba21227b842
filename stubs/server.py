#!/usr/bin/env python3
"""Stand-in of the RalbeNor data server, for tests and the start command.

Usage: python3 stubs/server.py [port]   (port 0 or absent: a free port). Binds 127.0.0.1 and
prints "listening <port>" once ready. Standard library only; everything is kept in memory while
it runs and is lost when it stops.

What it does, written from the app's calls (JSON in and out, errors as 4xx {"detail": ...}):
- the mission catalog (labels in English and Korean by X-DC-Lang, English otherwise);
- people per device (X-DC-Device): consent, bio consent, donor face, withdrawal, face enrollment;
- recordings: file uploads, processing and status computed from what was uploaded: duration and
  minutes from audio.wav (48 kHz 16-bit mono) or video_frames.csv, reward from the catalog
  (+ half for today's mission), rejection when consent or video is missing, "collected" for
  calibration, level basic|premium|bio, payouts sent to the device's linked account or waiting;
- appeals that move filed -> review -> result on later GETs, payout account, server time.

What it does not do: no real face matching, face swapping or preview rendering. Face checks are
a plain rule on the request body (not a JPEG -> "no_face", under 2000 bytes -> "too_small",
otherwise a face), a registered owner always matches, the face-swap counters are derived from the
frame count, and previews and donor faces are solid-colour placeholder PNGs. The token is not
checked; "processing" finishes at the first status poll after process.
"""
import json, re, struct, sys, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PER_MISSION = 3000
MISSIONS = [
    {"id": "kitchen", "title": ("Kitchen work", "주방 일"),
     "purpose": ("Home robots learn how people handle dishes and food", "가정용 로봇이 그릇과 음식 다루는 법을 배웁니다"),
     "guide": ("Record each situation for 1-3 minutes with your hands in view", "상황마다 1~3분, 손이 보이게 찍어 주세요"),
     "situations": ["wash_dishes", "cut_vegetables", "stir_pot"],
     "primitives": ["reach", "grasp", "move", "release"]},
    {"id": "laundry", "title": ("Folding laundry", "빨래 개기"), "sponsor": ("Homebot Labs", "홈봇 랩"),
     "purpose": ("Teach a folding robot how clothes are folded", "빨래 개는 로봇에게 옷 접는 법을 가르칩니다"),
     "guide": ("Record each situation for 1-3 minutes on a table", "상황마다 1~3분, 탁자 위에서 찍어 주세요"),
     "situations": ["fold_shirt", "fold_towel", "pair_socks"],
     "primitives": ["grasp", "fold", "smooth", "place"]},
    {"id": "doors", "title": ("Doors and drawers", "문과 서랍"),
     "purpose": ("Robots learn to open and close things at home", "로봇이 집 안의 것을 여닫는 법을 배웁니다"),
     "guide": ("Record each situation for about 1 minute", "상황마다 1분쯤 찍어 주세요"),
     "situations": ["open_door", "open_drawer", "open_jar"],
     "primitives": ["reach", "grasp", "pull", "twist", "release"]},
]
SITUATIONS = {"wash_dishes": ("Washing dishes", "설거지"), "cut_vegetables": ("Cutting vegetables", "채소 썰기"),
              "stir_pot": ("Stirring a pot", "냄비 젓기"), "fold_shirt": ("Folding a shirt", "셔츠 개기"),
              "fold_towel": ("Folding a towel", "수건 개기"), "pair_socks": ("Pairing socks", "양말 짝 맞추기"),
              "open_door": ("Opening a door", "문 열기"), "open_drawer": ("Opening a drawer", "서랍 열기"),
              "open_jar": ("Opening a jar", "병뚜껑 열기")}
PRIMITIVES_KO = {"reach": "뻗기", "grasp": "잡기", "move": "옮기기", "release": "놓기", "fold": "접기",
                 "smooth": "펴기", "place": "두기", "pull": "당기기", "twist": "돌리기"}
DONORS = [("d1", ("soft", "부드러운"), (230, 190, 160)), ("d2", ("bright", "밝은"), (200, 160, 130)),
          ("d3", ("calm", "차분한"), (170, 130, 100)), ("d4", ("clear", "또렷한"), (240, 210, 180)),
          ("d5", ("gentle", "온화한"), (150, 110, 90)), ("d6", ("strong", "강인한"), (210, 180, 150))]
REASONS_KO = {"reward": "보상 금액", "failed": "처리 실패", "privacy": "개인정보 보호", "label": "라벨 오류", "other": "기타"}
FILES = {"meta.json", "video.mp4", "video_frames.csv", "audio.wav", "audio.json", "phone_imu.csv", "beacon.csv",
         "watch_imu.csv", "watch_audio.wav", "watch_audio.json", "watch_vib.csv", "watch_hr.csv",
         "watch_skin.csv", "clock_sync.csv", "phone_server_sync.csv"}
TEXT = {  # message key -> (English, Korean)
    "no_device": ("X-DC-Device header missing", "X-DC-Device 헤더가 없습니다"),
    "not_found": ("Not found", "찾을 수 없습니다"),
    "no_person": ("No such person on this device", "이 기기에 등록된 사람이 아닙니다"),
    "bad_person": ("Name, adult check, agreement and age band are required", "이름, 성인 확인, 동의, 나이대가 필요합니다"),
    "bad_json": ("The body is not a JSON object", "본문이 JSON 객체가 아닙니다"),
    "bad_bio": ("bio must be true or false", "bio 값은 true 또는 false 여야 합니다"),
    "bad_donor": ("Unknown donor face", "없는 가상 얼굴입니다"),
    "no_face": ("No face found in the photo", "사진에서 얼굴을 찾지 못했습니다"),
    "too_small": ("The face is too small; come closer", "얼굴이 너무 작습니다. 더 가까이 오세요"),
    "bad_file": ("Unknown file name", "알 수 없는 파일 이름입니다"),
    "no_session": ("Unknown recording", "없는 녹화입니다"),
    "not_yours": ("This recording belongs to another device", "다른 기기의 녹화입니다"),
    "no_preview": ("No preview yet", "아직 미리보기가 없습니다"),
    "no_meta": ("meta.json was not uploaded", "meta.json이 올라오지 않았습니다"),
    "no_mission": ("Unknown mission", "없는 미션입니다"),
    "no_consent": ("No video consent in the recording", "녹화에 영상 동의가 없습니다"),
    "no_video": ("The recording has no video", "녹화에 영상이 없습니다"),
    "bad_reason": ("Unknown appeal reason", "알 수 없는 이의제기 사유입니다"),
    "appealed": ("This recording was already appealed", "이미 이의제기한 녹화입니다"),
    "not_ready": ("Only reviewed recordings can be appealed", "검수가 끝난 녹화만 이의제기할 수 있습니다"),
    "bad_label": ("label is required", "label 값이 필요합니다"),
    "filed": ("Appeal received. An automatic check runs first.", "이의제기를 접수했습니다. 먼저 자동 검사를 합니다."),
    "review": ("Automatic check done; a reviewer is looking at it.", "자동 검사를 마쳤고 검토자가 살펴보고 있습니다."),
    "won": ("Accepted: {} won added to this recording.", "받아들여졌습니다: 이 녹화에 {}원을 더합니다."),
    "accepted": ("Accepted: the review result was corrected.", "받아들여졌습니다: 검수 결과를 바로잡았습니다."),
    "dismissed": ("Not accepted: {}", "받아들여지지 않았습니다: {}"),
}

LOCK = threading.Lock()
PEOPLE, ACCOUNTS, SESSIONS, APPEALS = {}, {}, {}, {}   # device -> [person], device -> label, sid -> session, device -> [appeal]
COUNTER = [0]


class Fail(Exception):
    def __init__(self, code, key, **extra):
        super().__init__(key)
        self.code, self.key, self.extra = code, key, extra


def tr(v, lang):
    """A (English, Korean) pair or a TEXT key in the request's language, English otherwise."""
    v = TEXT.get(v, v) if isinstance(v, str) else v
    return v[1] if lang == "ko" else v[0]


def now_iso():
    return datetime.now(timezone.utc).astimezone().isoformat(timespec="seconds")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def today():
    return MISSIONS[time.localtime().tm_yday % len(MISSIONS)]["id"]


def catalog(lang):
    ms = []
    for m in MISSIONS:
        o = {k: (tr(v, lang) if isinstance(v, tuple) else v) for k, v in m.items()}
        ms.append(o)
    return {"missions": ms, "today": today(), "per_mission": PER_MISSION, "primitives_ko": PRIMITIVES_KO,
            "situation_labels": {k: tr(v, lang) for k, v in SITUATIONS.items()}}


def face_code(body):
    """The stand-in face rule: the photo must be a JPEG of at least 2000 bytes."""
    if not body.startswith(b"\xff\xd8"):
        return "no_face"
    return "too_small" if len(body) < 2000 else None


def public(d):
    return {k: v for k, v in d.items() if not k.startswith("_")}


def owner(dev):
    """The device's own person: relation self/me, else the first one registered (Consent adds self first)."""
    ps = PEOPLE.get(dev, [])
    return next((p for p in ps if p["relation"] in ("self", "me")), ps[0] if ps else None)


def person(dev, pid):
    p = next((p for p in PEOPLE.get(dev, []) if p["id"] == pid), None)
    if p is None:
        raise Fail(404, "no_person")
    return p


def session(sid, dev=None):
    s = SESSIONS.get(sid)
    if s is None:
        raise Fail(404, "no_session")
    if dev and s.get("device") and s["device"] != dev:
        raise Fail(403, "not_yours")
    return s


def finish(s):
    """Reviews an uploaded recording: state, minutes, level, reward, payout, face-swap counters."""
    f, meta = s["files"], s["meta"]
    audio = f.get("audio.wav", 0)
    ts = [int(r.split(",")[1]) for r in s["frames_csv"].splitlines()[1:] if r.count(",") == 1 and r.split(",")[1].isdigit()]
    seconds = (audio - 44) / 96000 if audio > 44 else (ts[-1] - ts[0]) / 1e9 if len(ts) > 1 else 0
    s.update(minutes=round(seconds / 60, 2), duration_s=round(seconds, 1), reward=0, error="")
    if meta is None:
        s.update(state="rejected", error="no_meta"); return
    s["device"] = (meta.get("devices") or {}).get("phone", {}).get("id") or s.get("device")
    mission = (meta.get("mission") or {}).get("id", "")
    consent = (meta.get("participant") or {}).get("consent")
    consent = consent if isinstance(consent, dict) else {}
    if "calibration" in meta or mission == "grip_calibration":
        s["state"] = "collected"; return
    if mission not in [m["id"] for m in MISSIONS]:
        s.update(state="rejected", error="no_mission"); return
    if not consent.get("video"):
        s.update(state="rejected", error="no_consent"); return
    if not f.get("video.mp4") or not meta.get("video"):
        s.update(state="rejected", error="no_video"); return
    frames = len(ts) or int((meta.get("video") or {}).get("frames_logged", 0))
    nobody = bool((meta.get("face_check") or {}).get("no_person"))
    swapped = 0 if nobody else frames
    label = ACCOUNTS.get(s["device"], "")
    reward = PER_MISSION + (PER_MISSION // 2 if mission == today() else 0)
    s.update(state="done", reward=reward,
             level="bio" if consent.get("bio") else "premium" if f.get("watch_imu.csv") else "basic",
             payout={"status": "sent" if label else "waiting_account", "amount": reward, "label": label},
             privacy={"face_swap": {"frames": frames, "swapped": swapped, "small_face_swapped": swapped // 8,
                                    "reid_blocked": 0, "reid_max": 0.21 if swapped else 0.0}})


def status_view(s, lang):
    keys = ("state", "reward", "minutes", "duration_s", "level", "appeal_extra", "payout", "privacy")
    o = {k: s[k] for k in keys if k in s}
    o["session_id"] = s["id"]
    if s.get("error"):
        o["error"] = tr(s["error"], lang)
    return o


def appeal_view(a, lang):
    o = public(a)
    o["steps"] = [{"stage": st, "note": tr(key, lang).format(tr(arg, lang) if arg in TEXT else arg)}
                  for st, key, arg in a["_steps"]]
    return o


def advance(a):
    """One stage per GET /api/appeals: filed -> review -> accepted | rejected."""
    if a["state"] == "filed":
        a["state"] = "review"
        a["_steps"].append(("review", "review", ""))
    elif a["state"] == "review":
        s = SESSIONS[a["session_id"]]
        if s["state"] == "done":   # the review stands; a reward appeal earns half a mission more
            extra = PER_MISSION // 2 if a["reason"] == "reward" else 0
            s["appeal_extra"] = s.get("appeal_extra", 0) + extra
            a.update(state="accepted", extra_reward=extra)
            a["_steps"].append(("result", "won" if extra else "accepted", extra))
        else:                      # the automatic check fails again for the same reason
            a["state"] = "rejected"
            a["_steps"].append(("result", "dismissed", s.get("error", "")))


def body_json(body):
    try:
        j = json.loads(body or b"{}")
    except ValueError:
        j = None
    if not isinstance(j, dict):
        raise Fail(400, "bad_json")
    return j


def route(h, method, path, body):
    """Answers one request: (status, JSON-able object) or (status, PNG bytes)."""
    lang = h.headers.get("X-DC-Lang", "en")
    dev = h.headers.get("X-DC-Device", "")

    def need_dev():
        if not dev:
            raise Fail(400, "no_device")
        return dev

    m = re.fullmatch(r"/api/(.*)", path)
    p = m.group(1) if m else ""
    g = lambda pat: re.fullmatch(pat, p)
    if method == "GET" and p == "time":
        return 200, {"server_ns": time.time_ns()}
    if method == "GET" and p == "missions":
        return 200, catalog(lang)
    if p == "people":
        need_dev()
        ps = PEOPLE.setdefault(dev, [])
        if method == "GET":
            me = owner(dev)
            return 200, {"people": [public(x) for x in ps], "owner_registered": bool(me and me["face"] == "enrolled"),
                         "donors": [{"id": i, "label": tr(lb, lang)} for i, lb, _ in DONORS]}
        if method == "POST":
            j = body_json(body)
            if not str(j.get("name", "")).strip() or j.get("adult") is not True or j.get("agreed") is not True \
                    or not j.get("age_band"):
                raise Fail(400, "bad_person")
            COUNTER[0] += 1
            x = {"id": "p%d" % COUNTER[0], "name": str(j["name"]).strip(), "relation": j.get("relation", ""),
                 "age_band": j["age_band"], "consent": {"agreed": True, "at": now_iso()},
                 "bio_consent": {"agreed": bool(j.get("bio")), "at": now_iso()},
                 "face": "none", "face_error_code": "", "donor": "auto"}
            ps.append(x)
            return 200, public(x)
    if g(r"people/[^/]+") and method == "DELETE":
        x = person(need_dev(), p.split("/")[1])
        PEOPLE[dev].remove(x)
        return 200, {"deleted": x["id"]}
    if g(r"people/[^/]+/(consent|donor|face)") and method == "POST":
        x = person(need_dev(), p.split("/")[1])
        what = p.split("/")[2]
        if what == "consent":
            bio = body_json(body).get("bio")
            if not isinstance(bio, bool):
                raise Fail(400, "bad_bio")
            x["bio_consent"] = {"agreed": bio, "at": now_iso()}
        elif what == "donor":
            d = body_json(body).get("donor")
            if d != "auto" and d not in [i for i, _, _ in DONORS]:
                raise Fail(400, "bad_donor")
            x["donor"] = d
        else:
            code = face_code(body)
            x.update(face="failed" if code else "enrolled", face_error_code=code or "")
            if code:
                raise Fail(422, code, face_error_code=code)
            return 200, dict(public(x), face=True)
        return 200, public(x)
    if g(r"donors/[^/]+\.png") and method == "GET":
        d = next((d for d in DONORS if d[0] + ".png" == p.split("/")[1]), None)
        if d is None:
            raise Fail(404, "not_found")
        return 200, png(96, 96, d[2])
    if p == "face/check" and method == "POST":
        me = owner(need_dev())
        if not me or me["face"] != "enrolled":
            return 200, {"registered": False, "match": False, "similarity": 0.0}
        code = face_code(body)
        if code:
            raise Fail(422, code, face_error_code=code)
        return 200, {"registered": True, "match": True, "similarity": 0.9}
    if p == "appeals" and method == "GET":
        mine = APPEALS.get(need_dev(), [])
        for a in mine:
            advance(a)
        return 200, {"appeals": [appeal_view(a, lang) for a in reversed(mine)]}
    if p == "payout/account":
        need_dev()
        mine = [s for s in SESSIONS.values() if s.get("device") == dev and s.get("payout")]
        if method == "GET":
            sent = [s for s in mine if s["payout"]["status"] == "sent"]
            return 200, {"total": sum(s["payout"]["amount"] + s.get("appeal_extra", 0) for s in sent),
                         "waiting": len(mine) - len(sent), "label": ACCOUNTS.get(dev, "")}
        if method == "POST":
            label = str(body_json(body).get("label", "")).strip()
            if not label:
                raise Fail(400, "bad_label")
            ACCOUNTS[dev] = label
            waiting = [s for s in mine if s["payout"]["status"] == "waiting_account"]
            for s in waiting:
                s["payout"].update(status="sent", label=label)
            return 200, {"sent_now": len(waiting), "label": label}
    m = g(r"sessions/([A-Za-z0-9_.-]+)/(files/[^/]+|process|status|preview/\d+|appeal)")
    if not m:
        raise Fail(404, "not_found")
    sid, what = m.group(1), m.group(2)
    if what.startswith("files/") and method == "PUT":
        name = what[6:]
        if name not in FILES:
            raise Fail(400, "bad_file")
        s = SESSIONS.setdefault(sid, {"id": sid, "files": {}, "meta": None, "frames_csv": "", "state": "uploading"})
        s["files"][name] = len(body)
        if name == "meta.json":
            try:
                s["meta"] = json.loads(body)
            except ValueError:
                s["meta"] = None
        if name == "video_frames.csv":
            s["frames_csv"] = body.decode("utf-8", "replace")
        return 200, {"session_id": sid, "name": name, "bytes": len(body)}
    if what == "process" and method == "POST":
        s = session(sid)
        if s["state"] not in ("done", "collected"):   # a finished one is not reviewed (or paid) twice
            s["state"] = "queued"
        return 200, status_view(s, lang)
    if what == "status" and method == "GET":
        s = session(sid)
        if s["state"] in ("queued", "processing"):
            finish(s)
        return 200, status_view(s, lang)
    if what.startswith("preview/") and method == "GET":
        s, i = session(sid, need_dev()), int(what[8:])
        if s["state"] != "done" or not s["privacy"]["face_swap"]["frames"] or i > 5:
            raise Fail(404, "no_preview")
        return 200, png(160, 120, ((60 + 35 * i) % 256, (140 + 20 * i) % 256, (200 - 25 * i) % 256))
    if what == "appeal" and method == "POST":
        s, j = session(sid, need_dev()), body_json(body)
        if j.get("reason") not in REASONS_KO:
            raise Fail(400, "bad_reason")
        if s["state"] not in ("done", "rejected"):
            raise Fail(409, "not_ready")
        mine = APPEALS.setdefault(dev, [])
        if any(a["session_id"] == sid for a in mine):
            raise Fail(409, "appealed")
        a = {"session_id": sid, "reason": j["reason"], "reason_ko": REASONS_KO[j["reason"]],
             "detail": str(j.get("detail", "")), "state": "filed", "extra_reward": 0, "filed_at": now_iso(),
             "_steps": [("filed", "filed", "")]}
        mine.append(a)
        return 200, appeal_view(a, lang)
    raise Fail(404, "not_found")


class Handler(BaseHTTPRequestHandler):
    def handle_one(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n > 0 else b""
        try:
            with LOCK:
                code, out = route(self, self.command, self.path.split("?")[0], body)
        except Fail as e:
            lang = self.headers.get("X-DC-Lang", "en")
            code, out = e.code, dict({"detail": tr(e.key, lang)}, **e.extra)
        except Exception as e:  # a bug here should still answer
            code, out = 500, {"detail": "server error: %r" % e}
        data = out if isinstance(out, bytes) else json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "image/png" if isinstance(out, bytes) else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_one

    def log_message(self, fmt, *args):
        pass


class Server(ThreadingHTTPServer):
    request_queue_size = 64   # the app fetches six previews (or donor faces) at once


if __name__ == "__main__":
    srv = Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
