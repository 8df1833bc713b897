#!/bin/sh
# Stand-in TLS material (replaces the real hosts' certificates): a server key and a self-signed
# certificate for the stand-in hosts, and a trust store holding that certificate, made with keytool
# at build time (Maven phase generate-test-resources). usage: make-cert.sh <outdir>
set -eu
OUT=$1
[ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && exit 0
mkdir -p "$OUT"
rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.example \
  -ext SAN=dns:api.example,dns:api-dev.example,dns:api-test.example,dns:clients3.google.com,dns:smtp.example,dns:localhost \
  -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit
keytool -exportcert -noprompt -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt"
keytool -importcert -noprompt -alias server -file "$OUT/server.crt" \
  -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass changeit
