#!/bin/bash
# Build step (pom.xml, generate-test-resources): the server stand-in's TLS certificate.
# Makes target/stubserver/keystore.p12 (key and self-signed certificate for every host name in
# stubs/server/hosts, password "changeit") and target/stubserver/truststore.p12 (that certificate
# alone), which the test and run JVMs trust through -Djavax.net.ssl.trustStore. Kept while newer
# than the hosts file.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/stubserver
[ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt stubs/server/hosts ] && exit 0
keytool=$(command -v keytool || echo "$(dirname "$(readlink -f "$(command -v javac)")")/keytool")
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/stubserver.crt"
san=$(grep -v '^#' stubs/server/hosts | awk '{ for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')
"$keytool" -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stubserver" -ext "SAN=${san}ip:127.0.0.1" \
  -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
"$keytool" -exportcert -alias stubserver -keystore "$out/keystore.p12" -storetype PKCS12 \
  -storepass changeit -file "$out/stubserver.crt" >/dev/null 2>&1
"$keytool" -importcert -noprompt -alias stubserver -file "$out/stubserver.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
