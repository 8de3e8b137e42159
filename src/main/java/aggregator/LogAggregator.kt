package aggregator

/**
 * An aggregator that keeps its entries in files, which can be read and discarded by request.
 */
interface LogAggregator : logcore.LogAggregator {
    fun readFiles(request: ReadRequest): List<String>?

    fun discard(request: ReadRequest): Boolean

    fun updateSchema(schema: LogSchema)

    fun setEntryCallback(callback: ((String) -> Unit)?)
}
