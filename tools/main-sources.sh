#!/usr/bin/env bash
# The main sources that kotlinc compiles: src/main/java less the files named in left-out.txt (one path a line,
# relative to the project's root; '#' starts a comment), copied into target/main-sources.
set -euo pipefail
BASE="$(cd "$(dirname "$0")/.." && pwd)"
OUT="$BASE/target/main-sources"
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$BASE"
find src/main/java -name '*.kt' | sort \
  | grep -vxFf <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' left-out.txt | grep .) \
  | sed 's#^src/main/java/##' | (cd src/main/java && xargs -r cp --parents -t "$OUT")
echo "main-sources.sh: $(find "$OUT" -name '*.kt' | wc -l) files (left out: $(sed -e 's/#.*//' left-out.txt | grep -c .))"
