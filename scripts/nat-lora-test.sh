#!/usr/bin/env bash
# Runs the node from its jar (core/target, built by mvn package) in network namespaces of its own
# and checks what needs several namespaces, a NAT, a STUN server or a serial link:
#   NAT:  s7inv (10.72.0.2) sits behind s7nat, which masquerades it as 11.72.0.254 towards s7pub,
#         where Debian's coturn answers STUN on 11.72.0.1 and .2 (the nodes get them by --stun)
#         and the joiner runs on 11.72.0.10. 11.72.0.0/24 passes Stun.isPublicRoutableV4 and
#         SweepTargets.refusal, so the inviter learns its outside address, the joiner is offered a
#         sweep towards it and confirms it, and once the inviter accepts the joiner's reply code its
#         own sweep opens the NAT: the joiner is in. A manual sweep towards a private address is
#         refused.
#   LoRa: s7la and s7lb (10.72.1.1 / .2) join over a veth pair, the pair is cut, and a message
#         crosses the socat pty pair that stands in for two radios (--lora).
# The addresses exist only inside these namespaces. Needs root, iproute2, nftables, coturn and
# socat (.ci/run installs them). Removes what it made; prints "N passed, M failed".
set -u
cd "$(dirname "$0")/.."
JAR=$PWD/core/target/core-1.0-SNAPSHOT.jar
T=$(mktemp -d /tmp/s7test.XXXXXX)
NS=(s7pub s7nat s7inv s7la s7lb)
pids=()
passed=0
failed=0

cleanup() {
  for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done
  for p in "${pids[@]}"; do wait "$p" 2>/dev/null; done
  for n in "${NS[@]}"; do ip netns del "$n" 2>/dev/null; done
  rm -rf "$T"
}
trap cleanup EXIT

check() { # check NAME COMMAND...: counts the command's outcome
  if "${@:2}"; then passed=$((passed + 1)); echo "ok   $1"; else failed=$((failed + 1)); echo "FAIL $1"; fi
}

netns() { # netns NAME...: fresh namespaces with loopback up
  for n in "$@"; do ip netns del "$n" 2>/dev/null; ip netns add "$n"; ip -n "$n" link set lo up; done
}

veth() { # veth NS1 IF1 ADDR1 NS2 IF2 ADDR2
  ip link add "$2" netns "$1" type veth peer name "$5" netns "$4"
  ip -n "$1" addr add "$3" dev "$2"; ip -n "$4" addr add "$6" dev "$5"
  ip -n "$1" link set "$2" up; ip -n "$4" link set "$5" up
}

start() { # start NAME NETNS ARGS...: a node shell reading commands from the FIFO fd_NAME
  local name=$1 ns=$2 fd
  shift 2
  mkfifo "$T/$name.in"
  ip netns exec "$ns" java -jar "$JAR" "$T/$name" "$name" "$@" <"$T/$name.in" >"$T/$name.out" 2>&1 &
  pids+=($!)
  exec {fd}>"$T/$name.in"
  eval "fd_$name=$fd"
}

ask() { # ask NAME COMMAND: prints the command's one-line reply (OK/ERR/STATE/ECHO)
  local out=$T/$1.out fd=fd_$1 before line
  before=$(grep -c '' "$out")
  echo "$2" >&"${!fd}"
  for _ in $(seq 100); do
    line=$(tail -n +$((before + 1)) "$out" | grep -m1 -E '^(OK|ERR|STATE|ECHO)')
    [ -n "$line" ] && { echo "$line"; return 0; }
    sleep 0.2
  done
  return 1
}

until_reply() { # until_reply SECONDS NAME COMMAND REGEX: asks until the reply matches
  local end=$((SECONDS + $1))
  while ((SECONDS < end)); do
    ask "$2" "$3" | grep -qE "$4" && return 0
    sleep 1
  done
  return 1
}

until_logged() { # until_logged SECONDS NAME REGEX: waits for a line in the node's log
  local end=$((SECONDS + $1)) fd=fd_$2
  while ((SECONDS < end)); do
    echo "log 500" >&"${!fd}"
    ask "$2" "echo log" >/dev/null
    grep -qE "^  .*$3" "$T/$2.out" && return 0
    sleep 1
  done
  return 1
}

show() { # show NAME COMMAND: prints the lines a human command printed
  local out=$T/$1.out fd=fd_$1 before
  before=$(grep -c '' "$out")
  echo "$2" >&"${!fd}"
  ask "$1" "echo shown" >/dev/null
  tail -n +$((before + 1)) "$out" | sed '/^ECHO shown/,$d'
}

until_shown() { # until_shown SECONDS NAME COMMAND STRING: runs the command until it prints STRING
  local end=$((SECONDS + $1))
  while ((SECONDS < end)); do
    show "$2" "$3" | grep -qF -- "$4" && return 0
    sleep 1
  done
  return 1
}

channel_of() { # channel_of NAME: the first channel id in the node's state
  ask "$1" state | grep -o '"channels":\[{"id":"[^"]*"' | head -1 | cut -d'"' -f6 |
    sed 's/\\u002B/+/g; s/\\u002F/\//g; s/\\u003D/=/g'
}

[ -f "$JAR" ] || { echo "no $JAR: run mvn package first"; echo "0 passed, 1 failed"; exit 1; }

