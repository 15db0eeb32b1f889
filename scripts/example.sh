#!/usr/bin/env bash
# Runs the example host app (example/) under Robolectric against the config server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false "$@"
