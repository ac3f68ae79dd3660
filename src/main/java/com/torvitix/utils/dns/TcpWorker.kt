package com.torvitix.utils.dns

import android.net.VpnService
import android.util.Log
import com.torvitix.utils.dns.protocol.Packet
import com.torvitix.utils.dns.protocol.TCBStatus
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Carries the device's TCP connections (DNS over TCP) on one protected SocketChannel each. The
 * device's SYN connects (SYN_SENT) and is answered with SYN-ACK (SYN_RECEIVED), its ACK makes the
 * connection ESTABLISHED, data flows both ways, a FIN from either side goes through CLOSE_WAIT and
 * LAST_ACK to CLOSED, and a RST from the device closes at once.
 */
object TcpWorker : SelectorWorker("TcpWorker", deviceToNetworkTCPQueue) {
    private const val SEGMENT_SIZE = 1400

    private class Tcb(val id: String, val local: InetSocketAddress, val remote: InetSocketAddress,
                      val channel: SocketChannel, deviceSequence: Long) {
        var status = TCBStatus.SYN_SENT
        /** The next sequence number sent to the device. */
        var sequence = Random.nextInt().toLong() and 0xFFFFFFFFL
        /** The next sequence number expected from the device. */
        var acknowledgement = (deviceSequence + 1) and 0xFFFFFFFFL
        var deviceFinished = false

        fun toDevice(flags: Int, payload: ByteArray = ByteArray(0)) {
            networkToDeviceQueue.offer(Packet.buildTcp(remote, local, flags, sequence, acknowledgement, payload))
        }
    }

    private val tcbs = ConcurrentHashMap<String, Tcb>()
    /** Read into on the receive thread only. */
    private val buffer = ByteBuffer.allocate(SEGMENT_SIZE)

    override fun stop() {
        super.stop()
        tcbs.keys.forEach { close(it) }
    }

    override fun fromDevice(vpnService: VpnService, packet: Packet) {
        val header = packet.tcpHeader!!
        val id = "${packet.source}-${packet.destination}"
        val tcb = tcbs[id]
        try {
            when {
                header.has(Packet.RST) -> close(id)
                tcb == null -> if (header.has(Packet.SYN)) {
                    val channel = SocketChannel.open()
                    vpnService.protect(channel.socket())
                    channel.configureBlocking(false)
                    val created = Tcb(id, packet.source, packet.destination, channel, header.sequenceNumber)
                    tcbs[id] = created
                    channel.connect(packet.destination)
                    register(channel, SelectionKey.OP_CONNECT, created)
                }
                else -> synchronized(tcb) { fromDevice(tcb, packet) }
            }
        } catch (e: IOException) {
            Log.w(tag, "send $id", e)
            tcb?.let { synchronized(it) { it.toDevice(Packet.RST) } }
            close(id)
        }
    }

    private fun fromDevice(tcb: Tcb, packet: Packet) {
        val header = packet.tcpHeader!!
        if (tcb.status == TCBStatus.SYN_RECEIVED && header.has(Packet.ACK)) tcb.status = TCBStatus.ESTABLISHED
        if (packet.payload.isNotEmpty() && tcb.status == TCBStatus.ESTABLISHED) {
            val data = ByteBuffer.wrap(packet.payload)
            while (data.hasRemaining()) tcb.channel.write(data)
            tcb.acknowledgement = (tcb.acknowledgement + packet.payload.size) and 0xFFFFFFFFL
            tcb.toDevice(Packet.ACK)
        }
        if (header.has(Packet.FIN)) {
            tcb.acknowledgement = (tcb.acknowledgement + 1) and 0xFFFFFFFFL
            tcb.deviceFinished = true
            tcb.toDevice(Packet.ACK)
            if (tcb.status != TCBStatus.LAST_ACK) {
                tcb.status = TCBStatus.CLOSE_WAIT
                tcb.channel.shutdownOutput()
            }
        }
        // Closed once the device has finished and has acknowledged the FIN sent to it.
        if (tcb.status == TCBStatus.LAST_ACK && tcb.deviceFinished && header.acknowledgementNumber == tcb.sequence) {
            tcb.status = TCBStatus.CLOSED
            close(tcb.id)
        }
    }

    override fun ready(key: SelectionKey) {
        val tcb = key.attachment() as Tcb
        synchronized(tcb) {
            try {
                if (key.isConnectable) {
                    tcb.channel.finishConnect()
                    tcb.toDevice(Packet.SYN or Packet.ACK)
                    tcb.sequence = (tcb.sequence + 1) and 0xFFFFFFFFL
                    tcb.status = TCBStatus.SYN_RECEIVED
                    key.interestOps(SelectionKey.OP_READ)
                } else if (key.isReadable) {
                    fromNetwork(tcb, key)
                }
            } catch (e: IOException) {
                Log.w(tag, "receive ${tcb.id}", e)
                tcb.toDevice(Packet.RST)
                close(tcb.id)
            }
        }
    }

    private fun fromNetwork(tcb: Tcb, key: SelectionKey) {
        buffer.clear()
        val size = tcb.channel.read(buffer)
        if (size > 0) {
            tcb.toDevice(Packet.PSH or Packet.ACK, buffer.array().copyOf(size))
            tcb.sequence = (tcb.sequence + size) and 0xFFFFFFFFL
        } else if (size < 0) {
            // The server has finished: its FIN goes on to the device.
            key.interestOps(0)
            tcb.status = TCBStatus.CLOSE_WAIT
            tcb.toDevice(Packet.FIN or Packet.ACK)
            tcb.sequence = (tcb.sequence + 1) and 0xFFFFFFFFL
            tcb.status = TCBStatus.LAST_ACK
        }
    }

    private fun close(id: String) {
        tcbs.remove(id)?.channel?.close()
    }
}
