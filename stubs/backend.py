# Stand-in for the hosted backend of the agent, for local runs and tests.
# It keeps what it receives under --dir and prints one line per request.
import argparse
import json
import os
import threading
import uuid
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/v1/vms"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass  # trailers
                    return bytes(data)
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, status, body, summary=""):
        data = body.encode("utf-8") if isinstance(body, str) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if isinstance(body, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"{self.command} {self.path} {status} {summary}".rstrip(), flush=True)

    def not_found(self):
        if self.command != "GET":
            self.read_body()
        self.reply(404, "not found\n")

    do_GET = do_PUT = do_DELETE = do_PATCH = not_found

    def do_POST(self):
        try:
            body = self.read_body()
        except ValueError:
            self.close_connection = True
            return self.reply(400, "bad chunked body\n")
        parts = self.path.split("?")[0].rstrip("/").split("/")
        if self.path.split("?")[0].rstrip("/") == PREFIX:
            return self.create_vm(body)
        if len(parts) == 6 and "/".join(parts[:4]) == PREFIX:
            vm_id, what = parts[4], parts[5]
            if what in ("events", "artifacts"):
                if vm_id not in self.server.vms:
                    return self.reply(400, "unknown vmId\n")
                vm_dir = os.path.join(self.server.dir, vm_id)
                return self.events(vm_dir, body) if what == "events" else self.artifact(vm_dir, body)
        self.reply(404, "not found\n")

    def create_vm(self, body):
        try:
            request = json.loads(body.decode("utf-8"))
        except ValueError:
            return self.reply(400, "bad JSON\n")
        if not isinstance(request, dict) or not request.get("mailbox"):
            return self.reply(400, "missing mailbox\n")
        vm_id = str(uuid.uuid4())
        os.makedirs(os.path.join(self.server.dir, vm_id))
        with open(os.path.join(self.server.dir, vm_id, "vm.json"), "w", encoding="utf-8") as f:
            json.dump(request, f)
        self.server.vms.add(vm_id)
        self.reply(200, {"vmId": vm_id, "config": self.server.config}, f"vmId={vm_id}")

    def events(self, vm_dir, body):
        try:
            events = json.loads(body.decode("utf-8"))
        except ValueError:
            return self.reply(400, "bad JSON\n")
        if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
            return self.reply(400, "not an array of events\n")
        cookies = []
        with self.server.lock:
            with open(os.path.join(vm_dir, "events.jsonl"), "a", encoding="utf-8") as f:
                for event in events:
                    f.write(json.dumps(event) + "\n")
                    payload = event.get("eventPayload")
                    if event.get("eventType") != "VM_JAR_LOADED" or not isinstance(payload, dict):
                        continue
                    cd_hash = payload.get("centralDirectoryHash")
                    if "requestCookie" not in payload:
                        self.server.known_hashes.add(cd_hash)
                    elif cd_hash not in self.server.known_hashes:
                        cookies.append(payload["requestCookie"])
        types = Counter(e.get("eventType") for e in events)
        summary = ", ".join(f"{t} x{n}" for t, n in types.items())
        self.reply(200, cookies, f"{len(events)} events ({summary}), {len(cookies)} cookies requested")

    def artifact(self, vm_dir, body):
        first, _, data = body.partition(b"\n")
        try:
            chunk = json.loads(first.decode("utf-8"))
            ids = chunk["artifactIds"]
            if not isinstance(ids, list) or not ids:
                raise ValueError
        except (ValueError, TypeError, KeyError):
            return self.reply(400, "bad chunk header\n")
        name = "artifact-" + "-".join(str(i) for i in ids) + ".data"
        with self.server.lock:
            with open(os.path.join(vm_dir, name), "ab") as f:
                f.write(data)
        self.reply(200, [], f"{chunk.get('artifactType')} {name} +{len(data)} bytes")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the agent's hosted backend.")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--dir", default="./crs-data")
    parser.add_argument("--config", action="append", default=[], help="config line returned at authentication")
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.dir, server.config = args.dir, args.config
    server.vms, server.known_hashes, server.lock = set(), set(), threading.Lock()
    print(f"stub backend listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
