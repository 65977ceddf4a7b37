/*
 * Stand-in for the app's REST server, which can't be had here: every endpoint that
 * com.velrinex.fpm.utils.ApiService declares, on the JDK's HTTP server, with its state in memory,
 * seeded from seed.json beside this file. Run it alone with main(port), or in-process with start().
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.commons.fileupload.FileUpload
import org.apache.commons.fileupload.UploadContext
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Area(val id: Long, val name: String, @SerializedName("type_id") val typeId: Int, @SerializedName("parent_id") val parentId: Long)

class User(val id: Long, var name: String, var phone: String, var password: String, var email: String,
           var address: String, val role: String, val designation: String,
           @SerializedName("division_id") val divisionId: String, @SerializedName("district_id") val districtId: String,
           @SerializedName("upazilla_id") val upazillaId: String, var avatar: String?)

/** A barta or a query: bartas carry a picture and a voice clip, queries a question list. */
class Message(val id: Long, @SerializedName("sender_id") val senderId: Long, @SerializedName("message_title") val title: String,
              @SerializedName("message_body") val body: String, @SerializedName("message_type") val type: String?,
              val status: String?, val date: String?, @SerializedName("picture_message") val picture: String?,
              @SerializedName("voice_message") val voice: String?, @SerializedName("question_list") val questions: Any?,
              @SerializedName("created_at") val createdAt: String)

/** One recipient's row of a barta (answer_body) or of a query (answer_list). */
class Answer(val id: Long, @SerializedName("barta_id") val bartaId: Long?, val barta: Message?,
             @SerializedName("query_id") val queryId: Long?, val query: Message?,
             @SerializedName("sender_id") val senderId: Long, @SerializedName("receiver_id") val receiverId: Long,
             @SerializedName("answer_body") var answerBody: String?, @SerializedName("answer_list") var answerList: Any?,
             @SerializedName("created_at") val createdAt: String)

class Seed(val areas: List<Area>, val users: List<User>)

class StubServer(seedFile: File = File("stubs/server/seed.json")) {
    private val gson = Gson()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    val areas = seed.areas
    val users = seed.users
    val bartas = CopyOnWriteArrayList<Message>()
    val queries = CopyOnWriteArrayList<Message>()
    val bartaAnswers = CopyOnWriteArrayList<Answer>()
    val queryAnswers = CopyOnWriteArrayList<Answer>()
    val fcmTokens = CopyOnWriteArrayList<Pair<Long, String>>()
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** Every request as "METHOD path", in order. The lists are read by tests while requests arrive. */
    val requests = CopyOnWriteArrayList<String>()
    private var nextId = 1L
    private lateinit var server: HttpServer

    /** Starts on the loopback address (port 0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    /** A form or multipart request: text fields and uploaded files (name to bytes). */
    private class Request(val query: Map<String, List<String>>, val fields: Map<String, String>, val files: Map<String, ByteArray>)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        requests.add("${exchange.requestMethod} ${exchange.requestURI}")
        val request = readRequest(exchange)
        val id = path.getOrNull(1)?.toLongOrNull()
        val route = path[0] + when {
            path.size < 2 -> ""
            path[0] == "auth" -> "/" + path[1]
            else -> "/{id}"
        }
        val reply: Any? = when ("${exchange.requestMethod} $route") {
            "POST auth/login" -> login(request.fields)
            "POST auth/passwordchange" -> changePassword(request.fields)
            "GET bartas" -> listFor(request.one("sender_id")) { user -> bartas.filter { it.senderId == user.id } }
            "GET queries" -> listFor(request.one("sender_id")) { user -> queries.filter { it.senderId == user.id } }
            "GET bartaanswers" -> listFor(request.one("receiver_id")) { user -> bartaAnswers.filter { it.receiverId == user.id } }
            "GET queryanswers" -> listFor(request.one("receiver_id")) { user -> queryAnswers.filter { it.receiverId == user.id } }
            "GET areas" -> ok(areas.filter { "${it.typeId}" == request.one("type_id") && "${it.parentId}" in request.all("parent_id") })
            "GET users" -> ok(users.filter { it.role == request.one("role") && it.upazillaId in request.all("upazilla_id") }.map(::publicUser))
            "POST bartas" -> ok(send(bartas, bartaAnswers, request))
            "POST queries" -> ok(send(queries, queryAnswers, request))
            "PUT bartaanswers/{id}" -> bartaAnswers.find { it.id == id }?.let { it.answerBody = request.fields["answer_body"]; ok(it) }
            "PUT queryanswers/{id}" -> queryAnswers.find { it.id == id }?.let { it.answerList = gson.fromJson(request.fields["answer_list"], List::class.java); ok(it) }
            "PUT users/{id}" -> users.find { it.id == id }?.let { ok(updateUser(it, request)) }
            "POST fcmtokens" -> request.fields["user_id"]!!.toLong().let { fcmTokens.add(it to request.fields["fcm_token"]!!); ok(null) }
            "GET uploads/{id}" -> uploads[path[1]]
            else -> null
        }
        val bytes = if (reply is ByteArray) reply else gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun Request.one(name: String) = query[name]?.firstOrNull()
    private fun Request.all(name: String) = query[name].orEmpty()

