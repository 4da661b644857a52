#!/bin/bash
# Starts the stand-ins in the background: the Nest API (stubs/nest-api, port 9100, after installing
# its npm packages) and OpenWeatherMap (stubs/openweathermap, port 9200); waits until both answer.
# stubs/stop.sh ends them. The billing stand-in (stubs/billing) runs inside the tests' host.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -d nest-api/node_modules ]; then
    (cd nest-api && npm ci --no-audit --no-fund --loglevel=error)
fi
node nest-api/server.js > nest-api.log 2>&1 &
echo $! > .pids
node openweathermap/server.js > openweathermap.log 2>&1 &
echo $! >> .pids
for url in http://localhost:9100/login/oauth2 http://localhost:9200/data/2.5/weather; do
    for _ in $(seq 100); do
        if curl -s -o /dev/null "$url"; then
            continue 2
        fi
        sleep 0.1
    done
    echo "A stand-in did not start: see stubs/*.log" >&2
    exit 1
done
