package com.brarator.dag

/** Schema for Brarator's own SQLite store. */
object Schema {
    /**
     * Brarator schema (post-quantum).  Identity is bound SOLELY to the UOV key:
     * PublicKeyHash = hash(UOV public key).  ECC is gone.  The X-Wing KEM key
     * (X25519 + ML-KEM-768) is stored separately and is rotatable, gated
     * on a UOV signature over hash(newKey)||timestamp that is strictly newer than the
     * last.  Signatures on DAG nodes / dictionary entries are UOV-only.
     */
    const val Sql = """-- =====================================================================
-- Brarator schema (post-quantum).  Identity is bound SOLELY to the UOV
-- key: PublicKeyHash = hash(UOV public key).  ECC is gone.  The X-Wing
-- KEM key (X25519 + ML-KEM-768) is stored separately and is rotatable, gated on a UOV signature
-- over hash(newKey)||timestamp that is strictly newer than the last.
-- Signatures on DAG nodes / dictionary entries are UOV-only.
-- =====================================================================

PRAGMA journal_mode = WAL;

CREATE TABLE User (
    PublicKeyHash         BLOB PRIMARY KEY,   -- = SHAKE256(UOV public key); the key bytes live in Blob
    KemPublicKeyHash      BLOB,               -- current KEM key (bytes in Blob), rotatable
    KemKeyTimestamp       INTEGER NOT NULL DEFAULT 0,
    KemKeySignature       BLOB                -- UOV sig: KEM binding (see KeyStore.KemBindingContent)
) STRICT;

-- Content-addressed public keys (UOV identity keys, KEM keys), pulled by hash on demand.
-- Node-local cache: a blob is self-verifying (Hash = SHAKE256(Bytes)).
CREATE TABLE Blob (
    Hash  BLOB PRIMARY KEY,
    Kind  INTEGER NOT NULL,                   -- 1 = UOV public key, 2 = KEM (X-Wing) public key
    Bytes BLOB NOT NULL
) STRICT;

-- Blobs something is waiting on (a quarantined node's author, an introduced user, a peer to key).
CREATE TABLE WantedBlob (
    Hash  BLOB PRIMARY KEY,
    Kind  INTEGER NOT NULL,
    Since INTEGER NOT NULL
) STRICT;

CREATE TABLE UserProfile (
    PublicKeyHash    BLOB PRIMARY KEY REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    Username         TEXT NOT NULL,
    FirstName        TEXT NOT NULL,
    LastName         TEXT NOT NULL,
    CustomStatus     TEXT,
    AvatarFileHash   BLOB,
    LocalSeq         INTEGER NOT NULL DEFAULT 0,
    TimestampChanged INTEGER NOT NULL
) STRICT;

CREATE TABLE PrivateUser (
    PublicKeyHash      BLOB PRIMARY KEY REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    UOVPrivateKey      BLOB NOT NULL,         -- 32-byte OV-Is secret seed
    KemPrivateKey      BLOB NOT NULL          -- 32-byte X-Wing private seed
) STRICT;

-- Every KEM key a user has bound (signed) AS SEEN IN ONE NETWORK's replay (projection state;
-- deleted with the network's projection). A keyring may name only keys bound in its own network,
-- which keeps its validity a function of that network's DAG alone.
CREATE TABLE KemBinding (
    NetworkIdHash BLOB NOT NULL,
    UserHash      BLOB NOT NULL,
    KemHash       BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    PRIMARY KEY (NetworkIdHash, UserHash, KemHash)
) STRICT;

-- Node-local: every KEM private key we have had (rotation keeps old ones, so keyrings and
-- deliveries sealed to an old key still open - history is never lost to a rotation).
CREATE TABLE KemPrivate (
    KemHash    BLOB PRIMARY KEY,
    PrivateKey BLOB NOT NULL,
    CreatedAt  INTEGER NOT NULL
) STRICT;

-- Node-local: when a keyring of each network last went out over LoRa (the LoRa rekey guard:
-- at most one per network per LoRaRekeyGuard.MinIntervalMs). Not projection state.
CREATE TABLE LoRaKeyringSent (
    NetworkIdHash BLOB PRIMARY KEY,
    SentAt        INTEGER NOT NULL
) STRICT;

-- ---- Permanent per-peer state we keep forever -----------------------

-- Father tip per (peer, network); advanced only via DAG ancestry, never back.
CREATE TABLE PeerTip (
    UserHash      BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    NetworkIdHash BLOB NOT NULL,
    FatherIdHash  BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    PRIMARY KEY (UserHash, NetworkIdHash)
) STRICT;

-- Most-recent 25 PUBLIC IPv4 endpoints (STUN-observed ip+port). Higher Seq = newer.
CREATE TABLE PeerEndpointV4 (
    UserHash BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    Ip       TEXT NOT NULL,
    Port     INTEGER NOT NULL,
    Seq      INTEGER NOT NULL,
    PRIMARY KEY (UserHash, Ip, Port)
) STRICT;

-- Most-recent 25 IPv6 addresses (no port; fixed 54346; no link-local). Higher Seq = newer.
CREATE TABLE PeerEndpointV6 (
    UserHash BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    Ip       TEXT NOT NULL,
    Seq      INTEGER NOT NULL,
    PRIMARY KEY (UserHash, Ip)
) STRICT;

-- IdHash = SHAKE256(brarator/network/v1 || RootHash || Nonce): the id commits to the root key.
CREATE TABLE Network (
    IdHash              BLOB PRIMARY KEY,
    RootHash            BLOB NOT NULL,        -- hash of the network's (offline) root UOV key
    Nonce               BLOB NOT NULL,
    CreatorHash         BLOB NOT NULL REFERENCES User(PublicKeyHash),
    Name                TEXT NOT NULL,
    DisplayName         TEXT NOT NULL,
    IconFileHash        BLOB,
    CurrentKeyId        BLOB NOT NULL,        -- which key new messages use; moved only by keyrings
    DefaultPerms        INTEGER NOT NULL,
    IsDeleted           INTEGER NOT NULL DEFAULT 0 CHECK (IsDeleted IN (0,1)),
    TimestampChanged    INTEGER NOT NULL
) STRICT;

CREATE TABLE NetworkACL (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    Perms         INTEGER NOT NULL,           -- -1 = removed (tombstone)
    Denied        INTEGER NOT NULL DEFAULT 0, -- default bits taken from this member (Q32)
    PRIMARY KEY (NetworkIdHash, UserHash)
) STRICT;

-- The root's current state, advanced only by root-signed statements (higher Seq wins).
CREATE TABLE NetworkRoot (
    NetworkIdHash BLOB PRIMARY KEY REFERENCES Network(IdHash) ON DELETE CASCADE,
    RootHash      BLOB NOT NULL,
    Seq           INTEGER NOT NULL,
    OwnerQuorum   INTEGER NOT NULL DEFAULT 0   -- Q34: may a majority of owners replace the root? (only the root turns it on)
) STRICT;

-- Q34: an owner's vote to replace the root with a new key (only while the root allows it). One live
-- vote per owner; a majority of the current owners agreeing on the same key replaces the root.
CREATE TABLE RootVote (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    Voter         BLOB NOT NULL,
    Seq           INTEGER NOT NULL,           -- the root statement number the replacement would take
    NewRoot       BLOB NOT NULL,
    PRIMARY KEY (NetworkIdHash, Voter)
) STRICT;

-- Owners = exactly the set in the latest root Owners statement. Nothing else confers ownership.
CREATE TABLE NetworkOwner (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL,
    PRIMARY KEY (NetworkIdHash, UserHash)
) STRICT;

-- Quorum rekeying: a proposal names a fixed contributor set (>50% of the scope's members); the new
-- key exists once ALL of them have published a keyring before the expiry.
CREATE TABLE RekeyProposal (
    Id            BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    Scope         BLOB NOT NULL,
    Proposer      BLOB NOT NULL,
    Contributors  BLOB NOT NULL,              -- sorted 32-byte user hashes
    Expiry        INTEGER NOT NULL,
    Done          INTEGER NOT NULL DEFAULT 0
) STRICT;

CREATE TABLE QuorumContribution (
    ProposalId    BLOB NOT NULL REFERENCES RekeyProposal(Id) ON DELETE CASCADE,
    Contributor   BLOB NOT NULL,
    KeyId         BLOB NOT NULL,
    PRIMARY KEY (ProposalId, Contributor)
) STRICT;

-- Every accepted root statement, kept as evidence.
CREATE TABLE RootStatement (
    NetworkIdHash BLOB NOT NULL,
    Seq           INTEGER NOT NULL,
    Kind          TEXT NOT NULL,
    Body          BLOB NOT NULL,
    Signature     BLOB NOT NULL,
    PRIMARY KEY (NetworkIdHash, Seq)
) STRICT;

-- Node-local secrets: symmetric epoch keys per scope (a network id, or a private channel /
-- conversation id). Never replicated as rows; delivered only inside KEM-protected envelopes.
CREATE TABLE EpochKey (
    ScopeId   BLOB NOT NULL,
    ScopeKind INTEGER NOT NULL,               -- 0 = network, 1 = private channel / conversation
    KeyId     BLOB NOT NULL,                  -- public fingerprint KDF(key, brarator/key-id/v2, 16); messages name their key by it
    Key       BLOB NOT NULL,
    CreatedAt INTEGER NOT NULL,
    PRIMARY KEY (ScopeId, KeyId)
) STRICT;

CREATE TABLE Channel (
    IdHash              BLOB PRIMARY KEY,
    NetworkIdHash       BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    CreatorHash         BLOB NOT NULL REFERENCES User(PublicKeyHash),
    Name                TEXT NOT NULL,
    DisplayName         TEXT NOT NULL,
    Purpose             TEXT NOT NULL,
    Type                INTEGER NOT NULL,
    CurrentKeyId        BLOB,                 -- private channels / conversations only
    DefaultPerms        INTEGER NOT NULL,
    IsDeleted           INTEGER NOT NULL DEFAULT 0 CHECK (IsDeleted IN (0,1)),
    IsMandatory         INTEGER NOT NULL DEFAULT 0 CHECK (IsMandatory IN (0,1)),  -- open channels everyone is in
    LocalSeq            INTEGER NOT NULL DEFAULT 0,
    TimestampChanged    INTEGER NOT NULL
) STRICT;

CREATE TABLE ChannelACL (
    ChannelIdHash BLOB NOT NULL REFERENCES Channel(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    Perms         INTEGER NOT NULL,           -- -1 = removed (tombstone)
    Denied        INTEGER NOT NULL DEFAULT 0, -- default bits taken from this member (Q32)
    PRIMARY KEY (ChannelIdHash, UserHash)
) STRICT;


CREATE TABLE Post (
    Id               BLOB PRIMARY KEY,
    ChannelIdHash    BLOB NOT NULL REFERENCES Channel(IdHash) ON DELETE CASCADE,
    UserHash         BLOB NOT NULL REFERENCES User(PublicKeyHash),
    Message          TEXT NOT NULL,
    RootId           BLOB REFERENCES Post(Id) ON DELETE CASCADE,
    InlineReplyTo    BLOB REFERENCES Post(Id) ON DELETE SET NULL,
    SystemMessage    INTEGER NOT NULL CHECK (SystemMessage IN (0,1)),
    CreateAt         INTEGER NOT NULL,
    UpdateAt         INTEGER NOT NULL,
    IsPinned         INTEGER NOT NULL CHECK (IsPinned IN (0,1)),
    IsEdited         INTEGER NOT NULL CHECK (IsEdited IN (0,1)),
    IsDeleted        INTEGER NOT NULL DEFAULT 0 CHECK (IsDeleted IN (0,1)),
    Attachments      TEXT,
    LocalSeq         INTEGER NOT NULL DEFAULT 0,
    CreateLocalSeq   INTEGER NOT NULL DEFAULT 0,
    TimestampChanged INTEGER NOT NULL
) STRICT;

CREATE TABLE Reaction (
    PostId    BLOB NOT NULL REFERENCES Post(Id) ON DELETE CASCADE,
    Reaction  TEXT NOT NULL,
    UserHash  BLOB NOT NULL REFERENCES User(PublicKeyHash) ON DELETE CASCADE,
    IsDeleted INTEGER NOT NULL DEFAULT 0 CHECK (IsDeleted IN (0,1)),
    PRIMARY KEY (PostId, Reaction, UserHash)
) STRICT;

CREATE TABLE DAG (
    IdHash        BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL,              -- no FK: relays hold nodes they cannot project
    Timestamp     INTEGER NOT NULL,
    Mother        BLOB REFERENCES DAG(IdHash),
    Father        BLOB REFERENCES DAG(IdHash),
    UserHash      BLOB NOT NULL,              -- signature checked against the author's key blob
    Payload       TEXT NOT NULL,           -- JSON envelope for now (STRICT: TEXT; revert to BLOB when TelaEnvelope goes binary)
    UOVSignature  BLOB NOT NULL,
    Applied       INTEGER NOT NULL DEFAULT 0,  -- projection status: 0 unread/locked, 1 applied, 2 no effect
    Depth         INTEGER NOT NULL DEFAULT 0   -- position on the author's Father chain (0 = chain start)
) STRICT;

CREATE TABLE DAGQuarantine (
    IdHash        BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    Mother        BLOB,
    Father        BLOB,
    UserHash      BLOB,
    Payload       TEXT NOT NULL,
    UOVSignature  BLOB,
    FirstSeen     INTEGER NOT NULL
);

CREATE TABLE SharedDictionary (
    Key           BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL,
    Value         BLOB NOT NULL,
    Kind          INTEGER NOT NULL CHECK (Kind IN (0,1)),
    Topic         BLOB,                       -- mutable entries: key = H(topic || signer)
    SignerHash    BLOB NOT NULL,              -- every entry is signed by a network member
    CreatedAt     INTEGER NOT NULL,
    ExpiresAt     INTEGER NOT NULL,
    UOVSignature  BLOB NOT NULL,
    CHECK (ExpiresAt - CreatedAt > 0 AND ExpiresAt - CreatedAt <= 86400000)
) STRICT;

CREATE TABLE ForkEvidence (
    UserHash      BLOB NOT NULL,
    NetworkIdHash BLOB NOT NULL,
    FatherIdHash  BLOB,
    PacketA       BLOB NOT NULL,
    PacketB       BLOB NOT NULL,
    DetectedAt    INTEGER NOT NULL
) STRICT;

CREATE TABLE LastPropagated (
    NetworkIdHash BLOB PRIMARY KEY,
    IdHash        BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL
) STRICT;

CREATE INDEX idx_post_channel_time    ON Post(ChannelIdHash, CreateAt DESC);
CREATE INDEX idx_post_root            ON Post(RootId);
CREATE INDEX idx_dag_mother           ON DAG(Mother);
CREATE INDEX idx_dag_father           ON DAG(Father);
CREATE INDEX idx_dag_user             ON DAG(UserHash);
CREATE INDEX idx_dag_ts               ON DAG(Timestamp);
CREATE INDEX idx_dag_applied          ON DAG(Applied);
CREATE INDEX idx_channel_network      ON Channel(NetworkIdHash);
CREATE INDEX idx_userprofile_localseq ON UserProfile(LocalSeq);
CREATE INDEX idx_channel_localseq     ON Channel(LocalSeq);
CREATE INDEX idx_post_localseq        ON Post(LocalSeq);
CREATE INDEX idx_quar_ts              ON DAGQuarantine(Timestamp);
CREATE INDEX idx_dict_expiry          ON SharedDictionary(ExpiresAt);
CREATE INDEX idx_peer_v4              ON PeerEndpointV4(UserHash, Seq DESC);
CREATE INDEX idx_peer_v6              ON PeerEndpointV6(UserHash, Seq DESC);

-- No TimestampChanged triggers: those columns hold the DAG timestamp of the change, which is what
-- makes replays deterministic (a local clock here would differ on every member).

-- Node-local: how far each network's projection has been folded, in (Timestamp, IdHash) order.
CREATE TABLE Projection (
    NetworkIdHash BLOB PRIMARY KEY,
    LastTs        INTEGER NOT NULL DEFAULT 0,
    LastId        BLOB,
    Dirty         INTEGER NOT NULL DEFAULT 0,
    BlockedOn     BLOB                        -- a key blob the fold is waiting for, if any
) STRICT;

-- Phoenix Wright protocol. Suspensions are recomputed by every replay from the evidence in the DAG
-- (forks are their own evidence; Objection nodes carry the rest). An offender's nodes from FromTs
-- onward have no effect until an owner's Reinstate (a later Timestamp) - identically on everyone.
CREATE TABLE Suspension (
    NetworkIdHash BLOB NOT NULL,
    UserHash      BLOB NOT NULL,
    FromTs        INTEGER NOT NULL,
    Reason        TEXT NOT NULL,
    PRIMARY KEY (NetworkIdHash, UserHash, FromTs)
) STRICT;

CREATE TABLE Reinstatement (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    ByHash        BLOB NOT NULL,
    PRIMARY KEY (NetworkIdHash, UserHash, Timestamp)
) STRICT;

-- Scopes whose current key was held by someone who has since been removed: nothing new may be
-- sealed under it until a later keyring rotates it (projection state; replays rebuild it).
CREATE TABLE StaleScope (
    ScopeId       BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    SinceTs       INTEGER NOT NULL,
    Removed       BLOB NOT NULL
) STRICT;

-- Node-local cache: an Objection's verdict is a pure function of immutable inputs, so it is computed once.
CREATE TABLE ObjectionVerdict (
    IdHash    BLOB PRIMARY KEY,
    Valid     INTEGER NOT NULL CHECK (Valid IN (0,1)),
    Offender  BLOB,
    OffenceTs INTEGER,
    Reason    TEXT NOT NULL
) STRICT;

-- Per-writer ratchets (DMs/GMs). RatchetUse is derived from the DAG alone (structure layer):
-- every ratchet message's (writer, conversation, epoch, counter). Two nodes claiming the same
-- tuple is equivocation, suspended like a fork.
CREATE TABLE RatchetUse (
    UserHash      BLOB NOT NULL,
    ChannelIdHash BLOB NOT NULL,
    KeyId         BLOB NOT NULL,
    Counter       INTEGER NOT NULL,
    IdHash        BLOB NOT NULL PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL
) STRICT;
CREATE INDEX idx_ratchet_use ON RatchetUse(UserHash, ChannelIdHash, KeyId, Counter);

-- A member's name in ONE network, chosen by whoever admits or manages them (never by themselves,
-- except owners). Usernames are unique among a network's current members (lower-case canonical).
CREATE TABLE MemberName (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL,
    Username      TEXT NOT NULL,
    FirstName     TEXT NOT NULL DEFAULT '',
    LastName      TEXT NOT NULL DEFAULT '',
    PRIMARY KEY (NetworkIdHash, UserHash)
) STRICT;
CREATE INDEX idx_member_name ON MemberName(NetworkIdHash, Username);

-- Channel-wide events derived from the DAG while it is folded (joins, removals, renames, ...), shown
-- by the UI as system messages. Nobody can author one (SystemMessage posts are refused): they exist
-- only because the event itself happened. Projection state, rebuilt by every replay.
CREATE TABLE SystemEvent (
    NodeId        BLOB NOT NULL,          -- the DAG node that caused it
    NetworkIdHash BLOB NOT NULL,
    ChannelIdHash BLOB,                   -- null: a network-wide event (shown in the first open channel)
    Kind          TEXT NOT NULL,
    Actor         BLOB NOT NULL,
    Target        BLOB,
    Detail        TEXT NOT NULL DEFAULT '',
    Timestamp     INTEGER NOT NULL,
    Seq           INTEGER NOT NULL,
    PRIMARY KEY (NodeId, Seq)
) STRICT;
CREATE INDEX idx_system_event_network ON SystemEvent(NetworkIdHash);

-- Key replacement (account recovery): an owner moved a member's seat from a lost key to a new one.
-- Posts by Old are shown as the same person as New. Projection state.
CREATE TABLE KeySuccession (
    NetworkIdHash BLOB NOT NULL,
    OldHash       BLOB NOT NULL,
    NewHash       BLOB NOT NULL,
    ByHash        BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    PRIMARY KEY (NetworkIdHash, OldHash)
) STRICT;

-- Network-wide custom emoji (managed with the network-info permission). FileId = blob hash || file key.
CREATE TABLE CustomEmoji (
    NetworkIdHash BLOB NOT NULL REFERENCES Network(IdHash) ON DELETE CASCADE,
    Name          TEXT NOT NULL,
    FileId        BLOB NOT NULL,
    CreatorHash   BLOB NOT NULL,
    IsDeleted     INTEGER NOT NULL DEFAULT 0 CHECK (IsDeleted IN (0,1)),
    PRIMARY KEY (NetworkIdHash, Name)
) STRICT;

-- Open channels: who is paying attention (joined / left). Self-authored; not a security boundary.
CREATE TABLE ChannelFollow (
    ChannelIdHash BLOB NOT NULL REFERENCES Channel(IdHash) ON DELETE CASCADE,
    UserHash      BLOB NOT NULL,
    IsFollowing   INTEGER NOT NULL CHECK (IsFollowing IN (0,1)),
    PRIMARY KEY (ChannelIdHash, UserHash)
) STRICT;

-- DMs/GMs have no shared epoch key: every writer seeds its OWN ratchet with a keyring over the
-- other participants (0-RTT), and only the writer can reseed its chain. One row per such keyring,
-- in fold order (rowid); a writer's newest row is its current chain. Projection state.
CREATE TABLE ConversationKey (
    ChannelIdHash BLOB NOT NULL REFERENCES Channel(IdHash) ON DELETE CASCADE,
    KeyId         BLOB NOT NULL,
    Writer        BLOB NOT NULL,
    Members       BLOB NOT NULL,          -- the ring's members (sorted, concatenated)
    KemKeys       BLOB NOT NULL DEFAULT x'',  -- the KEM keys the ring named, in member order (§3.4.5: reseed when one changes)
    PRIMARY KEY (ChannelIdHash, KeyId)
) STRICT;
CREATE INDEX idx_conversation_key_writer ON ConversationKey(ChannelIdHash, Writer);

-- Node-local key material: each writer's chain (next index + chain key) per conversation epoch,
-- and message keys skipped over (out-of-order arrival). A key is deleted once used.
CREATE TABLE RatchetChain (
    ScopeId   BLOB NOT NULL,
    KeyId     BLOB NOT NULL,
    Writer    BLOB NOT NULL,
    NextIndex INTEGER NOT NULL,
    ChainKey  BLOB NOT NULL,
    PRIMARY KEY (ScopeId, KeyId, Writer)
) STRICT;

CREATE TABLE RatchetSkipped (
    ScopeId BLOB NOT NULL,
    KeyId   BLOB NOT NULL,
    Writer  BLOB NOT NULL,
    Idx     INTEGER NOT NULL,
    MsgKey  BLOB NOT NULL,
    PRIMARY KEY (ScopeId, KeyId, Writer, Idx)
) STRICT;

-- Node-local: plaintext of ratchet messages we have read. The message key is gone (forward
-- secrecy), so replays read from here. This is the device's message history.
CREATE TABLE NodePlaintext (
    IdHash    BLOB PRIMARY KEY,
    Plaintext TEXT NOT NULL
) STRICT;

-- Node-local: the newest of OUR timestamps (node or tip receipt) handed to each peer, per network.
-- A fast clock's posts can be taken back and re-sent (Q16) only if every peer we handed something
-- future-dated to provably refused it - this is the list of peers to check.
CREATE TABLE OwnHandout (
    NetworkIdHash BLOB NOT NULL,
    PeerHash      BLOB NOT NULL,
    MaxTs         INTEGER NOT NULL,
    PRIMARY KEY (NetworkIdHash, PeerHash)
) STRICT;

-- Node-local: commands taken back with a fast-dated node (Q16), waiting to be published again at
-- the right time. Kept here, not in memory, so a restart can't lose a message.
CREATE TABLE Resend (
    Seq           INTEGER PRIMARY KEY AUTOINCREMENT,
    NetworkIdHash BLOB NOT NULL,
    ChannelIdHash BLOB,                       -- null: a network-level message
    Commands      TEXT NOT NULL,
    FirstTried    INTEGER NOT NULL DEFAULT 0
) STRICT;

-- Node-local scalars (e.g. the newest tip receipt we signed per network, which our next node must follow).
CREATE TABLE LocalState (
    Key   TEXT PRIMARY KEY,
    Value INTEGER NOT NULL
) STRICT;

-- Node-local blobs (e.g. 'person': the person this device belongs to, set by pairing, §3.4.4).
CREATE TABLE LocalBlob (
    Key   TEXT PRIMARY KEY,
    Value BLOB NOT NULL
) STRICT;

-- Multi-device (§3.4.3). Projection state, rebuilt from the network's Devices envelopes before every
-- replay: when each device belonged to which person (ToTs NULL: still does; FromTs -2^63: the
-- person's own first key before any statement) ...
CREATE TABLE PersonDevice (
    NetworkIdHash BLOB NOT NULL,
    PersonHash    BLOB NOT NULL,
    DeviceHash    BLOB NOT NULL,
    FromTs        INTEGER NOT NULL,
    ToTs          INTEGER,
    PRIMARY KEY (NetworkIdHash, DeviceHash, FromTs)
) STRICT;
CREATE INDEX idx_person_device_person ON PersonDevice(NetworkIdHash, PersonHash);

-- ... every winning statement of each person's chain (Seq 1, 2, ...) ...
CREATE TABLE PersonChain (
    NetworkIdHash BLOB NOT NULL,
    PersonHash    BLOB NOT NULL,
    Seq           INTEGER NOT NULL,
    StatementId   BLOB NOT NULL,
    T             INTEGER NOT NULL,
    PrimaryHash   BLOB NOT NULL,
    Kem           BLOB NOT NULL,
    Statement     BLOB NOT NULL,
    Signatures    BLOB NOT NULL,
    CarrierId     BLOB NOT NULL,
    RemovedAny    INTEGER NOT NULL,
    Seize         INTEGER NOT NULL DEFAULT 0,   -- a seize (§3.4.6): T is when it takes effect
    PRIMARY KEY (NetworkIdHash, PersonHash, Seq)
) STRICT;

-- ... and statements on a person's head still short of signatures (open elections).
CREATE TABLE DeviceProposal (
    NetworkIdHash BLOB NOT NULL,
    PersonHash    BLOB NOT NULL,
    StatementId   BLOB NOT NULL,
    Statement     BLOB NOT NULL,
    Signatures    BLOB NOT NULL,
    PRIMARY KEY (NetworkIdHash, StatementId)
) STRICT;

-- Node-local: structurally refused nodes (bad signature/structure). Never fetched or retried again,
-- and nothing built on them is accepted.
CREATE TABLE RejectedNode (
    IdHash BLOB PRIMARY KEY,
    Reason TEXT NOT NULL,
    At     INTEGER NOT NULL
) STRICT;
"""
}
