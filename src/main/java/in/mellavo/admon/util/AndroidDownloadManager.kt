/*
 * Sends HTTP requests through one shared Volley queue and reports each result to a
 * DownloadManagerCallback. downloadFile fetches plain text with GET. sendInsecureRequest posts a
 * JSON envelope of controller, action and data as readable text. sendRequest merges caller
 * parameters into the data and signs it with Hash.formatData, then encrypts the envelope through
 * Security and decrypts the reply. The timestamp captured at the start of sendRequest picks the
 * AES slot for both encryption and decryption, so both steps must use that same value.
 */
package `in`.mellavo.admon.util

import android.util.Base64
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import `in`.mellavo.admon.AdmonMediationSettings
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

object AndroidDownloadManager {
    /**
     * Built on first use from the settings activity, so that activity must be set before the first
     * request; every later call reuses this queue.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(AdmonMediationSettings.instance.activity) }

    object Security {
        /**
         * The lists are parallel: slot i pairs the i-th key, IV and cipher, and base64Keys.size is
         * the slot count used for selection.
         */
        private var base64Keys = mutableListOf<String>()
        private var base64IVs = mutableListOf<String>()
        private var keys = mutableListOf<SecretKeySpec>()
        private var ivs = mutableListOf<IvParameterSpec>()
        /**
         * One Cipher per slot is reused across calls, and Cipher keeps state between init and
         * doFinal, which is why the methods below are synchronized.
         */
        private var ciphers = mutableListOf<Cipher>()

        init {
            base64Keys = mutableListOf(
                "QCMkViVeJV5CJiMkTjN2NTN2NDUzMzZCJkJSVUVJQGs=",
                "VyRCJjM0M2I3TiUqIyReJSZiMiYoXiltXygqK1B9eyw=",
                "djN+IVhEQ0BWMzVCTiR2NzZSTVBvbmllYnV3djxVMDs=",
                "QCMkQl41IDdudFJNbnc1OGI3TiYlOHc0N2c1I14kdjI="
            )
            base64IVs = mutableListOf(
                "7QGRcZ1O+Yt6MgZ0/jCgZQ==",
                "RKrEkKy0QzfWSTizf+ThYg==",
                "k52AgPka3PYPBtZaQjakiw==",
                "maGkqF/xx16X5+lOfapsAw=="
            )
            // The loop runs over base64Keys.size, so base64IVs needs at least as many entries, and
            // every slot gets its own AES/CBC/PKCS5Padding instance.
            for (i in 0 until base64Keys.size) {
                val key = SecretKeySpec(Base64.decode(base64Keys[i], Base64.DEFAULT), "AES")
                keys.add(key)
                val iv = IvParameterSpec(Base64.decode(base64IVs[i], Base64.DEFAULT))
                ivs.add(iv)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                ciphers.add(cipher)
            }
        }

