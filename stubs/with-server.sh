#!/usr/bin/env bash
# Runs the given command with the referral server's stand-in (stubs/server.py) up on 127.0.0.1:443,
# and stops the stand-in afterwards. The code's own https host names reach it through the JVM
# settings in pom.xml's surefire argLine: a hosts file and a trust store holding a certificate made
# here for those names.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
dir="$root/.stub"
mkdir -p "$dir"
names="www.ref-r.com www.campaign-api.example www.share-campaigns.example www.backend.example"
: > "$dir/hosts"
san=""
for name in $names; do
    echo "127.0.0.1 $name" >> "$dir/hosts"
    san="$san${san:+,}DNS:$name"
done
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=referral-stub -addext "subjectAltName=$san" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.jks"
keytool -importcert -noprompt -storetype JKS -alias stub -file "$dir/cert.pem" \
    -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
python3 "$root/stubs/server.py" "$dir/cert.pem" "$dir/key.pem" 2> "$dir/server.log" &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then break; fi
    kill -0 $pid 2>/dev/null || { cat "$dir/server.log"; exit 1; }
    sleep 0.2
done
"$@"
