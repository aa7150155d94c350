package com.meldenor.stream.core.streaming

import android.net.Network
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.concurrent.thread

/**
 * In-process `srtla_send`. The SRT sender speaks to a loopback UDP socket as if it were a
 * plain SRT peer; this class forwards each packet over one of several network-bound link
 * sockets (chosen by [SrtlaLinkSet]) and relays the receiver's SRT replies back to the
 * loopback client.
 *
 * Threads (one set per start/stop cycle):
 *   - [routeLoop]: srt → srtla. Waits on the loopback socket, selects a link, sends.
 *   - [linkLoop]: one per link. Receives from its own socket, handles SRTLA control and
 *     forwards SRT traffic to the loopback client.
 *   - [setupAndMaintain]: resolves upstream, binds each link's socket to its network, then
 *     runs the registration + maintenance loop.
 *
 * Link state and the [links] snapshot are read/written under [lock].
 */
class SrtlaSender(
    private val linkBinders: List<LinkBinder>,
    private val onFatal: (String) -> Unit = {},
    /** Invoked from the maintenance thread roughly once a second with one
     *  [SrtlaLinkStat] per shown link. */
    private val onStats: (List<SrtlaLinkStat>) -> Unit = {},
) : BondedSender {

    @Volatile override var onLinkConnected: (() -> Unit)? = null

    /**
     * Fired once per outage when no SRT reply has arrived from the receiver for
     * [OUTAGE_MS] after the bond was established.
     */
    @Volatile override var onUpstreamStalled: (() -> Unit)? = null

    /** One-shot latch so [onLinkConnected] fires exactly once per [start]. */
    private val linkConnectedFired = AtomicBoolean(false)

    /**
     * @param optional an optional link is only reported in stats while it is present
     *   or has carried traffic.
     */
    data class LinkBinder(
        val binder: NetworkBinderHandle?,
        val label: String,
        val optional: Boolean = false,
    )

    private companion object {
        const val TAG = "SrtlaSender"
        const val MTU = 2048
        const val TICK_MS = 250L
        /** Initial registration (REG1→REG2→REG3) deadline. */
        const val REG_TIMEOUT_MS = 5000L
        /** A link that connected but went silent for this long is dropped. */
        const val LINK_TIMEOUT_MS = 5000L
        const val SEND_FAIL_LOG_INTERVAL_MS = 5000L
        /** Join timeout for the worker threads in [stop]. */
        const val JOIN_TIMEOUT_MS = 500L
        /** Minimum spacing between IPv6 re-pin resolution attempts. */
        const val REPIN_RETRY_MS = 2000L
        const val NEVER_LOGGED = Long.MIN_VALUE

        /**
         * How long a bonded session goes without an SRT peer reply before it counts
         * as stalled and [onUpstreamStalled] fires.
         */
        const val OUTAGE_MS = 30_000L

        /** Maintenance-loop cadence that drives the per-interval stats callback. */
        const val STATS_INTERVAL_MS = 1_000L
    }

    private class Link(
        val state: SrtlaLink,
        val socket: DatagramSocket,
        val upstreamAddr: InetAddress,
        val label: String,
        /** Last time any datagram arrived on this link, in [nowMs] time. */
        @Volatile var lastRxMs: Long,
        /** Position in [linkBinders]; keys [bytesByIndex] and the per-link stats. */
        val index: Int,
        /** The network this link's socket is bound to; null for a link built without a binder. */
        @Volatile var boundNetwork: Network?,
        @Volatile var alive: Boolean = true,
        @Volatile var thread: Thread? = null,
        @Volatile var lastSendFailLogMs: Long = NEVER_LOGGED,
        /** Round-trip time derived from the keepalive echo timestamp; -1 until the first echo. */
        @Volatile var rttMs: Int = RTT_UNKNOWN,
    )

    private val lock = Any()

    private lateinit var linkSet: SrtlaLinkSet

    @Volatile private var links: List<Link> = emptyList()
    @Volatile private var upstreamHost: String = ""
    @Volatile private var upstreamPort = 0
    // Source address of the latest loopback datagram; replies are relayed back to it.
    @Volatile private var clientAddr: SocketAddress? = null

    private var localSocket: DatagramSocket? = null
    private var routingThread: Thread? = null
    private var setupThread: Thread? = null

    // Fresh 256-byte random SRTLA group identity per start (and per re-minted group).
    @Volatile private var groupId: ByteArray = ByteArray(0)

    // True once the receiver answered REG1 with its group id and REG2 was broadcast.
    private val reg2Broadcast = AtomicBoolean(false)
    @Volatile private var running = false
    // True once any link has been registered or shown downstream evidence.
    @Volatile private var everConnected = false
    @Volatile private var regDeadlineMs = 0L
    @Volatile private var lastRepinResolveMs = 0L
    @Volatile private var lastSrtRxMs = NO_OUTAGE_SIGNAL
    @Volatile private var outageSignaled = false
    private val fatalReported = AtomicBoolean(false)
    private val droppedNoLink = AtomicLong(0L)
    private val bytesByIndex = AtomicLongArray(linkBinders.size)

    // The upstream address every link targets.
    @Volatile private var pinnedAddr: InetAddress? = null

    override fun start(upstreamHost: String, upstreamPort: Int): Int? {
        val local = runCatching {
            // Port 0 picks an ephemeral loopback port. It is returned so the SRT sender can target
            // it.
            DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        }.getOrElse { e ->
            Log.e(TAG, "loopback socket failed: ${e.message}")
            return null
        }
        this.upstreamHost = upstreamHost
        this.upstreamPort = upstreamPort
        linkSet = SrtlaLinkSet(linkBinders.indices.toList())
        localSocket = local
        clientAddr = null
        links = emptyList()
        reg2Broadcast.set(false)
        everConnected = false
        linkConnectedFired.set(false)
        lastSrtRxMs = NO_OUTAGE_SIGNAL
        outageSignaled = false
        fatalReported.set(false)
        droppedNoLink.set(0L)
        for (i in linkBinders.indices) bytesByIndex.set(i, 0L)
        // A new random group id is created per start, so a restart never reuses a group the
        // receiver may still hold.
        groupId = ByteArray(SrtlaPacket.ID_LEN).also { SecureRandom().nextBytes(it) }
        running = true
        routingThread = thread(isDaemon = true, name = "srtla-route") { routeLoop(local) }
        setupThread = thread(isDaemon = true, name = "srtla-setup") { setupAndMaintain() }
        Log.i(TAG, "srtla_send up on 127.0.0.1:${local.localPort} → $upstreamHost:$upstreamPort over ${linkBinders.size} link(s)")
        return local.localPort
    }

    private fun setupAndMaintain() {
        val built = buildLinks()
        // stop() may have run while the links were being built. Its close pass then saw no links,
        // so the sockets built here are closed now.
        if (!running) {
            for (link in built) runCatching { link.socket.close() }
            return
        }
        if (built.isEmpty()) {
            fail("Bonding couldn't open a network link to $upstreamHost. Check that Wi-Fi and/or cellular data are connected and the app has the “Change network state” permission.")
            return
        }
        // Links are published before their receive threads start, so routeLoop can select them as
        // soon as they register.
        links = built
        for (link in built) {
            link.thread = thread(isDaemon = true, name = "srtla-rx-${link.label}") { linkLoop(link) }
        }
        // The registration deadline starts after resolving and binding, so DNS time doesn't count
        // against it.
        regDeadlineMs = nowMs() + REG_TIMEOUT_MS
        var lastStatsMs = nowMs()
        val lastBytes = LongArray(linkBinders.size)
        while (running) {
            val now = nowMs()
            reconcileLinks(now)
            val cur = links
            // The connected flags are taken under the lock in one pass, so every decision later in
            // this tick uses the same view.
            val connected = synchronized(lock) { cur.map { it.state.connected } }
            if (connected.any { it }) {
                everConnected = true
                val cb = onLinkConnected
                if (cb != null && linkConnectedFired.compareAndSet(false, true)) {
                    runCatching { cb() }
                }
            }

            val elapsed = now - lastStatsMs
            if (elapsed >= STATS_INTERVAL_MS) {
                val byIndex = cur.associateBy { it.index }
                val connectedByIndex = BooleanArray(linkBinders.size)
                // connected is parallel to cur, so this maps list position to binder index.
                // Binders with no built link stay false.
                cur.forEachIndexed { i, link -> connectedByIndex[link.index] = connected[i] }
                onStats(linkBinders.mapIndexedNotNull { i, b ->
                    val total = bytesByIndex.get(i)
                    val present = byIndex[i] != null || b.binder?.currentNetwork != null
                    if (!shouldShowBondedLink(b.optional, present, total)) {
                        // The baseline advances even while the link is hidden, so its first rate
                        // after reappearing doesn't include bytes from the hidden interval.
                        lastBytes[i] = total
                        null
                    } else {
                        // Bits per second over the elapsed window. For example, 125,000 bytes over
                        // 1,000 ms gives 125,000 × 8000 / 1000 = 1,000,000 bps.
                        val bps = if (byIndex[i] != null) (total - lastBytes[i]) * 8000L / elapsed else 0L
                        lastBytes[i] = total
                        val rtt = if (connectedByIndex[i]) byIndex[i]?.rttMs ?: RTT_UNKNOWN else RTT_UNKNOWN
                        SrtlaLinkStat(b.label, connectedByIndex[i], bps, total, rtt)
                    }
                })
                lastStatsMs = now
            }

            // Fails only if no REG2 was adopted and nothing ever connected. mintFreshGroup pushes
            // the deadline forward when a new group is started.
            if (!reg2Broadcast.get() && !everConnected && now >= regDeadlineMs) {
                fail("Couldn't reach an SRTLA receiver at $upstreamHost:$upstreamPort within 5s. Make sure it's a BELABOX SRTLA receiver (e.g. IRLToolkit’s SRTLA host/port) — a plain SRT server can’t bond.")
                return
            }

            if (!reg2Broadcast.get()) {
                // Before a group id is adopted, REG1 goes out on the first link only. After that,
                // REG2 is retried on each unconnected link every tick.
                cur.firstOrNull()?.let { sendOn(it, SrtlaPacket.reg1(groupId)) }
            } else {
                cur.forEachIndexed { i, link ->
                    if (!connected[i]) sendOn(link, SrtlaPacket.reg2(groupId))
                }
            }

            // The timestamp uses nowMs(), which is monotonic. The receiver's echo is compared
            // against the same clock to compute RTT.
            val keepalive = SrtlaPacket.keepalive(nowMs())
            for (link in cur) sendOn(link, keepalive)

            cur.forEachIndexed { i, link ->
                if (connected[i] && now - link.lastRxMs > LINK_TIMEOUT_MS) {
                    synchronized(lock) {
                        if (link.state.connected) {
                            Log.w(TAG, "link '${link.label}' timed out — dropping")
                            link.state.onDisconnected()
                        }
                    }
                }
            }

            val step = stepBondedOutage(outageSignaled, everConnected, now, lastSrtRxMs, OUTAGE_MS)
            if (step.fire) {
                Log.w(TAG, "no SRT reply from the receiver for >30s — escalating reconnect")
                onUpstreamStalled?.invoke()
            } else if (outageSignaled && !step.signaled) {
                Log.i(TAG, "SRT replies from the receiver resumed")
            }
            outageSignaled = step.signaled

            try {
                Thread.sleep(TICK_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /**
     * Upstream candidates from every link: a binderless link uses the system resolver, a
     * bound link resolves through its own current network. Failed lookups are skipped.
     */
    private fun resolveUpstreamCandidates(): List<InetAddress> {
        // Removes addresses that several networks return, while keeping the order in which they
        // were first found.
        val seen = LinkedHashSet<InetAddress>()
        for (b in linkBinders) {
            val net = b.binder?.currentNetwork
            val found = when {
                b.binder == null -> runCatching { InetAddress.getAllByName(upstreamHost).toList() }.getOrNull()
                net != null -> runCatching { net.getAllByName(upstreamHost).toList() }.getOrNull()
                else -> null
            }
            if (found != null) seen.addAll(found)
        }
        return seen.toList()
    }

    private fun resolveAndChoosePin(): InetAddress? {
        val networks = linkBinders.mapNotNull { it.binder?.currentNetwork }
        // Prefer an address every currently available network can route.
        return chooseUpstreamAddress(resolveUpstreamCandidates()) { addr ->
            networks.all { SrtUdpRelay.systemRoutable(addr, it) }
        }
    }

    /**
     * Resolve the upstream once, then bring every link up pinned to that address. Each link's
     * socket is bound to its network before its first datagram leaves.
     */
    private fun buildLinks(): List<Link> {
        val now = nowMs()
        val addr = resolveAndChoosePin()
        if (addr == null) {
            Log.e(TAG, "could not resolve $upstreamHost — aborting bonding")
            return emptyList()
        }
        pinnedAddr = addr
        Log.i(TAG, "bonding upstream $upstreamHost → ${addr.hostAddress}:$upstreamPort (pinned for all links)")
        val builtLinks = ArrayList<Link>(linkBinders.size)
        for ((i, b) in linkBinders.withIndex()) {
            // Returns the partial list. setupAndMaintain closes it when it sees running is false.
            if (!running) return builtLinks
            // A binder whose radio is currently down is skipped rather than built unbound.
            if (b.binder != null && b.binder.currentNetwork == null) {
                Log.w(TAG, "link '${b.label}': radio not available — skipping (not bonding this link)")
                continue
            }
            val sock = runCatching { DatagramSocket() }.getOrNull() ?: continue
            var network: Network? = null
            if (b.binder != null) {
                network = b.binder.bind(sock)
                if (network == null) {
                    Log.w(TAG, "link '${b.label}': bind to its radio failed — skipping (not bonding this link)")
                    runCatching { sock.close() }
                    continue
                }
            }
            // linkSet was built from linkBinders.indices, so linkSet.links[i] is this binder's
            // state. Rebuilt links reuse the same state object.
            builtLinks.add(Link(linkSet.links[i], sock, addr, b.label, now, i, network))
            Log.i(TAG, "link '${b.label}' built → ${addr.hostAddress}:$upstreamPort via its radio")
        }
        return builtLinks
    }

    /**
     * Each maintenance tick: retire links whose radio was lost or changed and rebuild links
     * whose radio is back. While never connected and pinned to IPv6, periodically try to
     * re-pin to a bond-routable IPv4, which rebuilds every bound link under a
     * fresh group.
     */
    private fun reconcileLinks(now: Long) {
        var pinned = pinnedAddr ?: return
        val cur = links

        val bindable: Set<Int> = linkBinders.indices
            .filter { linkBinders[it].binder != null }
            .toSet()
        // With no binder-backed links, there is nothing to reconcile and no re-pin is attempted.
        if (bindable.isEmpty()) return

        val currentNetworks = bindable.associateWith { linkBinders[it].binder?.currentNetwork }
        val boundNetworks = cur.filter { it.index in bindable }.associate { it.index to it.boundNetwork }
        var plan = planLinkReconcile(bindable, currentNetworks, boundNetworks)

        val liveNetworks = linkBinders.mapNotNull { it.binder?.currentNetwork }
        var repinned = false
        // lastRepinResolveMs is set before resolving, so failed attempts are also spaced
        // REPIN_RETRY_MS apart.
        if (!everConnected && pinned is Inet6Address && now - lastRepinResolveMs >= REPIN_RETRY_MS) {
            lastRepinResolveMs = now
            val v4 = repinTarget(
                pinned,
                firstBondRoutableV4(resolveUpstreamCandidates()) { cand ->
                    liveNetworks.all { SrtUdpRelay.probeRoute(cand, it) == RouteProbe.ROUTABLE }
                },
                everConnected,
            )
            if (v4 != null) {
                Log.w(TAG, "re-pinning bond ${pinned.hostAddress} → ${v4.hostAddress}: the pinned NAT64/IPv6 endpoint isn't reachable across the bond; a bond-routable IPv4 is now available")
                pinnedAddr = v4
                // Every bound link must target the new address, so all current bound links are
                // retired and every bindable link with a network is rebuilt.
                plan = LinkReconcilePlan(
                    cur.filter { it.index in bindable }.map { it.index }.toSet(),
                    bindable.filter { linkBinders[it].binder?.currentNetwork != null },
                )
                repinned = true
                pinned = v4
            }
        }

        if (plan.removeIndices.isEmpty() && plan.buildIndices.isEmpty()) return

        val retired = cur.filter { it.index in plan.removeIndices }
        for (link in retired) {
            Log.i(TAG, "link '${link.label}': radio changed/lost — retiring stale link for rebuild")
            // alive is cleared before closing, so the link's receive loop treats the resulting
            // exception as a quiet exit.
            link.alive = false
            runCatching { link.socket.close() }
        }

        // A new group with REG1 restarts registration against the new address. Clearing
        // reg2Broadcast makes the maintenance loop send REG1 again.
        if (repinned) {
            synchronized(lock) {
                reg2Broadcast.set(false)
                mintFreshGroup(nowMs())
            }
        }

        val rebuilt = ArrayList<Link>()
        for (idx in plan.buildIndices) {
            if (!running) break
            val b = linkBinders[idx]
            if (b.binder?.currentNetwork == null) continue
            val sock = runCatching { DatagramSocket() }.getOrNull() ?: continue
            val network = b.binder?.bind(sock)
            if (network == null) {
                Log.w(TAG, "link '${b.label}': re-bind to its radio failed — will retry")
                runCatching { sock.close() }
                continue
            }
            rebuilt.add(Link(linkSet.links[idx], sock, pinned, b.label, now, idx, network))
            Log.i(TAG, "link '${b.label}': radio back — rejoining the bond")
        }

        synchronized(lock) {
            for (link in retired + rebuilt) {
                // Retired and rebuilt links share an SrtlaLink by index. Clearing connected forces
                // the rebuilt socket to register again before it is selected.
                if (link.state.connected) link.state.onDisconnected()
            }
            // This is swapped under the lock, so routeLoop never pairs a selected state with a
            // retired Link.
            links = cur.filter { it.index !in plan.removeIndices } + rebuilt
        }

        for (link in rebuilt) {
            link.thread = thread(isDaemon = true, name = "srtla-rx-${link.label}") { linkLoop(link) }
        }
    }

    private fun mintFreshGroup(now: Long) {
        groupId = ByteArray(SrtlaPacket.ID_LEN).also { SecureRandom().nextBytes(it) }
        regDeadlineMs = now + REG_TIMEOUT_MS
    }

    /** srt → srtla: drain the loopback socket onto the selected link. */
    private fun routeLoop(local: DatagramSocket) {
        val buf = ByteArray(MTU)
        val pkt = DatagramPacket(buf, MTU)
        while (running) {
            try {
                // receive() shrinks length to the last datagram's size, so it is reset before each
                // call.
                pkt.length = MTU
                local.receive(pkt)
                // Replies are relayed to whichever loopback source sent most recently.
                clientAddr = pkt.socketAddress
                val len = pkt.length
                val d = pkt.data
                val target = synchronized(lock) {
                    val selected = linkSet.select()
                    if (selected == null) null else {
                        // The sequence is recorded under the same lock as the selection, so ACK
                        // accounting matches the link actually chosen.
                        if (SrtlaPacket.isSrtData(d, len)) selected.onSent(SrtlaPacket.srtDataSeq(d, len))
                        // The selected state may have no Link in the current list, for example
                        // when its radio was lost. Packets are then dropped as having no link.
                        links.firstOrNull { it.state === selected }
                    }
                }
                if (target != null) {
                    sendOn(target, d, len)
                    // Counted whether or not the send succeeded.
                    bytesByIndex.addAndGet(target.index, len.toLong())
                } else {
                    dropNoLink()
                }
            } catch (e: Exception) { if (running) Log.w(TAG, "route: ${e.message}") else return }
        }
    }

    /** srtla -> srt: receive one link's replies, handle SRTLA control and relay the rest upward. */
    private fun linkLoop(link: Link) {
        val buf = ByteArray(MTU)
        val pkt = DatagramPacket(buf, MTU)
        while (running && link.alive) {
            try {
                pkt.length = MTU
                link.socket.receive(pkt)
                // Any datagram, control replies included, keeps the link from timing out.
                link.lastRxMs = nowMs()
                val len = pkt.length; val d = pkt.data
                if (SrtlaPacket.isSrtlaControl(d, len)) {
                    handleSrtlaControl(link, d, len)
                } else {
                    markConnectedOnEvidence(link)
                    // Only SRT traffic from the receiver resets the outage timer. SRTLA control
                    // replies alone do not.
                    lastSrtRxMs = nowMs()
                    if (SrtlaPacket.isSrtAck(d, len)) {
                        val ackNum = SrtlaPacket.srtAckedSeq(d, len)
                        // A negative value means no acked sequence could be read.
                        if (ackNum >= 0) {
                            synchronized(lock) { linkSet.onSrtAck(ackNum) }
                        }
                    }
                    clientAddr?.let {
                        // Replies received before the SRT sender has sent anything are dropped.
                        runCatching { localSocket?.send(DatagramPacket(d, len, it)) }
                    }
                }
            } catch (e: Exception) { if (running && link.alive) Log.w(TAG, "link '${link.label}': ${e.message}") else return }
        }
    }

    /** SRT traffic from the receiver on a link counts as proof that the link is registered. */
    private fun markConnectedOnEvidence(link: Link) {
        // An unlocked fast path. The check is repeated under the lock.
        if (link.state.connected) return
        synchronized(lock) {
            // The alive check stops a retired link from marking the shared state as connected.
            if (link.alive && !link.state.connected) {
                link.state.connected = true
                everConnected = true
                Log.i(TAG, "link '${link.label}' connected (downstream evidence; REG3 not seen)")
            }
        }
    }

    private fun handleSrtlaControl(link: Link, d: ByteArray, len: Int) {
        when (SrtlaPacket.srtlaType(d, len)) {
            // Keepalive echo: RTT from the embedded send timestamp.
            SrtlaPacket.TYPE_KEEPALIVE -> {
                val sent = SrtlaPacket.keepaliveEchoTimestamp(d, len)
                if (sent != null) {
                    val rtt = nowMs() - sent
                    // Echoes giving a negative RTT or one above RTT_SANE_MAX_MS are ignored.
                    if (rtt in 0L..RTT_SANE_MAX_MS) link.rttMs = rtt.toInt()
                }
            }
            // SRTLA ACK.
            SrtlaPacket.TYPE_ACK -> {
                markConnectedOnEvidence(link)
                val seqs = SrtlaPacket.srtlaAckSeqs(d, len)
                if (seqs.isNotEmpty()) {
                    synchronized(lock) {
                        if (link.alive) link.state.onSrtlaAck(seqs)
                    }
                }
            }
            // REG2 reply carrying the receiver's group id: adopt it and register every link.
            SrtlaPacket.TYPE_REG2 -> {
                // A 258-byte REG2 is a 2-byte header followed by the 256-byte group id, so bytes 2
                // until 258 are the id. Any other length is ignored.
                val adopted = if (len == 258) {
                    synchronized(lock) {
                        // Only the first matching REG2, across all links, adopts the id.
                        // Duplicates arriving on other links fail the compareAndSet.
                        if (link.alive && reg2Broadcast.compareAndSet(false, true)) {
                            groupId = d.copyOfRange(2, 258)
                            groupId
                        } else null
                    }
                } else null
                if (adopted != null) {
                    val reg2 = SrtlaPacket.reg2(adopted)
                    val cur = links
                    // Every current link is registered with the adopted id straight away rather
                    // than on the next tick. Links that stay unconnected keep getting REG2 from
                    // the maintenance loop.
                    for (link in cur) sendOn(link, reg2)
                    Log.i(TAG, "group id registered (REG2) — registering ${cur.size} link(s) immediately")
                }
            }
            // REG3: link registered.
            SrtlaPacket.TYPE_REG3 -> {
                synchronized(lock) {
                    if (link.alive && !link.state.connected) {
                        link.state.connected = true
                        everConnected = true
                        Log.i(TAG, "link '${link.label}' connected (REG3)")
                    }
                }
            }
            SrtlaPacket.TYPE_REG_ERR, SrtlaPacket.TYPE_REG_NAK -> {
                val type = SrtlaPacket.srtlaType(d, len)
                Log.w(TAG, "link '${link.label}' registration rejected (0x${type.toString(16)}) — retrying")
            }
            // REG_NGP: the receiver no longer knows our group.
            SrtlaPacket.TYPE_REG_NGP -> {
                val minted = synchronized(lock) {
                    // A fresh group is minted only when no link is still connected. Otherwise the
                    // current group is kept and registration is retried.
                    if (!linkSet.anyConnected() && reg2Broadcast.compareAndSet(true, false)) {
                        mintFreshGroup(nowMs())
                        true
                    } else false
                }
                if (minted) {
                    Log.w(TAG, "SRTLA group expired (REG_NGP) — establishing a fresh group (REG1)")
                } else {
                    Log.w(TAG, "link '${link.label}' REG_NGP — retrying (group still held)")
                }
            }
        }
    }

    private fun sendOn(link: Link, data: ByteArray, len: Int = data.size) {
        runCatching { link.socket.send(DatagramPacket(data, len, link.upstreamAddr, upstreamPort)) }
            .onFailure { e ->
                if (running) {
                    val now = nowMs()
                    val last = link.lastSendFailLogMs
                    // Rate-limited so a dead link can't flood the log.
                    if (last == NEVER_LOGGED || now - last >= SEND_FAIL_LOG_INTERVAL_MS) {
                        link.lastSendFailLogMs = now
                        Log.w(TAG, "send on '${link.label}': ${e.message}")
                    }
                }
            }
    }

    private fun dropNoLink() {
        val n = droppedNoLink.incrementAndGet()
        // Logs the 1st, 201st, 401st… dropped packet.
        if (n % 200L == 1L) {
            Log.w(TAG, "no connected link — dropping SRT packets ($n so far)")
        }
    }

    private fun fail(reason: String) {
        // Only the first fatal reason per start reaches onFatal.
        if (!fatalReported.compareAndSet(false, true)) return
        Log.e(TAG, "bonding failed: $reason")
        runCatching { onFatal(reason) }
            .onFailure { Log.w(TAG, "onFatal threw: ${it.message}") }
    }

    override fun stop() {
        // running is cleared first so every worker treats the socket-close exceptions that follow
        // as shutdown.
        running = false
        runCatching { localSocket?.close() }
        for (link in links) runCatching { link.socket.close() }
        // The interrupt ends the setup thread's tick sleep.
        runCatching { setupThread?.interrupt() }
        runCatching { setupThread?.join(JOIN_TIMEOUT_MS) }
        // The setup thread may have published links while being stopped; close those too.
        val cur = links
        for (link in cur) runCatching { link.socket.close() }
        runCatching { routingThread?.join(JOIN_TIMEOUT_MS) }
        for (link in cur) runCatching { link.thread?.join(JOIN_TIMEOUT_MS) }
        links = emptyList()
        setupThread = null
        routingThread = null
        localSocket = null
        clientAddr = null
    }

    // A monotonic clock, so link timeouts and RTT are unaffected by wall-clock changes.
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L
}
