#!/bin/bash
# Ends the stand-ins that stubs/start.sh started.
cd "$(dirname "$0")"
if [ -f .pids ]; then
    kill $(cat .pids) 2>/dev/null || true
    rm -f .pids
fi
