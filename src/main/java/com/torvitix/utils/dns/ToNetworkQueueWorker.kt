package com.torvitix.utils.dns

import android.util.Log
import com.torvitix.utils.dns.protocol.Packet
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object ToNetworkQueueWorker : Runnable {

    var totalInputCount = 0L

    private lateinit var vpnInput: FileChannel
    private lateinit var thread: Thread


    private const val TAG = "ToNetworkQueueWorker"

    fun start(vpnFileDescriptor: FileDescriptor) {
        try {
            if (::thread.isInitialized && thread.isAlive) {
                throw IllegalStateException("已经在运行")
            }
            // Each start opens a fresh channel, since an interrupt closes the previous one.
            vpnInput = FileInputStream(vpnFileDescriptor).channel
            // Publish the thread before starting it so run() never sees it uninitialized
            thread = Thread(this)
            thread.name = TAG
            thread.start()
        } catch (ignore: Exception) {
            // Start failures, including an already running worker, are ignored
        }
    }


    fun stop() {
        if (::thread.isInitialized) {
            thread.interrupt()
            // Waits for the read loop to end, so a start right after finds no live thread.
            thread.join()
        }
    }


    override fun run() {
        val buffer = ByteBuffer.allocate(1024 * 16)

        while (true) {
            // stop() interrupts; a blocked read then closes the channel and throws, and between reads
            // this check ends the loop.
            if (thread.isInterrupted) {
                break
            }
            val size: Int = try {
                vpnInput.read(buffer)
            } catch (e: IOException) {
                e.printStackTrace()
                // Read errors are logged and end the loop, since a failing descriptor keeps failing.
                break
            }
            if (size > 0) {
                buffer.flip()
                // Copy out the bytes, because the buffer is cleared and reused by the next read.
                val copyBuffer = ByteArray(size)
                buffer[copyBuffer]
                val originalPacket = ByteBuffer.wrap(copyBuffer)
                // Counts bytes, not packets.
                totalInputCount += size.toLong()

                val packet = Packet(originalPacket)
                if (packet.isUDP) {
                    deviceToNetworkUDPQueue.offer(packet)
                } else if (packet.isTCP) {
                    deviceToNetworkTCPQueue.offer(packet)
                } else {
                    Log.d(TAG, "未知的数据包协议类型${packet.ip4Header.protocolNum.toInt()}")
                }
            } else if (size < 0) {
                // A negative count means end of stream.
                break
            }

            buffer.clear()
        }

        Log.i(TAG, "${TAG}运行结束")
    }
}
