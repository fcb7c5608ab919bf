#!/usr/bin/env bash
# Starts or stops the Keycloak that the tests and the example use: keycloak.sh start|stop
# It listens on http://127.0.0.1:8180 and imports the realm "ttp" from ttp-realm.json.
set -euo pipefail
cd "$(dirname "$0")/.."
version=26.7.4
home=target/keycloak/keycloak-$version
pidfile=target/keycloak.pid

case "${1:-}" in
start)
	if [ ! -x "$home/bin/kc.sh" ]; then
		mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
			-Dartifact=org.keycloak:keycloak-quarkus-dist:$version:zip -DoutputDirectory=target/keycloak
	fi
	mkdir -p "$home/data/import"
	cp keycloak/ttp-realm.json "$home/data/import/"
	# Keycloak 26 needs a JDK 21 or newer: take the newest Temurin, on x86 or Arm.
	jdk=$(ls -d /usr/lib/jvm/temurin-*-jdk-* 2>/dev/null | sort -V | tail -n 1)
	[ -n "$jdk" ] || { echo "no Temurin JDK under /usr/lib/jvm" >&2; exit 1; }
	JAVA_HOME=$jdk setsid nohup "$home/bin/kc.sh" start-dev --import-realm \
		--http-host=127.0.0.1 --http-port=8180 > target/keycloak.log 2>&1 &
	echo $! > "$pidfile"
	for _ in $(seq 1 180); do
		if curl -sf http://127.0.0.1:8180/realms/ttp > /dev/null; then
			echo "Keycloak is up on http://127.0.0.1:8180"
			exit 0
		fi
		sleep 1
	done
	echo "Keycloak did not start; see target/keycloak.log" >&2
	tail -n 40 target/keycloak.log >&2
	exit 1
	;;
stop)
	if [ -f "$pidfile" ]; then
		kill -- -"$(cat "$pidfile")" 2>/dev/null || true
		rm -f "$pidfile"
	fi
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
