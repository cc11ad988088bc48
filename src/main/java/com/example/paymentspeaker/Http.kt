package com.example.paymentspeaker

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Tiny blocking HTTP JSON client. */
internal object Http {
    class Result(val code: Int, val json: JSONObject?)

    fun call(
        method: String,
        url: String,
        token: String?,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
    ): Result {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null; the text is then empty and
            // json stays null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            var json: JSONObject? = null
            try {
                if (text.isNotBlank()) json = JSONObject(text)
            } catch (_: Exception) { }
            return Result(code, json)
        } finally {
            conn.disconnect()
        }
    }

    /** Returns the JSON object on 2xx, otherwise throws ApiException. */
    fun ok(r: Result): JSONObject {
        if (r.code in 200..299) return r.json ?: JSONObject()
        // For example, a 404 whose body has an empty "error" gives "Server answered HTTP 404".
        val msg = r.json?.optString("error")?.ifBlank { null } ?: "Server answered HTTP ${r.code}"
        throw ApiException(msg, r.code)
    }

    fun normalizeUrl(input: String): String {
        var u = input.trim().trimEnd('/')
        if (u.isEmpty()) throw ApiException("Enter the server address")
        if (!u.contains("://")) u = "https://$u"
        if (!u.startsWith("https://", ignoreCase = true))
            throw ApiException("The server address must start with https:// (plain http is not allowed)")
        return u
    }
}
