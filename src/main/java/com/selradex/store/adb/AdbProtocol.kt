package com.selradex.store.adb

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ADB 协议常量与辅助函数
 */
object AdbProtocol {
    /**
     * Each value is its four ASCII letters read as a little-endian Int: "CNXN" is bytes 43 4E 58
     * 4E, giving 0x4E584E43.
     */
    const val A_CNXN = 0x4E584E43 // "CNXN"
    const val A_AUTH = 0x48545541 // "AUTH"
    const val A_OPEN = 0x4E45504F // "OPEN"
    const val A_OKAY = 0x59414B4F // "OKAY"
    const val A_CLSE = 0x45534C43 // "CLSE"
    const val A_WRTE = 0x45545257 // "WRTE"
    const val A_SYNC = 0x434E5953 // "SYNC"

    /** adb protocol version */
    const val PROTOCOL_VERSION: Int = 0x01000000

    /** AUTH 消息的类型字段 */
    const val AUTH_TYPE_TOKEN = 1
    const val AUTH_TYPE_SIGNATURE = 2
    const val AUTH_TYPE_RSA_PUBLIC = 3

    /** 最大 payload 大小 */
    const val MAX_PAYLOAD = 256 * 1024

    /** 计算数据 payload 的简单校验和（ADB 标准为字节相加，每个字节按无符号 0..255 计） */
    fun computeChecksum(payload: ByteArray): Int {
        var sum = 0
        // Bytes count as unsigned, so [0xFF, 0x01] sums to 255 + 1 = 256. Overflow wraps silently.
        for (b in payload) sum += b.toInt() and 0xFF
        return sum
    }

    /**
     * 编码一个 24 字节的消息头。
     */
    fun encodeHeader(command: Int, arg0: Int, arg1: Int, data: ByteArray): ByteArray {
        // The header is six little-endian Ints: command, arg0, arg1, length, checksum, magic.
        val buf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(command)
        buf.putInt(arg0)
        buf.putInt(arg1)
        buf.putInt(data.size)
        // At protocol version 0x01000000 the device checks this against the payload.
        buf.putInt(computeChecksum(data))       // data_check
        // For example, A_CNXN gives 0xB1A7B1BC.
        buf.putInt(command.inv())  // magic = command 按位取反
        return buf.array()
    }

    /** 解码消息头 */
    fun decodeHeader(header: ByteArray): Message {
        // Fewer than 24 bytes throws BufferUnderflowException.
        val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // Fields are returned as read, and the caller must compare magic and checksum.
        return Message(
            command = buf.int,
            arg0 = buf.int,
            arg1 = buf.int,
            dataLength = buf.int,
            dataChecksum = buf.int,
            magic = buf.int
        )
    }

    data class Message(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val dataLength: Int,
        val dataChecksum: Int,
        val magic: Int
    )
}
