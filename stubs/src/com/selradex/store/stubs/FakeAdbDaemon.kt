// Stands in for the glasses' adbd: reads ADB messages from USB OUT transfers, queues its answers for IN
// transfers, and keeps a small file system, properties and settings that a tiny shell works on.
package com.selradex.store.stubs

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.ArrayDeque
import java.util.Base64

class FakeAdbDaemon {
    val files = mutableMapOf<String, ByteArray>()
    val props = mutableMapOf<String, String>()
    val settings = mutableMapOf<String, String>()
    val commands = mutableListOf<String>()
    val installed = mutableListOf<String>()
    var installFailure: String? = null
    /** The host key this device has authorised (kept across connections, like adb_keys). */
    var trustedKey: PublicKey? = null
    /** Whether the user taps "allow" when a new host key is offered; if not, the device stays silent. */
    var confirmsNewKeys = true
    /** Largest payload the device accepts and sends (small, so host-side chunking is used). */
    var maxPayload = 4096
    /** Whether this adbd offers the sync: service; if not, opening it is refused. */
    var offersSync = true

    private companion object {
        const val CNXN = 0x4E584E43; const val AUTH = 0x48545541; const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F; const val CLSE = 0x45534C43; const val WRTE = 0x45545257
        /** DER DigestInfo header for SHA-1; the AUTH token is verified as the digest itself. */
        val SHA1_HEADER = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
    }

    /** One open stream; [stdin] collects the host's WRTE payloads; [stdinSize] ends a `head -c` command. */
    private class Stream(val hostId: Int, val cmd: String?, val waitsStdin: Boolean, val stdinSize: Int? = null) {
        val stdin = ByteArrayOutputStream()
        var syncPath: String? = null
        val syncData = ByteArrayOutputStream()
    }

    private var inbox = ByteArray(0)
    private val outbox = ArrayDeque<ByteArray>()
    private val streams = mutableMapOf<Int, Stream>()
    private var nextId = 100
    private var token = ByteArray(0)

    @Synchronized fun reset() {
        files.clear(); props.clear(); settings.clear(); commands.clear(); installed.clear()
        installFailure = null; trustedKey = null; confirmsNewKeys = true; maxPayload = 4096; offersSync = true
        inbox = ByteArray(0); outbox.clear(); streams.clear()
    }

    /** Bytes of one OUT transfer; complete messages are handled at once. */
    @Synchronized fun write(data: ByteArray) {
        inbox += data
        while (inbox.size >= 24) {
            val h = ByteBuffer.wrap(inbox, 0, 24).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = h.int; val a0 = h.int; val a1 = h.int; val len = h.int; val check = h.int
            if (inbox.size < 24 + len) break
            val payload = inbox.copyOfRange(24, 24 + len)
            inbox = inbox.copyOfRange(24 + len, inbox.size)
            // Version 0x01000000 checks the payload: the sum of its unsigned bytes. A mismatch is dropped.
            if (check == checksum(payload)) handle(cmd, a0, a1, payload)
        }
    }

    /** Serves one IN transfer from the queued replies; -1 when nothing is queued. */
    @Synchronized fun read(buf: ByteArray, off: Int, len: Int): Int {
        val head = outbox.poll() ?: return -1
        val n = minOf(len, head.size)
        System.arraycopy(head, 0, buf, off, n)
        if (n < head.size) outbox.addFirst(head.copyOfRange(n, head.size))
        return n
    }

