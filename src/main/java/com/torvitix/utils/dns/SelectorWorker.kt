package com.torvitix.utils.dns

import android.net.VpnService
import android.util.Log
import com.torvitix.utils.dns.protocol.Packet
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A protocol worker: a send thread takes the device's packets from its queue, and a receive thread
 * handles the network side of the channels it opened through a selector.
 */
abstract class SelectorWorker(protected val tag: String, private val fromDevice: BlockingQueue<Packet>) {
    private class Registration(val channel: SelectableChannel, val ops: Int, val attachment: Any)

    private val pending = ConcurrentLinkedQueue<Registration>()
    private var selector: Selector? = null
    private var threads: List<Thread> = emptyList()

    fun start(vpnService: VpnService) {
        if (threads.any { it.isAlive }) return
        val selector = Selector.open().also { this.selector = it }
        threads = listOf(
            Thread({ send(vpnService) }, "$tag-send"),
            Thread({ receive(selector) }, "$tag-receive")
        ).onEach { it.start() }
    }

    open fun stop() {
        threads.forEach { it.interrupt() }
        selector?.close()
        threads.forEach { it.join() }
        pending.clear()
    }

    /** Hands a channel to the receive thread, which registers it: register blocks while another thread selects. */
    protected fun register(channel: SelectableChannel, ops: Int, attachment: Any) {
        pending.offer(Registration(channel, ops, attachment))
        selector?.wakeup()
    }

    /** Handles one packet from the device, on the send thread. */
    protected abstract fun fromDevice(vpnService: VpnService, packet: Packet)

    /** Handles a channel the selector found ready, on the receive thread. */
    protected abstract fun ready(key: SelectionKey)

    /** Runs after each round of the selector. */
    protected open fun afterSelect() {}

    private fun send(vpnService: VpnService) {
        try {
            while (!Thread.currentThread().isInterrupted) fromDevice(vpnService, fromDevice.take())
        } catch (_: InterruptedException) {
        }
    }

    private fun receive(selector: Selector) {
        try {
            while (!Thread.currentThread().isInterrupted && selector.isOpen) {
                selector.select(1000)
                while (true) {
                    val registration = pending.poll() ?: break
                    registration.channel.register(selector, registration.ops, registration.attachment)
                }
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    keys.remove()
                    ready(key)
                }
                afterSelect()
            }
        } catch (e: Exception) {
            // The selector was closed by stop().
            Log.i(tag, "receive ends: $e")
        }
    }
}
