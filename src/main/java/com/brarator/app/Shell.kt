/*
 * Runs a line-oriented command shell over a chat node, reading commands from an input stream and
 * printing results to a PrintStream. Each line goes through run, then dispatch, which routes it to
 * one handler that reads or changes the repository, node, transports or join service. The selected
 * network and channel are kept as mutable state that most handlers depend on, so a network must be
 * chosen before channel, member or invite commands work. Commands named "state", "echo" or
 * beginning with "x." are forwarded to dispatchMachine together with this shell.
 */
package com.brarator.app

import com.brarator.dag.ChatNode
import com.brarator.dag.DagChannelKind
import com.brarator.net.TransportHub
import com.brarator.net.UdpMeshTransport
import com.brarator.protocol.Log
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import com.brarator.sync.SyncEngine
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The command loop.
 *
 * Errors are caught per command: one bad command must not crash the shell.
 */
class Shell(
    internal val node: ChatNode,
    internal val repository: Repository,
    internal val invites: InviteService,
    internal val hub: TransportHub,
    internal val udp: UdpMeshTransport,
    internal val engine: SyncEngine,
    internal val join: JoinService,
    internal val log: (String) -> Unit,
    internal val out: PrintStream = System.out,
    private val input: BufferedReader = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)),
    private val interactive: Boolean = System.console() != null,
) {
    /**
     * Selection state shared by every handler and shown in the prompt; null means nothing is
     * selected. It is internal so dispatchMachine can read it. Ids are ByteArrays, so comparisons
     * use contentEquals rather than ==.
     */
    internal var currentNetwork: ByteArray? = null
    /**
     * The selected channel is replaced whenever a network is created or selected, so it normally
     * belongs to currentNetwork.
     */
    internal var currentChannel: ByteArray? = null

    var allowEvil = false

    /**
     * True only after the loop ends through "quit" or "exit"; end of input returns early and
     * leaves it false, so callers can tell the two cases apart.
     */
    var quitRequested = false
        private set

    /**
     * Blocks until input ends or the user quits. Exceptions from a single command are caught and
     * printed, and the loop continues; Throwables that are not Exception subclasses still escape.
     */
    fun run() {
        while (true) {
            // The prompt is printed only when a console is attached by default, so piped or
            // scripted input produces plain output.
            if (interactive) {
                out.print(prompt())
                out.flush()
            }
            // A null from readLine means end of input and ends the loop without setting
            // quitRequested.
            val line = input.readLine() ?: return
            val command = line.trim()
            if (command.isEmpty()) continue
            if (command == "quit" || command == "exit") break
            try {
                dispatch(command)
            } catch (e: Exception) {
                // Report the failure in .NET wording:
                // a NullPointerException reads as "Object reference not set...".
                out.println("error: ${dotNetMessage(e)}")
            }
        }
        // Reached only through the break for "quit" or "exit".
        quitRequested = true
    }

    private fun prompt(): String {
        // Shows short6 of each selected id, or "-" when none is selected.
        val net = currentNetwork?.let { short6(it) } ?: "-"
        val chan = currentChannel?.let { short6(it) } ?: "-"
        return "[$net/$chan] > "
    }

    private fun dispatch(line: String) {
        // The command is the text before the first single space. The line is already trimmed, so
        // any extra characters mean a space follows the command.
        val command = line.split(' ')[0]
        // Everything after that space, trimmed again. Example: "send   hi there" gives command
        // "send" and rest "hi there"; "peers" gives an empty rest.
        val rest = if (line.length > command.length) line.substring(command.length + 1).trim() else ""
        when (command) {
            "help" -> printHelp()
            "whoami" -> whoami()
            "token" -> printToken(rest)
            "peers" -> peers()
            "endpoints" -> endpoints()
            "stats" -> stats()
            "log" -> printLog(rest)
            "networks" -> networks()
            "createnetwork" -> createNetwork(rest)
            "use" -> useNetwork(rest)
            "channels" -> channels()
            "createchannel" -> createChannel(rest, 3)
            "createprivate" -> createChannel(rest, 2)
            "dm" -> createConversation(rest, 0)
            "gm" -> createConversation(rest, 1)
            "join" -> joinChannel(rest)
            "send" -> send(rest)
            "messages" -> messages(rest)
            "members" -> members()
            "users" -> users()
            "invite" -> invite(rest)
            "unhost" -> {
                join.stopHosting()
                out.println("stopped serving invites")
            }
            "joinlink" -> joinLink(rest)
            "sync" -> out.println("next tick in ${engine.tick()} ms")
            // Handled in ShellMachine.kt
            "state", "echo" -> dispatchMachine(command, rest)
            else -> if (command.startsWith("x.")) {
                dispatchMachine(command, rest)
            } else {
                out.println("unknown command '$command' - try 'help'")
            }
        }
    }

    private fun printHelp() = out.println(
        """
        |
        |identity / status
        |  whoami                      show this node's identity and profile
        |  peers                       show keyed transit peers
        |  endpoints                   show our reachable addresses (STUN / IPv6 / LAN)
        |  stats                       DAG / quarantine / post / dict counts
        |  log [n]                     last n log lines (default 20)
        |  sync                        force one reconciliation pass
        |
        |networks
        |  networks                    list networks
        |  createnetwork <name>        create a network (with a 'general' channel)
        |  use <index|prefix>          select the current network
        |
        |channels
        |  channels                    list channels in the current network
        |  createchannel <name>        create a public channel
        |  createprivate <name>        create a private channel
        |  dm <userIndex>              open a DM with a known user
        |  gm <i1,i2,...>              open a group message
        |  join <index|prefix>         select the current channel
        |
        |messages
        |  send <text>                 post to the current channel
        |  messages [n]                show the last n messages (default 30)
        |  members                     members of the current channel
        |  users                       every user this node knows
        |
        |invites (raw links - same rendezvous the phone uses, minus the QR)
        |  invite [perms]              mint an invite LINK and start serving it
        |  unhost                      stop serving invites
        |  joinlink <link>             join using a raw invite link
        |  token [perms]               print the raw token JSON (debugging only)
        |
        """.trimMargin()
    )

    private fun whoami() {
        out.println("user hash : ${b64(node.myUserHash)}")
        out.println("short     : ${short6(node.myUserHash)}")
        // The profile is matched on myPersonHash, not the user hash printed above, and the line is
        // skipped when no known user matches.
        val me = repository.knownUsers().firstOrNull { it.hash.contentEquals(node.myPersonHash) }
        if (me != null) out.println("profile   : ${me.username} (${me.firstName} ${me.lastName})")
        out.println("endpoints : ${udp.localEndpoints().joinToString(", ")}")
    }

    private fun peers() {
        val peers = hub.peers()
        if (peers.isEmpty()) { out.println("no keyed peers yet (discovery runs every 5s)"); return }
        for (peer in peers) {
            // A peer without a known hash is printed with "?".
            val hash = hub.peerHashOf(peer)
            out.println("  $peer  ${hash?.let { short6(it) } ?: "?"}")
        }
    }

    private fun endpoints() {
        // Only the public endpoints are described as going into invite links; the second list also
        // includes LAN addresses.
        val public = hub.publicEndpoints()
        val all = hub.localEndpoints()
        out.println("public (goes in invite links):")
        if (public.isEmpty()) out.println("  (none yet - STUN may still be in flight, and no global IPv6 found)")
        for (endpoint in public) out.println("  $endpoint")
        out.println("all (incl. LAN, used for discovery and PEX):")
        for (endpoint in all) out.println("  $endpoint")

        // NAT classification.
        val nat = udp.natType()
        out.println("NAT type: ${nat.title} - ${nat.explanation}")
        // Global IPv6 addresses are appended after the NAT object's IPv6 text only when the list
        // is non-empty.
        out.println(nat.ipv6Text + (if (nat.ipv6.isNotEmpty()) " ${nat.ipv6.joinToString(", ")}" else ""))
    }

    private fun stats() {
        // Destructures the four counts returned by repository.stats in this order; the peer count
        // comes from the hub instead.
        val (nodes, quarantined, posts, dict) = repository.stats()
        out.println("dag nodes   : $nodes")
        out.println("quarantined : $quarantined")
        out.println("posts       : $posts")
        out.println("dict entries: $dict")
        out.println("peers       : ${hub.peerCount}")
    }

    private fun printLog(rest: String) {
        // No argument means 20 lines. Text that does not parse falls back to 0, and a negative
        // number is clamped to 0 by maxOf.
        val count = if (rest.isNotEmpty()) NetParse.tryParseInt(rest) ?: 0 else 20
        for (line in Log.recentLog(maxOf(count, 0))) out.println("  $line")
    }

    // ------------------------------------------------------------------ //
    // networks / channels
    // ------------------------------------------------------------------ //

    private fun networks() {
        // List positions here are the indexes that "use <index>" accepts.
        val networks = repository.networks()
        if (networks.isEmpty()) { out.println("no networks - try 'createnetwork <name>'"); return }
        for ((index, network) in networks.withIndex()) {
            // "*" marks the selected network by comparing id contents.
            val marker = if (currentNetwork != null && currentNetwork.contentEquals(network.id)) "*" else " "
            out.println("  $marker [$index] ${network.displayName}  ${short6(network.id)}" +
                    (if (network.hasKey) "" else "  (no key yet)") + "  perms=${network.perms}")
        }
    }

    private fun createNetwork(name: String) {
        if (name.isEmpty()) { out.println("usage: createnetwork <name>"); return }
        // A null result means creation failed; otherwise the pair holds the new network id and its
        // root seed.
        val created = node.createNetwork(name, "general")
        if (created == null) { out.println("could not create the network - see 'log'"); return }
        val (networkId, rootSeed) = created
        currentNetwork = networkId
        // Selects the first listed channel of the new network, or null if none is listed yet.
        currentChannel = repository.channels(networkId).firstOrNull()?.id
        out.println("created $name (${short6(networkId)})")
        out.println()
        out.println("  ROOT KEY - write this down and keep it OFFLINE. It is the only way to add or")
        out.println("  remove owners or recover from a compromise. It is NOT stored on this device")
        out.println("  and will not be shown again:")
        out.println()
        // The seed is printed once as base64 and is not saved by this method.
        out.println("    ${b64(rootSeed)}")
        out.println()
    }

    private fun useNetwork(selector: String) {
        val networks = repository.networks()
        // Resolved by index, then id prefix, then name prefix; see select.
        val network = select(networks, selector, { it.id }, { it.displayName })
        if (network == null) { out.println("no matching network"); return }
        currentNetwork = network.id
        // Switching networks also resets the channel to the first one in the new network, so a
        // channel from the previous network does not stay selected.
        currentChannel = repository.channels(network.id).firstOrNull()?.id
        out.println("using ${network.displayName}")
    }

    private fun channels() {
        val networkId = currentNetwork
        if (networkId == null) { out.println("select a network first ('use <index>')"); return }
        val channels = repository.channels(networkId)
        if (channels.isEmpty()) { out.println("no channels visible"); return }
        for ((index, channel) in channels.withIndex()) {
            val marker = if (currentChannel != null && currentChannel.contentEquals(channel.id)) "*" else " "
            out.println("  $marker [$index] ${channel.displayName}  (${DagChannelKind.name(channel.type)})  ${short6(channel.id)}")
        }
    }

    /**
     * The type is the numeric value chosen in dispatch: 3 for createchannel and 2 for
     * createprivate.
     */
    private fun createChannel(name: String, type: Int) {
        val networkId = currentNetwork
        if (networkId == null || name.isEmpty()) {
            out.println("usage: select a network, then createchannel <name>"); return
        }
        val channelId = node.createChannel(networkId, name, type)
        // A null id means the node did not create the channel; the selection is left unchanged.
        if (channelId == null) { out.println("could not create the channel (missing network key?)"); return }
        currentChannel = channelId
        out.println("created $name (${short6(channelId)})")
    }

    private fun createConversation(rest: String, type: Int) {
        val networkId = currentNetwork
        if (networkId == null) { out.println("select a network first"); return }
        val users = repository.knownUsers()
        val members = ArrayList<ByteArray>()
        // Each comma-separated token is resolved against the known-user list. Tokens that match
        // nobody are dropped silently, so "gm 1,zz" with only user 1 known creates a conversation
        // with that one member.
        for (token in splitRemoveEmpty(rest, ',')) {
            val user = select(users, token.trim(), { it.hash }, { it.username })
            if (user != null) members.add(user.hash)
        }
        if (members.isEmpty()) { out.println("usage: dm <userIndex>  |  gm <i1,i2,...>   (see 'users')"); return }
        // The type comes from dispatch: 0 for dm and 1 for gm. The same code path serves both, so
        // dm accepts several users too.
        val channelId = node.createConversation(networkId, members, type)
        if (channelId == null) { out.println("could not create the conversation"); return }
        currentChannel = channelId
        out.println("created ${DagChannelKind.name(type)} ${short6(channelId)}")
    }

    private fun joinChannel(selector: String) {
        val networkId = currentNetwork
        if (networkId == null) { out.println("select a network first"); return }
        val channels = repository.channels(networkId)
        // Only channels of the current network are searched.
        val channel = select(channels, selector, { it.id }, { it.displayName })
        if (channel == null) { out.println("no matching channel"); return }
        currentChannel = channel.id
        out.println("using ${channel.displayName}")
    }

    // ------------------------------------------------------------------ //
    // messages
    // ------------------------------------------------------------------ //

    private fun send(text: String) {
        val channelId = currentChannel
        // Only a selected channel and non-empty text are required; the channel id alone identifies
        // the target.
        if (channelId == null || text.isEmpty()) {
            out.println("usage: select a channel, then send <text>"); return
        }
        node.sendMessage(channelId, text)
        out.println("sent")
    }

    private fun messages(rest: String) {
        val channelId = currentChannel
        if (channelId == null) { out.println("select a channel first"); return }
        // No argument means 30 messages; unparsable text falls back to 0.
        val count = if (rest.isNotEmpty()) NetParse.tryParseInt(rest) ?: 0 else 30
        val posts = repository.posts(channelId, count)
        if (posts.isEmpty()) { out.println("(no messages)"); return }
        for (post in posts) {
            // The post's epoch-millisecond timestamp is shown as HH:mm:ss in the system time zone,
            // so the date is not shown.
            val time = Instant.ofEpochMilli(post.createAt).atZone(ZoneId.systemDefault()).format(TimeOfDay)
            val text = if (post.isDeleted) "(deleted)" else post.message
            // Authors are padded to 12 characters but longer names are not cut, which shifts the
            // text column.
            out.println("  $time  ${post.author.padEnd(12)}  $text")
        }
    }

    private fun members() {
        val channelId = currentChannel
        // The two sections are printed independently; with neither a network nor a channel
        // selected, nothing is printed.
        if (channelId != null) {
            val channelMembers = repository.channelMembers(channelId)
            out.println("channel members:")
            for (member in channelMembers) {
                out.println("  ${short6(member.hash)}  ${member.username}")
            }
        }
        val networkId = currentNetwork
        if (networkId != null) {
            val networkMembers = repository.networkMembers(networkId)
            out.println("network members:")
            for (member in networkMembers) {
                out.println("  ${short6(member.hash)}  ${member.username}")
            }
        }
    }

    private fun users() {
        val users = repository.knownUsers()
        for ((index, user) in users.withIndex()) {
            // Marks this node's own entry by comparing with myPersonHash.
            val me = if (user.hash.contentEquals(node.myPersonHash)) " (me)" else ""
            out.println("  [$index] ${short6(user.hash)}  ${user.username}$me")
        }
    }

    // ------------------------------------------------------------------ //
    // invites (raw link path)
    // ------------------------------------------------------------------ //

    private fun invite(rest: String) {
        val networkId = currentNetwork
        if (networkId == null) { out.println("select a network first"); return }
        // Permissions default to 3 when no argument is given; text that does not parse becomes 0.
        val perms = if (rest.isNotEmpty()) NetParse.tryParseInt(rest) ?: 0 else 3
        // The join service returns the link for this network and these permissions and begins
        // serving it until "unhost" or shutdown.
        val link = join.host(networkId, perms, "")
        out.println("Invite link (valid while this node keeps running):")
        out.println("  $link")
        out.println("On the other node run:  joinlink $link")
    }

    private fun joinLink(link: String) {
        if (link.isEmpty()) { out.println("usage: joinlink <link>"); return }
        // A false result means the join could not start; true only means it began, and the network
        // shows up later.
        if (!join.join(link)) { out.println("could not start the join - see 'log'"); return }
        out.println("joining... watch 'log' or run 'networks' in a few seconds")
    }

    private fun printToken(rest: String) {
        val networkId = currentNetwork
        if (networkId == null) { out.println("select a network first"); return }
        // Same permission parsing as invite: default 3, unparsable text 0.
        val perms = if (rest.isNotEmpty()) NetParse.tryParseInt(rest) ?: 0 else 3
        out.println(invites.buildInviteToken(networkId, perms, "newcomer", "", ""))
    }

    companion object {
        /**
         * Formats time of day in 24-hour form with seconds, such as 14:05:09.
         */
        private val TimeOfDay: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

        /** Picks an item by index, then by id prefix, then by case-insensitive name prefix. */
        private fun <T> select(
            items: List<T>,
            selector: String,
            idOf: (T) -> ByteArray,
            nameOf: (T) -> String,
        ): T? {
            // An empty selector never matches, even when the list is non-empty.
            if (selector.isEmpty()) return null
            // A number in range always wins. Example: with three items "2" returns items[2], but
            // with two items "2" is out of range and is tried as an id prefix.
            NetParse.tryParseInt(selector)?.let { index ->
                if (index >= 0 && index < items.size) return items[index]
            }
            // A hash prefix wins over a name match.
            items.firstOrNull { b64(idOf(it)).startsWith(selector) }?.let { return it }
            // The fallback name match ignores case, so "gen" matches "General".
            return items.firstOrNull { nameOf(it).startsWith(selector, ignoreCase = true) }
        }

        /** The .NET-style message for an exception. */
        internal fun dotNetMessage(e: Exception): String? = when (e) {
            is IndexOutOfBoundsException -> "Index was outside the bounds of the array."
            is NullPointerException -> "Object reference not set to an instance of an object."
            else -> e.message
        }
    }
}