    private fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
        outbox += ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(checksum(data)).putInt(cmd.inv()).array()
        if (data.isNotEmpty()) outbox += data
    }

    private fun checksum(data: ByteArray) = data.sumOf { it.toInt() and 0xFF }

    private fun sendToken() {
        token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        send(AUTH, 1, 0, token)
    }

    /**
     * The banner carries only ro.product.name, defaulting to glasses, with no model, device or
     * features entries as a real adbd sends.
     */
    private fun sendCnxn() = send(CNXN, 0x01000000, maxPayload, "device::ro.product.name=${props["ro.product.name"] ?: "glasses"};".toByteArray())

    private fun handle(cmd: Int, a0: Int, a1: Int, payload: ByteArray) {
        when (cmd) {
            CNXN -> { streams.clear(); outbox.clear(); sendToken() }
            AUTH -> when (a0) {
                2 -> if (verify(payload)) sendCnxn() else sendToken()
                3 -> parseKey(payload)?.let { if (confirmsNewKeys) { trustedKey = it; sendCnxn() } }
            }
            OPEN -> {
                val service = String(payload).trimEnd('\u0000')
                val id = nextId++
                when {
                    service == "sync:" && offersSync -> { streams[id] = Stream(a0, null, false); send(OKAY, id, a0) }
                    service.startsWith("shell:") || service.startsWith("exec:") -> {
                        val line = service.substringAfter(':')
                        commands += line
                        send(OKAY, id, a0)
                        // cat reads stdin until the host closes the stream; head -c N until N bytes came.
                        val size = Regex("head -c (\\d+)").find(line)?.groupValues?.get(1)?.toInt()
                        // Only cat > and head -c commands get the stream as stdin; every other
                        // command runs at once with empty input, whereas a real adbd shell lets
                        // any command read the stream.
                        if (line.contains("cat >") || (size ?: 0) > 0) streams[id] = Stream(a0, line, true, size) else finish(id, a0, line, ByteArray(0))
                    }
                    else -> send(CLSE, 0, a0)
                }
            }
            WRTE -> {
                val s = streams[a1] ?: return
                send(OKAY, a1, a0)
                s.stdin.write(payload)
                if (s.cmd == null) sync(a1, s)
                else if (s.stdinSize != null && s.stdin.size() >= s.stdinSize) { streams.remove(a1); finish(a1, s.hostId, s.cmd, s.stdin.toByteArray()) }
            }
            // The host's close ends the stream, and the device closes its side too. A command still
            // reading stdin gets end of input and runs, but its output has nowhere to go.
            CLSE -> {
                val s = streams.remove(a1) ?: return
                if (s.waitsStdin) run(s.cmd!!, s.stdin.toByteArray())
                send(CLSE, a1, s.hostId)
            }
        }
    }

    private fun verify(sig: ByteArray): Boolean = trustedKey?.let {
        try { Signature.getInstance("NONEwithRSA").run { initVerify(it); update(SHA1_HEADER + token); verify(sig) } } catch (_: Exception) { false }
    } ?: false

    /**
     * Blob: base64(key) + " comment" + NUL, the key in ADB's layout (little-endian): 64, n0inv, modulus
     * and rr = 2^4096 mod n as 64 words each, exponent. Anything else is no key (null).
     */
    private fun parseKey(blob: ByteArray): PublicKey? = try {
        val b = Base64.getDecoder().decode(String(blob).trimEnd('\u0000').substringBefore(' '))
        val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val n = BigInteger(1, b.copyOfRange(8, 264).reversedArray())
        val rr = BigInteger(1, b.copyOfRange(264, 520).reversedArray())
        val n0inv = le.getInt(4).toLong() and 0xFFFFFFFFL
        if (b.size != 524 || le.getInt(0) != 64 || rr != BigInteger.ONE.shiftLeft(4096).mod(n) ||
            (n0inv * (n.toLong() and 0xFFFFFFFFL) + 1) and 0xFFFFFFFFL != 0L) null
        else KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(le.getInt(520).toLong())))
    } catch (_: Exception) { null }

    /** Runs [line], sends its output in WRTEs of at most [maxPayload], then closes the stream. */
    private fun finish(id: Int, hostId: Int, line: String, stdin: ByteArray) {
        val out = run(line, stdin).first
        for (i in out.indices step maxPayload) send(WRTE, id, hostId, out.copyOfRange(i, minOf(out.size, i + maxPayload)))
        send(CLSE, id, hostId)
    }

    /** sync: requests are id(4) + length(4) + data; DONE carries the mtime in its length field. */
    private fun sync(id: Int, s: Stream) {
        var buf = s.stdin.toByteArray()
        while (buf.size >= 8) {
            val req = String(buf, 0, 4)
            val len = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val n = if (req == "DONE") 0 else len
            if (buf.size < 8 + n) break
            val data = buf.copyOfRange(8, 8 + n)
            // Only SEND, DATA and DONE are served; other requests such as STAT, RECV or LIST are
            // consumed with no reply, and the mode after the comma and the mtime are dropped,
            // where a real adbd answers those requests and applies both.
            when (req) {
                "SEND" -> { s.syncPath = String(data).substringBeforeLast(','); s.syncData.reset() }
                "DATA" -> s.syncData.write(data)
                "DONE" -> {
                    files[s.syncPath!!] = s.syncData.toByteArray()
                    send(WRTE, id, s.hostId, "OKAY".toByteArray() + ByteArray(4))
                }
            }
            buf = buf.copyOfRange(8 + n, buf.size)
        }
        s.stdin.reset(); s.stdin.write(buf)
    }

    // ---- shell ----

    /** Words; unquoted &&, || and > come back as operators. Single quotes and backslash escapes as in sh. */
    private fun tokenize(line: String): List<Pair<String, Boolean>> {
        // Double quotes, semicolons, pipes and $ are not special here, unlike sh, and an unclosed
        // single quote runs to the end of the line where sh would report an error.
        val toks = mutableListOf<Pair<String, Boolean>>()
        val cur = StringBuilder(); var inWord = false; var i = 0
        fun flush() { if (inWord) toks += cur.toString() to false; cur.clear(); inWord = false }
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\'' -> { val end = line.indexOf('\'', i + 1).let { if (it < 0) line.length else it }; cur.append(line, i + 1, end); inWord = true; i = end }
                c == '\\' && i + 1 < line.length -> { cur.append(line[++i]); inWord = true }
                c.isWhitespace() -> flush()
                line.startsWith("&&", i) || line.startsWith("||", i) -> { flush(); toks += line.substring(i, i + 2) to true; i++ }
                c == '>' -> { flush(); toks += ">" to true }
                else -> { cur.append(c); inWord = true }
            }
            i++
        }
        flush()
        return toks
    }

    /** Runs a command line; returns (output, exit status). */
    private fun run(line: String, stdin: ByteArray): Pair<ByteArray, Int> {
        val out = ByteArrayOutputStream()
        var status = 0
        var op: String? = null
        var args = mutableListOf<String>()
        var redirect: String? = null
        val toks = tokenize(line) + ("" to true)
        var i = 0
        while (i < toks.size) {
            val (t, isOp) = toks[i]
            when {
                isOp && t == ">" -> redirect = toks[++i].first
                isOp -> {
                    if (args.isNotEmpty() && (op == null || (op == "&&") == (status == 0))) {
                        val (o, st) = builtin(args, stdin)
                        status = st
                        if (redirect != null) files[redirect] = o else out.write(o)
                    }
                    op = t; args = mutableListOf(); redirect = null
                }
                else -> args += t
            }
            i++
        }
        return out.toByteArray() to status
    }

    /**
     * Options are dropped from operands, so flags such as ls -l are ignored and echo prints -n as
     * text; ls always prints a fixed mode, owner and date, and any pm or cmd call is handled as an
     * install of its last operand whatever its subcommand, unlike the real tools.
     */
    private fun builtin(a: List<String>, stdin: ByteArray): Pair<ByteArray, Int> {
        fun ok(s: String) = s.toByteArray() to 0
        fun err(s: String, st: Int = 1) = s.toByteArray() to st
        val rest = a.drop(1).filter { !it.startsWith("-") }
        return when (a[0]) {
            "echo" -> ok(a.drop(1).joinToString(" ") + "\n")
            "head" -> stdin.copyOf(minOf(rest[0].toInt(), stdin.size)) to 0
            "getprop" -> ok((props[a.getOrNull(1)] ?: "") + "\n")
            "cat" -> if (rest.isEmpty()) stdin to 0 else files[rest[0]]?.let { it to 0 } ?: err("cat: ${rest[0]}: No such file or directory\n")
            "ls" -> files[rest[0]]?.let { ok("-rw-rw-rw- 1 shell shell ${it.size} 2024-01-01 00:00 ${rest[0]}\n") }
                ?: err("ls: ${rest[0]}: No such file or directory\n")
            "mv", "cp" -> files[rest[0]]?.let {
                files[rest[1]] = it
                if (a[0] == "mv") files.remove(rest[0])
                ok("")
            } ?: err("${a[0]}: ${rest[0]}: No such file or directory\n")
            "rm" -> { rest.forEach { files.remove(it) }; ok("") }
            "settings" -> ok((if (a.getOrNull(1) == "get") settings[a.getOrNull(3)] ?: "null" else "") + "\n")
            "sh" -> when {
                a.getOrNull(1) == "-c" -> run(a[2], stdin)
                else -> files[a[1]]?.let { run(String(it), stdin) } ?: err("sh: ${a[1]}: No such file\n", 127)
            }
            "pm", "cmd" -> install(rest.last())
            else -> err("sh: ${a[0]}: not found\n", 127)
        }
    }

    /** pm install / cmd package install: only a pushed zip (APK) is accepted. */
    private fun install(path: String): Pair<ByteArray, Int> {
        installFailure?.let { return "Failure [$it]\n".toByteArray() to 1 }
        val f = files[path]
        // Only the PK zip signature is checked, where a real package manager parses and verifies
        // the whole APK.
        if (f == null || f.size < 2 || f[0] != 'P'.code.toByte() || f[1] != 'K'.code.toByte())
            return "Failure [INSTALL_FAILED_INVALID_APK]\n".toByteArray() to 1
        installed += path
        return "Success\n".toByteArray() to 0
    }
}
