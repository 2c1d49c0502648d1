// Stand-in for the unserved library RSS-Parser (com.prof.rssparser): only the members this app
// calls. getChannel downloads the feed with HttpURLConnection and reads the RSS 2.0 channel and
// its <item>s with an XmlPullParser.
package com.prof.rssparser

import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

data class Article(
    var title: String? = null,
    var link: String? = null,
    var pubDate: String? = null,
    var description: String? = null,
)

data class Channel(
    val title: String?,
    val link: String?,
    val description: String?,
    val articles: MutableList<Article>,
)

class Parser {

    /** Downloads [url] on Dispatchers.IO and parses it; throws on a network or XML error. */
    suspend fun getChannel(url: String): Channel = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            connection.inputStream.use { parse(it) }
        } finally {
            connection.disconnect()
        }
    }

    internal fun parse(input: InputStream): Channel {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var channelTitle: String? = null
        var channelLink: String? = null
        var channelDescription: String? = null
        val articles = mutableListOf<Article>()
        var article: Article? = null

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
                article?.let { articles.add(it) }
                article = null
                continue
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val current = article
            // Only title, link, description and pubDate are read here, and only from plain RSS
            // item and channel elements. The RSS-Parser library also fills other item data, such
            // as the guid, author, categories and content, which this stub leaves out.
            when (parser.name) {
                "item" -> article = Article()
                "title" -> readText(parser).let { if (current != null) current.title = it else if (channelTitle == null) channelTitle = it }
                "link" -> readText(parser).let { if (current != null) current.link = it else if (channelLink == null) channelLink = it }
                "description" -> readText(parser).let { if (current != null) current.description = it else if (channelDescription == null) channelDescription = it }
                "pubDate" -> readText(parser).let { if (current != null) current.pubDate = it }
            }
        }
        return Channel(channelTitle, channelLink, channelDescription, articles)
    }

    /** The text (and CDATA) of the current element up to its end tag, ignoring nested tags. */
    private fun readText(parser: XmlPullParser): String {
        val text = StringBuilder()
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> throw IOException("Unexpected end of feed")
            }
        }
        return text.toString().trim()
    }
}
