#!/usr/bin/env bash
# Compiles the whole of src/main/java (+ stubs/) and prints what is still missing.
# Usage: tools/compile-all.sh [BUILD_DIR] [PATH_FILTER]   (e.g. /tmp/b-editor quartz/editor)
set -uo pipefail
cd "$(dirname "$0")/.."
dir=${1:-target-all}; filter=${2:-}
mvn -B -o -Pall compile -Dbuild.dir="$(realpath -m "$dir")" > "$dir.log" 2>&1; rc=$?
grep -E '^\[ERROR\]|^e: |error:' "$dir.log" | grep -v 'Failed to execute\|^\[ERROR\] *$\|Re-run Maven\|full stack\|For more information\|Help 1' \
  | sed "s|file://$PWD/||; s|$PWD/||" | grep -F -- "$filter" | sort -u > "$dir.errors"
echo "exit $rc; $(wc -l < "$dir.errors") error lines (all in $dir.errors, full log $dir.log)"
exit $rc
