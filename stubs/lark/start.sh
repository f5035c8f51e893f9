#!/usr/bin/env bash
# Starts the Lark webhook stand-in (LarkStub.java) in the background on 127.0.0.1:443 and returns
# once it listens. Prepares in target/lark/:
#   keystore.p12  self-signed certificate for open.larksuite.com and open.feishu.cn (password changeit),
#                 used by the stub and as the client's trust store
#   cert.pem      the same certificate, for curl --cacert
#   hosts         maps both names to 127.0.0.1, for -Djdk.net.hosts.file
#   received.log  one JSON line per request received;  pid, stub.out  the process id and its output
# Does nothing if a stub started from this folder is still running. "start.sh stop" stops it.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
dir=$root/target/lark
port=443
mkdir -p "$dir"
running() { [[ -f "$dir/pid" ]] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; }
if [[ ${1:-} == stop ]]; then
  if running; then pid=$(cat "$dir/pid"); kill "$pid"; while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done; fi
  rm -f "$dir/pid"; exit 0
fi
if running; then echo "LarkStub already running (pid $(cat "$dir/pid"))"; exit 0; fi
if [[ ! -f "$dir/keystore.p12" ]]; then
  keytool -genkeypair -alias lark -keyalg RSA -keysize 2048 -validity 3650 -dname CN=open.larksuite.com \
    -ext SAN=dns:open.larksuite.com,dns:open.feishu.cn -storetype PKCS12 -keystore "$dir/keystore.p12" \
    -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias lark -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/cert.pem" 2>/dev/null
fi
printf '127.0.0.1 localhost open.larksuite.com open.feishu.cn\n' > "$dir/hosts"
touch "$dir/received.log"; rm -f "$dir/status"
nohup java "$root/stubs/lark/LarkStub.java" "$port" "$dir/keystore.p12" changeit "$dir/received.log" \
  > "$dir/stub.out" 2>&1 < /dev/null &
echo $! > "$dir/pid"
for _ in $(seq 100); do
  grep -q listening "$dir/stub.out" && { echo "LarkStub started (pid $(cat "$dir/pid"), port $port)"; exit 0; }
  running || break
  sleep 0.2
done
echo "LarkStub failed to start:" >&2; cat "$dir/stub.out" >&2
ss -ltnp "sport = :$port" >&2 || true   # shows who holds the port, e.g. a stub whose pid file was cleaned away
exit 1
