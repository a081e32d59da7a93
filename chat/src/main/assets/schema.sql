-- Schema of the chat node's database (DagDatabase runs it once, when the file is first created).
-- Hashes, keys and ids are BLOBs; times are epoch milliseconds; flags are 0/1 integers.

-- Signed DAG nodes and the ones still waiting for their parents.
CREATE TABLE DAG (
    IdHash        BLOB PRIMARY KEY,
    NetworkIdHash BLOB NOT NULL,
    Timestamp     INTEGER NOT NULL,
    Mother        BLOB,
    Father        BLOB,
    UserHash      BLOB NOT NULL,
    Payload       TEXT,
    UOVSignature  BLOB,
    Applied       INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX DAG_Network_User ON DAG (NetworkIdHash, UserHash, Timestamp);
CREATE INDEX DAG_Mother ON DAG (Mother);
CREATE INDEX DAG_Father ON DAG (Father);

CREATE TABLE DAGQuarantine (
    IdHash        BLOB PRIMARY KEY,
    NetworkIdHash BLOB,
    Timestamp     INTEGER,
    Mother        BLOB,
    Father        BLOB,
    UserHash      BLOB,
    Payload       TEXT,
    UOVSignature  BLOB,
    FirstSeen     INTEGER
);

CREATE TABLE ForkEvidence (
    UserHash      BLOB,
    NetworkIdHash BLOB,
    FatherIdHash  BLOB,
    PacketA       BLOB,
    PacketB       BLOB,
    DetectedAt    INTEGER
);

CREATE TABLE LastPropagated (
    NetworkIdHash BLOB PRIMARY KEY,
    IdHash        BLOB,
    Timestamp     INTEGER
);

-- The gossiped address book (DictStore).
CREATE TABLE SharedDictionary (
    Key           BLOB PRIMARY KEY,
    NetworkIdHash BLOB,
    Value         BLOB,
    Kind          INTEGER NOT NULL,
    SignerHash    BLOB,
    CreatedAt     INTEGER NOT NULL,
    ExpiresAt     INTEGER NOT NULL,
    UOVSignature  BLOB
);

-- Identities.
CREATE TABLE User (
    PublicKeyHash         BLOB PRIMARY KEY,
    UOVPublicKey          BLOB,
    McEliecePublicKey     BLOB,
    McEliecePublicKeyHash BLOB,
    McElieceKeyTimestamp  INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE PrivateUser (
    PublicKeyHash      BLOB PRIMARY KEY,
    UOVPrivateKey      BLOB,
    McEliecePrivateKey BLOB
);

CREATE TABLE UserProfile (
    PublicKeyHash    BLOB PRIMARY KEY,
    Username         TEXT,
    FirstName        TEXT,
    LastName         TEXT,
    CustomStatus     TEXT,
    AvatarFileHash   BLOB,
    TimestampChanged INTEGER NOT NULL DEFAULT 0,
    LocalSeq         INTEGER NOT NULL DEFAULT 0
);

-- Rows written by transaction commands (DagPayloadHandler).
CREATE TABLE Network (
    IdHash              BLOB PRIMARY KEY,
    Name                TEXT,
    DisplayName         TEXT,
    IconFileHash        BLOB,
    CreatorHash         BLOB,
    DefaultPerms        INTEGER NOT NULL DEFAULT 0,
    AES256EncryptionKey BLOB,
    IsDeleted           INTEGER NOT NULL DEFAULT 0,
    TimestampChanged    INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE NetworkACL (
    NetworkIdHash BLOB NOT NULL,
    UserHash      BLOB NOT NULL,
    Perms         INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (NetworkIdHash, UserHash)
);

CREATE TABLE PreviousNetworkKeys (
    IdHash              BLOB NOT NULL,
    AES256EncryptionKey BLOB NOT NULL,
    PRIMARY KEY (IdHash, AES256EncryptionKey)
);

CREATE TABLE Channel (
    IdHash              BLOB PRIMARY KEY,
    NetworkIdHash       BLOB,
    Name                TEXT,
    DisplayName         TEXT,
    Purpose             TEXT,
    Type                INTEGER NOT NULL DEFAULT 0,
    CreatorHash         BLOB,
    DefaultPerms        INTEGER NOT NULL DEFAULT 0,
    AES256EncryptionKey BLOB,
    IsDeleted           INTEGER NOT NULL DEFAULT 0,
    TimestampChanged    INTEGER NOT NULL DEFAULT 0,
    LocalSeq            INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX Channel_Network ON Channel (NetworkIdHash);

CREATE TABLE ChannelACL (
    ChannelIdHash BLOB NOT NULL,
    UserHash      BLOB NOT NULL,
    Perms         INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (ChannelIdHash, UserHash)
);

CREATE TABLE PreviousChannelKeys (
    IdHash              BLOB NOT NULL,
    AES256EncryptionKey BLOB NOT NULL,
    PRIMARY KEY (IdHash, AES256EncryptionKey)
);

CREATE TABLE Post (
    Id               BLOB PRIMARY KEY,
    ChannelIdHash    BLOB,
    UserHash         BLOB,
    Message          TEXT,
    RootId           BLOB,
    InlineReplyTo    BLOB,
    SystemMessage    INTEGER NOT NULL DEFAULT 0,
    CreateAt         INTEGER NOT NULL DEFAULT 0,
    UpdateAt         INTEGER NOT NULL DEFAULT 0,
    IsPinned         INTEGER NOT NULL DEFAULT 0,
    IsEdited         INTEGER NOT NULL DEFAULT 0,
    IsDeleted        INTEGER NOT NULL DEFAULT 0,
    Attachments      TEXT,
    TimestampChanged INTEGER NOT NULL DEFAULT 0,
    LocalSeq         INTEGER NOT NULL DEFAULT 0,
    CreateLocalSeq   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX Post_Channel ON Post (ChannelIdHash, CreateAt);
CREATE INDEX Post_Root ON Post (RootId);

CREATE TABLE Reaction (
    PostId    BLOB NOT NULL,
    Reaction  TEXT NOT NULL,
    UserHash  BLOB NOT NULL,
    IsDeleted INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (PostId, Reaction, UserHash)
);

-- The device-local tables (LocalChannelState, LocalSavedPost, ...) are created by LocalStateStore.