# ---- the inviter behind a NAT asks coturn for its address; the joiner gets in by the sweep ----
netns s7pub s7nat s7inv
veth s7nat s7v0 11.72.0.254/24 s7pub s7v1 11.72.0.10/24
ip -n s7pub addr add 11.72.0.1/24 dev s7v1
ip -n s7pub addr add 11.72.0.2/24 dev s7v1
veth s7nat s7v2 10.72.0.1/24 s7inv s7v3 10.72.0.2/24
ip -n s7inv route add default via 10.72.0.1
ip netns exec s7nat sysctl -qw net.ipv4.ip_forward=1
ip netns exec s7nat nft -f - <<'EOF'
table ip s7 {
  chain post { type nat hook postrouting priority srcnat; oifname "s7v0" masquerade; }
}
EOF
ip netns exec s7pub turnserver --stun-only -n --no-cli --no-tls --no-dtls --listening-port 3478 \
  --listening-ip 11.72.0.1 --listening-ip 11.72.0.2 --db "$T/turndb" --pidfile "$T/turn.pid" \
  --log-file stdout >"$T/turn.log" 2>&1 &
pids+=($!)
STUN=11.72.0.1:3478,11.72.0.2:3478
start alice s7inv --stun "$STUN"
start bob s7pub --stun "$STUN"

check "the inviter behind the NAT hears its outside address from coturn (--stun)" \
  until_logged 30 alice 'Publicly reachable at 11\.72\.0\.254'

# bob can't reach alice through the NAT, so after 5 s his join offers a sweep towards the
# inviter's address from the link and prepares a reply code for her.
net=$(ask alice "x.createnetwork nat" | cut -d' ' -f2)
link=$(ask alice "x.invite $net" | cut -d' ' -f2)
ask bob "x.joinlink $link" >/dev/null
check "the joiner is offered a sweep towards the inviter's 11.72.0.254" \
  until_reply 30 bob x.join.sweepoffer '^OK \{"target":"11\.72\.0\.254","mode":"sweep"'
check "the joiner confirms the sweep (x.join.sweep)" eval '[ "$(ask bob x.join.sweep)" = OK ]'
code=$(until_reply 30 bob x.join.replycode '^OK ' && ask bob x.join.replycode | cut -d' ' -f2)
check "the inviter accepts the joiner's reply code and sweeps towards 11.72.0.10" \
  eval '[ -n "$code" ] && [ "$(ask alice "x.invite.reply $code")" = OK ]'
joined() {
  until_logged 5 bob 'sweeping towards the inviter at 11\.72\.0\.254' &&
    until_logged 90 bob 'Joined network' && until_logged 30 alice 'join complete'
}
check "through the NAT the joiner logs \"Joined network\", the inviter \"join complete\"" joined


short() { show "$1" whoami | grep '^short' | awk '{print $3}'; }
alice_id=$(short alice)
bob_id=$(short bob)
members_both() {
  local n
  for n in alice bob; do
    until_shown 60 $n networks '] nat ' && until_shown 5 $n "use nat" 'using nat' || return 1
  done
  until_shown 30 alice members "$bob_id" && until_shown 30 bob members "$alice_id"
}
check "both list the network (networks) and each other as members (members)" members_both
chan=$(channel_of alice)
ask alice "x.send $chan over-the-nat" >/dev/null
check "a message from the inviter behind the NAT reaches the joiner" \
  until_reply 60 bob state 'over-the-nat'
ask bob "x.send $chan back-through-the-nat" >/dev/null
check "a message from the joiner reaches the inviter behind the NAT" \
  until_reply 60 alice state 'back-through-the-nat'
check "a manual sweep towards the inviter's private 10.72.0.2 is refused" \
  eval 'ask bob "x.link.start 10.72.0.2" | grep -q "^ERR That is not a public internet address"'

# ---- LoRa: a message crosses the pty pair once the UDP link is cut ----
netns s7la s7lb
veth s7la s7v4 10.72.1.1/24 s7lb s7v5 10.72.1.2/24
socat -d -d pty,raw,echo=0,link="$T/loraA" pty,raw,echo=0,link="$T/loraB" 2>"$T/socat.log" &
pids+=($!)
for _ in $(seq 50); do [ -e "$T/loraA" ] && [ -e "$T/loraB" ] && break; sleep 0.1; done
start carol s7la --lora "$T/loraA"
start dave s7lb --lora "$T/loraB"

net=$(ask carol "x.createnetwork lab" | cut -d' ' -f2)
link=$(ask carol "x.invite $net" | cut -d' ' -f2)
ask dave "x.joinlink $link" >/dev/null
check "dave joins carol's network over the veth pair" until_reply 90 dave state '"joinCompleted":true'
chan=$(channel_of carol)
ask carol "x.send $chan over-the-veth" >/dev/null
check "a message crosses the veth pair" until_reply 60 dave state 'over-the-veth'

ip -n s7la link set s7v4 down
ask carol "x.send $chan over-the-radio" >/dev/null
check "after the veth pair is cut, a message crosses the LoRa pty pair" \
  until_reply 60 dave state 'over-the-radio'

echo "$passed passed, $failed failed"
((failed == 0))
