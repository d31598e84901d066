"""Stand-in for the referral server, which can't be had here.

Answers the endpoints that the SDK calls under /campaign/mobile_app/ (userDetails, updatePoints,
update_contact_details, campaignDetails and the widget configuration) from the brands and campaigns
in data.json, and serves the image files under /images/. Users, invite counts and synced contacts
are kept in memory for the life of the process. Every answer carries "Authentication": "success"
only for a known bid with its bid_e.

Usage: python3 server.py CERT KEY [PORT]   (stubs/with-server.sh starts it)
"""
import html
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as f:
    BRANDS = {b["bid"]: b for b in json.load(f)["brands"]}

lock = threading.Lock()
users = []  # userID, bid, email, mobile, fname, android_id, referral_code (kept once made), invites, contacts


def brand_of(q):
    """The brand whose bid and bid_e the request carries, else None."""
    try:
        brand = BRANDS.get(int(q.get("bid", "0")))
    except ValueError:
        return None
    return brand if brand and brand["bid_e"] == q.get("bid_e") else None


def campaign_of(brand, campaign_id, active_only=True):
    for c in brand["campaigns"]:
        if str(c["campaignID"]) == str(campaign_id) and (c["active"] or not active_only):
            return c
    return None


def find_user(brand, user_id):
    for u in users:
        if u["bid"] == brand["bid"] and str(u["userID"]) == str(user_id):
            return u
    return None


def referral_stats(user, campaign_id):
    counts = user["invites"].get(campaign_id, {})
    total = sum(counts.values())
    by_source = ", ".join("%s %d" % (s, n) for s, n in sorted(counts.items()))
    contacts = len(user["contacts"].get(campaign_id, {}))
    return ("<h4>My referral statistics</h4><p>Invites sent: %d%s</p><p>Contacts synced: %d</p>"
            % (total, " (" + html.escape(by_source) + ")" if by_source else "", contacts))


def user_details(brand, q):
    campaign_id = q.get("campaignID")
    if campaign_id and not campaign_of(brand, campaign_id):
        return {"Authentication": "failed", "userID": 0, "message": "Unknown campaign"}
    email, mobile, android_id = q.get("email", ""), q.get("mobile", ""), q.get("android_id", "")
    keys = [("email", email), ("mobile", mobile), ("android_id", android_id)]
    keys = [(k, v) for k, v in keys if v]
    if not keys:
        return {"Authentication": "failed", "userID": 0, "message": "Email, mobile or device id required"}
    user = next((u for u in users if u["bid"] == brand["bid"] and any(u[k] == v for k, v in keys)), None)
    if user is None:
        user = {"userID": len(users) + 1, "bid": brand["bid"], "email": "", "mobile": "", "fname": "",
                "android_id": "", "invites": {}, "contacts": {}}
        users.append(user)
    for field in ("email", "mobile", "fname", "android_id"):
        if q.get(field):
            user[field] = q[field]
    if "referral_code" not in user:
        prefix = "".join(ch for ch in (user["fname"] or "friend") if ch.isalnum())[:6].upper()
        user["referral_code"] = "%s%d" % (prefix, user["userID"])
    stats = {}
    for c in brand["campaigns"]:
        if c["active"]:
            cid = str(c["campaignID"])
            stats[cid] = {"referral_link": "%s%s/%s" % (brand["link_base"], cid, user["referral_code"]),
                          "unique_code": "%s-%s" % (user["referral_code"], cid),
                          "referral_stats": referral_stats(user, cid)}
    return {"Authentication": "success", "userID": user["userID"], "email": user["email"],
            "fname": user["fname"], "mobile": user["mobile"], "referral_code": user["referral_code"],
            "userStats2": stats}


def update_points(brand, q):
    user, campaign = find_user(brand, q.get("userID")), campaign_of(brand, q.get("campaignID"))
    source = q.get("source", "")
    if user is None or campaign is None or not source:
        return {"Authentication": "failed", "referral_stats": "", "message": ""}
    cid = str(campaign["campaignID"])
    counts = user["invites"].setdefault(cid, {})
    counts[source] = counts.get(source, 0) + 1
    return {"Authentication": "success", "referral_stats": referral_stats(user, cid),
            "message": "Thanks for inviting your friends (%s)!" % source}


def update_contacts(brand, q):
    user, campaign = find_user(brand, q.get("userID")), campaign_of(brand, q.get("campaignID"))
    try:
        contacts = json.loads(q.get("contacts", ""))["contacts"]
    except (ValueError, KeyError, TypeError):
        contacts = None
    if user is None or campaign is None or contacts is None:
        return {"Authentication": "failed"}
    cid = str(campaign["campaignID"])
    stored = user["contacts"].setdefault(cid, {})
    for contact in contacts:
        stored[contact.get("number") or contact.get("name")] = contact
    return {"Authentication": "success", "referral_stats": referral_stats(user, cid)}


def campaign_details(brand, q):
    campaign = campaign_of(brand, q.get("campaignid"), active_only=False)
    if campaign is None:
        return {"Authentication": "failed", "data": {}}
    data = {"inactive_text": campaign["inactive_text"]} if "inactive_text" in campaign else {}
    return {"Authentication": "success", "data": data}


def widget(brand, q):
    campaigns = [{k: c[k] for k in c if k not in ("active", "inactive_text")}
                 for c in brand["campaigns"] if c["active"]]
    return {"Authentication": "success", "default_campaign": brand["default_campaign"], "campaigns": campaigns}


ENDPOINTS = {"userDetails": user_details, "updatePoints": update_points,
             "update_contact_details": update_contacts, "campaignDetails": campaign_details, "widget": widget}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(parse_qs(urlparse(self.path).query))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode("utf-8")
        self.answer(parse_qs(body))

    def answer(self, params):
        path = urlparse(self.path).path
        if path.startswith("/images/"):
            return self.image(os.path.basename(path))
        endpoint = ENDPOINTS.get(path.rsplit("/", 1)[-1]) if path.startswith("/campaign/mobile_app/") else None
        if endpoint is None:
            return self.send_error(404)
        q = {k: v[0] for k, v in params.items()}
        brand = brand_of(q)
        with lock:
            reply = endpoint(brand, q) if brand else {"Authentication": "failed", "userID": 0, "data": {}}
        self.send(200, "application/json", json.dumps(reply).encode("utf-8"))

    def image(self, name):
        file = os.path.join(HERE, "images", name)
        if not os.path.isfile(file):
            return self.send_error(404)
        with open(file, "rb") as f:
            self.send(200, "image/png", f.read())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
