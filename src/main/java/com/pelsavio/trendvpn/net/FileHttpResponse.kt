/*
 * Builds a complete raw HTTP/1.1 200 response from the file a block record points to. readBody
 * loads that file as UTF-8 text and applies the record's string replacements, buildHeader sets
 * Content-Length from the encoded body, and buildResponse joins header and body into one byte
 * array.
 */
package com.pelsavio.trendvpn.net

import android.content.Context
import com.pelsavio.trendvpn.IBlockRecord
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object FileHttpResponse {
  private const val TAG = "TrendVpn.Http"

  @Throws(IOException::class)
  fun buildResponse(context: Context, record: IBlockRecord): ByteArray {
    // The body is read first because Content-Length must equal its exact UTF-8 byte count, which
    // can differ from the character count.
    val body = readBody(context, record)
    val header = buildHeader(body.size)
    val response = ByteArray(header.size + body.size)
    System.arraycopy(header, 0, response, 0, header.size)
    System.arraycopy(body, 0, response, header.size, body.size)
    return response
  }

  private fun readBody(context: Context, rec: IBlockRecord): ByteArray {
    var fileContent = ""
    var stream: InputStream? = null
    try {
      // assetFile chooses between the app's bundled assets and an ordinary filesystem path.
      stream = if (rec.assetFile)
        context.assets.open(rec.filePath)
      else
        FileInputStream(rec.filePath)
      if (stream != null) {
        // The whole stream is read in one call sized by available(), and the text is kept only
        // when read returns exactly that count. Otherwise the body stays empty.
        val size = stream.available()
        if (size > 0) {
          val buffer = ByteArray(size)
          val length = stream.read(buffer)
          if (length == size) {
            fileContent = String(buffer, charset("UTF-8"))

            if (rec.replaceMap != null && rec.replaceMap!!.isNotEmpty()) {
              for (key in rec.replaceMap!!.keys) {
                if (rec.replaceMap!![key] != null)
                  // Keys are replaced everywhere they occur, in map iteration order, so text
                  // produced by one replacement can be matched by a later key.
                  fileContent = fileContent.replace(key, rec.replaceMap!![key]!!)
              }
            }
          }
        }
      }
    } catch (e: IOException) {
    } finally {
      stream?.close()
    }

    // A missing file, an empty file or any IOException gives an empty body, so the caller still
    // receives a 200 with Content-Length: 0.
    return fileContent.toByteArray(Charsets.UTF_8)
  }

  private fun buildHeader(size: Int): ByteArray {
    val contentLen = "Content-Length: $size\r\n"
    // The blank line after Connection: close ends the header block, and the body bytes follow
    // directly.
    val response =
        "HTTP/1.1 200 OK\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Content-type: text/html\r\n" +
            contentLen +
            "Connection: close\r\n\r\n"
    return response.toByteArray(Charsets.UTF_8)
  }
}
