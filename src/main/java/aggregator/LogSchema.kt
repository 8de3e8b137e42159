package aggregator

/**
 * Where and how an aggregator keeps its files: at most maxFileCount closed files, none older than
 * maxAge ms, each rolled over near maxFileSize bytes, written through a buffer of bufferSize chars.
 */
data class LogSchema(
    val folderPath: String,
    val maxFileCount: Int,
    val maxAge: Long,
    val append: Boolean,
    val bufferSize: Int,
    val maxFileSize: Long
)
