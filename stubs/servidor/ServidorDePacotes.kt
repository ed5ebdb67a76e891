// Stand-in for the sticker server that the app's list addresses name, which can't be had here: a small
// HTTP server on this machine. Each list is built from a folder of pack folders (pacote.properties and
// the images); a pack's zip is made from its folder when asked, and its images are served as they are.
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ServidorDePacotes(private val raiz: File) {
    // The path of each list address, and the folder that holds its packs.
    private val listas = mapOf("/api/" to "stickers", "/pacotes/contents.json" to "memes", "/isticker/api.json" to "memes2")
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val porta: Int get() = http.address.port

    init {
        http.createContext("/") { responder(it) }
        http.start()
    }

    fun parar() = http.stop(0)

    private fun responder(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val lista = listas[caminho]
        val arquivo = File(raiz, caminho.removePrefix("/p/"))
        val corpo = when {
            lista != null -> listar(lista).toByteArray()
            !caminho.startsWith("/p/") -> null
            arquivo.isFile -> arquivo.readBytes()
            arquivo.name == arquivo.parentFile.name + ".zip" && arquivo.parentFile.isDirectory -> zipar(arquivo.parentFile)
            else -> null
        }
        if (corpo == null) {
            troca.sendResponseHeaders(404, -1)
        } else {
            troca.sendResponseHeaders(200, corpo.size.toLong())
            troca.responseBody.write(corpo)
        }
        troca.close()
    }

    private fun imagens(pacote: File) = pacote.listFiles()!!.filter { it.name.endsWith(".png") }.sortedBy { it.name }

    private fun listar(lista: String): String {
        val pacotes = JSONArray()
        for (pacote in File(raiz, lista).listFiles()!!.filter { it.isDirectory }.sortedBy { it.name }) {
            val info = Properties()
            File(pacote, "pacote.properties").reader(Charsets.UTF_8).use { info.load(it) }
            pacotes.put(JSONObject()
                .put("identifier", pacote.name)
                .put("name", info.getProperty("name"))
                .put("publisher", info.getProperty("publisher"))
                .put("converter", info.getProperty("converter"))
                .put("referencia", "http://127.0.0.1:$porta/p/$lista/${pacote.name}/")
                .put("zip", pacote.name + ".zip")
                .put("stickers", JSONArray(imagens(pacote).map { it.name })))
        }
        return pacotes.toString()
    }

    private fun zipar(pacote: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (imagem in imagens(pacote)) {
                zip.putNextEntry(ZipEntry(imagem.name))
                zip.write(imagem.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}
