package example.host

import backend.BackendServer
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the backend stand-in (port -Dexample.port, default 8787; data file -Dbackend.dataFile),
 * points the SDK at it through "xd.sdk.baseUrl" and runs ExampleHost under Robolectric.
 */
fun main() {
    val port = System.getProperty("example.port", BackendServer.DEFAULT_PORT.toString()).toInt()
    val dataFile = System.getProperty(BackendServer.DATA_FILE_PROPERTY, BackendServer.DEFAULT_DATA_FILE)
    val server = BackendServer.start(port, dataFile)
    System.setProperty("xd.sdk.baseUrl", server.baseUrl())
    println("[example] backend stand-in at ${server.baseUrl()} with $dataFile")
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { println("[example] failed: ${it.trace}") }
    println("[example] requests the stand-in served: ${server.requests()}")
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
