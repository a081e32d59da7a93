#!/usr/bin/env bash
# Makes two network namespaces, a and b, joined by a veth pair (10.77.0.1 / 10.77.0.2, fd77::1 /
# fd77::2), so two shells can run side by side without reaching anything outside this machine:
#   scripts/two-nodes.sh            (again to start over; "scripts/two-nodes.sh down" removes them)
#   ip netns exec a java -jar core/target/core-1.0-SNAPSHOT.jar /tmp/alice alice
#   ip netns exec b java -jar core/target/core-1.0-SNAPSHOT.jar /tmp/bob bob
# Other names and addresses: A=p7a B=p7b VA=p7va VB=p7vb NET=74 scripts/two-nodes.sh (10.NET.0.x, fdNET::x).
# Needs root and iproute2.
set -e
a=${A:-a} b=${B:-b} va=${VA:-va} vb=${VB:-vb} net=${NET:-77}
ip netns del $a 2>/dev/null || true
ip netns del $b 2>/dev/null || true
[ "$1" = down ] && exit 0
ip netns add $a
ip netns add $b
ip link add $va netns $a type veth peer name $vb netns $b
ip -n $a addr add 10.$net.0.1/24 dev $va
ip -n $b addr add 10.$net.0.2/24 dev $vb
ip -n $a addr add fd$net::1/64 dev $va nodad
ip -n $b addr add fd$net::2/64 dev $vb nodad
for n in $a $b; do ip -n $n link set lo up; done
ip -n $a link set $va up
ip -n $b link set $vb up
