#!/bin/bash
# Starts the PostgreSQL 15 cluster (Debian's 15/main on localhost:5432) and makes sure the role,
# the database and the schema of cylavan exist. Safe to run again; runs as root.
set -e
cd "$(dirname "$0")/.."

if ! command -v pg_ctlcluster > /dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql > /dev/null
fi

if [ "$(pg_lsclusters -h 15 main | awk '{print $4}')" != "online" ]; then
	pg_ctlcluster 15 main start
fi

admin() {
	runuser -u postgres -- psql -q -tA -c "$1"
}

if [ -z "$(admin "select 1 from pg_roles where rolname = 'cylavan'")" ]; then
	admin "create role cylavan login password 'cylavan'"
fi
if [ -z "$(admin "select 1 from pg_database where datname = 'cylavan'")" ]; then
	admin "create database cylavan owner cylavan"
fi

export PGPASSWORD=cylavan
if [ -z "$(psql -h localhost -U cylavan -d cylavan -tA -c "select to_regclass('schema_version')")" ]; then
	psql -h localhost -U cylavan -d cylavan -q -v ON_ERROR_STOP=1 -1 -f src/main/resources/cylavan/db/schema.sql
	echo "cylavan schema loaded."
fi
echo "Database cylavan is up on localhost:5432."
