#!/usr/bin/env bash
# Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
# start.sh: installs PostgreSQL when missing, runs a fresh cluster (as the postgres user), loads
# supabase/schema.sql and stubs/supabase/seed.sql, builds and starts the stand-in server on 127.0.0.1:54321.
#   stubs/supabase/start.sh        start (a running stand-in is stopped first; the database starts fresh)
#   stubs/supabase/start.sh stop   stop the server and PostgreSQL
# Settings: SUPABASE_STUB_PORT (54321), SUPABASE_STUB_PG_PORT (54329), SUPABASE_STUB_STATE (/tmp/snapdragonlab-supabase).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
PORT="${SUPABASE_STUB_PORT:-54321}"
PG_PORT="${SUPABASE_STUB_PG_PORT:-54329}"
STATE="${SUPABASE_STUB_STATE:-/tmp/snapdragonlab-supabase}"
PGDATA="$STATE/pgdata"
DB=snapdragonlab

as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

pg_bin() {
    ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}

stop_all() {
    if [ -f "$STATE/server.pid" ]; then
        local pid; pid="$(cat "$STATE/server.pid")"
        if kill -0 "$pid" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$STATE/server.pid"
    fi
    if [ -f "$PGDATA/postmaster.pid" ] && [ -n "$(pg_bin)" ]; then
        as_postgres "$(pg_bin)/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 || true
    fi
}

if [ "${1:-start}" = "stop" ]; then
    stop_all
    echo "Supabase stand-in stopped."
    exit 0
fi

# PostgreSQL from Debian's packages, when missing.
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    echo "Installing PostgreSQL..."
    apt-get update -qq >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN="$(pg_bin)"

stop_all
mkdir -p "$STATE"
rm -rf "$PGDATA" "$STATE/data"
mkdir -p "$PGDATA" "$STATE/run" "$STATE/data/storage"
if [ "$(id -u)" = 0 ]; then chown -R postgres:postgres "$PGDATA" "$STATE/run"; fi

# A fresh cluster on loopback and a unix socket in $STATE/run.
as_postgres "$BIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 >"$STATE/initdb.log" 2>&1
as_postgres "$BIN/pg_ctl" -D "$PGDATA" -l "$STATE/run/postgres.log" -w \
    -o "-p $PG_PORT -k $STATE/run -c listen_addresses=127.0.0.1" start >/dev/null
PSQL=("$BIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$STATE/run" -p "$PG_PORT" -U postgres)
as_postgres "${PSQL[@]}" -d postgres -c "create database $DB" >/dev/null
as_postgres "${PSQL[@]}" -d "$DB" <"$REPO/supabase/schema.sql" >/dev/null
as_postgres "${PSQL[@]}" -d "$DB" <"$HERE/seed.sql" >/dev/null

# The seeded attachment's file.
mkdir -p "$STATE/data/storage/case-files/00000000-0000-4000-c000-000000000001"
printf 'Scan notes for case PT-001\n' >"$STATE/data/storage/case-files/00000000-0000-4000-c000-000000000001/scan-notes.txt"

# Build the server when its sources changed since the last build.
if [ ! -f "$HERE/target/.built" ] || [ -n "$(find "$HERE/src" "$HERE/pom.xml" -newer "$HERE/target/.built" 2>/dev/null)" ]; then
    (cd "$HERE" && mvn -B -q package >"$STATE/build.log" 2>&1) || { echo "Build failed, see $STATE/build.log"; tail -n 20 "$STATE/build.log"; exit 1; }
    touch "$HERE/target/.built"
fi

if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "Port $PORT is already in use by another program."; exit 1
fi
nohup java -cp "$HERE/target/classes:$(cat "$HERE/target/classpath.txt")" supabasestub.MainKt \
    --port "$PORT" --db "jdbc:postgresql://127.0.0.1:$PG_PORT/$DB?user=postgres" --data "$STATE/data" \
    >"$STATE/server.log" 2>&1 &
echo $! >"$STATE/server.pid"

for _ in $(seq 1 120); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "Supabase stand-in on http://127.0.0.1:$PORT (PostgreSQL on 127.0.0.1:$PG_PORT, state in $STATE)."
        exit 0
    fi
    if ! kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null; then break; fi
    sleep 0.5
done
echo "The stand-in did not start; see $STATE/server.log"
tail -n 20 "$STATE/server.log"
exit 1
