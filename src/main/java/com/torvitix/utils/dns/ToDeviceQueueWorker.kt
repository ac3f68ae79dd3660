/*
 * start opens an output channel on the VPN descriptor and runs one thread that takes buffers from
 * networkToDeviceQueue, blocking while it is empty. stop interrupts that thread and joins it. A
 * second start while the thread is alive does nothing.
 */
package com.torvitix.utils.dns

import android.util.Log
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * Writes the answer packets of networkToDeviceQueue to the VPN interface, one write a packet.
 */
object ToDeviceQueueWorker : Runnable {
    private const val TAG = "ToDeviceQueueWorker"
    private lateinit var vpnOutput: FileChannel
    private var thread: Thread? = null

    fun start(vpnFileDescriptor: FileDescriptor) {
        if (thread?.isAlive == true) return
        vpnOutput = FileOutputStream(vpnFileDescriptor).channel
        thread = Thread(this, TAG).apply { start() }
    }

    fun stop() {
        thread?.interrupt()
        thread?.join()
    }

    override fun run() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val packet = networkToDeviceQueue.take()
                // A channel write may take only part of the buffer, so the loop repeats until the
                // whole packet is out.
                while (packet.hasRemaining()) vpnOutput.write(packet)
            }
        } catch (_: InterruptedException) {
        } catch (e: IOException) {
            Log.w(TAG, e)
        }
    }
}
