#!/usr/bin/env bash
# Starts a local PostgreSQL for Ketura on 127.0.0.1 and creates its role and database.
# Needs Debian's `postgresql` package (apt-get install -y postgresql). Running it again is fine:
# a server already answering on the port is used as it is, a missing one is (initialised and)
# started, the role and database are made only when missing.
#
# As root the server runs as the `postgres` user; as a normal user it runs as that user.
# Settings (environment): KETURA_PGPORT (5432), KETURA_PGDATA (the cluster folder),
# KETURA_DB_NAME, KETURA_DB_USER, KETURA_DB_PASSWORD (all three `ketura`).
set -euo pipefail

PORT="${KETURA_PGPORT:-5432}"
DB_NAME="${KETURA_DB_NAME:-ketura}"
DB_USER="${KETURA_DB_USER:-ketura}"
DB_PASSWORD="${KETURA_DB_PASSWORD:-ketura}"

BIN_DIR="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -z "$BIN_DIR" ] || [ ! -x "$BIN_DIR/initdb" ]; then
  echo "start-postgres.sh: PostgreSQL is not installed (apt-get install -y postgresql)" >&2
  exit 1
fi

if [ "$(id -u)" = "0" ]; then
  SUPERUSER=postgres
  DATA_DIR="${KETURA_PGDATA:-/var/lib/postgresql/ketura-data}"
  SOCKET_DIR=/var/run/postgresql
  as_superuser() { runuser -u postgres -- "$@"; }
else
  SUPERUSER="$(id -un)"
  DATA_DIR="${KETURA_PGDATA:-$HOME/.local/share/ketura-postgres}"
  SOCKET_DIR="$DATA_DIR/socket"
  as_superuser() { "$@"; }
fi

is_ready() { "$BIN_DIR/pg_isready" -q -h 127.0.0.1 -p "$PORT"; }

if is_ready; then
  echo "start-postgres.sh: a server already answers on 127.0.0.1:$PORT"
else
  if [ ! -f "$DATA_DIR/PG_VERSION" ]; then
    mkdir -p "$DATA_DIR"
    [ "$SUPERUSER" = postgres ] && chown postgres:postgres "$DATA_DIR"
    chmod 700 "$DATA_DIR"
    as_superuser "$BIN_DIR/initdb" -D "$DATA_DIR" -U "$SUPERUSER" -E UTF8 --locale=C.UTF-8 \
      --auth-local=peer --auth-host=scram-sha-256 >/dev/null
  fi
  mkdir -p "$SOCKET_DIR"
  [ "$SUPERUSER" = postgres ] && chown postgres:postgres "$SOCKET_DIR"
  as_superuser "$BIN_DIR/pg_ctl" -D "$DATA_DIR" -l "$DATA_DIR/server.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -c port=$PORT -c unix_socket_directories=$SOCKET_DIR" start >/dev/null
  echo "start-postgres.sh: started PostgreSQL ($DATA_DIR) on 127.0.0.1:$PORT"
fi

psql_super() { as_superuser psql -X -q -v ON_ERROR_STOP=1 -h "$SOCKET_DIR" -p "$PORT" -U "$SUPERUSER" -d postgres "$@"; }

if [ "$(psql_super -tAc "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != "1" ]; then
  psql_super -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_super -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != "1" ]; then
  psql_super -c "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\" ENCODING 'UTF8'"
fi
echo "start-postgres.sh: database $DB_NAME (user $DB_USER) ready on 127.0.0.1:$PORT"
