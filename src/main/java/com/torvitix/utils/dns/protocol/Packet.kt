/*
 * The constructor reads in order from the buffer's position. IP4Header moves past the IP header
 * and its options, then the UDP or TCP header reads its fields and moves on, and init copies the
 * rest as payload. Other protocols get no transport header, and their whole IP body becomes the
 * payload. buildUdp and buildTcp write a segment with a zero checksum field and pass it to build,
 * which checksums it over a pseudo-header and puts a 20-byte IPv4 header in front.
 */
package com.torvitix.utils.dns.protocol

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * An IPv4 packet read from the VPN interface, with its UDP or TCP header. The companion builds the
 * packets that go back to the device, with valid IPv4, UDP and TCP checksums.
 */
class Packet(buffer: ByteBuffer) {
    val ip4Header = IP4Header(buffer)
    val udpHeader: UDPHeader? = if (ip4Header.protocolNum == UDP) UDPHeader(buffer) else null
    val tcpHeader: TCPHeader? = if (ip4Header.protocolNum == TCP) TCPHeader(buffer) else null
    val isUDP get() = udpHeader != null
    val isTCP get() = tcpHeader != null
    val payload: ByteArray

    init {
        // Whatever follows the headers, up to the IP total length, is the payload.
        val end = minOf(buffer.limit(), ip4Header.totalLength)
        // If the headers end past that point, the payload is empty instead of a negative size.
        payload = ByteArray(maxOf(0, end - buffer.position()))
        buffer.get(payload)
    }

    /**
     * Ports are 0 for packets that are neither UDP nor TCP.
     */
    val source get() = InetSocketAddress(ip4Header.sourceAddress, udpHeader?.sourcePort ?: tcpHeader?.sourcePort ?: 0)
    val destination get() = InetSocketAddress(ip4Header.destinationAddress, udpHeader?.destinationPort ?: tcpHeader?.destinationPort ?: 0)

    class IP4Header(buffer: ByteBuffer) {
        val headerLength: Int
        val totalLength: Int
        val protocolNum: Short
        val sourceAddress: InetAddress
        val destinationAddress: InetAddress

        init {
            val start = buffer.position()
            // The low nibble of the first byte is the header length in 32-bit words: 0x45 gives 5
            // * 4 = 20 bytes.
            headerLength = (buffer.get(start).toInt() and 0x0F) * 4
            totalLength = buffer.getShort(start + 2).toInt() and 0xFFFF
            protocolNum = (buffer.get(start + 9).toInt() and 0xFF).toShort()
            sourceAddress = address(buffer, start + 12)
            destinationAddress = address(buffer, start + 16)
            // The absolute gets above leave the position alone; this jump skips any IP options so
            // the transport header is read from its real start.
            buffer.position(start + headerLength)
        }

        private fun address(buffer: ByteBuffer, at: Int) =
            InetAddress.getByAddress(ByteArray(4) { buffer.get(at + it) })
    }

    class UDPHeader(buffer: ByteBuffer) {
        /**
         * Transport fields are unsigned, so each short is masked to 0..65535.
         */
        val sourcePort = buffer.short.toInt() and 0xFFFF
        val destinationPort = buffer.short.toInt() and 0xFFFF
        val length = buffer.short.toInt() and 0xFFFF
        val checksum = buffer.short.toInt() and 0xFFFF
    }

    class TCPHeader(buffer: ByteBuffer) {
        val sourcePort = buffer.short.toInt() and 0xFFFF
        val destinationPort = buffer.short.toInt() and 0xFFFF
        val sequenceNumber = buffer.int.toLong() and 0xFFFFFFFFL
        val acknowledgementNumber = buffer.int.toLong() and 0xFFFFFFFFL
        val flags: Int

        init {
            // The high nibble is the TCP header length in words: 5 gives 20 bytes, and anything
            // above 20 is options that the next lines skip.
            val dataOffset = (buffer.get().toInt() shr 4 and 0x0F) * 4
            // 0x3F keeps the six low flag bits.
            flags = buffer.get().toInt() and 0x3F
            // Window, checksum and urgent pointer, then any options.
            buffer.position(buffer.position() + 6 + dataOffset - 20)
        }

