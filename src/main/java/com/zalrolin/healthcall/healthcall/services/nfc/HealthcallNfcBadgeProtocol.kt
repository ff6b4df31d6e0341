/*
 * Defines the byte-level exchange for the badge. The reader builds a SELECT from the AID, and the
 * card recognises it with isSelectAidCommand. The reader then calls isSuccess before payload
 * strips the two-byte status word and decodes the rest as UTF-8.
 */
package com.zalrolin.healthcall.healthcall.services.nfc

import java.nio.charset.StandardCharsets

/**
 * Contrat APDU minimal du badge Healthcall HCE.
 *
 * Le payload est un texte `HC_V1|<code>` ou une variante versionnée plus riche,
 * servi derrière un AID propriétaire.
 */
object HealthcallNfcBadgeProtocol {

    const val AID_HEX = "F04845414C544843414C4C"

    /**
     * Each pair of hex digits becomes one byte, so the 22-character string gives 11 bytes.
     */
    private val aidBytes = AID_HEX.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private val selectAidHeader = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00)

    val STATUS_SUCCESS = byteArrayOf(0x90.toByte(), 0x00)
    val STATUS_FILE_NOT_FOUND = byteArrayOf(0x6A.toByte(), 0x82.toByte())

    /**
     * The command is the header, one length byte, the AID, then a trailing zero Le byte.
     */
    fun createSelectAidCommand(): ByteArray =
        selectAidHeader + byteArrayOf(aidBytes.size.toByte()) + aidBytes + byteArrayOf(0x00)

    fun isSelectAidCommand(command: ByteArray): Boolean {
        if (command.size < selectAidHeader.size + 1 + aidBytes.size) return false
        if (!command.copyOfRange(0, selectAidHeader.size).contentEquals(selectAidHeader)) return false

        // Masked with 0xFF so the length byte is read as unsigned.
        val aidLength = command[selectAidHeader.size].toInt() and 0xFF
        if (aidLength != aidBytes.size || command.size < selectAidHeader.size + 1 + aidLength) return false

        val aidStart = selectAidHeader.size + 1
        return command.copyOfRange(aidStart, aidStart + aidLength).contentEquals(aidBytes)
    }

    fun isSuccess(response: ByteArray): Boolean =
        response.size >= STATUS_SUCCESS.size &&
            response.takeLast(STATUS_SUCCESS.size)
                .toByteArray()
                .contentEquals(STATUS_SUCCESS)

    /**
     * Meant to be called after isSuccess. It keeps every byte before the last two.
     */
    fun payload(response: ByteArray): String =
        response
            .copyOfRange(0, response.size - STATUS_SUCCESS.size)
            .toString(StandardCharsets.UTF_8)
}
