/*
 * Upload tokens of the Qiniu stand-ins (backend and upload host): issued in Qiniu's form,
 * "<accessKey>:<urlsafe-base64 HMAC-SHA1 of the policy>:<urlsafe-base64 policy JSON>", with a
 * scope and a deadline, and checked by the upload stand-in against the same secret.
 */
package com.brasavio.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object QiniuTokens {
    private const val ACCESS_KEY = "stub-access-key"
    private val secret = "stub-secret-key".toByteArray()

    /** The deadline given to new tokens, in seconds from now; a test may issue expired ones. */
    @Volatile
    var lifetimeSeconds = 3600L

    fun issue(bucket: String): String {
        val deadline = System.currentTimeMillis() / 1000 + lifetimeSeconds
        val policy = b64(Gson().toJson(mapOf("scope" to bucket, "deadline" to deadline)).toByteArray())
        return "$ACCESS_KEY:${b64(sign(policy))}:$policy"
    }

    /** The bucket the token allows, or the reason it is refused. */
    fun check(token: String?): Result<String> {
        val parts = token.orEmpty().split(':')
        if (parts.size != 3 || parts[0] != ACCESS_KEY || parts[1] != b64(sign(parts[2]))) {
            return Result.failure(IllegalArgumentException("bad token"))
        }
        val policy = Gson().fromJson(String(Base64.getUrlDecoder().decode(parts[2])), JsonObject::class.java)
        if (policy["deadline"].asLong < System.currentTimeMillis() / 1000) {
            return Result.failure(IllegalArgumentException("expired token"))
        }
        return Result.success(policy["scope"].asString)
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }.doFinal(data.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().encodeToString(bytes)
}
