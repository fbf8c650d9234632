package ntp

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Stand-in for the NTP clock library the app's NtpClock calls (not served here): one SNTP request
 * (RFC 4330) in the background after [initialize]; [currentTimeMillis] is the server-corrected time,
 * or null while no answer has come. The server is the system property `ntp.host` (default
 * pool.ntp.org).
 */
object SntpClock {
    @Volatile
    private var offsetMillis: Long? = null

    fun initialize(context: Context) {
        val host = System.getProperty("ntp.host", "pool.ntp.org")
        Thread({ offsetMillis = runCatching { requestOffset(host) }.getOrNull() }, "sntp").apply {
            isDaemon = true
            start()
        }
    }

    fun currentTimeMillis(): Long? = offsetMillis?.let { System.currentTimeMillis() + it }

    private fun requestOffset(host: String): Long {
        DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val buffer = ByteArray(48)
            buffer[0] = 0x1B // version 3, client mode
            val address = InetAddress.getByName(host)
            val sent = System.currentTimeMillis()
            socket.send(DatagramPacket(buffer, buffer.size, address, 123))
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val received = System.currentTimeMillis()
            val serverReceive = readTimestamp(buffer, 32)
            val serverTransmit = readTimestamp(buffer, 40)
            return ((serverReceive - sent) + (serverTransmit - received)) / 2
        }
    }

    /** NTP timestamp (seconds since 1900 + fraction) at [offset] as Unix milliseconds. */
    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        fun read32(at: Int): Long = (0..3).fold(0L) { acc, i -> (acc shl 8) or (buffer[at + i].toLong() and 0xFF) }
        val seconds = read32(offset)
        val fraction = read32(offset + 4)
        return (seconds - 2208988800L) * 1000 + fraction * 1000 / 0x100000000L
    }
}
