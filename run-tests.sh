#!/usr/bin/env bash
# Installs what is missing, starts the Supabase stand-in (stubs/supabase) and runs all tests.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt  >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v mvn   >/dev/null || need+=(maven)
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
bash stubs/supabase/start.sh
trap 'bash stubs/supabase/start.sh stop' EXIT
mvn -B test "$@"
