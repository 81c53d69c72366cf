// Stand-in for ksoap2's SoapFault (org.ksoap2), which no reachable registry serves: only what this app's web service calls need.
package org.ksoap2

import java.io.IOException

/** A SOAP Fault returned by the service, carrying its code and reason text. */
class SoapFault(val faultCode: String?, val faultString: String?) : IOException(faultString ?: faultCode ?: "SOAP fault")
