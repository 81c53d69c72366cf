// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2.serialization), which no reachable registry serves: only the members this app calls.
package org.ksoap2.serialization

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.ksoap2.SoapFault
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXParseException

/**
 * Writes [bodyOut] as a SOAP request and reads a response body, which the transport puts in
 * [bodyIn]. [version] is 100 or 110 for SOAP 1.1 and 120 for SOAP 1.2; with [dotNet] the
 * parameters are put in the method's namespace too.
 */
class SoapSerializationEnvelope(val version: Int) {
    var bodyOut: Any? = null
    var bodyIn: Any? = null
    var dotNet: Boolean = false

    val envelopeNamespace: String get() = if (version == VER12) ENV12 else ENV11

    /** The request document, UTF-8 encoded. */
    fun writeRequest(): ByteArray {
        val body = bodyOut as? SoapObject ?: throw IllegalStateException("bodyOut must be a SoapObject")
        val xml = StringBuilder("""<?xml version="1.0" encoding="utf-8"?>""")
            .append("""<v:Envelope xmlns:i="$XSI" xmlns:v="$envelopeNamespace"><v:Header/><v:Body>""")
            .append("<n0:${body.name} xmlns:n0=\"${escape(body.namespace)}\">")
        val prefix = if (dotNet) "n0:" else ""
        for (index in 0 until body.propertyCount) {
            val tag = prefix + body.getPropertyName(index)
            when (val value = body.getProperty(index)) {
                null -> xml.append("<$tag i:nil=\"true\"/>")
                else -> xml.append("<$tag>").append(escape(value.toString())).append("</$tag>")
            }
        }
        xml.append("</n0:${body.name}></v:Body></v:Envelope>")
        return xml.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Reads a response document: a Fault in the body is thrown as [SoapFault], otherwise the
     * body's first element is returned as a [SoapObject]; null when [xml] holds no SOAP body.
     */
    fun readResponse(xml: ByteArray): SoapObject? {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        val document = try {
            factory.newDocumentBuilder().apply { setErrorHandler(QuietErrors) }.parse(ByteArrayInputStream(xml))
        } catch (e: Exception) {
            return null
        }
        val body = childElements(document.documentElement ?: return null)
            .firstOrNull { it.localName == "Body" } ?: return null
        val content = childElements(body).firstOrNull() ?: return null
        if (content.localName == "Fault" && content.namespaceURI in setOf(ENV11, ENV12)) throw readFault(content)
        return readObject(content)
    }

    private fun readObject(element: Element): SoapObject {
        val result = SoapObject(element.namespaceURI ?: "", element.localName ?: element.tagName)
        for (child in childElements(element)) {
            val value: Any? = when {
                child.getAttributeNS(XSI, "nil") in setOf("true", "1") -> null
                childElements(child).isNotEmpty() -> readObject(child)
                else -> child.textContent
            }
            result.addProperty(child.localName ?: child.tagName, value)
        }
        return result
    }

    private fun readFault(fault: Element): SoapFault {
        // SOAP 1.1 has faultcode/faultstring; SOAP 1.2 has Code/Value and Reason/Text.
        fun find(parent: Element?, vararg names: String): Element? =
            parent?.let { childElements(it).firstOrNull { child -> child.localName in names } }
        val code = find(fault, "faultcode") ?: find(find(fault, "Code"), "Value")
        val reason = find(fault, "faultstring") ?: find(find(fault, "Reason"), "Text")
        return SoapFault(code?.textContent?.trim(), reason?.textContent?.trim())
    }

    private fun childElements(parent: Node): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    private fun escape(text: String): String {
        val out = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&apos;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /** Turns parse problems into exceptions instead of console output. */
    private object QuietErrors : ErrorHandler {
        override fun warning(exception: SAXParseException) = Unit
        override fun error(exception: SAXParseException) = throw exception
        override fun fatalError(exception: SAXParseException) = throw exception
    }

    companion object {
        const val VER10 = 100
        const val VER11 = 110
        const val VER12 = 120
        const val ENV11 = "http://schemas.xmlsoap.org/soap/envelope/"
        const val ENV12 = "http://www.w3.org/2003/05/soap-envelope"
        const val XSI = "http://www.w3.org/2001/XMLSchema-instance"
    }
}
