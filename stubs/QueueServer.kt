/*
 * Stand-in for the kiosk's queue server, which can't be had here. One HTTPS server on
 * 127.0.0.1:443 answers the app's calls to queue.example and queue-api.example (stubs/hosts points
 * the names here, target/stub.jks is its self-signed certificate and the client's trust store),
 * working from the accounts and IC cards in stubs/queue-data.json; tokens and queues live in memory.
 * It also serves the app's update: /app/ticket/version.json, built from the data file's "version" and
 * the size and md5 of the package file it names in stubs/, and that file.
 * The tests and the app's start run it in their own JVM; alone:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.QueueServer
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object QueueServer {
    private const val KEYSTORE = "target/stub.jks"
    private const val PASSWORD = "queue-stub"

    private val data = JSONObject(File("stubs/queue-data.json").readText())
    private val tokens = HashMap<String, JSONObject>()
    private val queues = HashMap<String, LinkedHashMap<String, Int>>()
    private var server: HttpsServer? = null

    /** The update record's fields from the data file; a test may change them. */
    val version: JSONObject = data.getJSONObject("version")

    /** Requests answered so far. */
    val requests = AtomicInteger()

    @Synchronized
    fun start() {
        if (server != null) return
        if (!File(KEYSTORE).exists()) {
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE,
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=queue.example", "-ext", "SAN=dns:queue.example,dns:queue-api.example")
                .inheritIO().start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/line/LineApi.") { ex ->
                val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                send(ex, line(ex.requestURI.path.substringAfter("LineApi."), req).toString().toByteArray())
            }
            createContext("/app/ticket/") { ex ->
                val apk = File("stubs", version.getString("file"))
                when (ex.requestURI.path.substringAfterLast('/')) {
                    "version.json" -> send(ex, JSONObject(version.toString()).apply { remove("file") }
                        .put("apk", "https://${ex.requestHeaders.getFirst("Host")}/app/ticket/${apk.name}")
                        .put("size", apk.length())
                        .put("md5", MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
                        .toString().toByteArray())
                    apk.name -> send(ex, apk.readBytes(), "application/vnd.android.package-archive")
                    else -> ex.sendResponseHeaders(404, -1).also { ex.close() }
                }
            }
            start()
        }
    }

    private fun send(ex: HttpExchange, body: ByteArray, type: String = "application/json; charset=utf-8") {
        requests.incrementAndGet()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun ok(d: JSONObject) = JSONObject().put("code", 0).put("msg", "ok").put("data", d)

    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)

    @Synchronized
    private fun line(api: String, req: JSONObject): JSONObject {
        if (api == "login") {
            val accounts = data.getJSONArray("accounts")
            val acc = (0 until accounts.length()).map { accounts.getJSONObject(it) }
                .find { it.getString("username") == req.optString("username") }
            if (acc == null || acc.getString("password") != req.optString("password")) return fail(1, "账号或密码错误")
            val token = UUID.randomUUID().toString()
            tokens[token] = acc
            return ok(JSONObject(acc.toString()).put("token", token).apply { remove("password"); remove("username") })
        }
        val acc = tokens[req.optString("token")] ?: return fail(2, "登录已失效，请重新登录")
        return when (api) {
            "companyInfo" -> ok(JSONObject().put("screen_name", acc.getString("screen_name")).put("company_name", acc.getString("company_name")))
            "resolveIcCard" -> {
                val ringid = data.getJSONObject("cards").optString(req.optString("ic_card"))
                if (ringid.isEmpty()) fail(1, "IC 卡未登记") else ok(JSONObject().put("ringid", ringid))
            }
            "takeTicket" -> {
                val band = req.optString("wrist_band")
                val queue = queues.getOrPut(acc.getString("username")) { LinkedHashMap() }
                val duplicated = band in queue
                val number = queue.getOrPut(band) { queue.size + 1 }
                ok(JSONObject().put("number", "%03d".format(number)).put("waiting_count", number - 1)
                    .put("wrist_band", band).put("duplicated", if (duplicated) 1 else 0))
            }
            else -> fail(1, "未知接口 $api")
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Queue server stand-in on https://127.0.0.1:443")
    }
}
