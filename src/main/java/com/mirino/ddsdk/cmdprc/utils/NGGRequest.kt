/*
 * Builds a signed OkHttp form POST. The caller's "k=v&k=v" string is parsed into a key-sorted
 * TreeMap, and the shared credentials, a timestamp and a random nonce are added. The map is then
 * signed, written back out as the request body, and sent with fixed headers plus a Lang value
 * taken from the default locale.
 */
package com.mirino.ddsdk.cmdprc.utils

import com.mirino.ddsdk.cmdprc.BillingService
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NGGRequest {
    fun getRequest(url: String, contentStr: String): Request {
        // Collections
        val contentTreeMapSorted = contentStr2TreeMap(contentStr)
        // Put public parameters
        contentTreeMapSorted["token"] = BillingService.token
        contentTreeMapSorted["appId"] = BillingService.appid
        contentTreeMapSorted["timestamp"] = System.currentTimeMillis().toString()
        contentTreeMapSorted["nonce"] = UUID.randomUUID().toString()
        // Signature -->> "Map"
        val contentMapSorted: TreeMap<String, String> = getSignedMap(contentTreeMapSorted)
        // Final Request body in String
        val contentBodyStr = toContentStr(contentMapSorted)
        val requestBody = contentBodyStr.toRequestBody("application/x-www-form-urlencoded".toMediaType())
        // set language
        var lang = Locale.getDefault().language
        if (lang.contains("zh", true)) {
            val tag = Locale.getDefault().toLanguageTag()
            lang = if (tag.contains("CN", true) || tag.contains("Hans", true)) {
                "en"
            } else if (tag.contains("TW", true) || tag.contains("HK", true) ||
                tag.contains("MO", true) || tag.contains("Hant", true)) {
                "zh"
            } else{
                lang
            }
        }
        return Request.Builder().url(url).method("POST", requestBody)
                .addHeader("Authorization", "jwt")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Lang", lang)
                .addHeader("Sign-type", "sign_web")
                .build()
    }

    private fun contentStr2TreeMap(contentStr: String): TreeMap<String, String> {
        /** Collections  */
        val contentTreeMapSorted = TreeMap<String, String>()
        // Every pair needs an "=", or param[1] throws. For "a=b=c" only "b" is kept, and a
        // repeated key keeps its last value.
        if (contentStr.isNotEmpty()) {
            val startParams = contentStr.split("&")
            val paramsSize = startParams.size
            if (paramsSize > 0) {
                for (params in startParams) {
                    val param = params.split("=")
                    contentTreeMapSorted[param[0]] = param[1]
                }
            }
        }
        return contentTreeMapSorted
    }

    private fun toContentStr(contentMapSorted: TreeMap<String, String>): String {
        val result = StringBuilder()
        for ((key, value) in contentMapSorted.entries) {
            result.append(key).append("=").append(value)
            result.append("&")
        }
        // Complete Map --> String

        // delete the last char "&"
        result.deleteCharAt(result.lastIndex)
        return result.toString()
    }

    /**
     * Values are joined in key order, each followed by "|", and the login token is appended before
     * hashing; for example, {a=1, b=2} hashes "1|2|" plus the token. The signature is put into the
     * same map after hashing, so it is not part of its own input.
     */
    private fun getSignedMap(contentTreeMapSorted: TreeMap<String, String>): TreeMap<String, String> {
        val paramSBuffer = StringBuilder()
        contentTreeMapSorted.values.forEach {
            paramSBuffer.append(it).append("|")
        }
        val str = paramSBuffer.toString()
        contentTreeMapSorted["signature"] =
            MD5.md5(str + BillingService.loginToken)
        return contentTreeMapSorted
    }
}
