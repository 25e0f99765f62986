#!/usr/bin/env bash
# Starts the platform stand-in (stubs/server) on 127.0.0.1:PORT, then the app under Robolectric from its
# launcher, LoginActivity, which saves each screen it reaches as target/app-*.png.
# Usage: scripts/start.sh [PORT] [ACCOUNT PASSWORD]    e.g. scripts/start.sh 18080 admin admin
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-18080}
mkdir -p target/server-classes
javac -d target/server-classes $(find stubs/server/src -name '*.java')
java -cp target/server-classes platformstub.PlatformServer "$port" --data stubs/server/data &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dapp.server="127.0.0.1:$port" \
  ${2:+-Dapp.account="$2"} ${3:+-Dapp.password="$3"}
