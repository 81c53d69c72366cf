// Stand-in for the vehicle-check web service the app talks to (SOAP 1.1 over HTTPS at
// /vehcheckweb/services/InService) and its companions: the FTP server for inspection photos, the MQTT
// broker used for single login, and the HTTP download of new app versions. For tests and manual runs
// only; everything binds to 127.0.0.1. Answers are computed from standin-data.json and the request
// (see Service.kt).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.AbstractMap
import java.util.Collections
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.xml.parsers.DocumentBuilderFactory

object StandIn {
    const val HOST = "127.0.0.1"
    const val HTTP_PORT = 18080
    const val FTP_PORT = 2121
    const val FTP_PASSIVE_PORTS = "2130-2140"
    const val FTP_USER = "pda"
    const val FTP_PASSWORD = "pda123"
    const val MQTT_PORT = 61613
    const val MQTT_USER = "admin"
    const val MQTT_PASSWORD = "password"
    private const val TLS_PASSWORD = "standin"
    const val SERVICE_PATH = "/vehcheckweb/services/InService"
    const val NAMESPACE = "http://service.vehicle-check.example"
    const val SERVICE_URL = "https://$HOST:$HTTP_PORT$SERVICE_PATH"

    /**
     * Under Robolectric this class may be loaded again by a sandbox class loader (which also fakes
     * the clock for the classes it loads). The servers then run in the copy held by the system class
     * loader, and this copy only forwards to it; the members below use JDK types so they cross over.
     */
    private val home: Any? = try {
        val c = Class.forName(StandIn::class.java.name, true, ClassLoader.getSystemClassLoader())
        if (c == StandIn::class.java) null else c.getField("INSTANCE").get(null)
    } catch (e: Throwable) {
        null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> fromHome(getter: String): T = home!!.javaClass.getMethod(getter).invoke(home) as T

    private val ownWrites: MutableList<Map.Entry<String, Map<String, String?>>> = CopyOnWriteArrayList()
    private val ownCalls: MutableList<Map.Entry<String, Map<String, String?>>> = CopyOnWriteArrayList()
    private val ownRoot: File by lazy { Files.createTempDirectory("standin-ftp").toFile() }

    /** Accepted write operations, oldest first: key = operation name, value = its SOAP parameters. */
    val writes: MutableList<Map.Entry<String, Map<String, String?>>>
        get() = if (home != null) fromHome("getWrites") else ownWrites

    /** Every SOAP call received (operation name and parameters), oldest first. */
    val calls: MutableList<Map.Entry<String, Map<String, String?>>>
        get() = if (home != null) fromHome("getCalls") else ownCalls

    /** The FTP user's home folder (a temporary folder). */
    val ftpRoot: File
        get() = if (home != null) fromHome("getFtpRoot") else ownRoot

    internal val service: Service by lazy {
        val text = StandIn::class.java.getResourceAsStream("/standin-data.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: throw IllegalStateException("standin-data.json is not on the class path")
        Service(text, { ftpRoot }, ::record)
    }

    /** Ids of the clients that the MQTT broker holds connected now. */
    val mqttClients: List<String>
        get() = if (home != null) fromHome("getMqttClients") else mqtt?.listConnectedClients()?.map { it.clientID }.orEmpty()

    /** The folder under [ftpRoot] that a vehicle's wjzpwz points at (null for an unknown jylsh). */
    fun photoFolder(jylsh: String): File? = service.photoFolder(jylsh)

    private var http: HttpServer? = null
    private var ftp: FtpServer? = null
    private var mqtt: Server? = null
    private var hooked = false

    /** Starts all servers once; later calls return at once. They stay up until [stop] or JVM exit. */
    @Synchronized
    fun start() {
        if (home != null) {
            home.javaClass.getMethod("start").invoke(home)
            return
        }
        if (http != null) return
        try {
            service.toString()
            http = startHttp()
            ftp = startFtp()
            mqtt = startMqtt()
        } catch (e: Exception) {
            stop()
            throw IllegalStateException("stand-in could not start (ports $HTTP_PORT, $FTP_PORT, $MQTT_PORT on $HOST): $e", e)
        }
        if (!hooked) {
            hooked = true
            Runtime.getRuntime().addShutdownHook(Thread { stop() })
        }
        println("[stand-in] up: SOAP $SERVICE_URL, FTP ftp://$FTP_USER@$HOST:$FTP_PORT (root $ownRoot), MQTT tcp://$HOST:$MQTT_PORT")
    }

    @Synchronized
    fun stop() {
        if (home != null) {
            home.javaClass.getMethod("stop").invoke(home)
            return
        }
        try { mqtt?.stopServer() } catch (e: Exception) { }
        try { ftp?.stop() } catch (e: Exception) { }
        http?.stop(0)
        mqtt = null; ftp = null; http = null
    }

    private fun record(op: String, params: Map<String, String?>, write: Boolean) {
        val entry = AbstractMap.SimpleImmutableEntry<String, Map<String, String?>>(op, Collections.unmodifiableMap(LinkedHashMap(params)))
        if (write) {
            ownWrites.add(entry)
            println("[stand-in] stored $op $params")
        } else {
            ownCalls.add(entry)
            println("[stand-in] call $op $params")
        }
    }

    // ---- HTTPS: SOAP endpoint and version download ----

    /**
     * A certificate of its own for 127.0.0.1, made with the JDK's keytool. This JVM (the test device)
     * trusts it, as a site's handhelds trust their server's certificate.
     */
    private fun tls(): SSLContext {
        val store = File(Files.createTempDirectory("standin-tls").toFile(), "standin.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=$HOST", "-ext", "SAN=ip:$HOST", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed ($made)" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, TLS_PASSWORD.toCharArray()) } }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, TLS_PASSWORD.toCharArray()) }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val ctx = SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return ctx
    }

    private fun startHttp(): HttpServer {
        val server = HttpsServer.create(InetSocketAddress(HOST, HTTP_PORT), 0)
        server.httpsConfigurator = HttpsConfigurator(tls())
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        server.createContext(SERVICE_PATH) { ex -> guard(ex) { soap(ex) } }
        server.createContext("/download/") { ex -> guard(ex) { download(ex) } }
        server.start()
        return server
    }

    private fun guard(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
            try { fault(ex, "soap:Server", "服务内部错误: $e") } catch (ignored: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun envelope(inner: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>$inner</soap:Body></soap:Envelope>"

    private fun fault(ex: HttpExchange, code: String, msg: String) {
        println("[stand-in] fault $code $msg")
        send(ex, 500, "text/xml;charset=utf-8",
            envelope("<soap:Fault><faultcode>$code</faultcode><faultstring>${esc(msg)}</faultstring></soap:Fault>").toByteArray(Charsets.UTF_8))
    }

    private fun soap(ex: HttpExchange) {
        if (ex.requestMethod != "POST") {
            send(ex, 200, "text/plain;charset=utf-8", "SOAP 1.1 stand-in: POST envelopes in namespace $NAMESPACE".toByteArray(Charsets.UTF_8))
            return
        }
        val body = ex.requestBody.readBytes()
        val (op, params) = try {
            parseEnvelope(body)
        } catch (e: Exception) {
            fault(ex, "soap:Client", "无法解析SOAP请求: ${e.message}")
            return
        }
        record(op, params, false)
        val json = service.call(op, params)
        if (json == null) {
            fault(ex, "soap:Client", "未知操作: $op")
            return
        }
        println("[stand-in]   -> ${if (json.length > 300) json.take(300) + "..." else json}")
        send(ex, 200, "text/xml;charset=utf-8", envelope("<ns:${op}Response xmlns:ns=\"$NAMESPACE\"><ns:return>${esc(json)}</ns:return></ns:${op}Response>").toByteArray(Charsets.UTF_8))
    }

    private fun elements(e: Element): List<Element> =
        (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>()

    /** Operation (local name of the Body's first element) and its child elements; i:nil="true" gives null. */
    internal fun parseEnvelope(body: ByteArray): Pair<String, LinkedHashMap<String, String?>> {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = true
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val root = f.newDocumentBuilder().parse(ByteArrayInputStream(body)).documentElement
        val bodyEl = elements(root).firstOrNull { it.localName == "Body" } ?: throw IllegalArgumentException("no soap Body")
        val opEl = elements(bodyEl).firstOrNull() ?: throw IllegalArgumentException("empty soap Body")
        val params = LinkedHashMap<String, String?>()
        for (p in elements(opEl)) {
            val attrs = p.attributes
            val nil = (0 until attrs.length).map { attrs.item(it) }.any {
                (it.localName == "nil" || it.localName == "null") && it.nodeValue.trim().let { v -> v == "true" || v == "1" }
            }
            params[p.localName ?: p.nodeName] = if (nil) null else p.textContent
        }
        return Pair(opEl.localName ?: opEl.nodeName, params)
    }

    private fun download(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/download/")
        val bytes = service.downloadFile(name)
        println("[stand-in] download $name -> ${bytes?.size ?: "404"}")
        if (bytes == null) send(ex, 404, "text/plain;charset=utf-8", "没有这个文件: $name".toByteArray(Charsets.UTF_8))
        else send(ex, 200, "application/vnd.android.package-archive", bytes)
    }

    // ---- FTP and MQTT ----

    private fun startFtp(): FtpServer {
        val users = PropertiesUserManagerFactory().apply {
            passwordEncryptor = ClearTextPasswordEncryptor()
            file = File.createTempFile("standin-ftp-users", ".properties").apply { deleteOnExit() }
        }.createUserManager()
        users.save(BaseUser().apply {
            name = FTP_USER
            password = FTP_PASSWORD
            homeDirectory = ownRoot.absolutePath
            authorities = listOf(WritePermission(), ConcurrentLoginPermission(20, 20))
        })
        val data = DataConnectionConfigurationFactory().apply {
            passivePorts = FTP_PASSIVE_PORTS
            passiveAddress = HOST
            passiveExternalAddress = HOST
        }
        val listener = ListenerFactory().apply {
            port = FTP_PORT
            serverAddress = HOST
            dataConnectionConfiguration = data.createDataConnectionConfiguration()
        }
        val factory = FtpServerFactory()
        factory.userManager = users
        factory.addListener("default", listener.createListener())
        return factory.createServer().also { it.start() }
    }

    private fun startMqtt(): Server {
        val props = Properties()
        props["host"] = HOST
        props["port"] = MQTT_PORT.toString()
        props["websocket_port"] = "disabled"
        props["allow_anonymous"] = "false"
        props["telemetry_enabled"] = "false"
        props["netty.epoll"] = "false"
        props["persistence_enabled"] = "false"
        val auth = IAuthenticator { _, user, password ->
            user == MQTT_USER && password != null && String(password, Charsets.UTF_8) == MQTT_PASSWORD
        }
        return Server().also { it.startServer(MemoryConfig(props), emptyList(), null, auth, PermitAllAuthorizatorPolicy()) }
    }
}

/** Manual run: starts the stand-in and blocks. */
fun main() {
    StandIn.start()
    println("[stand-in] running; stop with Ctrl+C")
    Thread.currentThread().join()
}
