/*
 * Serves the HTTP endpoints that create and manage chat networks, their members, custom emoji and
 * root keys. Most routes follow the same order: parse and validate the body with bodyOf and
 * ensureValid, reject a caller who is not signed in, turn route ids into bytes with Ids.bytes,
 * then call one ChatNode operation. Mutating calls return a Boolean that goes through done, which
 * turns false into 403 and otherwise refreshes the shared Mirror so that later reads of
 * mirror.networks see the change. The invite and key-replacement routes check permissions here
 * against the mirror's view of the network, while other routes rely on the node call returning
 * false. The root routes decode, sign, propose and vote on root statements.
 */
package com.brarator.web.controllers

import com.brarator.app.JoinService
import com.brarator.dag.ChatNode
import com.brarator.dag.DagPayloadHandler
import com.brarator.dag.DagPerms
import com.brarator.dag.NetworkRoot
import com.brarator.platform.ApiResponse
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import com.brarator.web.DotNetText
import com.brarator.web.Router
import com.brarator.web.WebJson.Obj
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.brarator.Ids
import com.brarator.web.brarator.Mirror

/** JSON view of a join sweep offer. */
fun offerDto(offer: JoinService.SweepOffer): Obj = Obj(
    "target" to offer.target, "mode" to offer.mode,
    "mode_reason" to offer.reason, "bytes" to offer.bytesPerRound,
)

