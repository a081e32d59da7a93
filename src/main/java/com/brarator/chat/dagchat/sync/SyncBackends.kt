package com.brarator.chat.dagchat.sync

import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.protocol.sync.SyncEngine
import com.brarator.chat.protocol.sync.SyncLink
import com.brarator.chat.protocol.sync.SyncSource

/**
 * Build the device's [SyncEngine] with DAG, dictionary and file sync sources;
 * the DAG source also serves as the engine's receipt gossip.
 */
fun buildSyncEngine(
  link: SyncLink,
  node: ChatNode,
  log: (String) -> Unit,
): SyncEngine {
  val dag = DagSyncSource(ChatNodeDagBackend(node))
  val sources =
    listOf<SyncSource>(
      dag,
      DictSyncSource(ChatNodeDictBackend(node)),
      FileSyncSource(InertFileBackend()),
    )
  return SyncEngine(link, sources, dag, log)
}