        /**
         * The infix and binds tighter than !=, so this tests (flags and flag) != 0.
         */
        fun has(flag: Int) = flags and flag != 0
    }

    companion object {
        const val TCP: Short = 6
        const val UDP: Short = 17
        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10
        private const val IP4_HEADER_SIZE = 20
        /**
         * Each built packet takes the next value, cut to 16 bits by toShort.
         */
        private var identification = 0

        fun buildUdp(source: InetSocketAddress, destination: InetSocketAddress, payload: ByteArray): ByteBuffer {
            val segment = ByteBuffer.allocate(8 + payload.size)
            segment.putShort(source.port.toShort()).putShort(destination.port.toShort())
                .putShort(segment.capacity().toShort()).putShort(0).put(payload)
            // 6 is the checksum's byte offset in a UDP header; buildTcp passes 16 for TCP.
            return build(UDP, source, destination, segment, 6)
        }

        fun buildTcp(source: InetSocketAddress, destination: InetSocketAddress, flags: Int,
                     sequenceNumber: Long, acknowledgementNumber: Long, payload: ByteArray = ByteArray(0)): ByteBuffer {
            val segment = ByteBuffer.allocate(20 + payload.size)
            // A 20-byte header with no options (data offset 5), a window of 65535, and zero
            // checksum and urgent pointer.
            segment.putShort(source.port.toShort()).putShort(destination.port.toShort())
                .putInt(sequenceNumber.toInt()).putInt(acknowledgementNumber.toInt())
                .put((5 shl 4).toByte()).put(flags.toByte()).putShort(65535.toShort())
                .putShort(0).putShort(0).put(payload)
            return build(TCP, source, destination, segment, 16)
        }

        /** Wraps a UDP or TCP segment in an IPv4 header and fills both checksums. */
        private fun build(protocol: Short, source: InetSocketAddress, destination: InetSocketAddress,
                          segment: ByteBuffer, checksumAt: Int): ByteBuffer {
            val src = (source.address as Inet4Address).address
            val dst = (destination.address as Inet4Address).address
            val length = segment.capacity()
            val pseudo = ByteBuffer.allocate(12 + length)
            // The pseudo-header holds source, destination, a zero byte, the protocol and the
            // segment length, followed by the segment while its checksum is still zero.
            pseudo.put(src).put(dst).put(0).put(protocol.toByte()).putShort(length.toShort()).put(segment.array())
            segment.putShort(checksumAt, checksum(pseudo.array(), pseudo.capacity()).let {
                // A UDP checksum of 0 means "none", so 0 is sent as all ones.
                if (it == 0 && protocol == UDP) 0xFFFF else it
            }.toShort())

            val packet = ByteBuffer.allocate(IP4_HEADER_SIZE + length)
            // 0x45 is version 4 with a 5-word header, 0x4000 sets Don't Fragment, 64 is the TTL,
            // and the header checksum stays zero until it is filled in below.
            packet.put(0x45).put(0).putShort(packet.capacity().toShort())
                .putShort((identification++).toShort()).putShort(0x4000).put(64).put(protocol.toByte())
                .putShort(0).put(src).put(dst)
            // The header checksum covers only the first 20 bytes, is computed while its own field
            // is zero, and is written at byte 10.
            packet.putShort(10, checksum(packet.array(), IP4_HEADER_SIZE).toShort())
            packet.put(segment.array())
            // flip sets the limit to the written length and the position to 0, so the whole packet
            // is ready for the channel write.
            packet.flip()
            return packet
        }

        /** The Internet checksum: the ones' complement of the ones' complement sum of 16-bit words. */
        fun checksum(data: ByteArray, length: Int): Int {
            var sum = 0L
            var i = 0
            while (i < length) {
                val high = data[i].toInt() and 0xFF
                // An odd last byte is padded with a zero low byte: bytes 01 02 03 sum as 0x0102 +
                // 0x0300.
                val low = if (i + 1 < length) data[i + 1].toInt() and 0xFF else 0
                sum += (high shl 8) or low
                i += 2
            }
            // Carries above 16 bits are folded back in until none remain: 0x1FFFE becomes 0xFFFE +
            // 1 = 0xFFFF.
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            // The result lies in 0..65535, and a folded sum of 0xFFFF gives 0.
            return sum.inv().toInt() and 0xFFFF
        }
    }
}
