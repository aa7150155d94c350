package com.meldenor.stream.core.streaming

import android.net.Network
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import kotlin.concurrent.thread

/**
 * Userspace UDP pass-through relay.
 *
 *   local sender --> 127.0.0.1:<localPort> --> SrtUdpRelay --> upstream host:port
 *
 * SrtUdpRelay owns one local datagram socket bound to (127.0.0.1, 0) so the OS
 * chooses the port, and one upstream socket. Datagrams from the local sender are
 * forwarded to a pinned upstream address as they are read; replies from upstream
 * are forwarded back to the last local sender. Data is never modified.
 */
class SrtUdpRelay(
    /**
     * Resolves the upstream ingest host to the address the relay sends to,
     * honoring the binder's network. Injectable for tests.
     */
    private val resolver: (host: String, binder: NetworkBinderHandle?) -> InetAddress?,
    private val monotonicMs: () -> Long = ElapsedRealtimeClock,
    /**
     * Returns true if [addr] may be routable on the given [net]. Used after a
     * handoff; a false result is reported as [onUpstreamStalled].
     */
    private val routable: (addr: InetAddress, net: Network?) -> Boolean =
        SystemRouteCheck(Companion)
) {
    constructor() : this(SystemResolver(Companion))

    private var localSocket: DatagramSocket? = null

    // Current upstream socket. A handoff (see rebindUpstream()) replaces it and
    // closes the old one; the uplink thread re-reads this field on every
    // iteration, so the close wakes its receive and it carries on with the new one.
    @Volatile private var upstreamSocket: DatagramSocket? = null
    // Whether the current upstream socket is bound to a specific network.
    private var upstreamBound = false
    private var upstreamPort = 0

    // The ingest is pinned to ONE resolved address. It is re-resolved whenever
    // the local sender changes (new session), and retried at most every
    // RESOLVE_RETRY_MS while no address is pinned.
    @Volatile
    private var pinnedUpstreamAddr: InetAddress? = null
    // Last local sender; upstream replies are forwarded here.
    @Volatile private var clientAddr: SocketAddress? = null

    // Upstream liveness: time of the last datagram received from upstream.
    // Silence for ≥OUTAGE_MS flags a stall ([onUpstreamStalled]); the next
    // reply clears it ([onUpstreamRecovered]).
    @Volatile private var lastUpstreamRecvMs = 0L
    private var upstreamStalled = false

    /** Called from the downlink thread when upstream stalls, or when the pinned address is unroutable after a handoff. */
    @Volatile
    var onUpstreamStalled: (() -> Unit)? = null

    /** Called from the downlink thread when replies resume after an outage. */
    @Volatile
    var onUpstreamRecovered: (() -> Unit)? = null

    // Set by rebindUpstream(). While set, an upstream silence is only logged,
    // not escalated. Cleared by the next upstream datagram or a new session.
    @Volatile private var handoffOccurred = false

    // Time of the last stall signal, so a persisting outage re-signals at most
    // once per OUTAGE_MS.
    private var lastStallSignalMs = 0L
    @Volatile internal var rebindUpstreamCallsForTest = 0
        private set

    // Last ACK RTT parsed from upstream replies, in µs; -1 while unknown.
    @Volatile private var lastAckRttUs = -1

    private var downlinkThread: Thread? = null
    private var uplinkThread: Thread? = null

    @Volatile private var running = false
    // After a handoff, the next forwarded datagram checks that the pinned
    // address is routable on the new network.
    @Volatile private var routeCheckPending = false
    @Volatile private var routeCheckNetwork: Network? = null

    /**
     * Opens both sockets and spawns the relay threads.
     *
     * @param upstreamHost resolved on the first datagram so a failed DNS doesn't
     *        block the start.
     * @param upstreamPort upstream UDP port.
     * @param binder if non-null, the upstream socket must bind to its network or
     *        the start fails.
     * @return the local port the sender should target, or null if a socket
     *         could not be opened or bound.
     */
    fun start(
        upstreamHost: String,
        upstreamPort: Int,
        binder: NetworkBinderHandle?
    ): Int? {
        val local = try {
            DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        } catch (e: Exception) {
            Log.e(TAG, "relay sockets failed to open: ${e.message}")
            return null
        }
        val up = try { DatagramSocket() } catch (e: Exception) {
            Log.e(TAG, "relay sockets failed to open: ${e.message}")
            return null
        }
        // Bind the forced path before any datagram leaves.
        val bindOk = binder?.let { it.bind(up) != null } ?: true
        if (!bindOk) {
            // Forced binding is non-negotiable: abort rather than fall back
            // to the default network.
            Log.e(TAG, "upstream could not bind to the forced radio — aborting (won't fall back to default)")
            runCatching { local.close() }
            runCatching { up.close() }
            return null
        }
        localSocket = local
        upstreamSocket = up
        // This records whether a forced bind is in place. rebindUpstream() uses it to decide
        // whether an unbound replacement is worth swapping in.
        upstreamBound = binder != null
        this.upstreamPort = upstreamPort
        running = true
        clientAddr = null
        pinnedUpstreamAddr = null
        // Fresh liveness window: a relay start must not inherit a stale clock
        // from a previous run and stall-flag instantly.
        lastUpstreamRecvMs = monotonicMs()
        upstreamStalled = false
        lastStallSignalMs = 0L
        routeCheckPending = false
        routeCheckNetwork = null
        handoffOccurred = false
        lastAckRttUs = -1

        downlinkThread = thread(name = "srt-relay-down", isDaemon = true) {
            // Datagrams longer than MTU are truncated to the buffer size on receive.
            val buf = ByteArray(MTU)
            val pkt = DatagramPacket(buf, buf.size)
            // Sender of the previous datagram; a change marks a new session.
            var lastSender: SocketAddress? = null
            // Throttle for re-resolving while the same sender is connected but
            // no address is pinned (failed resolve).
            var lastResolveMs = 0L
            while (running) {
                try {
                    // receive() shrinks the packet length to the last datagram's size, so without
                    // this reset a later, larger datagram would be cut short.
                    pkt.length = buf.size
                    local.receive(pkt)
                    val seenAddr = pkt.socketAddress
                    clientAddr = seenAddr
                    // SocketAddress equality covers both address and port, so a sender that
                    // reopens on a new port counts as a new session.
                    val sameSender = seenAddr == lastSender
                    if (!sameSender) {
                        // New session: start with fresh liveness state.
                        handoffOccurred = false
                        upstreamStalled = false
                        lastStallSignalMs = 0L
                        // A new session gets a full OUTAGE_MS window, instead of inheriting the
                        // silence of the previous one.
                        lastUpstreamRecvMs = monotonicMs()
                        lastAckRttUs = -1
                        lastSender = seenAddr
                    }
                    val now = monotonicMs()
                    val needResolve = when {
                        // New session → re-pin on the current routing.
                        !sameSender -> true
                        // Unresolved pin: retry, at most once per window.
                        pinnedUpstreamAddr == null -> now - lastResolveMs >= RESOLVE_RETRY_MS
                        // Everything else stays pinned (no DNS on the hot path).
                        else -> false
                    }
                    if (needResolve) {
                        lastResolveMs = now
                        // The resolver runs on the downlink thread and may block. Local datagrams
                        // queue in the socket buffer meanwhile or are dropped by the OS.
                        val resolved = resolver(upstreamHost, binder)
                        if (resolved != null) {
                            // Only a changed address on a new session is logged.
                            if (!sameSender && pinnedUpstreamAddr != null && pinnedUpstreamAddr != resolved) {
                                Log.i(TAG, "new SRT session — ingest re-pinned on the current network")
                            }
                            pinnedUpstreamAddr = resolved
                        } else if (pinnedUpstreamAddr == null) {
                            // Nothing to send to: drop the media until DNS recovers.
                            Log.w(TAG, "upstream host unresolved — dropping until DNS recovers")
                        } else {
                            Log.w(TAG, "re-resolve failed — keeping the previous ingest pin")
                        }
                    }
                    // With no pinned address the loop skips the send, the post-handoff route check
                    // and stall detection. A sender that keeps sending while DNS fails is never
                    // flagged as stalled.
                    val target = pinnedUpstreamAddr ?: continue
                    // Send failures are ignored; the datagram is dropped.
                    try {
                        // The receive buffer is reused for sending. The next receive only
                        // overwrites it after this send has returned.
                        val out = DatagramPacket(pkt.data, pkt.length, target, upstreamPort)
                        upstreamSocket?.send(out)
                    } catch (e: Exception) {
                    }

                    // Post-handoff check: if the pinned address has no route on
                    // the new network, escalate right away instead of waiting
                    // for the OUTAGE_MS verdict.
                    if (routeCheckPending) {
                        // This is cleared before the check, so each handoff is checked once, on
                        // the first forwarded datagram.
                        routeCheckPending = false
                        // If the bind to the new network failed, routeCheckNetwork is null, so the
                        // check runs against default routing.
                        if (!routable(target, routeCheckNetwork)) {
                            Log.w(TAG, "HANDOFF: pinned ingest family unroutable on the new network — escalating a quick reconnect")
                            onUpstreamStalled?.invoke()
                        }
                    }

                    // Stall detection: no upstream datagram for ≥OUTAGE_MS.
                    // After a handoff it is only logged; otherwise it is
                    // signalled at most once per OUTAGE_MS.
                    val stallCheckMs = monotonicMs()
                    // Stall detection runs only when the local sender delivers a datagram. If the
                    // sender is quiet, no stall or recovery is reported. For example, a last reply
                    // at 10_000 ms and a check at 40_000 ms gives 30_000 ≥ OUTAGE_MS, so the
                    // upstream is stalled.
                    if (stallCheckMs - lastUpstreamRecvMs >= OUTAGE_MS) {
                        if (!upstreamStalled) {
                            upstreamStalled = true
                            val logMsg = if (handoffOccurred) {
                                "no reply from upstream for ≥${OUTAGE_MS}ms after a handoff — trusting the make-before-break migration (forward path may be live); NOT forcing a reconnect"
                            } else {
                                "no reply from upstream for ≥${OUTAGE_MS}ms — peer idle, escalating for reconnect"
                            }
                            Log.w(TAG, logMsg)
                        }
                        // lastStallSignalMs starts at 0, so the first signal fires as soon as the
                        // outage is detected. While the outage lasts it repeats every OUTAGE_MS,
                        // as long as datagrams keep arriving. After a handoff nothing is signalled
                        // until a reply or a new session clears the flag.
                        if (!handoffOccurred && stallCheckMs - lastStallSignalMs >= OUTAGE_MS) {
                            lastStallSignalMs = stallCheckMs
                            onUpstreamStalled?.invoke()
                        }
                    } else if (upstreamStalled) {
                        upstreamStalled = false
                        Log.i(TAG, "upstream replies resumed — peer alive again")
                        onUpstreamRecovered?.invoke()
                    }
                } catch (e: Exception) {
                    if (!running) return@thread
                    Log.w(TAG, "downlink: ${e.message}")
                }
            }
        }

        uplinkThread = thread(name = "srt-relay-up", isDaemon = true) {
            val buf = ByteArray(MTU)
            val pkt = DatagramPacket(buf, buf.size)
            while (running) {
                try {
                    // Re-read each iteration: a handoff closes the OLD socket
                    // (waking this receive) and the fresh one is picked up here.
                    val sock = upstreamSocket ?: break
                    pkt.length = buf.size
                    // Closing the old socket during a handoff makes this throw while running is
                    // still true. The catch logs it and the loop continues on the new socket.
                    sock.receive(pkt)
                    lastUpstreamRecvMs = monotonicMs()
                    // A null parse result leaves the previous RTT in place.
                    parseAckRttUs(buf, pkt.length)?.let { lastAckRttUs = it }
                    // Any reply ends the post-handoff grace.
                    handoffOccurred = false
                    // Replies that arrive before any local datagram has been seen have nowhere to
                    // go and are dropped.
                    val dst = clientAddr
                    if (dst != null) {
                        val out = DatagramPacket(pkt.data, pkt.length, dst)
                        // A failed send back to the local sender is caught and logged below, and
                        // the loop continues.
                        local.send(out)
                    }
                } catch (e: Exception) {
                    if (!running) return@thread
                    Log.w(TAG, "uplink: ${e.message}")
                }
            }
        }

        Log.i(TAG, "relay up on 127.0.0.1:${local.localPort} → $upstreamHost:$upstreamPort")
        return local.localPort
    }

    /**
     * RTT of the current upstream in µs, from the last parsed ACK, judged
     * against how long ago the last upstream datagram arrived (RTT_STALE_MS).
     */
    fun upstreamRttUs(): Int =
        freshRttUs(lastAckRttUs, monotonicMs() - lastUpstreamRecvMs, RTT_STALE_MS)

    /**
     * Make-before-break upstream re-bind for a network handoff. Opens a fresh
     * upstream socket bound to [network], swaps it in and closes the old one.
     * The pinned ingest address is kept; the next forwarded datagram checks
     * that it is routable on the new network.
     *
     * @return true if the upstream socket was swapped; false if the relay isn't
     *         running, no ingest is pinned yet, the new socket could not be
     *         opened, or binding failed while the current socket is already unbound.
     */
    fun rebindUpstream(network: Network?): Boolean {
        // This counts every call, including ones rejected below.
        rebindUpstreamCallsForTest++
        if (!running) return false
        if (pinnedUpstreamAddr == null) {
            Log.w(TAG, "HANDOFF rejected: ingest not resolved yet")
            return false
        }
        val newSock = try { DatagramSocket() } catch (e: Exception) {
            Log.e(TAG, "HANDOFF failed: new upstream socket: ${e.message}")
            return false
        }
        // A null network leaves bound false. The skip below requires a non-null network, so
        // rebindUpstream(null) always swaps in an unbound socket.
        val bound = network?.let { runCatching { it.bindSocket(newSock) }.isSuccess } ?: false
        // A failed bind would swap in an unbound socket; if the current one is
        // already unbound, that gains nothing, so keep it.
        if (!bound && network != null && !upstreamBound) {
            Log.w(TAG, "HANDOFF skipped: bind to the new network failed and the current socket is already unbound — keeping it")
            runCatching { newSock.close() }
            return false
        }
        if (network != null && !bound) {
            Log.w(TAG, "HANDOFF: bind to the new network failed — swapping the radio-bound socket for an UNBOUND one (default routing)")
        }

        val oldSock = upstreamSocket
        val oldPort = oldSock?.localPort
        // The new socket is published before the old one is closed. The uplink thread, woken by
        // that close, then re-reads this field and finds the replacement instead of the dead
        // socket.
        upstreamSocket = newSock
        upstreamBound = bound
        // This gives the new socket a full OUTAGE_MS of grace before its silence counts.
        lastUpstreamRecvMs = monotonicMs()
        routeCheckNetwork = if (bound) network else null
        routeCheckPending = true
        handoffOccurred = true
        runCatching { oldSock?.close() }  // wakes the uplink recv; it re-reads & continues on the new sock
        Log.i(TAG, "HANDOFF: upstream rebound (src port $oldPort → ${newSock.localPort}, same pinned ingest $pinnedUpstreamAddr:$upstreamPort)")
        return true
    }

    /**
     * Closes both sockets and joins both worker threads for at most
     * JOIN_TIMEOUT_MS each; closing the sockets wakes their blocking receives.
     */
    fun stop() {
        // This is cleared before the sockets close, so the exceptions their close raises in the
        // blocked receives are treated as shutdown and the threads exit quietly.
        running = false
        runCatching { localSocket?.close() }
        runCatching { upstreamSocket?.close() }
        // Each join waits at most JOIN_TIMEOUT_MS, so stop() returns within about a second. The
        // threads are daemons, so one that outlives the join does not keep the process alive.
        runCatching { downlinkThread?.join(JOIN_TIMEOUT_MS) }
        runCatching { uplinkThread?.join(JOIN_TIMEOUT_MS) }
        // These fields are cleared only after the joins, so the threads do not see them vanish
        // while still running.
        localSocket = null
        upstreamSocket = null
        upstreamBound = false
        downlinkThread = null
        uplinkThread = null
        clientAddr = null
        pinnedUpstreamAddr = null
        lastAckRttUs = -1
    }

    companion object {
        const val TAG = "SrtUdpRelay"
        // Receive buffer size per datagram.
        const val MTU = 2048
        const val JOIN_TIMEOUT_MS = 500L
        // Minimum spacing between DNS re-resolutions while no ingest is pinned.
        const val RESOLVE_RETRY_MS = 1000L
        // Destination port for the route probe (discard); connect() on a UDP
        // socket only performs the route lookup.
        const val ROUTE_PROBE_PORT = 9
        // Upstream silence after which the peer is treated as stalled.
        const val OUTAGE_MS = 30_000L
        // Upstream silence after which the last ACK RTT is considered stale.
        const val RTT_STALE_MS = 4_000L

        // Errnos that mean there is no route for the address family. Any other
        // failure is INCONCLUSIVE, not a refusal.
        private val NO_ROUTE_ERRNOS = setOf(OsConstants.ENETUNREACH, OsConstants.EHOSTUNREACH)

        fun systemResolve(host: String, binder: NetworkBinderHandle?): InetAddress? {
            val net = binder?.currentNetwork
            val addrs = runCatching {
                // A failed lookup yields an empty list rather than an exception.
                if (net != null) net.getAllByName(host).toList() else InetAddress.getAllByName(host).toList()
            }.getOrNull().orEmpty()
            return chooseUpstreamAddress(addrs) { addr -> systemRoutable(addr, net) }
        }

        // Only a definite refusal counts as unroutable; inconclusive probes
        // don't discard a possibly-good family.
        fun systemRoutable(addr: InetAddress, net: Network?): Boolean =
            probeRoute(addr, net) != RouteProbe.UNROUTABLE

        fun probeRoute(addr: InetAddress, net: Network?): RouteProbe {
            // Any address that is not Inet6Address is probed as IPv4.
            val family = if (addr is Inet6Address) OsConstants.AF_INET6 else OsConstants.AF_INET
            var fd: FileDescriptor? = null
            return try {
                fd = Os.socket(family, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_UDP)
                // A failure to bind the probe socket to the network lands in the generic catch and
                // counts as inconclusive.
                net?.bindSocket(fd)
                Os.connect(fd, addr, ROUTE_PROBE_PORT)
                RouteProbe.ROUTABLE
            } catch (e: ErrnoException) {
                // No route = definite refusal; any other errno is inconclusive.
                if (e.errno in NO_ROUTE_ERRNOS) RouteProbe.UNROUTABLE else RouteProbe.INCONCLUSIVE
            } catch (e: Exception) {
                RouteProbe.INCONCLUSIVE
            } finally {
                // If Os.socket() threw, fd is still null and there is nothing to close.
                fd?.let { runCatching { Os.close(it) } }
            }
        }
    }
}
