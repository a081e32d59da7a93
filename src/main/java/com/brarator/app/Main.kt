/*
 * The program's start. `root <verb> --key value…` mints a signed network root record through
 * RootTool; anything else opens a node in a data directory, starts it and runs the typed-command
 * shell over standard input and output until `quit`, `exit` or the end of input.
 */
package com.brarator.app

import com.brarator.crypto.CryptoInstaller
import com.brarator.net.Stun
import com.brarator.protocol.Log
import java.io.File
import kotlin.system.exitProcess

/** Usage of the node form; `root` prints its own. */
private const val Usage =
    "usage: brarator DIR USERNAME [FIRST [LAST]] [--lora DEVICE [--baud N]] [--stun IP:PORT,...] [--allow-evil]\n" +
        "       brarator root owners|replace-owner|rotate --seed S --network N --seq K ..."

fun main(args: Array<String>) {
    CryptoInstaller.installDefault()
    if (args.firstOrNull() == "root") exitProcess(RootTool.run(args))

    val positional = ArrayList<String>()
    var loRaDevice: String? = null
    var loRaBaud = 115200
    var allowEvil = false
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--lora" -> loRaDevice = args.getOrNull(++i)
            "--baud" -> loRaBaud = args.getOrNull(++i)?.toIntOrNull() ?: run { System.err.println(Usage); exitProcess(2) }
            "--allow-evil" -> allowEvil = true
            "--stun" -> if (!Stun.overrideForTests(args.getOrNull(++i) ?: "")) { System.err.println(Usage); exitProcess(2) }
            else -> positional += a
        }
        i++
    }
    if (positional.size !in 2..4) { System.err.println(Usage); exitProcess(2) }

    val log: (String) -> Unit = { line -> Log.log(line) }
    val host = NodeHost(
        File(positional[0]), positional[1], positional.getOrElse(2) { "" }, positional.getOrElse(3) { "" },
        log, loRaDevice, loRaBaud,
    )
    host.use {
        it.start()
        val shell = Shell(it.node, it.repository, it.invites, it.hub, it.udp, it.engine, it.join, log)
        shell.allowEvil = allowEvil
        shell.run()
    }
}