    private fun readRequest(exchange: HttpExchange): Request {
        val query = decode(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!type.startsWith("multipart/form-data")) {
            return Request(query, decode(String(body)).mapValues { it.value.last() }, emptyMap())
        }
        val context = object : UploadContext {
            override fun getCharacterEncoding() = "UTF-8"
            override fun getContentType() = type
            @Deprecated("") override fun getContentLength() = body.size
            override fun contentLength() = body.size.toLong()
            override fun getInputStream(): InputStream = ByteArrayInputStream(body)
        }
        val items = FileUpload(DiskFileItemFactory()).parseRequest(context)
        return Request(query, items.filter { it.isFormField }.associate { it.fieldName to it.getString("UTF-8") },
            items.filter { !it.isFormField }.associate { it.fieldName to it.get() })
    }

    private fun decode(text: String?): Map<String, List<String>> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], "UTF-8") }, { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") })

    /** A user's rows, newest first; an unknown user is refused. */
    private fun listFor(userId: String?, rows: (User) -> List<Any>): Any =
        users.find { "${it.id}" == userId }?.let { ok(rows(it).reversed()) } ?: failed("No such user")

    private fun ok(data: Any?) = mapOf("success" to true, "message" to "OK", "data" to data)

    private fun failed(message: String) = mapOf("success" to false, "message" to message)

    private fun now() = dateFormat.format(Date())

    /** The user as the app sees it: every field but the password. */
    private fun publicUser(user: User): JsonObject = gson.toJsonTree(user).asJsonObject.apply { remove("password") }

    private fun login(fields: Map<String, String>): Any {
        val user = users.find { it.phone == fields["phone"] && it.password == fields["password"] }
            ?: return failed("Wrong number or password")
        return ok(mapOf("token" to UUID.randomUUID().toString(), "payload" to publicUser(user)))
    }

    private fun changePassword(fields: Map<String, String>): Any {
        val user = users.find { "${it.id}" == fields["id"] } ?: return failed("No such user")
        if (user.password != fields["old_password"]) return failed("Wrong old password")
        user.password = fields["new_password"]!!
        return ok(null)
    }

    private fun store(file: ByteArray?, name: String): String? {
        if (file == null) return null
        val stored = "${nextId++}_$name"
        uploads[stored] = file
        return stored
    }

    private fun updateUser(user: User, request: Request): JsonObject {
        request.fields["name"]?.let { user.name = it }
        request.fields["phone"]?.let { user.phone = it }
        request.fields["email"]?.let { user.email = it }
        request.fields["address"]?.let { user.address = it }
        store(request.files["avatar"], "avatar.jpeg")?.let { user.avatar = it }
        return publicUser(user)
    }

    /**
     * Stores a barta or query and gives each recipient a row: the officers in officer_id_list, or
     * when that is empty the officers of the districts or upazilas in parent_id_list. A query's row
     * starts with its questions as the answer_list.
     */
    private fun send(messages: MutableList<Message>, rows: MutableList<Answer>, request: Request): Message {
        val f = request.fields
        val questions = if (messages === bartas) null
            else f["question_list"]?.takeIf { it.isNotBlank() }?.let { gson.fromJson(it, List::class.java) } ?: emptyList<Any>()
        val message = Message(nextId++, f["sender_id"]!!.toLong(), f["message_title"]!!, f["message_body"]!!, f["message_type"],
            f["status"], f["date"], store(request.files["picture_message"], "picture.jpeg"),
            store(request.files["voice_message"], "voice.3gp"), questions, now())
        messages.add(message)
        val officerIds = ids(f["officer_id_list"])
        val parentIds = ids(f["parent_id_list"])
        val isBarta = messages === bartas
        users.filter { it.role == "officer" }
            .filter { if (officerIds.isNotEmpty()) it.id in officerIds else it.upazillaId.toLong() in parentIds || it.districtId.toLong() in parentIds }
            .forEach {
                rows.add(Answer(nextId++, message.id.takeIf { isBarta }, message.takeIf { isBarta }, message.id.takeIf { !isBarta },
                    message.takeIf { !isBarta }, message.senderId, it.id, null, questions, message.createdAt))
            }
        return message
    }

    private fun ids(json: String?): List<Long> =
        if (json.isNullOrBlank()) emptyList() else gson.fromJson(json, Array<Long>::class.java).toList()
}

fun main(args: Array<String>) {
    val url = StubServer().start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stub server listening at $url")
}
