package app.logging

import android.text.TextUtils
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import aggregator.LogAggregator
import aggregator.LogSchema
import aggregator.ReadRequest
import logutil.Logger
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RollingFileAggregator(schema: LogSchema) : LogAggregator {

    private var schema: LogSchema = schema

    private val lock = ReentrantLock()

    private var folder: File? = null

    private var initialized = false

    private var activeFile: File? = null
    private var activeFileSize = 0L
    private var activeStream: SizeTrackingFileWriter? = null
    private var writer: BufferedWriter? = null

    private var rollJob: Job? = null
    private var closeJob: Job? = null

    private var errorHandler: ((Throwable) -> Unit)? = null

    private var entryCallback: ((String) -> Unit)? = null

    // pending entries added while a roll job is running
    private val pendingEntries: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    // true from the start of a roll job until it has ended
    private val draining = AtomicBoolean(false)

    init {
        ensureFolder(schema.folderPath)
    }

    // tracks the active file size and reinitializes if the file was removed
    private val sizeListener: (String, Long) -> Unit = { _, size ->
        this.activeFileSize = size
        if (this.activeFileSize == 0L) {
            val file = this.activeFile
            // Only the first write that finds the file gone reinitializes; a second init job would
            // replace the new writer and lose its entries.
            if ((file == null || !file.exists()) && this.initialized) {
                Log.w("SDKRollingFileAggr", "Rolling file has been removed. Reinitializing aggregator")
                this.initialized = false
                initialize()
            }
        }
    }

    @Synchronized
    override fun initialize() {
        Logger.info("SDKRollingFileAggr", "Initializing aggregator")
        // Initialization runs in a background job. The flag becomes true only when it finishes,
        // and addEntry drops entries until then.
        if (initialized) return;

        startInitJob()
    }

    override fun readFiles(request: ReadRequest): List<String>? = lock.withLock {
        Logger.debug("SDKRollingFileAggr", "get called")
        when (request) {
            is ReadRequest.TimeRangeRequest -> {
                listFilesInRange(request)
            }
            is ReadRequest.LatestRequest -> {
                // Forces a roll so the current active content becomes a closed file. Returns null
                // when that file was empty.
                rollOver()?.let { listOf(it) }
            }

            is ReadRequest.FileRequest -> {
                val file = File(folder, request.fileName)
                if(file.exists()) {
                    listOf(folder!!.path + File.separator + request.fileName)
                }
                else {
                    null
                }
            }
            is ReadRequest.ExplicitFilesRequest -> {
                listOf(request.filePath)
            }
        }
    }

    @Synchronized
    override fun close() {
        // Cleared first so that addEntry and the drain loop stop taking new work.
        initialized = false
        // start closing the aggregator and clearing data
        closeJob = startCloseJob()

        // clear the entry callback and error handler
        errorHandler = null
        entryCallback = null

        // cancel the roll job and wait for the close job to finish
        rollJob?.cancel()

        // Blocks the caller, which still holds this object's monitor, until the writer is closed
        // and the queue is cleared.
        closeJob?.let { job ->
            runBlocking {
                job.join()
            }
        }
    }

    @Synchronized
    override fun updateSchema(schema: LogSchema) {
        Logger.debug("SDKRollingFileAggr", "updateSchema() called")

        // Before initialization the new schema is only stored, and the init job uses it when the
        // writer is created.
        if(!initialized){
            this.schema = schema
            return
        }

        if(this.schema == schema){
            Logger.info("SDKRollingFileAggr", "Aggregator schema have not changed")
            return
        }

        initialized = false

        this.schema = schema

        // start the job to update schema
        startUpdateSchemaJob()

        rollJob?.cancel()
    }

    override fun discard(request: ReadRequest): Boolean {
        Logger.debug("SDKRollingFileAggr", "discard called")
        // read all files to discard
        val files: List<String>? =  readFiles(request)
        Logger.debug("SDKRollingFileAggr", "discard files count ${files?.count()}")

        try {
            files?.forEach {
                val file = File(it)
                file.delete()
            }
        }
        catch (ex: IOException) {
            errorHandler?.invoke(ex)
            Logger.error("SDKRollingFileAggr", "error discarding batch: ", ex)
            return false // couldn't discard the batch
        }

        return true
    }

    override fun addEntry(entry: String) {
        if(!initialized) return

        // store the entry in the pending queue
        this.pendingEntries.add(entry)

        // make sure the roll job is running
        ensureRollJob()
    }

    fun setErrorHandler(handler: ((Throwable) -> Unit)?) {
        this.errorHandler = handler
    }

    fun getErrorHandler(): ((Throwable) -> Unit)? {
        return errorHandler
    }

    override fun setEntryCallback(callback: ((String) -> Unit)?) {
        this.entryCallback = callback
    }

    fun getEntryCallback(): ((String) -> Unit)? {
        return entryCallback
    }

    override fun initialized(): Boolean {
        return initialized
    }

    private fun ensureRollJob() {
        // A new roll job starts only when none is draining. Entries queued while one drains are
        // picked up by its loop, or, once its loop has ended, by the job that its end starts.
        if(initialized && draining.compareAndSet(false, true)) {
            rollJob = startRollJob()
        }
    }

    private fun listFilesInRange(request: ReadRequest.TimeRangeRequest): List<String>? {
        Logger.debug("SDKRollingFileAggr", "getting time based files from folder ${folder} ${folder?.list()?.count()}")
        val files = folder?.list() ?: emptyArray<String>()

        try {
            if(files.isEmpty()) {
                return null
            }

            val allFileTimes = ArrayList<String>()

            // get the files that rolled over
            files.filter { file ->
                !file.endsWith("_active.txt")}
                .forEach { file ->
                    val times = parseFileTimes(file)

                    // check if it lies on correct range

                    val start = times.first
                    val end = times.second

                    if(start != -1L && end != -1L) {
                        // A zero startTime selects files that ended at or before endTime. A zero
                        // endTime selects files that started at or after startTime. Otherwise a
                        // file is selected when its start lies in [startTime, endTime).
                        val include: Boolean =
                            if(request.startTime == 0L)
                                end <= request.endTime
                            else if(request.endTime == 0L)
                                start >= request.startTime
                            else
                                start >= request.startTime && start < request.endTime

                        if (include) {
                            allFileTimes.add(file)
                        }
                    }
                }

            // return the full paths of the matching files
            return allFileTimes.map { file ->
                folder!!.path + File.separator + file
            }
        }
        catch(ex: Exception) {
            errorHandler?.invoke(ex)
            return null
        }
    }

    private fun drainQueue() {
        lock.withLock {
            // fetch the next item from the queue and roll over if necessary
            while (initialized && pendingEntries.isNotEmpty() && !Thread.interrupted()) {
                try {

                    // if necessary, roll over this the active file
                    if (shouldRollOver()) {
                        val file = rollOver()

                        if (file != null && !TextUtils.isEmpty(file)) {
                            entryCallback?.invoke(file)
                        }
                    }


                    // get the writer and write the entry if initialized
                    writer?.let { writer ->
                        val entry = pendingEntries.poll()
                        writer.write(entry)                   // Write the entry to the file
                        writer.newLine()                      // New line for the next entry
                    }
                } catch (exc: IOException) {

                    // fire the callback if set
                    if (errorHandler != null) {
                        // disable the aggregator
                        this.initialized = false

                        // finally call callback
                        errorHandler?.invoke(exc)

                        // return, don't run the roll over
                        return
                    }

                    // otherwise roll over to a new file and stop
                    rollOver()
                    return
                }
            }
        }
    }

    private fun findOrCreateWriter(): BufferedWriter? {
        // first create folder if not exists
        if(!ensureFolder(schema.folderPath)) {
            Logger.error("SDKRollingFileAggr", "Folder doesn't exist and could not be created")
            return null
        }

        // get the active file
        val activeFile: String? = folder?.list()?.find { it.contains("_active.txt") }

        // check the file name of the active file and create if a new one doesn't exist
        val fileName = if(activeFile != null && activeFile.isNotBlank()) activeFile else "${System.currentTimeMillis()}_active.txt"

        // open file and initialize the active stream and writer
        return openFile(fileName)
    }

    private fun rollOver(): String? {
        var newLogFile: String? = null
        try {
            // The caller in drainQueue already holds this lock; ReentrantLock lets the same thread
            // take it again, so rolling over from inside the drain loop does not deadlock.
            lock.withLock {
                // The writer is closed before the rename so its buffered entries are flushed into
                // the active file first and are kept in the rolled file.
                closeWriter()

                // rename with timestamp and return the new file
                newLogFile = renameActiveFile()

                // open a new file to write
                val writer = openFile("${System.currentTimeMillis()}_active.txt")

                // if we can't create an active file, the aggregator is disabled
                if (writer == null) {
                    // Without an active file nothing can be written, so queued entries are dropped
                    // and the aggregator is disabled.
                    pendingEntries.clear()
                    initialized = false
                }

                // Rolled files ending at or before this cutoff are deleted through the startTime
                // == 0 rule of listFilesInRange.
                val discardBefore = computeDiscardBefore()

                discard(
                    ReadRequest.TimeRangeRequest(
                        0L,
                        discardBefore
                    )
                )
            }
        } catch (ex: IOException) {
            errorHandler?.invoke(ex)
            Logger.error("SDKRollingFileAggr", "error rolling over file", ex)
            newLogFile = null
        }
        return newLogFile
    }

    /**
     * "1000_2000.txt" parses to (1000, 2000). Any name that does not parse, including
     * "1000_active.txt", gives (-1, -1), and such files are never included in a time range.
     */
    private fun parseFileTimes(fileName: String): Pair<Long, Long> {
        try {
            // listOf(start, end)
            val tmp = fileName.replace(".txt","").split("_")
            // the last record
            if (tmp[1].endsWith("_active.txt")) {
                return tmp[0].toLong() to -1L
            } else {
                return tmp[0].toLong() to tmp[1].toLong()
            }
        } catch (ex: Exception) {
            return -1L to -1L
        }
    }

    fun computeDiscardBefore(): Long {
        val currentFiles = folder?.list()

        var discardBefore = 0L
        // The size - 1 leaves out the active file. Sorting by name orders files by start time
        // while their timestamps have the same digit count.
        if(currentFiles != null && currentFiles.isNotEmpty() && (currentFiles.size - 1) > schema.maxFileCount) {
            // sort the file names
            currentFiles.sort()
            // get the file just past the maximum number of files to keep
            val aggregateFile: String? = currentFiles[currentFiles.size - 2 - schema.maxFileCount]
            // get the end time of file
            discardBefore = parseFileTimes(aggregateFile!!).second
        }

        val maxAgeBefore = System.currentTimeMillis() - schema.maxAge

        // The later of the two cutoffs wins. With maxAge 1000 and now 5000, the age cutoff is
        // 4000, and a count cutoff of 3000 is raised to 4000.
        return if(discardBefore <= maxAgeBefore) maxAgeBefore else discardBefore
    }

    private fun ensureFolder(folderPath: String): Boolean {
        // The folder is set only once, so a changed folderPath is ignored until close clears the
        // folder.
        if(this.folder == null) {
            this.folder = File(folderPath)
        }

        return this.folder!!.exists() || this.folder!!.mkdirs()
    }

    private fun renameActiveFile(): String? {
        // get the active file
        val activeFile: File = activeFile ?: return null // no file to roll over

        // just rename the file if it exists
        if (activeFile.exists()) {
            // rename the active file with the current timestamp
            val newTempFile = File(activeFile.absolutePath.replace("_active.txt", "_${System.currentTimeMillis()}.txt"))
            // Turns "<start>_active.txt" into "<start>_<now>.txt", for example "1000_active.txt"
            // into "1000_2000.txt", which is the start_end form that parseFileTimes reads.
            activeFile.renameTo(newTempFile)

            // if the new file is empty delete it and return nothing
            if(newTempFile.length() == 0L) {
                // An empty rolled file is removed and null is returned, so no entry callback fires
                // for it.
                newTempFile.delete()
                return null
            }

            return newTempFile.path
        }

        return null
    }

    private fun openFile(filePath: String): BufferedWriter? {

        // create parent folder
        if(!ensureFolder(schema.folderPath)) {
            return null
        }

        val file = File(folder, filePath)
        if (!file.exists() && !file.createNewFile()) {
            return null
        }

        closeWriter()

        // set the active file
        this.activeFile = file

        val append = schema.append
        this.activeStream = SizeTrackingFileWriter(activeFile!!, append)
        this.activeStream!!.setListener(sizeListener)

        this.writer = BufferedWriter(activeStream!!, schema.bufferSize)

        // An existing active file's current length counts toward the rollover threshold.
        this.activeFileSize = file.length()

        return writer
    }

    private fun closeWriter() {
        // close existing writer if necessary
        this.writer?.let {
            try {
                it.close()
            } catch (exc: IOException) {
                // Ignore any exceptions as we are either closing or renaming a file
            }
        }

        this.writer = null
        this.activeStream = null
    }

    private fun shouldRollOver(): Boolean {
        // see if the current active writer is beyond the threshold

        val shouldRollOver = this.activeFile?.let {
            // Rolls before a full buffer could push the file past the limit. With size 900,
            // bufferSize 128 and maxFileSize 1024, 1028 >= 1024, so it rolls.
            this.activeFileSize + this.schema.bufferSize >= this.schema.maxFileSize
        }

        // shouldn't happen because rollOver should set a new active writer
        if (shouldRollOver == null) {
            Logger.warn("SDKRollingFileAggr", "Rollover check executed with no active file")
        }

        return shouldRollOver == true
    }

    fun startInitJob(): Job {
        return scope.launch {
            try {
                initialized = lock.withLock { findOrCreateWriter() != null }
                if(initialized) {
                    Logger.info("SDKRollingFileAggr", "Aggregator has been initialized")
                }
            }
            catch(ex: Exception) {
                errorHandler?.invoke(ex)

                Logger.error("SDKRollingFileAggr", "Error initializing aggregator", ex)
            }
        }
    }

    fun startUpdateSchemaJob(): Job {
        return scope.launch {
            try {
                Logger.debug("SDKRollingFileAggr", "Updating schema ${schema}")

                lock.withLock {
                    // add log message to the aggregator
                    writer?.write("--- Aggregator schema has been updated ---")
                    writer?.newLine()

                    closeWriter()
                }

                schema = schema

                initialize()
            }
            catch(ex: Exception) {
                errorHandler?.invoke(ex)

                Logger.error("SDKRollingFileAggr", "Error updating the schema ", ex)
            }
        }
    }

    fun startRollJob(): Job {
        val job = scope.launch {
            drainQueue()
        }
        // An entry queued after the loop found the queue empty would otherwise wait for the next entry.
        job.invokeOnCompletion {
            draining.set(false)
            if (pendingEntries.isNotEmpty()) ensureRollJob()
        }
        return job
    }

    fun startCloseJob(): Job {
        return scope.launch {
            lock.withLock {
                closeWriter()

                this@RollingFileAggregator.folder = null
                this@RollingFileAggregator.activeFile = null
                this@RollingFileAggregator.pendingEntries.clear()
            }
        }
    }

    companion object {
        /**
         * One scope on the IO dispatcher is shared by every instance.
         */
        private val scope = CoroutineScope(Dispatchers.IO)
    }
}
