// Stand-in for ksoap2's HttpTransportSE (org.ksoap2.transport), which no reachable registry serves: only the members this app calls.
package org.ksoap2.transport

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.ksoap2.serialization.SoapSerializationEnvelope

/** Posts SOAP envelopes to [url] over HTTP, with [timeout] milliseconds to connect and to read. */
class HttpTransportSE(val url: String, val timeout: Int) {

    /**
     * Sends [envelope]'s request and fills its bodyIn from the reply. Throws the service's
     * [org.ksoap2.SoapFault] when it answers with one, and [IOException] for any other failure.
     */
    fun call(soapAction: String?, envelope: SoapSerializationEnvelope) {
        val request = envelope.writeRequest()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            val action = soapAction ?: ""
            if (envelope.version == SoapSerializationEnvelope.VER12) {
                connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"$action\"")
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8")
                connection.setRequestProperty("SOAPAction", "\"$action\"")
            }
            connection.setFixedLengthStreamingMode(request.size)
            connection.outputStream.use { it.write(request) }

            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { it.readBytes() } ?: ByteArray(0)
            // A fault is thrown from here whatever the status; anything else unreadable fails below.
            val body = if (response.isEmpty()) null else envelope.readResponse(response)
            if (status !in 200..299) throw IOException("HTTP request failed, HTTP status: $status")
            envelope.bodyIn = body ?: throw IOException("Response is not a SOAP envelope")
        } finally {
            connection.disconnect()
        }
    }
}
