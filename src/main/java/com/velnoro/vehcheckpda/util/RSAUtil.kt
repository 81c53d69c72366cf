/*
 * Recovers the stored register number: hex text becomes bytes, which are RSA-decrypted with the
 * stored Base64 public key and read as a String in the platform default charset. Both helpers
 * Base64-decode the key text, build the key through an RSA KeyFactory and run one PKCS#1 v1.5
 * decryption.
 */
package com.velnoro.vehcheckpda.util

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

import org.apache.commons.codec.binary.Base64

object RSAUtil {

    private fun decryptByPrivateKey(data: ByteArray, privateKey: String): ByteArray {
        val keyBytes = privateKey.toByteArray()

        // The key text must decode to PKCS#8 DER bytes, or generatePrivate throws.
        val keyBytesToPrivateKey = Base64.decodeBase64(keyBytes)
        val pkcs8KeySpec = PKCS8EncodedKeySpec(keyBytesToPrivateKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val privateKeyResult = keyFactory.generatePrivate(pkcs8KeySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKeyResult)
        // The input must be a single RSA block no longer than the key's modulus, or doFinal
        // throws.
        return cipher.doFinal(data)
    }

    private fun decryptByPublicKey(data: ByteArray, publicKey: String): ByteArray {
        val keyBytes = publicKey.toByteArray()

        val keyBytesToPrivateKey = Base64.decodeBase64(keyBytes)
        // Here the decoded bytes must be an X.509 public key encoding.
        val pkcs8KeySpec = X509EncodedKeySpec(keyBytesToPrivateKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKeyResult = keyFactory.generatePublic(pkcs8KeySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, publicKeyResult)
        return cipher.doFinal(data)
    }

    // Stored register number is hex-encoded ciphertext, decrypted with the stored public key
    internal fun decryptRegisterNum(): String{
        val data = StringByteUtil.convertHexString(PrefUtil.getSp().getString("registerNum", "")!!)
        return String(decryptByPublicKey(data, PrefUtil.getSp().getString("publicKey", "")!!))
    }
}
