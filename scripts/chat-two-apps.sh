#!/usr/bin/env bash
# Two instances of the chat app, each a Robolectric test JVM in a network namespace of its own (c9a, c9b)
# joined by the veth pair c9va/c9vb (10.79.0.1/24, 10.79.0.2/24, fd79::1, fd79::2), so they reach
# nothing outside this machine. TwoAppsInviter (c9a) creates a network and invites from the network
# switcher's invite screen; TwoAppsJoiner (c9b) joins by pasting the link, posts a mention the first
# app is notified of by SyncService, then, as a fresh install, joins by a VIEW intent of a second link.
# They meet through files in a temp dir. Needs root, iproute2 and the chat module's test classes
# (`mvn -pl chat verify` or test-compile first). Prints "N passed, M failed"; exits non-zero on a failure.
# KEEP=1 keeps the temp dir with each side's log (and the apps' log lines in it).
set -uo pipefail
cd "$(dirname "$0")/.."
T=$(mktemp -d /tmp/chat-two-apps.XXXXXX)
pids=()
cleanup() {
  for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done
  wait 2>/dev/null
  ip netns del c9a 2>/dev/null; ip netns del c9b 2>/dev/null
  [ -n "${KEEP:-}" ] && echo "logs in $T" || rm -rf "$T"
}
trap cleanup EXIT

mvn -B -o -q -pl chat dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$T/cp.txt" >/dev/null \
  || { echo "chat-two-apps: no class path (build the chat module first)"; echo "0 passed, 1 failed"; exit 1; }
cp=chat/target/test-classes:chat/target/classes:$(tr ':' '\n' <"$T/cp.txt" | grep -v '\.aar$' | paste -sd:)
repo=${MAVEN_REPO:-$HOME/.m2/repository}

ip netns del c9a 2>/dev/null; ip netns del c9b 2>/dev/null
ip netns add c9a && ip netns add c9b &&
ip link add c9va netns c9a type veth peer name c9vb netns c9b &&
ip -n c9a addr add 10.79.0.1/24 dev c9va && ip -n c9b addr add 10.79.0.2/24 dev c9vb &&
ip -n c9a addr add fd79::1/64 dev c9va nodad && ip -n c9b addr add fd79::2/64 dev c9vb nodad &&
ip -n c9a link set lo up && ip -n c9b link set lo up &&
ip -n c9a link set c9va up && ip -n c9b link set c9vb up \
  || { echo "chat-two-apps: could not make the namespaces"; echo "0 passed, 1 failed"; exit 1; }

side() {  # namespace, test class
  ip netns exec "$1" timeout 900 java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false \
    -Dmaven.repo.local="$repo" -Dtwoapps.dir="$T" ${KEEP:+-Drobolectric.logging=stdout} org.junit.runner.JUnitCore "com.brarator.chat.$2" >"$T/$2.log" 2>&1
}
side c9a TwoAppsInviter & pids=($!)
side c9b TwoAppsJoiner & pids+=($!)
wait "${pids[@]}"
pids=()
passed=0; failed=0
for c in TwoAppsInviter TwoAppsJoiner; do
  # JUnitCore ends with "OK (N tests)" or "Tests run: N,  Failures: F"
  if ok=$(sed -n 's/^OK (\([0-9]*\) tests*)$/\1/p' "$T/$c.log") && [ -n "$ok" ]; then
    passed=$((passed + ok))
  else
    run=$(sed -n 's/^Tests run: \([0-9]*\), *Failures: \([0-9]*\).*/\1 \2/p' "$T/$c.log")
    set -- ${run:-1 1}; passed=$((passed + $1 - $2)); failed=$((failed + $2))
    echo "--- $c failed:"; sed -n '/^There w/,$p' "$T/$c.log" | grep -v '^\s*at ' | head -40
  fi
done
echo "$passed passed, $failed failed"
[ "$failed" -eq 0 ] || exit 1
