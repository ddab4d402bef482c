// STAND-IN: a small multipart/form-data reader for the stand-in portal's upload routes.
package sa.braritra.portal.stub

class FormPart(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** The parts of a multipart/form-data request body, in their order. */
fun multipart(req: Request): List<FormPart> {
    val boundary = req.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return emptyList()
    val body = String(req.body, Charsets.ISO_8859_1)
    return body.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { raw ->
        val part = raw.removePrefix("\r\n").removeSuffix("\r\n")
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n", "")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: return@mapNotNull null
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        FormPart(name, fileName, type, content.toByteArray(Charsets.ISO_8859_1))
    }
}

fun List<FormPart>.text(name: String): String? = firstOrNull { it.name == name }?.text
