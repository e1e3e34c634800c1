#!/usr/bin/env bash
# Called by Maven in generate-sources (see pom.xml): copies src/main/java to
# target/generated-sources/app, less the first-commit files named in
# scripts/not-yet-compiled.txt (one path per line, relative to src/main/java;
# '#' starts a comment). The README says why each one is still out.
set -euo pipefail

basedir=$(cd "${1:-$(dirname "$0")/..}" && pwd)
out=$basedir/target/generated-sources/app
list=$basedir/scripts/not-yet-compiled.txt

rm -rf "$out"
mkdir -p "$out"
excludes=()
if [ -f "$list" ]; then
  while IFS= read -r line; do
    line=${line%%#*}
    line=$(echo "$line" | xargs)
    [ -z "$line" ] || excludes+=(--exclude="./$line")
  done < "$list"
fi
tar -C "$basedir/src/main/java" -cf - --anchored "${excludes[@]}" . | tar -C "$out" -xf -
