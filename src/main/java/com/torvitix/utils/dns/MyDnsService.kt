/*
 * A start command reads the two saved servers, builds the VPN interface and starts the four
 * workers on its descriptor, and keeps the service sticky. A start with the ".DISCONNECT" action
 * stops the workers, closes the interface and stops the service. Fewer than two saved servers, or
 * any failure while building, leaves no interface, so the service stops itself without being
 * restarted.
 */
package com.torvitix.utils.dns

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.torvitix.utils.viewtypes.ViewType
import java.net.InetAddress

/**
 * Sends the device's DNS to the two servers that wv.toggleDns saved: the VPN interface has them as
 * its DNS servers and routes only their addresses, whose packets the workers carry.
 */
class MyDnsService : VpnService() {
    companion object {
        const val TAG = "MyDnsService"
        /**
         * With a 32-bit prefix, the interface owns this single address.
         */
        private const val ADDRESS = "10.111.222.1"
    }

    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ".DISCONNECT") {
            disconnect()
            return START_NOT_STICKY
        }
        val storage = getSharedPreferences(ViewType.htmlStorage, MODE_PRIVATE)
        val servers = listOfNotNull(storage.getString("dns1", null), storage.getString("dns2", null))
        vpnInterface = try {
            // Both dns1 and dns2 must be saved; with only one, listOfNotNull leaves a single entry
            // and no interface is built.
            if (servers.size < 2) null
            else Builder().setSession(TAG).addAddress(InetAddress.getByName(ADDRESS), 32).apply {
                // A /32 route per server keeps all other traffic off the VPN.
                servers.map { InetAddress.getByName(it) }.forEach { addDnsServer(it).addRoute(it, 32) }
            }.establish()
        } catch (e: Exception) {
            Log.w(TAG, e)
            null
        }
        val descriptor = vpnInterface?.fileDescriptor
        if (descriptor == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        ToNetworkQueueWorker.start(descriptor)
        ToDeviceQueueWorker.start(descriptor)
        UdpWorker.start(this)
        TcpWorker.start(this)
        return START_STICKY
    }

    private fun disconnect() {
        ToNetworkQueueWorker.stop()
        ToDeviceQueueWorker.stop()
        UdpWorker.stop()
        TcpWorker.stop()
        vpnInterface?.close()
        vpnInterface = null
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        vpnInterface?.close()
    }
}
