/*
 * Lists the TCP connection states a control block moves through, from handshake to closed.
 */
package com.torvitix.utils.dns.protocol

enum class TCBStatus {
    SYN_SENT, SYN_RECEIVED, ESTABLISHED, CLOSE_WAIT, LAST_ACK, CLOSED;
}
