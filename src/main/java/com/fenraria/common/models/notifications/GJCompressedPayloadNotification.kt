/*
 * Builds a notification from a push data map whose body field is Base64 text, either
 * deflate-compressed or plain. The deflate branch inflates the bytes up to the declared content
 * length and builds a GJMap from the text. The none branch reads the inner "data" map and merges
 * the outer fields over it. A missing field, bad Base64 or an inflate error returns null, which
 * lets GJNotification.from fall back to a plain notification.
 */
package com.fenraria.common.models.notifications

import android.util.Base64
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

class GJCompressedPayloadNotification private constructor(map: GJMap) : GJNotification(map) {
    companion object {
        private const val kBody = "body"
        private const val kContentEncoding = "content_encoding"
        private const val kContentLength = "content_length"
        private const val kDeflate = "deflate"
        private const val kNone = "none"

        /**
         * Input that is not a Map, or whose content_encoding is neither "deflate" nor "none",
         * returns null.
         */
        fun from(data: Any): GJCompressedPayloadNotification? {
            (data as? Map<*, *>)?.let { map ->

                /* Deflate compressed encoding */
                if (map[kContentEncoding] == kDeflate) {

                    /* Payload */
                    val base64EncodedPayload: String = map[kBody] as? String ?: return null

                    /* Content size */
                    val contentSize: Int = map[kContentLength].toValidSizeOrNull() ?: return null

                    /* Payload data */
                    val data = try {
                        // Flag 0 is the default Base64 alphabet; malformed input throws and is
                        // turned into null.
                        Base64.decode(base64EncodedPayload, 0)
                    } catch (_: Exception) {
                        return null
                    }

                    /* Uncompress the payload data, up to the content size */
                    val decompressor = Inflater()
                    decompressor.setInput(data)
                    val stream = ByteArrayOutputStream()
                    // Caps the buffer at 8192 bytes, so a content length of 20000 is read in
                    // chunks of 8192, 8192 and 3616.
                    val buffer = ByteArray(minOf(contentSize, 8192))
                    try {
                        // Stops at the declared length or at the end of the deflate stream; any
                        // output beyond content_length is never read.
                        while (stream.size() < contentSize && !decompressor.finished()) {
                            val count = decompressor.inflate(
                                buffer, 0, minOf(buffer.size, contentSize - stream.size())
                            )
                            // A zero-byte read while the inflater needs more input or a dictionary
                            // means the data is truncated, and breaking prevents an endless loop;
                            // the partial output is still used.
                            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break
                            stream.write(buffer, 0, count)
                        }
                    } catch (_: Exception) {
                        // The inflater holds native memory, so it is ended on the error path as
                        // well as after success.
                        decompressor.end()
                        return null
                    }
                    decompressor.end()
                    val output = stream.toByteArray()

                    // The default charset is used to turn the inflated bytes into text.
                    return GJCompressedPayloadNotification(GJMap(String(output)))
                }

                /* Base64 encoded, uncompressed encoding */
                data as Map<*, *>
                if (map[kContentEncoding] == kNone) {

                    /* Payload */
                    val base64EncodedPayload: String = map[kBody] as? String ?: return null

                    /* Payload data encoded */
                    val decoded = try {
                        Base64.decode(base64EncodedPayload, 0)
                    } catch (_: Exception) {
                        return null
                    }

                    /* map from the payload data and make sure it's not empty */
                    val mapFromData = GJMap(String(decoded)).getMapOrEmpty("data").toMutableMap()
                    // An empty or missing inner data map rejects the whole notification.
                    if (mapFromData.isEmpty()) return null

                    /* Put the other fields from the outer map into the map from the
                    payload data and remove the payload field */
                    @Suppress("UNCHECKED_CAST")
                    mapFromData.putAll(map as Map<String, Any>)
                    // putAll has already let outer fields overwrite same-named inner ones; the
                    // body is removed because its decoded content is now merged in.
                    mapFromData.remove(kBody)

                    return GJCompressedPayloadNotification(GJMap(mapFromData))
                }
            }
            return null
        }
    }
}
