package com.garretia.app

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Starts the stand-in servers (stubs/Stub.java) once per test JVM, or reuses one already listening on 127.0.0.1:443,
 * and makes this JVM trust its certificate. Tests that reach a server call start() first.
 */
object StubServer {
    private val stubsDir = File(System.getProperty("stubs.dir") ?: "stubs").absoluteFile
    private val runDir = File(stubsDir, ".run")
    private val ready = File(runDir, "ready")
    private var started = false

    @Synchronized
    fun start() {
        if (started && listening()) return
        if (!listening()) {
            ready.delete()
            runDir.mkdirs()
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, File(stubsDir, "Stub.java").path, runDir.path)
                .directory(stubsDir.parentFile)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(runDir, "stub.log")))
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        }
        // A copy that loses the port to another JVM's copy exits at once; the winner writes ready.
        var waited = 0
        while (!(ready.exists() && listening())) {
            check(waited++ < 900) { "stand-in did not start, see ${runDir}/stub.log" }
            Thread.sleep(100)
        }
        trustStandIn(File(runDir, "trust.p12"))
        started = true
    }

    /** The last verification code the stand-in mailed to this address (its mail log is the mail box). */
    fun sentCode(email: String): String {
        val log = File(runDir, "mail.log")
        repeat(50) {
            val line = if (log.exists()) log.readLines().lastOrNull { it.contains("To: $email ", ignoreCase = true) } else null
            if (line != null) return line.substringAfter("Code: ").trim()
            Thread.sleep(100)
        }
        error("no code mailed to $email")
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * surefire's argLine names this trust store, and OkHttp reads it whenever a client is built. The JVM's default
     * SSLContext (HttpURLConnection) may have been made before the file existed, so it is set again from the file.
     */
    private fun trustStandIn(trustStore: File) {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(trustStore).use { keyStore.load(it, "changeit".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        val context = SSLContext.getInstance("TLS")
        context.init(null, tmf.trustManagers, null)
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
