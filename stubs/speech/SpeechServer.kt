// Stand-in for the downloading speech service (a renderer, not rebuilt here): it answers every
// request with a short valid WAV of silence, 0.1 s for each character of the "text" parameter.
// start() points the app's SERVICE_HOST at it through the system property "ordersboard.serviceHost".
package speech.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpeechServer {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    fun start() = apply {
        server.createContext("/speech") { exchange ->
            val text = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("text=") }?.let { URLDecoder.decode(it.substring(5), "UTF-8") }.orEmpty()
            val wav = wav(text.length * 800)
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        server.start()
        System.setProperty("ordersboard.serviceHost", "http://127.0.0.1:${server.address.port}/speech")
    }

    fun stop() = server.stop(0)

    /** 8 kHz, 8-bit, mono PCM. */
    private fun wav(samples: Int): ByteArray = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples).put(ByteArray(samples) { 128.toByte() })
        .array()
}
