// Test helper: runs the backend stand-in (stubs/FentevelBackend.java, a local replacement of the app's own server)
// once per test JVM and gives its HTTPS address. The stand-in writes target/stub/localhost.p12, the trust store that
// surefire hands to this JVM, so it is started before any TLS use. Accounts survive stop()/start() through
// a state file of this JVM's own in target/stub, deleted when the JVM ends.
package com.fentevel.app

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object TestBackend {
    private val root = File(System.getProperty("user.dir"))
    private val stubDir = File(root, "target/stub")
    private val log = StringBuffer()
    private var process: Process? = null
    private var port = 0

    private val state = File(stubDir, "state-${ProcessHandle.current().pid()}.json")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly(); state.delete() })
    }

    /** "https://localhost:<port>"; starts the stand-in on first use and waits until it listens. */
    val url: String
        @Synchronized get() {
            if (port == 0) start()
            return "https://localhost:$port"
        }

    /** Everything the stand-in printed so far (READY, RECOVERY CODE lines, one REQ line per call, errors). */
    fun output(): String = log.toString()

    /** Stops the stand-in (for "server down" tests); [url] keeps its address. */
    @Synchronized
    fun stop() {
        val p = process ?: return
        process = null
        p.destroy()
        if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
    }

    /** Starts the stand-in again on the same port (any free port the first time) and waits for READY. */
    @Synchronized
    fun start() {
        if (process?.isAlive == true) return
        stubDir.mkdirs()
        val gson = File(System.getProperty("user.home"), ".m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(
            java, "-cp", gson.path, "stubs/FentevelBackend.java", "--port", port.toString(),
            "--data", "stubs/catalog.json", "--keystore", File(stubDir, "localhost.p12").path, "--state", state.path,
        ).directory(root).redirectErrorStream(true).start()
        process = p
        val ready = CompletableFuture<Int>()
        Thread({
            p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                log.append(line).append('\n')
                if (line.startsWith("READY ")) ready.complete(line.substringAfter(' ').trim().toInt())
            }
            ready.completeExceptionally(IllegalStateException("the stand-in ended before READY"))
        }, "fentevel-backend-output").apply { isDaemon = true }.start()
        port = try {
            ready.get(120, TimeUnit.SECONDS)
        } catch (e: Exception) {
            p.destroyForcibly()
            process = null
            throw IllegalStateException("Backend stand-in did not start:\n$log", e)
        }
    }
}
