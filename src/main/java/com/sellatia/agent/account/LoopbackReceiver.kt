package com.sellatia.agent.account

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * Receives one browser sign-in over a loopback socket.
 *
 * It serves a page whose script relays the URL fragment back with
 * `POST /deliver`, and [stateOf] checks the relayed body's `state` against the
 * sign-in that opened the socket before the fragment is handed to the app.
 */
internal class LoopbackReceiver(
  private val state: String,
  relayTextJson: String,
) {
  private val server = ServerSocket(0, 8, InetAddress.getByName(""))
  val port: Int = server.localPort

  /** [relayTextJson] is embedded into the page, escaped for a script context. */
  private val page: String = RELAY_PAGE.replace("__TEXT__", relayTextJson.replace("</", "<\\/"))

  @Volatile
  private var cancelled = false

  /** Blocks until the browser delivers its fragment, [deadlineMs] passes, or cancellation. */
  fun await(deadlineMs: Long): String? {
    try {
      while (!cancelled) {
        val remaining = deadlineMs - System.currentTimeMillis()
        if (remaining <= 0) return null
        val accepted = try {
          server.soTimeout = remaining.coerceAtMost(500).toInt()
          server.accept()
        } catch (e: SocketTimeoutException) {
          continue
        } catch (e: Exception) {
          return null
        }
        // A failed connection is not a cancellation; keep waiting until the deadline.
        val fragment = try {
          accepted.use { serve(it) }
        } catch (e: Exception) {
          null
        }
        if (fragment != null) return fragment
      }
      return null
    } finally {
      server.close()
    }
  }

  fun cancel() {
    cancelled = true
    runCatching { server.close() }
  }

  /** Serves one connection; returns the verified fragment from a `POST /deliver`, if this was one. */
  private fun serve(socket: Socket): String? {
    socket.soTimeout = 10_000
    val input = socket.getInputStream()
    val requestLine = readLine(input) ?: return null
    val parts = requestLine.split(' ')
    if (parts.size < 2) return null

    var contentLength = 0
    var origin: String? = null
    while (true) {
      val line = readLine(input) ?: break
      if (line.isEmpty()) break
      val colon = line.indexOf(':')
      if (colon > 0) {
        val name = line.substring(0, colon).trim()
        val value = line.substring(colon + 1).trim()
        if (name.equals("content-length", ignoreCase = true)) {
          contentLength = value.toIntOrNull() ?: 0
        } else if (name.equals("origin", ignoreCase = true)) {
          origin = value
        }
      }
    }

    if (parts[0] == "POST" && parts[1].startsWith("/deliver")) {
      if (origin != null && origin.trimEnd('/') != "http://127.0.0.1:$port" &&
        origin.trimEnd('/') != "http://localhost:$port"
      ) {
        respond(socket, "403 Forbidden", "text/plain; charset=utf-8", "forbidden")
        return null
      }
      val body = String(readBody(input, contentLength.coerceIn(0, 65_536)), Charsets.UTF_8)
      if (stateOf(body) != state) {
        respond(socket, "400 Bad Request", "text/plain; charset=utf-8", "state mismatch")
        return null
      }
      respond(socket, "200 OK", "text/plain; charset=utf-8", "")
      return body
    }

    // Anything else — including CORS preflights on /deliver — gets the relay page.
    respond(socket, "200 OK", "text/html; charset=utf-8", page)
    return null
  }

  companion object {
    /**
     * Relay page: every rendered string comes from the T object, and the
     * script relays the fragment and prints the reply as text, never HTML.
     */
    private const val RELAY_PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<style>
body{font:15px/1.6 system-ui,-apple-system,"Segoe UI",sans-serif;margin:0;display:flex;align-items:center;
justify-content:center;min-height:100vh;background:#0f1115;color:#e6e8eb}
main{text-align:center;max-width:30rem;padding:2rem}h1{font-size:1.1rem;font-weight:600;margin:0 0 .5rem}
p{margin:0;color:#9aa1ab}p+p{margin-top:.75rem;font-size:13px}
</style></head>
<body><main id="status"></main>
<script>
(function () {
  var T = __TEXT__;
  var status = document.getElementById("status");
  function show(title, detail, hint) {
    status.innerHTML = "";
    var h = document.createElement("h1"); h.textContent = title || ""; status.appendChild(h);
    var p = document.createElement("p"); p.textContent = detail || ""; status.appendChild(p);
    if (hint) { var e = document.createElement("p"); e.textContent = hint; status.appendChild(e); }
  }
  var hash = window.location.hash || "";
  if (hash.length < 2) { show(T.missing, T.missing_detail); return; }
  show(T.finishing, T.finishing_detail);
  fetch("/deliver", { method: "POST", body: hash })
    .then(function (r) {
      if (r.ok) show(T.done, T.done_detail);
      else return r.text().then(function (t) { show(T.failed, t, T.failed_hint); });
    })
    .catch(function () { show(T.failed, T.gone_detail, T.failed_hint); });
})();
</script></body></html>"""

    /** Reads a line byte by byte, so no bytes belonging to the body are buffered away. */
    private fun readLine(input: InputStream): String? {
      val out = ByteArrayOutputStream()
      while (true) {
        val byte = input.read()
        if (byte == -1) return if (out.size() == 0) null else out.toString("ISO-8859-1")
        if (byte == '\n'.code) return out.toString("ISO-8859-1").trimEnd('\r')
        if (out.size() > 8192) return null
        out.write(byte)
      }
    }

    private fun readBody(input: InputStream, length: Int): ByteArray {
      val body = ByteArray(length)
      var read = 0
      while (read < length) {
        val n = input.read(body, read, length - read)
        if (n < 0) break
        read += n
      }
      return body.copyOf(read)
    }

    private fun respond(socket: Socket, status: String, type: String, body: String) {
      val bytes = body.toByteArray(Charsets.UTF_8)
      val head =
        "HTTP/1.1 $status\r\n" +
          "Content-Type: $type\r\n" +
          "Content-Length: ${bytes.size}\r\n" +
          "Connection: close\r\n" +
          "Cache-Control: no-store\r\n\r\n"
      val out = socket.getOutputStream()
      out.write(head.toByteArray(Charsets.ISO_8859_1))
      out.write(bytes)
      out.flush()
    }

    /** Extracts and decodes the single `state` parameter from a URL fragment. */
    fun stateOf(fragment: String): String? {
      val values = fragment.trim().trimStart('#')
        .split('&')
        .map { it.split('=', limit = 2) }
        .filter { it[0] == "state" }
      return if (values.size == 1 && values[0].size == 2) {
        URLDecoder.decode(values[0][1], "UTF-8")
      } else null
    }
  }
}
