package com.torvitix.utils.dns

import com.torvitix.utils.dns.protocol.Packet
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/** UDP packets read from the device, for UdpWorker. */
val deviceToNetworkUDPQueue = LinkedBlockingQueue<Packet>()

/** TCP packets read from the device, for TcpWorker. */
val deviceToNetworkTCPQueue = LinkedBlockingQueue<Packet>()

/** Answer packets for the device, for ToDeviceQueueWorker. */
val networkToDeviceQueue = LinkedBlockingQueue<ByteBuffer>()
