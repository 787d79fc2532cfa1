/*
 * Bridges Bluetooth RFCOMM through a child Python process. connect runs only when available() is
 * true, which needs isLinuxOs() and an interpreter that answers --version. It then tries channels
 * in turn, launching the embedded script with the uppercased address and the channel. A process
 * still alive after the pause counts as connected and is wrapped in Conn, whose stdin and stdout
 * carry the socket bytes. By default Conn discards stdout, so callers that read replies pass
 * drainInput=false.
 */
package cl.teldarix.erp.velnevex

import java.util.concurrent.TimeUnit

/**
 * Abre un canal RFCOMM mediante un proceso Python con `socket`.
 * Lo recibido por el socket sale por stdout del proceso y lo escrito
 * en su stdin se envía por el socket.
 */
object RfcommBridge {

    fun available(): Boolean = isLinuxOs() && python != null

    /**
     * When the socket closes or fails, the reader thread calls os._exit, so Conn.isAlive turns
     * false.
     */
    private val SCRIPT = """import os, socket, sys, threading
mac, ch = sys.argv[1], int(sys.argv[2])
s = socket.socket(socket.AF_BLUETOOTH, socket.SOCK_STREAM, socket.BTPROTO_RFCOMM)
s.connect((mac, ch))
def pump():
    try:
        while True:
            d = s.recv(4096)
            if not d:
                break
            os.write(1, d)
    except Exception:
        pass
    finally:
        try:
            os._exit(0)
        except Exception:
            pass
t = threading.Thread(target=pump, daemon=True)
t.start()
try:
    while True:
        d = os.read(0, 65536)
        if not d:
            break
        s.sendall(d)
except Exception:
    pass"""

    // Primer intérprete que responde correctamente a --version.
    private val python: String? by lazy {
        // Probes python3 before python, waiting up to 5 s each. The && skips exitValue after a
        // timeout, and a missing binary counts as absent. The result is computed once.
        listOf("python3", "python").firstOrNull { py ->
            try {
                val p = ProcessBuilder(py, "--version").redirectErrorStream(true).start()
                p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0
            } catch (e: Exception) {
                false
            }
        }
    }

    class Conn(
        val process: Process,
        val mac: String,
        val channel: Int,
        drainInput: Boolean = true,
    ) {

        val input get() = process.inputStream
        val output get() = process.outputStream
        val isAlive get() = process.isAlive

        init {
            if (drainInput) {
                Thread {
                    runCatching {
                        val buf = ByteArray(4096)
                        val stream = process.inputStream
                        // The loop stops at end of stream or when the process exits, and
                        // runCatching swallows read errors.
                        while (process.isAlive && stream.read(buf) != -1) Unit
                    }
                }.apply { isDaemon = true; name = "RfcommBridge-drain"; start() }
            }
        }

        fun close() {
            // Closing stdin gives the script end of input, and the forced kill ends it either way.
            runCatching { process.outputStream.close() }
            runCatching { process.destroyForcibly() }
        }
    }

    fun connect(mac: String, preferredChannel: Int = 1, drainInput: Boolean = true): Conn? {
        if (!available()) return null
        // With preferred 2 the order is [2, 1, 3]; with preferred 1 it is [1, 2, 3].
        val channels = (listOf(preferredChannel) + listOf(1, 2, 3)).distinct()
        for (ch in channels) {
            val conn = tryConnect(mac, ch, drainInput)
            if (conn != null) return conn
        }
        return null
    }

    private fun tryConnect(mac: String, channel: Int, drainInput: Boolean): Conn? {
        val m = mac.uppercase()
        return try {
            // python is non-null here only because connect returns early when available() is
            // false. The -u flag makes received bytes reach stdout without buffering.
            val p = ProcessBuilder(python!!, "-u", "-c", SCRIPT, m, channel.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // A refused connect raises in the script and ends the process before this check, so
            // each failed channel costs at least 900 ms.
            Thread.sleep(900)
            if (!p.isAlive) {
                println("[RfcommBridge] sin conexión a $m canal $channel")
                return null
            }
            println("[RfcommBridge] conectado a $m canal $channel")
            Conn(p, m, channel, drainInput)
        } catch (e: Exception) {
            println("[RfcommBridge] error con $m: ${e.message}")
            null
        }
    }
}