// Networks: creation/naming, hosting invites, members, custom emoji, root
// replacement + the root key endpoints.
class NetworksController(
    caller: ICurrentUserAccessor,
    private val node: ChatNode,
    private val mirror: Mirror,
    private val join: JoinService) : ChatControllerBase(caller)
{
    //1..64 from [a-z0-9_+-]
    private fun isEmojiName(name: String) = name.length in 1..64 && name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' || it == '+' }

    /**
     * A null value counts as empty and passes, and length is measured after trimming, so "  Ann  "
     * counts as 3 characters.
     */
    private fun nameFits(value: String?): Boolean = DotNetText.trim(value ?: "").length <= 64

    /**
     * A null value becomes an empty string, and callers treat an empty result as "no username
     * given".
     */
    private fun lower(value: String?): String = DotNetText.toLowerInvariant(DotNetText.trim(value ?: ""))

    /**
     * Shared ending for routes that change state through ChatNode.
     */
    private fun done(ok: Boolean): ApiResponse
    {
        // Every false result from the node becomes 403, whatever the reason, and the mirror is
        // then left unrefreshed.
        if (!ok) return forbidden()
        mirror.refresh()
        return ok(Obj("ok" to true))
    }

    override fun register(router: Router)
    {
        // Answers from the mirror's cached list, so it reflects the state at the last refresh.
        router.get("api/networks") { _ -> if (tryGetUser() != null) ok(mirror.networks) else unauthorized() }

        router.post("api/networks") { c ->
            val request = c.bodyOf("Brarator.Web.Controllers.CreateNetworkRequest", CreateNetworkRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            // The display name is required: after trimming it must be 1 to 64 characters. A
            // username is optional, and validation is skipped when it is empty.
            val name = DotNetText.trim(request?.name ?: "")
            val username = lower(request?.username)

            if (name.isEmpty() || name.length > 64 || (username.isNotEmpty() && !DagPayloadHandler.isValidUsername(username))
                || !nameFits(request?.firstName) || !nameFits(request?.lastName))
                return@post badRequest()

            // The flag is true only when owner_quorum is explicitly true, so an omitted or null
            // value means false. The returned pair holds the new network id first and its root
            // seed second.
            val created = node.createNetwork(name, "Town Square", request?.ownerQuorum == true)

            // A null result from the node becomes 500, because the request itself already passed
            // validation.
            if (created == null)
                return@post statusCode(500)

            // Without a username no member-name record is written, so any first and last names
            // sent are dropped.
            if (username.isNotEmpty())
            {
                // Record the creator's own username and name in the new network.
                node.setMemberName(created.first, node.myPersonHash, username, request?.firstName ?: "", request?.lastName ?: "")
            }

            // Refreshes before responding so that the new network already appears in GET
            // api/networks.
            mirror.refresh()
            // The root seed goes back base64-encoded in this response.
            ok(Obj("network_id" to Ids.of(created.first), "root_seed" to b64(created.second)))
        }

        router.put("api/networks/{id}") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.RenameNetworkRequest", RenameNetworkRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@put unauthorized()

            val name = DotNetText.trim(request?.displayName ?: "")
            val network = Ids.bytes(id)

            // Renaming uses the same 1 to 64 character bound as creation.
            if (network == null || name.isEmpty() || name.length > 64) return@put badRequest()

            done(node.renameNetwork(network, name))
        }

        //POST /networks/{id}/invites - host an invite. The caller must own the network or hold permission 16 or 32;
        //a non-owner may grant only permissions they hold, and never 32 or 64. Nobody may grant 128.
        router.post("api/networks/{id}/invites") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.InviteRequest", InviteRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            // The permission check below needs the caller's ownership and permissions, which come
            // from the mirror entry matched by the route id as a string. Either a missing entry or
            // an undecodable id gives 404.
            val network = mirror.networks.firstOrNull { n -> n.id == id }
            val networkId = Ids.bytes(id)

            if (network == null || networkId == null) return@post notFound()

            // When perms is omitted the invite grants 3.
            val permissions = request?.perms ?: 3

            // The caller may host only as an owner or while DagPerms.has reports 16 or 32 in their
            // own permissions.
            val allowed = network.isOwner || DagPerms.has(network.perms, 16) || DagPerms.has(network.perms, 32)

            // For a non-owner, perms.inv() and permissions is nonzero when the request holds a bit
            // the caller lacks, and permissions and 0x60 catches 32 or 64. For example, a caller
            // with 19 may request 3, since the inverse of 19 masked with 3 is 0. A request for 4
            // fails because the caller lacks that bit, and a request for 32 fails because of the
            // 0x60 mask. Owners are limited only by the negative and 128 checks.
            if (!allowed || permissions < 0 || DagPerms.has(permissions, 128) || (!network.isOwner && ((network.perms.inv()) and permissions != 0 || permissions and 0x60 != 0)))
                return@post forbidden()

            val username = lower(request?.username)

            // Unlike creation, an invite always needs a username, and the error text states the
            // rule users must follow.
            if (!DagPayloadHandler.isValidUsername(username) || !nameFits(request?.firstName) || !nameFits(request?.lastName))
                return@post badRequest(Obj("error" to "Choose a username: 1-32 of a-z, 0-9, '.', '_' or '-'."))

            // Uniqueness is checked against the mirror's member list, so the check is only as
            // current as the last refresh.
            if (mirror.usernameTaken(id, username))
                return@post badRequest(Obj("error" to "@$username is already taken in this network."))

            // join.host returns the invite link. The username arrives lowercased and the names
            // arrive trimmed.
            ok(Obj("link" to join.host(networkId, permissions, username, DotNetText.trim(request?.firstName ?: ""), DotNetText.trim(request?.lastName ?: ""))))
        }

        //PUT /networks/{id}/emoji/{name} - set a custom emoji to an uploaded file (its file id and key)
        router.put("api/networks/{id}/emoji/{name}") { c ->
            val id = c.route("id")
            val name = c.route("name")

            val request = c.bodyOf("Brarator.Web.Controllers.EmojiRequest", EmojiRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@put unauthorized()

            // The emoji name is lowercased before it is checked, so "Smile" is stored as "smile".
            val emojiName = lower(name)
            val network = Ids.bytes(id)
            // parseFileId yields a pair, and the emoji value stored is its first part followed by
            // its second, joined into one byte array.
            val file = Ids.parseFileId(request?.fileId)

            if (network == null || !isEmojiName(emojiName) || file == null) return@put badRequest()

            done(node.setCustomEmoji(network, emojiName, ByteUtil.concat(file.first, file.second)))
        }

        //DELETE /networks/{id}/emoji/{name} - remove a custom emoji definition
        router.delete("api/networks/{id}/emoji/{name}") { c ->
            val id = c.route("id")
            val name = c.route("name")

            if (tryGetUser() == null) return@delete unauthorized()

            val network = Ids.bytes(id)

            // The route name is checked exactly as given, without trimming or lowercasing.
            if (network == null || !isEmojiName(name)) return@delete badRequest()

            done(node.deleteCustomEmoji(network, name))
        }

        //POST /networks/{id}/members/{userId}/replace - an owner replaces a member's lost key by hosting an invite
        //that replaces that member. Owners themselves can't be replaced this way.
        router.post("api/networks/{id}/members/{userId}/replace") { c ->
            val id = c.route("id")
            val userId = c.route("userId")

            val request = c.bodyOf("Brarator.Web.Controllers.ReplaceKeyRequest", ReplaceKeyRequest.Companion::read, { r, call -> r.validate(call) }, true)

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            val network = mirror.networks.firstOrNull { n -> n.id == id }
            val username = lower(request?.username)
            val networkId = Ids.bytes(id)
            val lostMember = Ids.bytes(userId)

            // Here the username is optional, and an empty value skips validation.
            if (network == null || networkId == null || lostMember == null || (username.isNotEmpty() && !DagPayloadHandler.isValidUsername(username)))
                return@post badRequest()

            // The target may be a current member or an id in the network's removed list. For
            // example, an id that appears only in removed still qualifies.
            val target = network.members.firstOrNull { m -> m.id == userId }
            val alreadyRemoved = userId in network.removed

            // Only an owner may replace a member, an id that is neither a member nor removed is
            // refused, and an owner can never be a target.
            if (!network.isOwner || (target == null && !alreadyRemoved) || (target?.isOwner == true))
                return@post forbidden()

            // The replacement invite grants permissions 0 and names the lost member's id as the
            // one it replaces.
            ok(Obj("link" to join.host(networkId, perms = 0, username = username, replaceMember = lostMember)))
        }

        //PUT /networks/{id}/members/{userId}/name - set a member's username and display name
        router.put("api/networks/{id}/members/{userId}/name") { c ->
            val id = c.route("id")
            val userId = c.route("userId")

            val request = c.bodyOf("Brarator.Web.Controllers.MemberNameRequest", MemberNameRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@put unauthorized()

            val username = lower(request?.username)
            val network = Ids.bytes(id)
            val member = Ids.bytes(userId)

            // The username is required here, and both names must fit in 64 characters after
            // trimming.
            if (network == null || member == null || !DagPayloadHandler.isValidUsername(username) || !nameFits(request?.firstName) || !nameFits(request?.lastName))
                return@put badRequest()

            done(node.setMemberName(network, member, username, request!!.firstName ?: "", request.lastName ?: ""))
        }

        //PUT /networks/{id}/members/{userId} - set a member's granted and denied permissions
        router.put("api/networks/{id}/members/{userId}") { c ->
            val id = c.route("id")
            val userId = c.route("userId")

            val request = c.bodyOf("Brarator.Web.Controllers.PermsRequest", PermsRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@put unauthorized()

            val network = Ids.bytes(id)
            val member = Ids.bytes(userId)

            // perms and denied are passed to the node without any range check here.
            if (network == null || member == null || request == null) return@put badRequest()

            done(node.setNetworkPerms(network, member, request.perms, request.denied))
        }

        //PUT /networks/{id}/defaults - set the network-wide default permission set (0..127)
        router.put("api/networks/{id}/defaults") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.DefaultsRequest", DefaultsRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@put unauthorized()

            val network = Ids.bytes(id)

            // Defaults must lie in 0..127, which keeps the 128 bit out.
            if (network == null || request == null || request.perms < 0 || request.perms > 127)
                return@put badRequest()

            done(node.setNetworkDefaults(network, request.perms))
        }

        router.delete("api/networks/{id}/members/{userId}") { c ->
            val id = c.route("id")
            val userId = c.route("userId")

            if (tryGetUser() == null) return@delete unauthorized()

            val network = Ids.bytes(id)
            val member = Ids.bytes(userId)

            if (network == null || member == null) return@delete badRequest()

            // Removes the member through the node, and done maps a refusal to 403.
            done(node.removeMember(network, member))
        }

        //POST /networks/{id}/members/{userId}/reinstate - let a removed member back in
        router.post("api/networks/{id}/members/{userId}/reinstate") { c ->
            val id = c.route("id")
            val userId = c.route("userId")

            if (tryGetUser() == null) return@post unauthorized()

            val network = Ids.bytes(id)
            val member = Ids.bytes(userId)

            if (network == null || member == null) return@post badRequest()

            done(node.reinstate(network, member))
        }

        //POST /networks/{id}/rekey - rotate this network's key
        router.post("api/networks/{id}/rekey") { c ->
            val id = c.route("id")

            if (tryGetUser() == null) return@post unauthorized()

            val networkId = Ids.bytes(id)

            if (networkId == null) return@post badRequest()

            done(node.rekey(networkId, networkId))
        }

        //POST /networks/{id}/root: install a signed root statement
        router.post("api/networks/{id}/root") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.RootStatementRequest", RootStatementRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            // Any exception in this block becomes 400. That covers a missing body or statement, a
            // statement that fails to decode, and a new key that is not valid base64.
            try
            {
                val statement = NetworkRoot.decode(DotNetText.trim(request!!.statement!!))

                val network = Ids.bytes(id)

                // A statement signed for a different network than the route names is rejected.
                if (network == null || !statement.networkId.contentEquals(network)) return@post badRequest()

                // A blank new key is passed on as null, and anything else is trimmed and then
                // base64-decoded.
                val newRoot = if (DotNetText.isNullOrWhiteSpace(request.newRootPublicKey)) null else unb64(DotNetText.trim(request.newRootPublicKey!!))

                done(node.publishRootStatement(statement, newRoot))
            }
            catch (e: Exception) { badRequest() }
        }

        //GET /networks/{id}/root: the network's signed-root metadata and pending root votes.
        router.get("api/networks/{id}/root") { c ->
            val id = c.route("id")

            if (tryGetUser() == null) return@get unauthorized()

            val network = Ids.bytes(id)

            if (network == null) return@get notFound()

            // A network the node has no root for answers 404, the same as an undecodable id.
            val root = node.root(network)

            if (root == null) return@get notFound()

            // Each pending vote lists the voter's id and the root key that voter proposed,
            // base64-encoded.
            ok(Obj(
                "root_hash" to b64(root.rootHash),
                "seq" to root.seq,
                "owner_quorum" to root.ownerQuorum,
                "votes" to root.votes.map { (voter, newRoot) -> Obj(
                    "voter" to Ids.of(voter),
                    "new_root" to b64(newRoot)) }))
        }

        //POST /networks/{id}/root/sign: sign and publish a root statement with a typed-in root key: set the owner
        //list, toggle the owner quorum, or replace an owner. Returns the signed statement.
        router.post("api/networks/{id}/root/sign") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.RootSignRequest", RootSignRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            val seed: ByteArray
            // Every occurrence of the "brarator-root:" text is stripped, so keys pasted with or
            // without that prefix both decode.
            try { seed = unb64(DotNetText.trim(request?.seed ?: "").replace("brarator-root:", "")) } catch (e: Exception) { return@post badRequest(Obj("error" to "That isn't a root key.")) }

            val network = Ids.bytes(id)
            val root = if (network != null) node.root(network) else null

            // The decoded seed must be exactly 32 bytes, and a bad id, a missing root or a wrong
            // size all give the same message.
            if (network == null || root == null || seed.size != 32) return@post badRequest(Obj("error" to "That isn't a root key."))

            //The current owners, used when only the quorum setting changes.
            val owners = node.read { db ->
                val list = mutableListOf<ByteArray>()
                // Reads the owners straight from the local NetworkOwner table for this network.
                // Only the quorum action uses them, rewriting the current owners under the chosen
                // quorum setting.
                db.queryEach("SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?", arrayOf(network)) { row -> list.add(row.blobOrNull("UserHash")!!) }
                list
            }

            // Each action yields a statement kind and its body bytes for signAndPublishRoot. The
            // quorum action picks OwnersQuorum only when owner_quorum is explicitly true.
            val action = when (request!!.action)
            {
                "owners" -> {
                    // Ids that do not decode are dropped silently, so only the valid ones become
                    // owners.
                    val targets = (request.owners ?: emptyList()).mapNotNull { Ids.bytes(it) }

                    // An empty list, or one where every id failed to decode, is refused.
                    if (!targets.any()) return@post badRequest(Obj("error" to "A network needs at least one owner."))

                    // The owners action keeps the root's current quorum setting and changes only
                    // the list.
                    if (!root.ownerQuorum) "Owners" to NetworkRoot.ownersBody(targets) else "OwnersQuorum" to NetworkRoot.ownersBody(targets)
                }
                "quorum" -> if (request.ownerQuorum == true) "OwnersQuorum" to NetworkRoot.ownersBody(owners) else "Owners" to NetworkRoot.ownersBody(owners)
                "replace_owner" -> {
                    // The ReplaceOwner body is the old owner's id followed by the new one's, and
                    // both must decode.
                    val old = Ids.bytes(request.old)
                    val new = Ids.bytes(request.new)
                    if (old == null || new == null)
                        return@post badRequest(Obj("error" to "Choose the owner and their new device."))
                    "ReplaceOwner" to ByteUtil.concat(old, new)
                }
                else -> return@post badRequest()
            }

            // The node returns the signed statement together with an optional error.
            val (statement, error) = node.signAndPublishRoot(network, seed, action.first, action.second)

            // On an error the statement is still included in the 403 response.
            if (error != null) return@post statusCode(403, Obj("error" to error, "statement" to statement))

            // The mirror is refreshed only when publishing succeeded.
            mirror.refresh()
            ok(Obj("ok" to true, "statement" to statement))
        }

        //POST /networks/{id}/root/propose: propose a replacement root key; returns the new root and its seed.
        router.post("api/networks/{id}/root/propose") { c ->
            val id = c.route("id")

            if (tryGetUser() == null) return@post unauthorized()

            val network = Ids.bytes(id)

            // Here a bad id answers 403, not the 400 that other routes use.
            if (network == null) return@post forbidden()

            // The returned pair holds the proposed root key first and its seed second, and the
            // response gives both base64-encoded.
            val proposed = node.proposeRootReplacement(network)

            if (proposed == null) return@post forbidden()

            mirror.refresh()
            ok(Obj("new_root" to b64(proposed.first), "root_seed" to b64(proposed.second)))
        }

        //POST /networks/{id}/root/vote: vote for a proposed replacement root key.
        router.post("api/networks/{id}/root/vote") { c ->
            val id = c.route("id")

            val request = c.bodyOf("Brarator.Web.Controllers.RootVoteRequest", RootVoteRequest.Companion::read, { r, call -> r.validate(call) })

            c.ensureValid()

            if (tryGetUser() == null) return@post unauthorized()

            var newRoot: ByteArray? = null

            // A decode failure is swallowed and leaves newRoot null, which the check below turns
            // into 400.
            try { newRoot = request?.newRoot?.let { s -> unb64(s) } } catch (e: Exception) {}

            val network = Ids.bytes(id)

            // A proposed root key must decode to exactly 32 bytes.
            if (network == null || newRoot == null || newRoot.size != 32)
                return@post badRequest()

            done(node.voteRootReplacement(network, newRoot))
        }
    }
}
