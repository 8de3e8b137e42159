package aggregator

/**
 * Which files of an aggregator to read or discard.
 */
sealed class ReadRequest {
    data class TimeRangeRequest(val startTime: Long, val endTime: Long) : ReadRequest()

    object LatestRequest : ReadRequest()

    data class FileRequest(val fileName: String) : ReadRequest()

    data class ExplicitFilesRequest(val filePath: String) : ReadRequest()
}
