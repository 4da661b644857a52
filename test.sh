#!/bin/bash
# Installs what the build needs (Debian's aapt and framework resources, the stand-ins' npm
# packages), starts the stand-ins from stubs/, builds the app and runs every test under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"

sudo=""
if [ "$(id -u)" != 0 ]; then
    sudo=sudo
fi
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v curl >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    $sudo apt-get update -q
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q aapt android-framework-res unzip curl
fi

stubs/stop.sh
stubs/start.sh
trap stubs/stop.sh EXIT
mvn -B test "$@"
