#!/usr/bin/env bash
# The start: runs the backend stand-in on this machine, then the app under Robolectric (its host
# here) pointed at it, and stops the backend at the end.
# Usage: bash start.sh [LAT,LNG]   (a location fix for the LocationManager, e.g. 35.16,33.36)
set -e
cd "$(dirname "$0")"
port=${BACKEND_PORT:-8089}
java stubs/backend/Backend.java "$port" &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dpharmacyguidecy.backend="http://127.0.0.1:$port" -Dlocation="${1:-}"
