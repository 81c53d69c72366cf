// Operations of the stand-in for the vehicle-check web service (see StandIn.kt): every reply is the
// JSON string {"code":..,"msg":..,"data":..} (code > 0 success) computed from standin-data.json, from
// the request and from what earlier requests and FTP uploads left behind.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal class Service(
    dataText: String,
    private val root: () -> File,
    private val record: (String, Map<String, String?>, Boolean) -> Unit
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val d: JsonObject = JsonParser.parseString(dataText).asJsonObject
    private val settings = d.getAsJsonObject("settings")
    private val inspectors = d.getAsJsonArray("inspectors").map { it.asJsonObject }
    private val vehicles = d.getAsJsonArray("vehicles").map { it.asJsonObject }
    private val reshoot = d.getAsJsonArray("reshoot").map { it.asJsonObject }
    private val announcements = d.getAsJsonArray("announcements").map { it.asJsonObject }
    private val photos = d.getAsJsonObject("photos")

    // State left by earlier requests, keyed "jylsh|jyxm".
    private val started: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val snaps = ConcurrentHashMap<String, MutableSet<String>>()
    private val results: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun pairs(a: JsonArray?): List<List<String?>> =
        a?.map { e -> e.asJsonArray.map { if (it.isJsonNull) null else it.asString } } ?: emptyList()

    private fun reply(code: Int, msg: String, data: Any? = null): String =
        gson.toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data))

    private fun info(p: Map<String, String?>, key: String): JsonObject =
        p[key]?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()

    private fun store(op: String, p: Map<String, String?>) = record(op, p, true)

    // ---- vehicles ----

    private fun dlrq(v: JsonObject) = LocalDate.now().plusDays(v.get("day")?.asLong ?: 0).toString()
    private fun wjzpwz(v: JsonObject) = v.s("wjzpwz") ?: "ftp://${settings.s("ftpHost")}/${settings.s("photoFolder")}/${v.s("jylsh")}"
    private fun photoName(code: String) = photos.s(code) ?: code
    private fun codeName(table: String, code: String?) = code?.let { d.getAsJsonObject("codes").getAsJsonObject(table).s(it) }
    private fun find(jylsh: String?, jyxm: String? = null) =
        vehicles.firstOrNull { it.s("jylsh") == jylsh && (jyxm == null || it.s("jyxm") == jyxm) }
    private fun anyVehicle(jylsh: String?) = find(jylsh) ?: reshoot.firstOrNull { it.s("jylsh") == jylsh }

    fun photoFolder(jylsh: String): File? =
        anyVehicle(jylsh)?.let { File(root(), wjzpwz(it).replace(Regex("^ftp://[^/]+/"), "")) }

    /** VehicleInfo as the app reads it. */
    private fun out(v: JsonObject): JsonObject {
        val o = v.deepCopy()
        listOf("day", "style", "zp").forEach { o.remove(it) }
        o.addProperty("hpzlmc", codeName("hpzl", v.s("hpzl")))
        o.addProperty("jylbmc", codeName("jylb", v.s("jylb")))
        o.addProperty("dlrq", dlrq(v))
        o.addProperty("wjzpwz", wjzpwz(v))
        v.s("wgjyzp")?.let { o.addProperty("wgjyzpmc", it.split(",").joinToString("/") { c -> photoName(c) }) }
        return o
    }

    private fun filter(list: List<JsonObject>, dlrq: String?, clsbdh: String?) = list.filter {
        (clsbdh.isNullOrBlank() || it.s("clsbdh").orEmpty().endsWith(clsbdh.trim(), true)) &&
            (dlrq.isNullOrBlank() || dlrq(it) == dlrq.trim())
    }

    private fun lanes(jyxm: String?) = pairs(d.getAsJsonObject("lanes").getAsJsonArray(jyxm ?: ""))

    private fun item(code: String?, name: String?, value: String? = null) =
        JsonObject().apply { addProperty("itemCode", code); addProperty("itemName", name); addProperty("itemValue", value) }

    /** Exterior check items of an F1 vehicle: plain items, the "zp" photo item, then measures or a remark. */
    private fun outItems(v: JsonObject): JsonArray {
        val a = JsonArray()
        pairs(d.getAsJsonArray("outItems")).forEach { (code, name, fields) ->
            a.add(item(code, name, fields?.split(",")?.mapNotNull { v.s(it) }?.joinToString("/")))
        }
        val zp = v.s("zp").orEmpty().split(",").filter { it.isNotBlank() }
        a.add(item("zp", zp.joinToString(","), zp.joinToString("/") { photoName(it) }))
        val remark = d.getAsJsonArray("remarkItem")
        if (v.s("style") == "bz") a.add(item(remark[0].asString, remark[1].asString))
        else pairs(d.getAsJsonArray("measureItems")).forEach { (c, n) -> a.add(item(c, n)) }
        return a
    }

    /** The 32 hex digits of a file's MD5; a photo's checksum must match them all. */
    private fun md5(f: File) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(f.readBytes())))

    private fun sameMd5(f: File, given: String?) = given != null && given.trim().equals(md5(f), true)

    /** "20240520101010_F1000001_0113.jpg" -> "0113". */
    private fun photoCode(fileName: String) = fileName.substringBeforeLast('.').substringAfterLast('_')

    // ---- generated files ----

    fun downloadFile(name: String): ByteArray? {
        val v = d.getAsJsonObject("versions").entrySet().map { it.value.asJsonObject }.firstOrNull { it.s("file") == name } ?: return null
        val bos = ByteArrayOutputStream()
        // Unlike a real app release, which an Android installer only accepts with at least a
        // compiled AndroidManifest.xml inside, this archive holds just one text entry with the
        // version's yyid, yymc and yybbh, although the /download/ handler serves it with the
        // Android package content type.
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("standin-release.txt").apply { time = 1577836800000L }) // fixed, so every download is the same file
            z.write("yyid=${v.s("yyid")}\nyymc=${v.s("yymc")}\nyybbh=${v.s("yybbh")}\n".toByteArray(Charsets.UTF_8))
            z.closeEntry()
        }
        return bos.toByteArray()
    }

    /** A small JPEG (a car outline in colours taken from the label), drawn without fonts. */
    private fun jpeg(label: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val h = label.hashCode()
        val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x30 + (h and 0x7f), 0x50 + (h shr 8 and 0x7f), 0x70 + (h shr 16 and 0x7f))
        g.fillRect(0, 0, 320, 240)
        g.color = Color.WHITE
        g.fillRoundRect(40, 100, 240, 60, 20, 20)
        g.fillRoundRect(90, 60, 130, 50, 20, 20)
        g.color = Color.DARK_GRAY
        g.fillOval(70, 140, 50, 50)
        g.fillOval(200, 140, 50, 50)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    // ---- operations ----

    /** The JSON for <return>, or null for an unknown operation. */
    fun call(op: String, p: Map<String, String?>): String? = when (op) {
        "reqOutCheckStaffList" -> {
            val staff = inspectors.map { linkedMapOf("name" to it.s("name"), "idCardNum" to it.s("idCardNum")) }
            if (staff.isEmpty()) reply(0, "暂无查验员数据") else reply(1, "查询成功", staff)
        }
        "getRylbMap" -> reply(1, "查询成功", inspectors.associate { it.s("idCardNum") to it.s("rylb").orEmpty() })
        "verifyLogin" -> {
            val who = inspectors.firstOrNull { it.s("idCardNum") == p["idNum"] }
            when {
                who == null -> reply(-1, "查验员[${p["xm"]}]不存在")
                who.s("name") != p["xm"] -> reply(-1, "姓名与身份证号不符")
                who.s("pwd") != p["pwd"] -> reply(0, "密码错误")
                else -> reply(1, "登录成功", linkedMapOf("name" to who.s("name"), "idCardNum" to who.s("idCardNum")))
            }
        }
        "queryPdaVersion" -> {
            val v = d.getAsJsonObject("versions").getAsJsonObject(p["type"] ?: "")
            if (v == null) reply(0, "未找到类型[${p["type"]}]的软件版本信息")
            else reply(1, "查询成功", linkedMapOf("yyid" to v.s("yyid"), "yymc" to v.s("yymc"), "yybbh" to v.s("yybbh"),
                "yyxzdz" to settings.s("downloadBase") + v.s("file")))
        }
        "reqVehCheckLaneInfosNew" -> {
            val lane = LinkedHashMap<String, String>()
            d.getAsJsonObject("lanes").keySet().forEach { k ->
                lane[k] = lanes(k).joinToString(",") { it[0].orEmpty() }
                lane[k + "Name"] = lanes(k).joinToString(",") { it[1].orEmpty() }
            }
            reply(1, "查询成功", lane)
        }
        "reqCurrentServerTimeNew" -> reply(1, settings.s("zdjysjsfqy") ?: "0", System.currentTimeMillis())
        "queryVehListForInspectionNew" -> {
            val list = vehicles.filter { it.s("jyxm") == p["jyxm"] }.map { out(it) }
            if (list.isEmpty()) reply(0, "暂无[${p["jyxm"]}]待检车辆") else reply(1, "查询成功", list)
        }
        "queryVehListByCondNew" -> {
            if (p["dlrq"].isNullOrBlank() && p["clsbdh"].isNullOrBlank()) reply(0, "请输入查询条件")
            else {
                val list = filter(vehicles.filter { it.s("jyxm") == p["jyxm"] }, p["dlrq"], p["clsbdh"]).map { out(it) }
                if (list.isEmpty()) reply(0, "未查询到符合条件的车辆") else reply(1, "查询成功", list)
            }
        }
        "reqVehOutCheckItemsNew" -> {
            val v = find(p["jylsh"], "F1")
            when {
                v == null -> reply(-1, "流水号[${p["jylsh"]}]不存在或已查验")
                lanes("F1").none { it[0] == p["cdh"] } -> reply(0, "查验点[${p["cdh"]}]不存在")
                else -> reply(1, v.s("sfqyqhpz") ?: "0", outItems(v))
            }
        }
        "reqCaptureWjzpNew" -> {
            val v = find(p["jylsh"], "F1")
            val which = when (p["flag"]) { "1" -> "0111"; "2" -> "0112"; else -> null }
            when {
                v == null -> reply(-1, "流水号[${p["jylsh"]}]不存在")
                v.s("sfqyqhpz") != "1" -> reply(0, "该车未启用终端拍照")
                which == null -> reply(0, "抓拍类型[${p["flag"]}]错误")
                else -> { store(op, p); reply(1, "已向${p["cdh"]}号查验点终端发送[${photoName(which)}]抓拍指令") }
            }
        }
        "verifyPhotoMd5" -> {
            val folder = p["jylsh"]?.let { photoFolder(it) }
            val sums = p["json"]?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
            val bad = sums?.entrySet()?.firstOrNull { (name, md5) ->
                val f = File(folder, name)
                !f.isFile || !sameMd5(f, if (md5.isJsonNull) null else md5.asString)
            }
            when {
                folder == null -> reply(-1, "流水号[${p["jylsh"]}]不存在")
                sums == null || sums.size() == 0 -> reply(0, "未收到照片校验信息")
                bad != null && !File(folder, bad.key).isFile -> reply(0, "照片[${bad.key}]未上传到FTP")
                bad != null -> reply(0, "照片[${bad.key}]校验失败,MD5不一致")
                else -> reply(1, "照片验证通过,共${sums.size()}张")
            }
        }
        "writeVehOutInspectResultNew" -> {
            val i = info(p, "info")
            val v = find(i.s("jylsh"), "F1")
            val missing = pairs(d.getAsJsonArray("outItems")).firstOrNull { i.s(it[0]!!) !in setOf("0", "1", "2") }
            when {
                v == null -> reply(-1, "流水号[${i.s("jylsh")}]不存在")
                missing != null -> reply(0, "检验项[${missing[1]}]未判定")
                i.s("wgjcjyy").isNullOrBlank() -> reply(0, "缺少查验员")
                else -> { store(op, p); reply(1, "外检数据提交成功") }
            }
        }
        "reqWgbpclListNew" -> {
            val list = filter(reshoot, p["dlrq"], p["clsbdh"]).map { out(it) }
            if (list.isEmpty()) reply(0, "暂无符合条件的补拍车辆") else reply(1, "查询成功", list)
        }
        "reqWriteReshootPhotosNew" -> {
            val i = info(p, "json")
            val v = reshoot.firstOrNull { it.s("jylsh") == i.s("jylsh") }
            val names = i.s("bpzp").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val folder = v?.let { photoFolder(it.s("jylsh")!!) }
            val absent = names.firstOrNull { !File(folder, it).isFile }
            val foreign = names.firstOrNull { photoCode(it) !in v?.s("wgjyzp").orEmpty().split(",") }
            when {
                v == null -> reply(-1, "流水号[${i.s("jylsh")}]不是待补拍车辆")
                names.isEmpty() -> reply(0, "未上传补拍照片")
                absent != null -> reply(0, "照片[$absent]未上传到FTP")
                foreign != null -> reply(0, "照片[$foreign]不在补拍项目中")
                else -> { store(op, p); reply(1, "补拍照片写入成功,共${names.size}张") }
            }
        }
        "queryPcbParaNew" -> {
            val i = info(p, "info")
            val brand = i.s("clpp1").orEmpty().trim()
            val model = i.s("clxh").orEmpty().trim()
            val a = announcements.firstOrNull { it.s("clpp1").equals(brand, true) && it.s("clxh").equals(model, true) }
            val json = when {
                brand.isEmpty() || model.isEmpty() -> reply(0, "请输入车辆品牌和车辆型号")
                a == null -> reply(0, "未查询到公告: $brand $model")
                else -> reply(1, "查询成功", linkedMapOf("vehList" to a.get("vehList"), "chassisList" to a.get("chassisList"),
                    "photodesList" to a.get("photodesList")))
            }
            URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8")
        }
        "queryPcbPhotoNew" -> {
            val zpbh = p["zpbh"]
            val a = announcements.firstOrNull { a -> a.getAsJsonArray("photodesList").any { it.asJsonObject.s("zpbh") == zpbh } }
            val des = a?.getAsJsonArray("photodesList")?.map { it.asJsonObject }?.first { it.s("zpbh") == zpbh }
            if (des == null || a.getAsJsonArray("missingPhotos")?.any { it.asString == zpbh } == true) reply(0, "公告照片[$zpbh]不存在")
            else reply(1, "查询成功", linkedMapOf("zpbh" to zpbh, "zp" to Base64.getEncoder().encodeToString(jpeg(zpbh!!)), "gxrq" to des.s("gxrq")))
        }
        "requestDetectingStartNew" -> {
            val i = info(p, "info")
            val v = find(i.s("jylsh"), i.s("jyxm"))
            when {
                v == null -> reply(0, "未找到[${i.s("jyxm")}]待检车辆[${i.s("jylsh")}]")
                !i.s("clsbdh").isNullOrBlank() && i.s("clsbdh") != v.s("clsbdh") -> reply(0, "车辆识别代号不符")
                lanes(i.s("jyxm")).none { it[0] == i.s("jcxdh") } -> reply(0, "检测线[${i.s("jcxdh")}]不存在")
                else -> {
                    val key = "${i.s("jylsh")}|${i.s("jyxm")}"
                    started.add(key); snaps.remove(key); results.remove(key)
                    store(op, p); reply(1, "检验项目开始成功")
                }
            }
        }
        "reqCheckItemsNew" -> {
            val v = find(p["jylsh"], p["jyxm"])
            val items = pairs(d.getAsJsonObject("checkItems").getAsJsonArray(p["jyxm"] ?: ""))
            when {
                v == null -> reply(-1, "流水号[${p["jylsh"]}]不存在")
                items.isEmpty() -> reply(0, "检验项目[${p["jyxm"]}]没有检验项")
                else -> reply(1, "查询成功", items.map { (c, n) -> item(c, n) })
            }
        }
        "reqRoadSnapshotNew" -> {
            val i = info(p, "info")
            val key = "${i.s("jylsh")}|${i.s("jcxm")}"
            val done = snaps[key].orEmpty()
            when {
                find(i.s("jylsh"), i.s("jcxm")) == null -> reply(-1, "流水号[${i.s("jylsh")}]不存在")
                i.s("flag") !in setOf("0", "1") -> reply(0, "抓拍标志[${i.s("flag")}]错误")
                i.s("flag") == "1" && "0" !in done -> reply(0, "请先进行入口抓拍")
                else -> {
                    snaps.getOrPut(key) { ConcurrentHashMap.newKeySet() }.add(i.s("flag")!!)
                    store(op, p); reply(1, if (i.s("flag") == "0") "入口抓拍成功" else "出口抓拍成功")
                }
            }
        }
        "writeClassisSnapResultNew", "writeDynamicSnapResultNew" -> {
            val i = info(p, "info")
            val jyxm = if (op == "writeClassisSnapResultNew") "C1" else "DC"
            val key = "${i.s("jylsh")}|$jyxm"
            val done = snaps[key].orEmpty()
            when {
                find(i.s("jylsh"), jyxm) == null -> reply(-1, "流水号[${i.s("jylsh")}]不存在")
                jyxm == "C1" && "0" !in done -> reply(0, "请先进行底盘抓拍")
                jyxm == "DC" && !done.containsAll(listOf("0", "1")) -> reply(0, "请先完成入口和出口抓拍")
                ((i.get("jyx") as? JsonArray)?.size() ?: 0) == 0 -> reply(0, "检验项为空")
                else -> { results.add(key); store(op, p); reply(1, "检验结果上传成功") }
            }
        }
        "reqEndDetectingOutNew" -> {
            val i = info(p, "info")
            val key = "${i.s("jylsh")}|${i.s("jyxm")}"
            when {
                find(i.s("jylsh"), i.s("jyxm")) == null -> reply(-1, "流水号[${i.s("jylsh")}]不存在")
                key !in started -> reply(0, "该车检验项目尚未开始")
                i.s("jyxm") in setOf("C1", "DC") && key !in results -> reply(0, "检验结果尚未上传")
                else -> { started.remove(key); snaps.remove(key); store(op, p); reply(1, "结束检测成功") }
            }
        }
        else -> null
    }
}
