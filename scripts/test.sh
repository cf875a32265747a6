#!/usr/bin/env bash
# Builds both parts and their stand-ins and runs every test. The connector's tests print on
# Debian's ippeveprinter, which needs the system D-Bus and avahi-daemon: they are started here
# when not running, and only what this script started is ended.
set -euo pipefail
cd "$(dirname "$0")/.."
started=()
trap '[ ${#started[@]} -eq 0 ] || kill "${started[@]}" 2>/dev/null || true' EXIT
if ! { [ -f /run/dbus/pid ] && kill -0 "$(cat /run/dbus/pid)" 2>/dev/null; }; then
  mkdir -p /run/dbus
  rm -f /run/dbus/pid /run/dbus/system_bus_socket
  started+=("$(dbus-daemon --system --fork --print-pid)")
fi
if ! avahi-daemon --check 2>/dev/null; then
  avahi-daemon -D --no-drop-root
  sleep 1
  started+=("$(cat /run/avahi-daemon/pid)")
fi
mvn -B verify "$@"
