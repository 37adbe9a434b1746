// Local stand-in for the app's backend servers: dashboard cards, help content, and the web pages
// and images their URLs point at.
package standin.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ContentApi(private val state: StandInState) {
    val routes = listOf(
        Route("GET", "/card-content/v1/card-contents.json") { call -> jsonReply(200, Json.withBase(state.cardContents, call.base)) },
        Route("GET", "/help-content/v1/help-contents.json") { call -> jsonReply(200, Json.withBase(state.helpContents, call.base)) },
        Route("GET", "/pages/{page}", ::page),
        Route("GET", "/images/{image}", ::image),
        Route("GET", "/refer-a-friend/v1/images/{image}", ::image)
    )

    private fun page(call: Call): Reply {
        val page = state.pages[call.param("page").removeSuffix(".html")] ?: fail(404, "not_found", "No such page")
        val title = html(page.str("title").orEmpty())
        val paragraphs = page.str("body").orEmpty().split("\n\n").joinToString("") { "<p>${html(it)}</p>" }
        val text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1>$paragraphs</body></html>"
        return Reply(200, text.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }

    /** A small solid-colour PNG, its colour taken from the name. */
    private fun image(call: Call): Reply {
        val name = call.param("image")
        if (!name.endsWith(".png")) fail(404, "not_found", "No such image")
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val colour = name.hashCode() and 0xffffff
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, colour)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }

    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
