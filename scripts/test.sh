#!/usr/bin/env bash
# Builds the SDK and runs its tests under Robolectric, from a clean clone.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
mvn -B clean test "$@"
