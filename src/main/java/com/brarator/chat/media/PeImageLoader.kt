package com.brarator.chat.media

import android.content.Context
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import com.brarator.chat.core.FileStore
import okio.Buffer

/** A Coil image loader that also loads [PeFile] models from [fileStore]. */
fun buildPeImageLoader(context: Context, fileStore: FileStore): ImageLoader =
    ImageLoader.Builder(context)
        .components { add(PeFileFetcher.Factory(fileStore)) }
        .build()

/** Reads a [PeFile]'s bytes from the store; a missing file fails the request. */
private class PeFileFetcher(
    private val file: PeFile,
    private val fileStore: FileStore,
    private val options: Options,
) : Fetcher {
    override suspend fun fetch(): FetchResult {
        val bytes = fileStore.getBytes(file.fileId) ?: error("no local bytes for file ${file.fileId}")
        return SourceResult(
            source = ImageSource(Buffer().write(bytes), options.context),
            mimeType = fileStore.getMetadata(file.fileId)?.contentType,
            dataSource = DataSource.DISK,
        )
    }

    class Factory(private val fileStore: FileStore) : Fetcher.Factory<PeFile> {
        override fun create(data: PeFile, options: Options, imageLoader: ImageLoader): Fetcher =
            PeFileFetcher(data, fileStore, options)
    }
}
