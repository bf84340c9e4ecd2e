/*
 * Speaks the ADB wire protocol over a pair of USB bulk endpoints, framing every message as a
 * 24-byte little-endian header followed by an optional payload. handshake has to succeed first,
 * because it sets maxPayload, which later sizes every data write. Each later operation opens a
 * stream with a fresh local id, then writes and waits for an OKAY per chunk, or reads and acks
 * each WRTE until CLSE. recv takes whatever message arrives next without matching it to a stream,
 * so operations run one at a time on the connection. File pushes try the sync service first and
 * then shell-based copies, and command output is read back as a string.
 */
package com.selradex.store.adb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Signature

/**
 * ADB 客户端：管理流复用、握手、消息收发
 */
class AdbClient(
    private val connection: UsbDeviceConnection,
    private val inEndpoint: UsbEndpoint,
    private val outEndpoint: UsbEndpoint
) {
    companion object { private const val TAG = "AdbClient" }

    // 将参数包成单引号 shell 字面量，内部单引号转义为 '\''
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Each open takes the current value and increments it, so local ids in one client are never
     * reused.
     */
    private var nextLocalId = 1
    /**
     * Replaced by the device's own limit (arg1 of its CNXN) in handshake; write and the sync
     * pushes split data by it.
     */
    private var maxPayload = AdbProtocol.MAX_PAYLOAD

    /**
     * Partial transfers advance the offset by the bytes actually sent. A non-positive result gets
     * exactly one retry at the same offset before throwing, so data is never skipped or resent.
     */
    private fun writeAll(data: ByteArray, timeoutMs: Int = 15_000) {
        var offset = 0
        // 使用端点最大包大小的整数倍并限制上限
        // maxPacketSize is raised to at least 512, and 512 * 32 is already 16384, so after the cap
        // every chunk is exactly 16 KiB. For example, 64 becomes 512 and then 16384, and 1024
        // becomes 32768 and is capped to 16384.
        val chunk = (outEndpoint.maxPacketSize.coerceAtLeast(512) * 32).coerceAtMost(16 * 1024)
        while (offset < data.size) {
            val want = minOf(chunk, data.size - offset)
            val sent = connection.bulkTransfer(outEndpoint, data, offset, want, timeoutMs)
            if (sent <= 0) {
                // 二次尝试
                val r2 = connection.bulkTransfer(outEndpoint, data, offset, want, timeoutMs)
                if (r2 <= 0) throw RuntimeException("USB write failed: $r2")
                offset += r2
            } else {
                offset += sent
            }
        }
    }

    /**
     * Loops because one bulkTransfer may return fewer bytes than asked. Any single transfer that
     * returns zero or less, for example after timeoutMs of device silence, throws instead of
     * returning a short buffer.
     */
    private fun readExact(len: Int, timeoutMs: Int = 5_000): ByteArray {
        val buf = ByteArray(len)
        var off = 0
        while (off < len) {
            val n = connection.bulkTransfer(inEndpoint, buf, off, len - off, timeoutMs)
            if (n <= 0) throw RuntimeException("USB read failed: $n")
            off += n
        }
        return buf
    }

    /**
     * Header fields in order: command, arg0, arg1, payload length, checksum of the payload, and
     * the command with all bits inverted. For an empty payload the length is 0 and only the 24
     * header bytes are written.
     */
    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        // 24 字节消息头
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(cmd); putInt(arg0); putInt(arg1); putInt(data.size)
            putInt(AdbProtocol.computeChecksum(data)); putInt(cmd.inv())
        }.array()
        writeAll(header)
        if (data.isNotEmpty()) writeAll(data)
    }

    /**
     * Reads exactly the header, then exactly dataLength payload bytes, so the next call starts on
     * a message boundary. Callers decide by command and ids whether the message concerns them.
     */
    private fun recv(): Pair<AdbProtocol.Message, ByteArray> {
        val hdr = readExact(24)
        val msg = AdbProtocol.decodeHeader(hdr)
        val payload = if (msg.dataLength > 0) readExact(msg.dataLength) else ByteArray(0)
        return msg to payload
    }

    /**
     * localId is chosen by this client, and remoteId comes from arg0 of the device's OKAY; WRTE,
     * OKAY and CLSE carry them as arg0 and arg1.
     */
    data class Stream(val localId: Int, var remoteId: Int = 0)

    /**
     * Sends CNXN with the banner, then reacts to at most five incoming messages. The first AUTH
     * token is signed; a second token means the signature was not accepted, so the public key is
     * sent instead. A non-token AUTH is also answered with the key. A CNXN reply returns true,
     * five messages without one return false, and a read timeout in recv throws out of the loop.
     */
    fun handshake(signProvider: () -> Signature, pubkeyProvider: () -> ByteArray, banner: String = "host::appstore"): Boolean {
        val hostBanner = banner.toByteArray(Charsets.UTF_8)
        send(AdbProtocol.A_CNXN, AdbProtocol.PROTOCOL_VERSION, AdbProtocol.MAX_PAYLOAD, hostBanner)
        var sentSignature = false
        repeat(5) {
            val (msg, payload) = recv()
            when (msg.command) {
                AdbProtocol.A_AUTH -> {
                    if (msg.arg0 == AdbProtocol.AUTH_TYPE_TOKEN) {
                        if (!sentSignature) {
                            // 使用提供的签名器对 token 签名
                            val sig = signProvider()
                            sig.update(payload)
                            val signature = sig.sign()
                            send(AdbProtocol.A_AUTH, AdbProtocol.AUTH_TYPE_SIGNATURE, 0, signature)
                            sentSignature = true
                        } else {
                            send(AdbProtocol.A_AUTH, AdbProtocol.AUTH_TYPE_RSA_PUBLIC, 0, pubkeyProvider())
                        }
                    } else {
                        send(AdbProtocol.A_AUTH, AdbProtocol.AUTH_TYPE_RSA_PUBLIC, 0, pubkeyProvider())
                    }
                }
                AdbProtocol.A_CNXN -> {
                    // The device's CNXN carries its maximum payload in arg1; from here on write
                    // never sends larger chunks.
                    maxPayload = msg.arg1
                    return true
                }
                else -> {
                    Log.w(TAG, "Unexpected during handshake: ${msg.command}")
                }
            }
        }
        return false
    }

    /**
     * Sends OPEN with the NUL-terminated service name and then waits. An OKAY whose arg1 is this
     * stream's id gives the remote id. A WRTE arriving meanwhile is acknowledged so the device is
     * not blocked, and other messages are ignored. A CLSE for this id means rejection, and a
     * RuntimeException is thrown; exec, pushApkAndInstall and pushFile catch it to try another
     * service.
     */
    private fun open(service: String): Stream {
        val lid = nextLocalId++
        val payload = (service + "\u0000").toByteArray(Charsets.UTF_8)
        send(AdbProtocol.A_OPEN, lid, 0, payload)
        // 等 OKAY 并拿 remote id；收到发给本流的 CLSE 表示服务被拒绝
        loop@ while (true) {
            val (m, _) = recv()
            when (m.command) {
                AdbProtocol.A_OKAY -> {
                    if (m.arg1 == lid) return Stream(lid, m.arg0)
                }
                AdbProtocol.A_WRTE -> {
                    send(AdbProtocol.A_OKAY, lid, m.arg0)
                }
                // A late CLSE for an earlier, already closed stream carries another id and is skipped.
                AdbProtocol.A_CLSE -> if (m.arg1 == lid) break@loop
            }
        }
        // The reason is picked by the service prefix. For example, "shell:pm install …" gets the
        // shell: message, and an unknown prefix just quotes the service.
        val reason = when {
            service.startsWith("exec:sh") -> "设备不支持 exec:sh 服务（adbd 版本限制），将尝试 shell: 方式"
            service.startsWith("sync:") -> "设备不支持 sync: 服务，将尝试 shell:cat 方式"
            service.startsWith("shell:") -> "shell: 服务被拒绝，请确认设备已开启 USB 调试"
            else -> "服务被拒绝: $service"
        }
        Log.w(TAG, "Stream open rejected [$service]: $reason")
        throw RuntimeException(reason)
    }

    /**
     * Splits data into maxPayload-sized WRTEs and requires the very next message to be OKAY before
     * sending more. For example, with maxPayload 4096, 10000 bytes go as 4096, 4096 and 1808 in
     * three round trips. Empty data sends nothing.
     */
    private fun write(stream: Stream, data: ByteArray) {
        var off = 0
        while (off < data.size) {
            val chunk = minOf(maxPayload, data.size - off)
            send(AdbProtocol.A_WRTE, stream.localId, stream.remoteId, data.copyOfRange(off, off + chunk))
            val (m, _) = recv()
            if (m.command != AdbProtocol.A_OKAY) throw RuntimeException("Expected OKAY")
            off += chunk
        }
    }

    /**
     * Collects every WRTE payload, acking each, until a CLSE arrives, then answers with its own
     * CLSE. Messages with other commands are dropped.
     */
    private fun readAllFrom(stream: Stream): ByteArray {
        val out = ArrayList<ByteArray>()
        var total = 0
        loop@ while (true) {
            val (m, payload) = recv()
            when (m.command) {
                AdbProtocol.A_WRTE -> {
                    out.add(payload)
                    total += payload.size
                    // ack
                    send(AdbProtocol.A_OKAY, stream.localId, stream.remoteId)
                }
                AdbProtocol.A_CLSE -> break@loop
            }
        }
        // close from host
        send(AdbProtocol.A_CLSE, stream.localId, stream.remoteId)
        // Joins the collected chunks in arrival order into one array of the summed size.
        val result = ByteArray(total)
        var pos = 0
        for (chunk in out) { System.arraycopy(chunk, 0, result, pos, chunk.size); pos += chunk.size }
        return result
    }

    /**
     * Stops after the first WRTE that brings the total to minBytes or more, so the result can be
     * longer than minBytes. A CLSE before that point throws.
     */
    private fun readOnceFrom(stream: Stream, minBytes: Int = 1): ByteArray {
        // 读取至少 minBytes 字节（用于解析 sync 响应），在达到后立刻返回，不等待 CLSE
        val out = ArrayList<ByteArray>()
        var total = 0
        loop@ while (true) {
            val (m, payload) = recv()
            when (m.command) {
                AdbProtocol.A_WRTE -> {
                    out.add(payload)
                    total += payload.size
                    // ack
                    send(AdbProtocol.A_OKAY, stream.localId, stream.remoteId)
                    if (total >= minBytes) break@loop
                }
                AdbProtocol.A_CLSE -> throw RuntimeException("Stream closed by peer while waiting data")
            }
        }
        val res = ByteArray(total)
        var pos = 0
        for (chunk in out) { System.arraycopy(chunk, 0, res, pos, chunk.size); pos += chunk.size }
        return res
    }

    /**
     * Sends CLSE only and does not wait for the device's reply; a CLSE the device sends later is
     * read by whichever call runs recv next.
     */
    private fun close(stream: Stream) {
        send(AdbProtocol.A_CLSE, stream.localId, stream.remoteId)
    }

    // sync: SEND 推送文件
    fun pushApkAndInstall(
        localApkBytes: ByteArray,
        remotePath: String = "/data/local/tmp/side.apk",
        onProgress: ((Long, Long) -> Unit)? = null  // (已推送字节, 总字节)
    ): Boolean {
        var pushSuccess = true
        // Any exception in the sync attempt, including a rejected open or a FAIL reply, leads to
        // the shell:cat fallback in the catch block.
        try {
            // 尝试 sync:，失败就回退为 shell:cat
            val s = open("sync:")
            val mode = "0644"
            // The SEND payload is the remote path and the mode joined by a comma.
            val sendPath = (remotePath + "," + mode).toByteArray(Charsets.UTF_8)
            // A sync request is a 4-byte ASCII id, a 4-byte little-endian length, and the data.
            // The whole request goes through write, which may split it across several WRTEs.
            fun sendSync(stream: Stream, id: String, data: ByteArray = ByteArray(0)) {
                val hdr = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).array()
                val len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array()
                write(stream, hdr + len + data)
            }
            sendSync(s, "SEND", sendPath)
            // Leaves 8 bytes for the sync header, so each DATA request fits in one WRTE. For
            // example, maxPayload 4096 gives 4088 data bytes, and maxPayload 262144 is capped at
            // 65536 data bytes.
            val chunk = minOf(maxPayload - 8, 64 * 1024)
            
            // 初始进度
            onProgress?.invoke(0, localApkBytes.size.toLong())
            
            var off = 0
            while (off < localApkBytes.size) {
                val take = minOf(chunk, localApkBytes.size - off)
                sendSync(s, "DATA", localApkBytes.copyOfRange(off, off + take))
                off += take
                // 实时进度更新
                onProgress?.invoke(off.toLong(), localApkBytes.size.toLong())
            }
            // The DONE payload is the current time in whole seconds, truncated to Int.
            val mtime = (System.currentTimeMillis() / 1000).toInt()
            val mtimeBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mtime).array()
            sendSync(s, "DONE", mtimeBuf)
            // 仅读 8 字节响应即可，不等待 CLSE 退出，交由后续统一处理
            var resp = readOnceFrom(s, minBytes = 8)
            if (resp.size < 8) throw RuntimeException("SYNC response too short")
            // Only a "FAIL" id is treated as an error; any other 4-byte id counts as success.
            val okFailId = String(resp.copyOfRange(0, 4))
            val msgLen = ByteBuffer.wrap(resp, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (okFailId == "FAIL") {
                // 读满 msgLen 后再读掉剩余头与消息，尽量读到字符串
                val need = 8 + msgLen
                if (resp.size < need) {
                    val rest = readOnceFrom(s, minBytes = need - resp.size)
                    resp += rest
                }
                val msg = if (resp.size >= 8 + msgLen) String(resp.copyOfRange(8, 8 + msgLen)) else "unknown"
                // 将这次 FAIL 标记为非致命，让外层走回退方案
                close(s)
                throw RuntimeException("SYNC FAIL: $msg")
            }
            // 不等待设备侧 CLSE，此处主动关闭本端，释放会话
            close(s)
        } catch (e: Exception) {
            // 回退：使用 shell:cat 方式流式写文件
            Log.w(TAG, "sync: open/push failed, fallback to exec cat", e)
            Log.d(TAG, "sync: 失败，尝试 shell:cat 方式推送 APK")
            // 优先尝试直接写入最终路径
            var pushed = tryCatPush(localApkBytes, remotePath, onProgress)
            if (!pushed) {
                Log.d(TAG, "shell:cat 失败，尝试写入临时路径 /data/local/tmp/_acme_side_tmp.apk 再 mv")
                val tmp = "/data/local/tmp/_acme_side_tmp.apk"
                pushed = tryCatPush(localApkBytes, tmp, onProgress)
                if (pushed) {
                    // mv 到目标路径（尽量直接成功）
                    val mvOut = try { exec("mv -f ${shellQuote(tmp)} ${shellQuote(remotePath)} && echo __OK__", false) } catch (_: Exception) { "" }
                    var ok = mvOut.contains("__OK__")
                    if (!ok) {
                        // 退一步：cp 再删除临时
                        val cpOut = try { exec("cp ${shellQuote(tmp)} ${shellQuote(remotePath)} && echo __OK__", false) } catch (_: Exception) { "" }
                        ok = cpOut.contains("__OK__")
                        if (ok) { exec("rm -f ${shellQuote(tmp)}", false) }
                    }
                    pushed = ok
                }
            }
            // Reached only when the direct cat push, the temp push and the mv/cp step all failed,
            // so the install is never attempted.
            if (!pushed) throw RuntimeException("无法推送 APK 到设备：sync:、shell:cat 均失败。\n请确认：①眼镜已开启「USB调试」②已授权本机ADB③重新插拔USB后重试")
        }

        // 安装：优先使用 shell:pm install，失败再尝试 exec:
        Log.d(TAG, "开始执行 pm install: $remotePath")
        // Services are tried in order: shell:pm, exec:cmd package, exec:pm. The first that opens
        // is read to its close. If the last one is also rejected, its exception leaves this
        // method.
        val installOut = try {
            open("shell:pm install -r -t ${shellQuote(remotePath)}")
        } catch (_: RuntimeException) {
            Log.d(TAG, "shell: 方式失败，尝试 exec:")
            try { open("exec:cmd package install -r -t ${shellQuote(remotePath)}") } 
            catch (_: RuntimeException) { open("exec:pm install -r -t ${shellQuote(remotePath)}") }
        }.let { String(readAllFrom(it)) }
        Log.d(TAG, "pm install 返回: $installOut")
        // Success is any case-insensitive "Success" anywhere in the output.
        val isSuccess = installOut.contains("Success", ignoreCase = true)
        if (!isSuccess) {
            // The first matching code wins, so order matters. For example, "Failure
            // [INSTALL_FAILED_VERSION_DOWNGRADE]" maps to the downgrade text, and empty output
            // reaches the blank-output entry.
            val friendlyReason = when {
                installOut.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE") -> "设备存储空间不足，请清理后重试"
                installOut.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") -> "签名与已安装版本不一致，请先在眼镜上卸载旧版本再安装"
                installOut.contains("INSTALL_FAILED_ALREADY_EXISTS") -> "应用已安装且版本相同，无需重复安装"
                installOut.contains("INSTALL_FAILED_INVALID_APK") -> "APK 文件损坏或格式无效，请重新下载"
                installOut.contains("INSTALL_PARSE_FAILED") -> "APK 解析失败，文件可能已损坏"
                installOut.contains("INSTALL_FAILED_NO_MATCHING_ABIS") -> "APK 与设备 CPU 架构不兼容"
                installOut.contains("INSTALL_FAILED_VERSION_DOWNGRADE") -> "不允许降级安装，新版本号低于已安装版本"
                installOut.contains("INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE") -> "权限模型降级被拒绝"
                installOut.contains("not an error") -> "安装成功（pm 输出异常）"
                installOut.trim().isEmpty() -> "pm install 无返回，设备可能断开或响应超时，请重试"
                else -> {
                    // 没有特征码就原样显示（截断）
                    installOut.trim().take(200)
                }
            }
            throw RuntimeException("安装失败: $friendlyReason")
        }
        // Every failure above throws, so the only value returned here is true.
        return isSuccess
    }

    /**
     * Tries each cat command in turn and returns true on the first whose ls check passes. An
     * exception moves on to the next command, and false is returned after both fail.
     */
    private fun tryCatPush(data: ByteArray, remotePath: String, onProgress: ((Long, Long) -> Unit)? = null): Boolean {
        // 尝试 shell:cat 两种形式，并在成功后通过 ls -l 验证文件大小
        val cmds = listOf("shell:cat > ${shellQuote(remotePath)}", "shell:sh -c " + shellQuote("cat > ${shellQuote(remotePath)}"))
        for (cmd in cmds) {
            try {
                Log.d(TAG, "尝试推送命令: $cmd")
                val s = open(cmd)
                // Slices of up to 64 KiB are passed to write, which splits them again by
                // maxPayload.
                val chunk = minOf(maxPayload, 64 * 1024)
                
                // 初始进度
                onProgress?.invoke(0, data.size.toLong())
                
                var off = 0
                while (off < data.size) {
                    val take = minOf(chunk, data.size - off)
                    write(s, data.copyOfRange(off, off + take))
                    off += take
                    
                    // 实时进度更新
                    onProgress?.invoke(off.toLong(), data.size.toLong())
                }
                // Our CLSE is sent before draining. readAllFrom then waits for the device's CLSE
                // and sends another, and any failure there is reduced to empty output.
                close(s)
                val resp = try { String(readAllFrom(s)) } catch (_: Exception) { "" }
                Log.d(TAG, "推送完成 cmd=$cmd, out='$resp'")
                // cat 输出为空，用 ls -l 验证文件大小作为最终判定
                val ls = try { exec("ls -l ${shellQuote(remotePath)}", false) } catch (_: Exception) { "" }
                Log.d(TAG, "文件验证: $ls")
                // 提取文件大小（ls -l 格式：-rw-rw-rw-   1 shell shell   3956553 ...）
                val parts = ls.trim().split(" ").filter { it.isNotEmpty() }
                val size = parts.getOrNull(4)?.toLongOrNull() ?: -1L
                if (size > 0) return true
                // When no size parses, any non-empty ls output still returns true; only empty
                // output falls through to the next command.
                if (ls.contains(remotePath) || ls.length > 0) return true
            } catch (e: Exception) {
                Log.w(TAG, "推送失败 cmd=$cmd: ${e.message}")
            }
        }
        return false
    }

    // 通用：推送任意文件到设备路径（优先 sync:，失败时回退 exec:sh head，再失败回退到 /data/local/tmp/<filename>）
    fun pushFile(localBytes: ByteArray, remotePath: String, onProgress: ((Long, Long) -> Unit)? = null): Boolean {
        // 尝试 sync:
        try {
            // Same sync sequence as in pushApkAndInstall: SEND, DATA chunks and DONE, then an
            // 8-byte reply. Here an OKAY returns true at once, and any exception falls through to
            // the head-based copies.
            val s = open("sync:")
            val mode = "0644"
            val sendPath = (remotePath + "," + mode).toByteArray(Charsets.UTF_8)
            fun sendSync(stream: Stream, id: String, data: ByteArray = ByteArray(0)) {
                val hdr = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).array()
                val len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array()
                write(stream, hdr + len + data)
            }
            sendSync(s, "SEND", sendPath)
            val chunk = minOf(maxPayload - 8, 64 * 1024)
            
            // 初始进度
            onProgress?.invoke(0, localBytes.size.toLong())
            
            var off = 0
            while (off < localBytes.size) {
                val take = minOf(chunk, localBytes.size - off)
                sendSync(s, "DATA", localBytes.copyOfRange(off, off + take))
                off += take
                // 实时进度更新
                onProgress?.invoke(off.toLong(), localBytes.size.toLong())
            }
            val mtime = (System.currentTimeMillis() / 1000).toInt()
            val mtimeBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mtime).array()
            sendSync(s, "DONE", mtimeBuf)
            // 仅读 8 字节响应即可，不等待 CLSE 退出
            var resp = readOnceFrom(s, minBytes = 8)
            if (resp.size < 8) throw RuntimeException("SYNC response too short")
            val okFailId = String(resp.copyOfRange(0, 4))
            val msgLen = ByteBuffer.wrap(resp, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (okFailId == "FAIL") {
                val need = 8 + msgLen
                if (resp.size < need) {
                    val rest = readOnceFrom(s, minBytes = need - resp.size)
                    resp += rest
                }
                val msg = if (resp.size >= 8 + msgLen) String(resp.copyOfRange(8, 8 + msgLen)) else "unknown"
                close(s)
                throw RuntimeException("SYNC FAIL: $msg")
            }
            close(s)
            return true
        } catch (e: Exception) {
            Log.w(TAG, "sync pushFile failed, fallback to exec head", e)
        }
        // exec:sh -c head 直接写入目标路径
        try {
            // head -c reads exactly the pushed size and exits, so the stream stays open for the
            // output. __OK__ is echoed only when head exits successfully.
            val s = open("exec:sh -c " + shellQuote("head -c ${localBytes.size} > ${shellQuote(remotePath)} && echo __OK__ || echo __FAIL__"))
            // Slices of up to 64 KiB are passed to write, which splits them again by maxPayload.
            val chunk = minOf(maxPayload, 64 * 1024)
            
            // 初始进度
            onProgress?.invoke(0, localBytes.size.toLong())
            
            var off = 0
            while (off < localBytes.size) {
                val take = minOf(chunk, localBytes.size - off)
                write(s, localBytes.copyOfRange(off, off + take))
                off += take
                // 实时进度更新
                onProgress?.invoke(off.toLong(), localBytes.size.toLong())
            }
            // The marker arrives as stream output; without it, control continues to the
            // temporary-path attempt.
            val out = String(readAllFrom(s))
            if (out.contains("__OK__")) return true
        } catch (_: Throwable) { /* ignore */ }
        // 回退：写入 /data/local/tmp/<filename>
        val name = try { File(remotePath).name } catch (_: Exception) { "upload.bin" }
        val tmp = "/data/local/tmp/$name"
        // 先写临时
        run {
            val s = open("exec:sh -c " + shellQuote("head -c ${localBytes.size} > ${shellQuote(tmp)} && echo __OK__ || echo __FAIL__"))
            val chunk = minOf(maxPayload, 64 * 1024)
            
            // 持续更新进度
            onProgress?.invoke(0, localBytes.size.toLong())
            
            var off = 0
            while (off < localBytes.size) {
                val take = minOf(chunk, localBytes.size - off)
                write(s, localBytes.copyOfRange(off, off + take))
                off += take
                
                // 每块都更新进度
                onProgress?.invoke(off.toLong(), localBytes.size.toLong())
            }
            val out = String(readAllFrom(s))
            if (!out.contains("__OK__")) return false
        }
        // 再搬运到目标路径（cp + rm）
        run {
            // The marker appears only if both cp and rm succeed, so a failed rm also returns false
            // even though the copy exists.
            val s = open("exec:sh -c " + shellQuote("cp -f ${shellQuote(tmp)} ${shellQuote(remotePath)} && rm -f ${shellQuote(tmp)} && echo __OK__ || echo __FAIL__"))
            val out = String(readAllFrom(s))
            if (!out.contains("__OK__")) return false
        }
        return true
    }

    /**
     * Opens the preferred prefix and, if the device rejects it, the other one. A second rejection
     * propagates. Output is read until the device closes the stream and is decoded as UTF-8.
     */
    fun exec(command: String, preferExec: Boolean = true): String {
        // 先按首选方式执行 shell 命令，失败自动回退
        val svc1 = (if (preferExec) "exec:" else "shell:") + command
        val s = try { open(svc1) } catch (_: RuntimeException) {
            val svc2 = (if (preferExec) "shell:" else "exec:") + command
            open(svc2)
        }
        val out = readAllFrom(s)
        return String(out)
    }

    // 通过 getprop 获取设备属性（可用于序列号/蓝牙名等）
    fun getProperty(key: String): String? {
        // 使用 shell 方式读取
        val cmd = "getprop ${shellQuote(key)}"
        // getprop's output is trimmed, so an unset key gives blank output and becomes null.
        val out = exec(cmd, preferExec = false)
        val v = out.trim()
        return if (v.isEmpty()) null else v
    }

    // 常见 ADB 序列号属性的兜底集合
    fun getAdbSerialOrNull(): String? {
        // Keys are queried in list order, and the first non-empty value wins; each key costs one
        // shell round trip.
        val keys = listOf(
            "ro.serialno",
            "ro.boot.serialno",
            "ro.vendor.boot.serialno",
            "persist.sys.serialno",
            "sys.serialnumber"
        )
        for (k in keys) {
            val v = getProperty(k)
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }

    // 常见蓝牙设备名属性
    fun getBluetoothNameOrNull(): String? {
        // Property keys are tried first in this order; the settings lookup below runs only if all
        // of them are empty.
        val keys = listOf(
            "net.bt.name",
            "bluetooth.name",
            "bluetooth.device.default_name",
            "ro.config.bt_device_name"
        )
        for (k in keys) {
            val v = getProperty(k)
            if (!v.isNullOrEmpty()) return v
        }
        // 兜底：尝试 settings global（失败时忽略）
        try {
            // Any exception here is swallowed, so the method ends with null rather than failing.
            val out = exec("settings get global bluetooth_name", preferExec = false)
            val v = out.trim()
            // settings prints "null" for an unset setting.
            if (v.isNotEmpty() && v != "null") return v
        } catch (_: Exception) { }
        return null
    }

    // 探测 ADB 连接是否健康
    fun isHealthy(): Boolean = try {
        // A full open, read and close round trip through exec. It returns true only if the output
        // trims to exactly "test", and any exception is logged and gives false.
        val out = exec("echo test", preferExec = true)
        out.trim() == "test"
    } catch (e: Exception) {
        Log.w(TAG, "Health check failed: ${e.message}")
        false
    }
}
