/*
 * Groups a datagram channel with its local and remote addresses under an id.
 */
package com.torvitix.utils.dns

import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

data class UdpTunnel(
    val id: String,
    val local: InetSocketAddress,
    val remote: InetSocketAddress,
    val channel: DatagramChannel
)
