// Firmware server stand-in: a small HTTP server on 127.0.0.1 serving the firmware links XML and the images of one folder.
package com.obvidor.immerse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random

/**
 * Serves [folder], read anew on every request:
 * - `GET /firmware.xml`: `<data version= firmware= params= persistent= data=/>`, the version taken
 *   from the folder's `version` file and one link per image;
 * - `GET /files/<name>`: the bytes of that image, 404 when the folder lacks it.
 *
 * The images carry the names the app's debug firmware folder uses ([IMAGES]), so one folder can
 * feed both the server and the debug screen's folder source. The port is ephemeral; [baseUrl] is
 * what the app's Koin property `firmware_base_url` is set to.
 */
class FirmwareServer(private val folder: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), 0), 0)

    val baseUrl: String
        get() = "http://$HOST:${server.address.port}/"

    init {
        server.createContext("/firmware.xml") { exchange ->
            answer(exchange) { linksXml() }
        }
        server.createContext("/files/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/files/")
            answer(exchange) { File(folder, name).takeIf { name in IMAGES.values && it.isFile }?.readBytes() }
        }
        server.start()
    }

    /** The bytes served for one image, by its links XML attribute. */
    fun image(attribute: String): ByteArray = File(folder, IMAGES.getValue(attribute)).readBytes()

    private fun linksXml(): ByteArray? {
        val version = File(folder, VERSION_FILE).takeIf { it.isFile }?.readText()?.trim() ?: return null
        val links = IMAGES.entries.joinToString(" ") { (attribute, name) -> "$attribute=\"${baseUrl}files/$name\"" }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data version=\"$version\" $links/>\n".toByteArray()
    }

    /** GET only (else 405); a null body is a 404. */
    private fun answer(exchange: HttpExchange, body: () -> ByteArray?) {
        try {
            val isGet = exchange.requestMethod == "GET"
            val bytes = if (isGet) body() else null
            if (bytes == null) {
                exchange.sendResponseHeaders(if (isGet) 404 else 405, -1)
            } else {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    override fun close() = server.stop(0)

    companion object {
        private const val HOST = "127.0.0.1"
        const val VERSION_FILE = "version"

        /** Links XML attribute to image file name. */
        val IMAGES = linkedMapOf(
            "persistent" to "AmberX.persist.cfs.bin",
            "params" to "AmberX.params.cfs.bin",
            "data" to "AmberX.data.cfs.bin",
            "firmware" to "av3595_baker_app_fwb1.cfs.bin"
        )

        /**
         * Fills [folder] with a firmware [version]: the version file and the four images, each
         * [imageSize] bytes drawn from a generator seeded by the version and the image.
         */
        fun writeFirmware(folder: File, version: String, imageSize: Int = 8192): File {
            folder.mkdirs()
            File(folder, VERSION_FILE).writeText(version)
            IMAGES.values.forEach { name ->
                File(folder, name).writeBytes(Random("$version/$name".hashCode()).nextBytes(imageSize))
            }
            return folder
        }
    }
}
