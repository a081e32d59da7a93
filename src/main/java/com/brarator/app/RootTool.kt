/*
 * Mints one signed network root record from command-line options and prints its encoded line.
 * Options after the verb are read as key and value pairs. The seed, network and sequence number
 * are checked once, then each verb picks a record kind and body for NetworkRoot.sign. Returns 0 on
 * success, 1 on any thrown error and 2 for an unknown verb.
 */
package com.brarator.app

import com.brarator.dag.NetworkRoot
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import java.io.File

internal object RootTool {
    /** `root owners|replace-owner|rotate --seed S --network N --seq K ...` — mint a signed root record line. */
    fun run(args: Array<String>): Int {
        // Options come as "--key value" pairs after the verb.
        val options = LinkedHashMap<String, String>()
        // Starts at index 2 because args[1] holds the verb. A trailing key with no value is
        // dropped, and a repeated key keeps its last value.
        var i = 2
        while (i + 1 < args.size) {
            options[args[i]] = args[i + 1]
            i += 2
        }
        fun option(key: String): String =
            options[key] ?: throw NetException("The given key '$key' was not present in the dictionary.")
        val verb = if (args.size > 1) args[1] else ""
        return try {
            val seed = unb64(option("--seed"))
            val network = unb64(option("--network"))
            val seq = NetParse.parseLong(option("--seq"))
            // A failed check throws, which the catch below turns into exit code 1.
            require(seed.size == 32 && network.size == 32 && seq > 0) { "bad seed, network or seq" }
            when (verb) {
                "owners" -> {
                    val owners = splitRemoveEmpty(option("--owners"), ',').map { unb64(it.trim()) }
                    // Only the exact value "on" selects "OwnersQuorum"; any other value, or no
                    // value, gives "Owners".
                    val quorum = (options["--quorum"] ?: "off") == "on"
                    val st = NetworkRoot.sign(seed, network, seq, if (quorum) "OwnersQuorum" else "Owners", NetworkRoot.ownersBody(owners))
                    println(NetworkRoot.encode(st)); 0
                }
                "replace-owner" -> {
                    val old = unb64(option("--old"))
                    val new = unb64(option("--new"))
                    require(old.size == 32 && new.size == 32) { "bad --old or --new" }
                    val st = NetworkRoot.sign(seed, network, seq, "ReplaceOwner", ByteUtil.concat(old, new))
                    println(NetworkRoot.encode(st)); 0
                }
                "rotate" -> {
                    val kp = CryptoBridge.uov.generateKeyPair()
                    // The record signs only Hashes.id of the new public key. The full key pair
                    // goes to the --out file before the record is printed.
                    val st = NetworkRoot.sign(seed, network, seq, "RotateRoot", Hashes.id(kp.publicKey))
                    File(option("--out")).writeText("seed ${b64(kp.secretSeed)}\npublic ${b64(kp.publicKey)}\n")
                    println(NetworkRoot.encode(st)); 0
                }
                else -> { System.err.println("usage: brarator root owners|replace-owner|rotate --seed S --network N --seq K [--owners H,H [--quorum on] | --old H --new H | --out FILE]"); 2 }
            }
        } catch (e: Exception) { System.err.println("root: ${e.message}"); 1 }
    }
}
