#!/usr/bin/env bash
# Starts the app as a user would: the stand-in server (stubs/FeedServer.java), then the app under
# Robolectric from SplashActivity's launcher intent to MainActivity (src/test/java/com/lorrolor/StartApp.java).
# Usage: bash start.sh [TAB [POSITION [MENU_ITEM_ID [OWNER]]]]   e.g. bash start.sh 1 0   or   bash start.sh 1 "" action_search
# OWNER (optional) starts the app as built for another owner name, whose settings are stubs/data/settings-OWNER.xml
# (e.g. demoartist-members: a survey row, login, web and Twitter tabs, ad units).
# Prints the texts on screen after each step and saves screenshots as target/screen-*.png.
# POSITION may also be a button's id name (e.g. playPauseButtonRadio); TABS=radio,spreaker,... in the
# environment makes the owner's settings name those first tabs. bash start.sh auto [POSITION]: Android Auto
# connects as the car (src/test/java/com/lorrolor/auto/AutoStart.java), browses and plays.
cd "$(dirname "$0")"
if [ "${1:-}" = auto ]; then
    exec mvn -B -q test -Dtest=AutoStart -Dsurefire.failIfNoSpecifiedTests=false -Dclick="${2:-}"
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtab="${1:-}" -Dclick="${2:-}" -Dmenu="${3:-}" -Dtabs="${TABS:-}" -Downer="${4:-}"
