#!/usr/bin/env bash
# Starts the app as a user would: the stand-in server (stubs/FeedServer.java), then the app under
# Robolectric from SplashActivity's launcher intent to MainActivity (src/test/java/com/lorrolor/StartApp.java).
# Usage: bash start.sh [TAB [POSITION [MENU_ITEM_ID [OWNER]]]]   e.g. bash start.sh 1 0   or   bash start.sh "" "" action_search
# OWNER (optional) starts the app as built for another owner name, whose settings are stubs/data/settings-OWNER.xml
# (e.g. demoartist-members: login and Twitter tabs, ad units).
# Prints the texts on screen after each step and saves screenshots as target/screen-*.png.
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtab="${1:-}" -Dclick="${2:-}" -Dmenu="${3:-}" -Downer="${4:-}"
