/*
 * Tests the local DNS parts: toggleDns saving servers and starting or stopping MyDnsService, the
 * service stopping itself, and the workers that move packets between a tunnel descriptor and real
 * sockets. The forwarding test replaces the tunnel with two named pipes and writes hand-built IPv4
 * packets for the reader. Each packet written back is checked with assertValid and parsed with
 * Packet. Workers are started before traffic is sent and stopped in finally.
 */
package com.torvitix

import android.app.Activity
import android.content.Context
import android.net.VpnService
import com.torvitix.utils.dns.MyDnsService
import com.torvitix.utils.dns.TcpWorker
import com.torvitix.utils.dns.ToDeviceQueueWorker
import com.torvitix.utils.dns.ToNetworkQueueWorker
import com.torvitix.utils.dns.UdpWorker
import com.torvitix.utils.dns.protocol.Packet
import com.torvitix.utils.functions.Functions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DnsTest {
    @Test
    fun toggleStoresTheServersAndSwitchesTheService() {
        val main = launchMain()
        main.page(0).webView.wv.toggleDns("127.0.0.53", "127.0.0.54")
        idle()
        assertEquals("127.0.0.53", main.page(0).webView.wv.getST("dns1"))
        assertEquals("127.0.0.54", main.page(0).webView.wv.getST("dns2"))
        // A running service is told to stop by a service intent whose action is .DISCONNECT.
        if (Functions.isDnsRunning()) {
            assertEquals(".DISCONNECT", shadowOf(main).nextStartedService.action)
        } else {
            // VPN consent first; the service starts once it is given.
            val consent = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
            idle()
            assertEquals(MyDnsService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        }
    }

    @Test
    fun theServiceStopsItselfWithoutServersOrInterface() {
        // With no saved servers, the first start command is expected to stop the service at once.
        val bare = Robolectric.buildService(MyDnsService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(bare).isStoppedBySelf)
        // dns1 and dns2 are the keys the toggle test reads back with getST; commit writes them
        // before the second service starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("htmlStorage", Context.MODE_PRIVATE).edit()
            .putString("dns1", "127.0.0.53").putString("dns2", "127.0.0.54").commit()
        // Robolectric's VpnService.Builder makes no interface.
        val saved = Robolectric.buildService(MyDnsService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(saved).isStoppedBySelf)
    }

    /** IPv4 header and UDP or TCP checksums (with the pseudo-header) all sum to zero. */
    private fun assertValid(packet: ByteArray) {
        // Summing the 20-byte header, stored checksum included, gives zero only when that checksum
        // is right.
        assertEquals(0, Packet.checksum(packet, 20))
        val length = packet.size - 20
        // The pseudo-header is the addresses (bytes 12 to 19), a zero byte, the protocol from byte
        // 9 and the segment length, followed by the segment. For example, a 33-byte packet gives
        // length 13 and a 25-byte buffer.
        val pseudo = ByteBuffer.allocate(12 + length).put(packet, 12, 8).put(0).put(packet[9])
            .putShort(length.toShort()).put(packet, 20, length)
        assertEquals(0, Packet.checksum(pseudo.array(), pseudo.capacity()))
    }

    @Test
    fun theReaderEndsWhenItsInterfaceFails() {
        // A write-only descriptor fails every read.
        ToNetworkQueueWorker.start(FileOutputStream(Files.createTempFile("tun", null).toFile()).fd)
        // waitFor keeps polling the reader's log tag until a message ends with that text.
        waitFor { ShadowLog.getLogsForTag("ToNetworkQueueWorker").any { it.msg.endsWith("运行结束") } }
    }

    @Test
    fun udpAndTcpPacketsAreForwardedAndAnswered() {
        // One FIFO a direction stands in for the VPN interface.
        val fifos = Files.createTempDirectory("tun").let { listOf(it.resolve("in"), it.resolve("out")) }
        // mkfifo is a Unix command, so this test needs a Unix host.
        fifos.forEach { ProcessBuilder("mkfifo", it.toString()).start().waitFor() }
        // Opened in rw mode, so opening does not wait for a second process to open the other end.
        val (toApp, fromApp) = fifos.map { RandomAccessFile(it.toFile(), "rw") }
        val answers = LinkedBlockingQueue<ByteArray>()
        thread(isDaemon = true) {
            while (true) {
                // Reads the first 4 bytes and takes the IPv4 total length from bytes 2 and 3, then
                // reads the rest; a total of 40 leaves 36 bytes to read.
                val head = ByteArray(4).also { fromApp.readFully(it) }
                answers.put(head + ByteArray(ByteBuffer.wrap(head).getShort(2) - 4).also { fromApp.readFully(it) })
            }
        }
        // Waits up to ten seconds for the next written packet, and the !! fails the test on
        // timeout; every packet is validated before parsing.
        fun next() = answers.poll(10, TimeUnit.SECONDS)!!.also { assertValid(it) }.let { Packet(ByteBuffer.wrap(it)) }
        // The host's part of the VPN: this JVM's sockets need no protection from a tunnel.
        val service = object : VpnService() {
            override fun protect(socket: Socket) = true
            override fun protect(socket: DatagramSocket) = true
        }
        ToNetworkQueueWorker.start(toApp.fd)
        ToDeviceQueueWorker.start(fromApp.fd)
        UdpWorker.start(service)
        TcpWorker.start(service)
        val loopback = InetAddress.getLoopbackAddress()
        try {
            // This thread answers a single query by prefixing "answer:" to its bytes and sending
            // the result back to the sender.
            val dnsServer = DatagramSocket(0, loopback)
            thread(isDaemon = true) {
                val query = DatagramPacket(ByteArray(512), 512).also { dnsServer.receive(it) }
                val reply = "answer:".toByteArray() + query.data.copyOf(query.length)
                dnsServer.send(DatagramPacket(reply, reply.size, query.socketAddress))
            }
            val device = InetSocketAddress(loopback, 40000)
            // The answer must come from the server's address and go back to this device address
            // and port.
            toApp.write(Packet.buildUdp(device, dnsServer.localSocketAddress as InetSocketAddress, "query".toByteArray()).array())
            val answer = next()
            assertTrue(answer.isUDP)
            assertEquals(dnsServer.localSocketAddress, answer.source)
            assertEquals(device, answer.destination)
            assertEquals("answer:query", String(answer.payload))

            // Backlog 1 and a single accept: the echo thread serves one connection and copies its
            // input back until the stream ends.
            val echoServer = ServerSocket(0, 1, loopback)
            thread(isDaemon = true) { echoServer.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            val client = InetSocketAddress(loopback, 40001)
            fun send(flags: Int, sequence: Long, acknowledgement: Long, data: String = "") =
                toApp.write(Packet.buildTcp(client, echoServer.localSocketAddress as InetSocketAddress, flags,
                    sequence, acknowledgement, data.toByteArray()).array())
            // SYN takes one sequence number, so the SYN-ACK must acknowledge 1001, and server
            // becomes the worker's initial sequence plus one.
            send(Packet.SYN, 1000, 0)
            val synAck = next().tcpHeader!!
            assertEquals(Packet.SYN or Packet.ACK, synAck.flags)
            assertEquals(1001, synAck.acknowledgementNumber)
            val server = synAck.sequenceNumber + 1
            send(Packet.ACK, 1001, server)
            Thread.sleep(200)
            send(Packet.PSH or Packet.ACK, 1001, server, "ping")
            // The echo and the ACK for the 4 data bytes may arrive in either order; sorting on
            // empty payload puts the echo first. The ACK covers 1001 + 4 = 1005, and the echo
            // starts at server.
            val (echo, ack) = listOf(next(), next()).sortedBy { it.payload.isEmpty() }
            assertEquals(1005, ack.tcpHeader!!.acknowledgementNumber)
            assertArrayEquals("ping".toByteArray(), echo.payload)
            assertEquals(server, echo.tcpHeader!!.sequenceNumber)
            // The FIN also takes one number, so it is acknowledged with 1006. The worker's own FIN
            // follows at server + 4 after the 4 echoed bytes, and the final ACK answers server +
            // 5.
            send(Packet.FIN or Packet.ACK, 1005, server + 4)
            assertEquals(1006, next().tcpHeader!!.acknowledgementNumber)
            val fin = next().tcpHeader!!
            assertTrue(fin.has(Packet.FIN))
            assertEquals(server + 4, fin.sequenceNumber)
            send(Packet.ACK, 1006, server + 5)
            // A FIFO, unlike the interface, can join two writes into one read: the next packet waits.
            Thread.sleep(200)

            // Another protocol (1, ICMP) is logged and dropped.
            toApp.write(Packet.buildUdp(device, device, ByteArray(0)).array().also { it[9] = 1 })
            waitFor { ShadowLog.getLogsForTag("ToNetworkQueueWorker").any { it.msg.endsWith("1") } }
        } finally {
            // Stopped in finally so that a failing assertion still stops all four workers started
            // above.
            ToNetworkQueueWorker.stop()
            ToDeviceQueueWorker.stop()
            UdpWorker.stop()
            TcpWorker.stop()
        }
    }
}
