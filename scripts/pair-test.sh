#!/usr/bin/env bash
# Pairs a device with alice from the shell jar's start, in two network namespaces joined by a veth
# pair (IPv4 plus IPv6, so the two nodes meet over two paths at once), ROUNDS times with fresh
# nodes: alice `createnetwork lab` and posts, `x.device.pair`; the device `joinlink`s, alice
# `x.device.confirm`s; then the device must list the network, see alice's earlier post and post as
# alice's person, and alice must see that post under her name. Prints "N passed, M failed" and
# exits non-zero on a failure, after printing both nodes' log lines for the failed round. Needs root, iproute2 and the jar (mvn -pl core package).
#   scripts/pair-test.sh [ROUNDS]      (namespaces p7a/p7b, veth p7va/p7vb; removed at the end)
set -u
cd "$(dirname "$0")/.."
jar=$PWD/core/target/core-1.0-SNAPSHOT.jar
rounds=${1:-3}
work=$(mktemp -d)
pass=0; fail=0
stop() {
  for n in alice dev; do
    [ -f "$work/$n.pid" ] && kill "$(cat "$work/$n.pid")" 2>/dev/null
    [ -f "$work/$n.hold" ] && kill "$(cat "$work/$n.hold")" 2>/dev/null
    rm -f "$work/$n.pid" "$work/$n.hold"
  done
  sleep 1
}
cleanup() { stop; ip netns del p7a 2>/dev/null; ip netns del p7b 2>/dev/null; rm -rf "$work"; }
trap cleanup EXIT
A=p7a B=p7b VA=p7va VB=p7vb NET=74 bash scripts/two-nodes.sh || exit 1

# start NS NAME: a node reading commands from $work/NAME.in, writing to $work/NAME.out
start() {
  rm -rf "$work/$2" "$work/$2.out"; rm -f "$work/$2.in"; mkfifo "$work/$2.in"
  ip netns exec "$1" timeout 300 java -jar "$jar" "$work/$2" "$2" <"$work/$2.in" >"$work/$2.out" 2>&1 &
  echo $! >"$work/$2.pid"
  sleep infinity >"$work/$2.in" &
  echo $! >"$work/$2.hold"
}
say() { echo "$2" >"$work/$1.in"; }
# wait_for NAME SECONDS PATTERN [COMMAND]: repeat COMMAND until NAME's output matches PATTERN
wait_for() {
  local i
  for ((i = 0; i < $2 * 2; i++)); do
    [ -n "${4:-}" ] && say "$1" "$4"
    sleep 0.5
    grep -q -- "$3" "$work/$1.out" && return 0
  done
  return 1
}
check() { if "${@:2}"; then echo "ok   $1"; pass=$((pass + 1)); else echo "FAIL $1"; fail=$((fail + 1)); fi; }

for ((r = 1; r <= rounds; r++)); do
  failed=$fail
  start p7a alice; start p7b dev
  sleep 4
  say alice "createnetwork lab"; wait_for alice 20 "^Created lab" || wait_for alice 5 "Created lab"
  say alice "send earlier word $r"; wait_for alice 10 "^sent"
  say alice "x.device.pair"; wait_for alice 10 "OK https://"
  link=$(grep -o 'https://[^ ]*' "$work/alice.out" | tail -1)
  say dev "joinlink $link"
  wait_for alice 60 '"device":"' "x.device.pending"
  dev=$(grep -o '"device":"[^"]*"' "$work/alice.out" | tail -1 | cut -d'"' -f4 | sed 's/\\u002B/+/g; s/\\u002F/\//g')
  say alice "x.device.confirm $dev yes"
  check "round $r: the device is paired" wait_for dev 60 "paired as a device of" "log 100"
  check "round $r: the device has the network" wait_for dev 30 "\] lab " "networks"
  say dev "use 0"; say dev "join 0"
  check "round $r: the device sees alice's earlier post" wait_for dev 30 "earlier word $r" "messages 10"
  say dev "send from the phone $r"
  check "round $r: alice sees the device's post under her name" \
    wait_for alice 30 "alice.*from the phone $r" "messages 10"
  # a failed round prints both nodes' log lines while they still run (their logs are gone after quit)
  [ $fail -gt $failed ] && { say dev "log 300"; say alice "log 300"; sleep 2
    for n in dev alice; do
      grep -h "Net\]\|Sync\]\|Tree\]\|Devices\]\|DAG\]\|Step\]" "$work/$n.out" | grep -v "Receiving" | awk '!seen[$0]++' | sed "s/^/$n /" | tail -n 40
    done; }
  say alice quit; say dev quit; sleep 2
  stop
done
echo "$pass passed, $fail failed"
[ $fail -eq 0 ]
