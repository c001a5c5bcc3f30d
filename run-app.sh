#!/usr/bin/env bash
# Starts the Supabase stand-in (unless one answers already), then runs MainActivity under Robolectric
# against it and prints the texts on the screen (src/test/kotlin/.../AppLauncher.kt).
set -euo pipefail
cd "$(dirname "$0")"
started=0
if ! (exec 3<>/dev/tcp/127.0.0.1/54321) 2>/dev/null; then
  bash stubs/supabase/start.sh; started=1
fi
[ $started = 1 ] && trap 'bash stubs/supabase/start.sh stop' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[' || true
