/*
 * fromDevice, on the send thread, finds or opens the tunnel for the packet's source-destination
 * pair, stamps lastUse and writes the payload. ready, on the receive thread, reads one datagram
 * and queues it for the device with remote and local swapped, so the answer comes from the
 * server's address. afterSelect sweeps lastUse after each select round, and each round waits at
 * most a second.
 */
package com.torvitix.utils.dns

import android.net.VpnService
import android.util.Log
import com.torvitix.utils.dns.protocol.Packet
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends each UDP query from the device on a DatagramChannel per local/remote pair (a UdpTunnel),
 * protected from the VPN. Answers come back through a selector and go to the device as IPv4/UDP
 * packets; tunnels idle for a minute are closed.
 */
object UdpWorker : SelectorWorker("UdpWorker", deviceToNetworkUDPQueue) {
    private const val IDLE_MILLIS = 60_000L
    private val tunnels = ConcurrentHashMap<String, UdpTunnel>()
    private val lastUse = ConcurrentHashMap<String, Long>()
    /** Read into on the receive thread only. */
    private val buffer = ByteBuffer.allocate(65535)

    override fun stop() {
        super.stop()
        tunnels.values.forEach { it.channel.close() }
        tunnels.clear()
        lastUse.clear()
    }

    override fun fromDevice(vpnService: VpnService, packet: Packet) {
        val id = "${packet.source}-${packet.destination}"
        try {
            val tunnel = tunnels.getOrPut(id) {
                val channel = DatagramChannel.open()
                vpnService.protect(channel.socket())
                // Connecting ties the channel to one server, so write needs no address and read
                // gets only that server's datagrams.
                channel.connect(packet.destination)
                channel.configureBlocking(false)
                UdpTunnel(id, packet.source, packet.destination, channel).also {
                    register(channel, SelectionKey.OP_READ, it)
                }
            }
            lastUse[id] = System.currentTimeMillis()
            tunnel.channel.write(ByteBuffer.wrap(packet.payload))
        } catch (e: IOException) {
            Log.w(tag, "send $id", e)
            close(id)
        }
    }

    override fun ready(key: SelectionKey) {
        val tunnel = key.attachment() as UdpTunnel
        buffer.clear()
        // A read error counts as end of stream and closes the tunnel.
        val size = try { tunnel.channel.read(buffer) } catch (e: IOException) { -1 }
        if (size < 0) {
            close(tunnel.id)
            return
        }
        lastUse[tunnel.id] = System.currentTimeMillis()
        networkToDeviceQueue.offer(Packet.buildUdp(tunnel.remote, tunnel.local, buffer.array().copyOf(size)))
    }

    override fun afterSelect() {
        val now = System.currentTimeMillis()
        // A tunnel closes once now minus lastUse exceeds 60,000 ms; last used at t=0, it survives
        // a sweep at t=60,000 and goes at the first sweep after that.
        lastUse.filterValues { now - it > IDLE_MILLIS }.keys.forEach { close(it) }
    }

    private fun close(id: String) {
        lastUse.remove(id)
        tunnels.remove(id)?.channel?.close()
    }
}
