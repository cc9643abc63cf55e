/*
 * Handles two separate kinds of encryption. String encrypt and decrypt use a symmetric key kept in
 * the Scytale Store under MASTER_KEY, so init must run first. getEncryptedCommand derives a
 * 16-byte key from the device's service UUID and MAC address and sends a connect block holding 16
 * random bytes under it. Each command and CMD_END is then encrypted under those random bytes. The
 * derived key is kept in keyArray, so decryptResponse only works after getEncryptedCommand has run
 * for the same device.
 */
package hu.belnenia.ats_ble.utility

import android.content.Context
import com.yakivmospan.scytale.Crypto
import com.yakivmospan.scytale.Options
import com.yakivmospan.scytale.Store
import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.model.ScannedDevice
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.and
import kotlin.experimental.xor
import org.koin.core.KoinComponent
import hu.belnenia.ats_ble.interactor.DeviceInteractor

class EncryptionHelper(
    private val context: Context,
): KoinComponent {

    /**
     * Alias of the stored key; changing it makes init create a new key, and strings encrypted
     * under the old one can no longer be decrypted.
     */
    private val MASTER_KEY = "MASTER_KEY"
    private fun getCrypto() = Crypto(Options.TRANSFORMATION_SYMMETRIC)
    private var secretKey: SecretKey? = null

    private var keyArray: ByteArray? = null

    /**
     * Both branches end by reloading the key from the store, so after the first run the same key
     * comes back every time.
     */
    fun init(){
        val store = Store(context)
        if(!store.hasKey(MASTER_KEY)) {
            secretKey = store.generateSymmetricKey(MASTER_KEY, null)
        }
        secretKey = store.getSymmetricKey(MASTER_KEY, null)
    }

    /**
     * Empty input is returned as-is without touching the key; any other input throws
     * NullPointerException if init has not run.
     */
    fun encrypt(textToEncrypt: String): String{
        if(textToEncrypt.isEmpty()){
            return ""
        }

        return getCrypto().encrypt(textToEncrypt, secretKey!!)
    }

    fun decrypt(textToDecrypt: String): String{
        if(textToDecrypt.isEmpty()){
            return ""
        }

        return getCrypto().decrypt(textToDecrypt, secretKey!!)
    }

    /**
     * Reads only the first two hex digits of s; for example, "A3" gives (10 shl 4) + 3 = 163,
     * which becomes the byte 0xA3.
     */
    private fun hexStringToByte(s: String): Byte {
        return ((Character.digit(s[0], 16) shl 4)
                + Character.digit(s[1], 16)).toByte()
    }

    /**
     * Encrypts each 16-byte block on its own and writes it back at the same offset, so data's
     * length must be a multiple of 16 or copyOfRange throws.
     */
    private fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
        val skeySpec = SecretKeySpec(key, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        val result = ByteArray(data.size)
        for(start in 0..data.lastIndex step 16){
            val encrypted = cipher.doFinal(data.copyOfRange(start,start+16))
            for (i in 0..15) {
                result[start + i] = encrypted[i]
            }
        }
        return result
    }

    /**
     * Mirror of the byte encrypt, with the same rule that the length must be a multiple of 16.
     */
    private fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
        val skeySpec = SecretKeySpec(key, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec)
        val result = ByteArray(data.size)
        for(start in 0..data.lastIndex step 16){
            val decrypted = cipher.doFinal(data.copyOfRange(start,start+16))
            for (i in 0..15) {
                result[start + i] = decrypted[i]
            }
        }
        return result
    }

    fun getEncryptedCommand(commands: List<ByteArray>, device: ScannedDevice): List<ByteArray> {
        val uid = UUID.fromString(device.atsServiceUUID)
        var uuidBytes = DeviceInteractor.asBytes(uid)

        // Takes the last four colon-separated octets of the address; for example, "..:12:34:56:78"
        // gives mac = 12 34 56 78.
        val mac = ByteArray(4)
        val macString = device.device.address

        val macTable = macString.split(":")

        for (i in (macTable.size-4) until macTable.size) {
            mac[i-(macTable.size-4)] = hexStringToByte(macTable[i])
        }

        // the service UUID is XORed with the last four MAC bytes, starting at an offset taken from the last MAC byte
        var skip = hexStringToByte(macTable[macTable.size-1]).and(0x0f)
        var crypt = 0
        val key = ByteArray(16)

        // With a last octet of 0x78, skip is 8: key[8..15] are the UUID bytes XORed with mac
        // cycled from mac[0], and key[0..7] continue the same cycle.
        for (i in skip until uuidBytes.size) {
            key[i] = uuidBytes[i].xor(mac[crypt])
            crypt++
            if(crypt == 4){
                crypt = 0
            }
        }

        for (i in 0 until skip) {
            key[i] = uuidBytes[i].xor(mac[crypt])
            crypt++
            if(crypt == 4){
                crypt = 0
            }
        }

        val result = ArrayList<ByteArray>()

        // The 32-byte connect block holds CMD_CONNECT, then 16 random bytes, then 15 bytes of
        // 0x20; it is encrypted as two blocks under the derived key.
        val mobileKey = ByteArray(32)
        mobileKey[0] = BleCommunicationHelper.CMD_CONNECT
        val randomBytes = ByteArray(16)
        SecureRandom().nextBytes(randomBytes)
        for(i in 1..16){
            mobileKey[i] = randomBytes[i-1]
        }
        for(i in 17 until  mobileKey.size){
            mobileKey[i] = 0x20
        }

        // The order is fixed: the connect block comes first, then the commands in order, then
        // CMD_END.
        result.add(encrypt(key, mobileKey))

        commands.forEach {
            addEncryptCommandToList(it, result, randomBytes)
        }

        addEncryptCommandToList(BleCommunicationHelper.CMD_END, result, randomBytes)

        // Overwritten on every call, so only the most recent session's responses can be decrypted.
        keyArray = key

        return result
    }

    private fun addEncryptCommandToList(bytes: ByteArray, resultList: ArrayList<ByteArray>, mobileKey: ByteArray) {
        // Always adds between 1 and 16 bytes of padding: a 5-byte command becomes 16 bytes, and a
        // 16-byte command becomes 32.
        val finalCMDArray = ByteArray((16 - bytes.size % 16) + bytes.size)
        bytes.forEachIndexed { index, byte ->
            finalCMDArray[index] = byte
        }

        for (i in bytes.size until  finalCMDArray.size){
            finalCMDArray[i] = 0x20
        }

        resultList.add(encrypt(mobileKey, finalCMDArray))
    }

    /**
     * Returns null on any exception, such as a missing keyArray or an empty list, and also when
     * the first block does not start with RESPONSE_KEY.
     */
    fun decryptResponse(responses: List<ByteArray>): List<ByteArray>?{
        return try {
            var firstBlock = decrypt(keyArray!!, responses[0])
            return if(firstBlock[0] == BleCommunicationHelper.RESPONSE_KEY){
                // Bytes 1 to 16 of the first block are the key for the following responses.
                val mobileKey = firstBlock.copyOfRange(1,17)
                val resultList = ArrayList<ByteArray>()
                // Skips the first and last responses; with 4 responses, only indices 1 and 2 are
                // decrypted.
                for (i in 1..responses.size - 2){
                    // Blocks whose length is not a multiple of 16 are passed through as they are,
                    // because decrypt only handles whole blocks.
                    if(responses[i].size % 16 != 0){
                        resultList.add(responses[i])
                        continue
                    }
                    val response = decrypt(mobileKey, responses[i])
                    resultList.add(response)
                }

                resultList
            }else{
                null
            }
        }catch (ex: Exception){
            null
        }
    }

}