        // Key, IV and cipher are picked by the timestamp modulo the key count; a cipher serves one call at a time
        @Synchronized
        @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            BadPaddingException::class, IllegalBlockSizeException::class)
        fun getEncryptedMessage(msg: String, currentTimestamp: Int): String {
            // e.g. timestamp 1,700,000,003 mod 4 gives slot 3.
            val x = currentTimestamp % base64Keys.size
            ciphers[x]!!.init(Cipher.ENCRYPT_MODE, keys[x], ivs[x])
            val byteData = msg.toByteArray()
            val encryptedData = ciphers[x]!!.doFinal(byteData)
            // Base64.DEFAULT inserts line breaks into longer output, and these travel inside the
            // "msg" form field.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT)
        }

        @Synchronized
        fun getDecryptedMessage(encryptedStr: String, currentTimestamp: Int): String {
            // The timestamp must equal the one used to encrypt so that the same slot is chosen; a
            // different slot or altered input normally makes doFinal throw, and sendRequest
            // catches that.
            val x = currentTimestamp % base64Keys.size
            ciphers[x]!!.init(Cipher.DECRYPT_MODE, keys[x], ivs[x])
            val decryptedData = ciphers[x]!!.doFinal(Base64.decode(encryptedStr, Base64.DEFAULT))
            return String(decryptedData)
        }
    }

    object Hash {
        /**
         * Keys are visited in sorted order as "key-value^" pairs, and the three signature fields
         * are skipped, so the text is the same whether or not they are already present, e.g. {b=2,
         * a=1} gives "a-1^b-2^".
         */
        private fun getMessage(map: Map<String, String>): String {
            var result = ""
            val sortedKeys = map.keys.toList().sorted()
            for (key in sortedKeys) {
                if(key=="hInfo" || key=="hEngine" || key=="hTs"){
                    continue
                }
                val value = map[key]
                result += "$key-$value^"
            }
            return result
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        private fun getFormattedMessage(originalMessage: String, currentTimestamp: Int): String {
            val secrets = arrayOf(
                "HMAC_SECRET_PLACEHOLDER_1",
                "HMAC_SECRET_PLACEHOLDER_2",
                "HMAC_SECRET_PLACEHOLDER_3",
                "HMAC_SECRET_PLACEHOLDER_4"
            )
            // The secret index comes from the timestamp mod 4, matching the four entries in the
            // array.
            val secret = secrets[currentTimestamp % 4]
            val hmac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
            hmac.init(secretKey)
            val hashBytes = hmac.doFinal(originalMessage.toByteArray(Charsets.UTF_8))
            // Each of the 32 HMAC-SHA256 bytes becomes two lowercase hex digits, giving a
            // 64-character string.
            return hashBytes.joinToString("") { "%02x".format(it) }
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun formatData(data: MutableMap<String, String>): Map<String,Any>
        {
            val message= getMessage(data)
            // This timestamp is read separately from the one sendRequest uses for encryption, and
            // it travels as hTs beside the signature that it selected the secret for.
            val currentTimestamp = MediationUtil.getCurrentTimestamp()
            val hInfo = getFormattedMessage(message, currentTimestamp.toInt())
            data["hInfo"] = hInfo
            data["hTs"] = currentTimestamp.toString()
            data["hEngine"] = "3"
            // The caller's map is changed in place and returned, so after this call it also holds
            // hInfo, hTs and hEngine.
            return data

        }
    }

    fun downloadFile(source: String, callback: DownloadManagerCallback) {
        val queue = requestQueue
        val stringRequest = StringRequest(Request.Method.GET, source,
                Response.Listener<String> { response ->
                    Logger.d("Util:", "DownloadManager: Download successful for source $source")
                    callback.onSuccess(response)
                },
                Response.ErrorListener { error ->
                    Logger.w("Util:", "DownloadManager: Download failed for source $source")
                    // Volley errors may carry no message, so onFailure can receive null.
                    callback.onFailure(error.message)
                })

        queue.add(stringRequest)
    }

    @Throws(JSONException::class)
    fun sendInsecureRequest(source: String, controller: String, action: String, data: MutableMap<String, String>,
        userHashParams: String, callback: DownloadManagerCallback) {
        val queue = requestQueue
        // Here user parameters only fill keys that data lacks, and a parse failure is logged and
        // ignored, so the request still goes out with the original data.
        if(userHashParams.isNotEmpty()) {
            try{
                val userHashParamsjson = userHashParams.let { it1->JSONObject(it1) }
                for (key in userHashParamsjson.keys()) {
                    if(!(data.containsKey(key))){
                        data.put(key, userHashParamsjson.get(key).toString())
                    }
                }
            }
            catch (e: Exception){
                Logger.w("Util:", "AndroidDownloadManager: Failed to parse userHashParams: ${e.message}")
            }
        }
        // The caller's data map is nested under "d", beside the controller "c" and the action "a".
        val j = JSONObject(data as Map<*, *>)
        val jsonObject = JSONObject()
        jsonObject.put("c", controller)
        jsonObject.put("a", action)
        jsonObject.put("d", j)

        val stringRequest = object : StringRequest(Method.POST, source,
            Response.Listener<String> { response ->
                Logger.d("Util:", "AndroidDownloadManager: Insecure request successful for source $source")
                callback.onSuccess(response)
            },
            Response.ErrorListener { error ->
                Logger.w("Util:", "AndroidDownloadManager: Insecure request failed for source $source - ${error.message}")
                callback.onFailure(error.message)
            }
        ) {
            // Volley form-encodes this map, so the body is a single "data" field that holds the
            // whole JSON envelope.
            override fun getParams(): MutableMap<String, String> {
                val mData = HashMap<String, String>()
                mData["data"] = jsonObject.toString()
                return mData
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/x-www-form-urlencoded"
                return headers
            }
        }

        queue.add(stringRequest)
    }

    fun sendRequest(source: String, controller: String, action: String, data: MutableMap<String, String>,
        userHashParams: String, callback: DownloadManagerCallback) {
        val queue = requestQueue
        val ts = MediationUtil.getCurrentTimestamp().toInt()
        // Unlike the insecure path, these values overwrite existing keys, and malformed JSON
        // throws JSONException out of this method before anything is queued.
        val userHashParamsjson = if (userHashParams.isNotEmpty()) JSONObject(userHashParams) else JSONObject()
        for (key in userHashParamsjson.keys()) {
            data.put(key,userHashParamsjson.get(key).toString())
        }
        // Call Hash.formatData
        val formattedData = Hash.formatData(data)
        // Create a map object
        val map = mapOf("c" to controller, "a" to action, "d" to formattedData)
        // Convert map object to JSONObject and stringify
        val jsonObject = JSONObject(map as Map<*, *>)
        // JSONObject wraps the nested formattedData map as an inner object under "d" when it is
        // stringified.
        val jsonString = jsonObject.toString()
        // Encrypt the JSON string
        val encData = Security.getEncryptedMessage(jsonString, ts)
        // Populate the request body with encrypted data, timestamp, and engine number
        val requestBody = mutableMapOf<String, String>(
            "msg" to encData,
            "ts" to ts.toString(),
            "e" to "3"
        )

        val stringRequest = object : StringRequest(Request.Method.POST, source,
            Response.Listener<String> { response ->
                Logger.d("Util:", "DownloadManager: Download successful for source $source")
                // An invalid or empty response is reported as a failure with an empty message, and
                // decryption is not attempted.
                if (!MediationUtil.isValidString(response)) {
                    callback.onFailure("")
                    return@Listener
                }
                val decryptedData = try {
                    // The same ts that chose the encryption slot selects the decryption slot, so
                    // the reply must use that slot too.
                    Security.getDecryptedMessage(response, ts)
                } catch (e: Exception) {
                    Logger.w("Util:", "DownloadManager: Failed to read response for source $source - ${e.message}")
                    callback.onFailure(e.message)
                    return@Listener
                }
                callback.onSuccess(decryptedData)
            },
            Response.ErrorListener { error ->
                Logger.w("Util:", "DownloadManager: Download failed for source $source")
                callback.onFailure(error.message)
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                // The body is the form fields msg, ts and e; ts is sent in the clear beside msg
                // and matches the slot used to encrypt it.
                return requestBody
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/x-www-form-urlencoded"
                return headers
            }
        }

        queue.add(stringRequest)
    }
}
