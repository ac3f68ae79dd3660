package com.torvitix.utils.dns

import android.net.VpnService
import android.util.Log
import com.torvitix.utils.dns.protocol.Packet
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Sends each UDP query from the device on a DatagramChannel per local/remote pair (a UdpTunnel),
 * protected from the VPN. Answers come back through a selector and go to the device as IPv4/UDP
 * packets; tunnels idle for a minute are closed.
 */
object UdpWorker {
    private const val TAG = "UdpWorker"
    private const val IDLE_MILLIS = 60_000L
    private val tunnels = ConcurrentHashMap<String, UdpTunnel>()
    private val lastUse = ConcurrentHashMap<String, Long>()
    private val pending = ConcurrentLinkedQueue<UdpTunnel>()
    private var selector: Selector? = null
    private var threads: List<Thread> = emptyList()

    fun start(vpnService: VpnService) {
        if (threads.any { it.isAlive }) return
        val selector = Selector.open().also { this.selector = it }
        threads = listOf(
            Thread({ send(vpnService, selector) }, "$TAG-send"),
            Thread({ receive(selector) }, "$TAG-receive")
        ).onEach { it.start() }
    }

    fun stop() {
        threads.forEach { it.interrupt() }
        selector?.close()
        tunnels.values.forEach { it.channel.close() }
        tunnels.clear()
        lastUse.clear()
        pending.clear()
    }

    private fun send(vpnService: VpnService, selector: Selector) {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val packet = deviceToNetworkUDPQueue.take()
                val id = "${packet.source}-${packet.destination}"
                try {
                    val tunnel = tunnels.getOrPut(id) {
                        val channel = DatagramChannel.open()
                        vpnService.protect(channel.socket())
                        channel.connect(packet.destination)
                        channel.configureBlocking(false)
                        UdpTunnel(id, packet.source, packet.destination, channel).also {
                            pending.offer(it)
                            selector.wakeup()
                        }
                    }
                    lastUse[id] = System.currentTimeMillis()
                    tunnel.channel.write(ByteBuffer.wrap(packet.payload))
                } catch (e: IOException) {
                    Log.w(TAG, "send $id", e)
                    close(id)
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun receive(selector: Selector) {
        val buffer = ByteBuffer.allocate(65535)
        try {
            while (!Thread.currentThread().isInterrupted && selector.isOpen) {
                selector.select(1000)
                // Channels are registered here, since register blocks while another thread selects.
                while (true) {
                    val tunnel = pending.poll() ?: break
                    tunnel.channel.register(selector, SelectionKey.OP_READ, tunnel)
                }
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    keys.remove()
                    val tunnel = key.attachment() as UdpTunnel
                    buffer.clear()
                    val size = try { tunnel.channel.read(buffer) } catch (e: IOException) { -1 }
                    if (size < 0) {
                        close(tunnel.id)
                        continue
                    }
                    lastUse[tunnel.id] = System.currentTimeMillis()
                    networkToDeviceQueue.offer(
                        Packet.buildUdp(tunnel.remote, tunnel.local, buffer.array().copyOf(size))
                    )
                }
                val now = System.currentTimeMillis()
                lastUse.filterValues { now - it > IDLE_MILLIS }.keys.forEach { close(it) }
            }
        } catch (e: Exception) {
            // The selector was closed by stop().
            Log.i(TAG, "receive ends: $e")
        }
    }

    private fun close(id: String) {
        lastUse.remove(id)
        tunnels.remove(id)?.channel?.close()
    }
}
