/*
 * Runs an embedded NanoHTTPD server that lets a browser view capture statistics, change capture
 * settings kept in shared preferences, and browse, download or delete JPEG and PNG photos in two
 * folders: the app's own timelapse folder and the public DCIM Camera folder. Every request enters
 * serve, which picks a handler by path and method; each handler either builds an HTML page from
 * string templates or streams a file. Handlers share the lazily created folder and preference
 * properties, the getPhotos listing (newest first) and a per-folder thumbnail cache that the
 * delete handlers clear along with the originals. Saving settings raises a flag on
 * TimeLapseService so the capture side can reload them.
 */
package com.telvarix.timelapse

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/**
 * The port defaults to the TimeLapseService constant and is bound when NanoHTTPD's start is
 * called. serve then runs on NanoHTTPD's request threads, so two handlers can touch the same
 * folder at once.
 */
class WebServer(
    private val context: Context,
    private val port: Int = TimeLapseService.WEB_SERVER_PORT
) : NanoHTTPD(port) {

    companion object {
        const val TAG = "WebServer"
        /**
         * Target length in pixels for a thumbnail's longer edge. It is only used to pick a decode
         * sample size, so real thumbnails are usually somewhat larger than this.
         */
        const val THUMB_SIZE = 200
    }

    /**
     * Holds the same file and keys that the dashboard, the settings form and handleSettings read
     * and write. Being lazy, the Context is first used on the first request that needs
     * preferences.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)
    }

    /**
     * mkdirs runs on first access, so later listings and file lookups in this folder find an
     * existing directory.
     */
    private val timelapseDir: File by lazy {
        val dir = File(context.getExternalFilesDir(null), "timelapse")
        dir.mkdirs()
        dir
    }

    /**
     * Unlike the timelapse folder, this one is never created here; getPhotos returns an empty list
     * while it is missing.
     */
    private val dcimDir: File by lazy {
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
    }

    /**
     * Every value other than "dcim" maps to the timelapse folder, so a folder name from a request
     * only ever selects one of these two directories.
     */
    private fun getFolderDir(folder: String): File {
        return if (folder == "dcim") dcimDir else timelapseDir
    }

    /**
     * Each folder has its own thumbs_<folder> cache, keyed by photo file name. Two photos with the
     * same name in different folders therefore keep separate thumbnails.
     */
    private fun getThumbCacheDir(folder: String): File {
        val dir = File(context.getExternalFilesDir(null), "thumbs_$folder")
        dir.mkdirs()
        return dir
    }

    /**
     * Narrows the folder parameter to exactly "dcim" or "timelapse"; a missing or unknown value
     * becomes "timelapse". For POST requests the form fields appear in parms only after parseBody
     * has run, which is why the POST handlers call it first.
     */
    private fun folderFromParams(session: IHTTPSession): String {
        return if (session.parms["folder"] == "dcim") "dcim" else "timelapse"
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        // The first matching branch wins. Exact paths are tested before the prefix routes, and
        // routes with no method test answer any method. A GET to /delete, /deleteAll or the
        // POST-only settings path falls through to notFound, or to serveSettings for /settings.
        return try {
            when {
                uri == "/" || uri == "/index" -> serveStats()
                uri == "/settings" && method == Method.GET -> serveSettings()
                uri == "/settings" && method == Method.POST -> handleSettings(session)
                uri == "/manage" -> serveManage(session)
                uri == "/delete" && method == Method.POST -> handleDelete(session)
                uri == "/deleteAll" && method == Method.POST -> handleDeleteAll(session)
                uri == "/downloadAll" -> serveDownloadAllZip(session)
                uri == "/downloadBat" -> serveDownloadBat(session)
                uri.startsWith("/thumb/") -> serveThumb(session)
                uri.startsWith("/photo/") -> servePhoto(session)
                uri.startsWith("/download/") -> serveDownloadFile(session)
                uri == "/latest" -> serveLatestImage()
                uri == "/style.css" -> serveCss()
                else -> notFound()
            }
        } catch (e: Exception) {
            // Any handler exception, including a failed parseBody or an unreadable file, becomes a
            // 500 plain-text reply that carries the exception message.
            Log.e(TAG, "Error serving $uri", e)
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: ${e.message}")
        }
    }

    private fun notFound(): Response {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
    }

    // ─── Stats ───────────────────────────────────────────────────────────────

    private fun serveStats(): Response {
        // Each getPhotos call lists and sorts the directory again, so the dashboard shows what is
        // on disk at request time.
        val timelapsePhotos = getPhotos(timelapseDir)
        val timelapseTotal = timelapsePhotos.sumOf { it.length() }
        val dcimPhotos = getPhotos(dcimDir)
        val dcimTotal = dcimPhotos.sumOf { it.length() }
        // getPhotos sorts by last-modified time, newest first, so the first element is the latest
        // capture. /latest uses the same rule, so the name shown here matches the image the page
        // loads unless a new capture lands between the two requests.
        val latestPhoto = timelapsePhotos.firstOrNull()

        val captureMode = prefs.getString("capture_mode", "interval") ?: "interval"
        // The preference is stored in milliseconds and shown in whole seconds by integer division:
        // 5000 gives 5, and 90500 gives 90.
        val intervalSec = prefs.getLong("interval_ms", 5000L) / 1000
        val scheduledTime = prefs.getString("scheduled_time", "06:00") ?: "06:00"
        // Any stored mode other than "scheduled" is shown as interval mode. The scheduled time
        // came from a form field and was stored verbatim, so it is HTML-encoded before going into
        // the page.
        val captureInfo = if (captureMode == "scheduled") "Once daily at ${TextUtils.htmlEncode(scheduledTime)}" else "Every ${intervalSec}s"

        val html = """
        ${pageHeader("Dashboard")}
        <div class="container">
            <h1>TimeLapse Dashboard</h1>
            ${navBar("dashboard")}
            <div class="stats-grid">
                <div class="stat-card">
                    <div class="stat-value">${timelapsePhotos.size}</div>
                    <div class="stat-label">TimeLapse Photos</div>
                </div>
                <div class="stat-card">
                    <div class="stat-value">${formatSize(timelapseTotal)}</div>
                    <div class="stat-label">TimeLapse Storage</div>
                </div>
                <div class="stat-card">
                    <div class="stat-value">${dcimPhotos.size}</div>
                    <div class="stat-label">Camera Photos</div>
                </div>
                <div class="stat-card">
                    <div class="stat-value">${formatSize(dcimTotal)}</div>
                    <div class="stat-label">Camera Storage</div>
                </div>
                <div class="stat-card">
                    <div class="stat-value">$captureInfo</div>
                    <div class="stat-label">Capture Mode</div>
                </div>
                <div class="stat-card">
                    <div class="stat-value">${if (TimeLapseService.isRunning) "● Running" else "○ Stopped"}</div>
                    <div class="stat-label">Status</div>
                </div>
            </div>
            <h2>Latest TimeLapse Capture</h2>
            ${if (latestPhoto != null) """
                <p class="latest-name">${latestPhoto.name}</p>
                <img src="/latest" class="latest-img" alt="Latest capture">
            """ else "<p>No photos yet</p>"}
        </div>
        ${pageFooter()}
        """.trimIndent()

        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }

    // ─── Settings ────────────────────────────────────────────────────────────

    private fun serveSettings(): Response {
        // Reads the same keys and defaults as the dashboard, so both pages describe an unset
        // preference the same way.
        val captureMode = prefs.getString("capture_mode", "interval") ?: "interval"
        val intervalSec = prefs.getLong("interval_ms", 5000L) / 1000
        val scheduledTime = prefs.getString("scheduled_time", "06:00") ?: "06:00"

        // Interval choices in seconds. Labels use the largest unit that fits, by integer division:
        // 5 gives "5s", 120 gives "2m", 1800 gives "30m" and 3600 gives "1h". A stored interval
        // that matches none of these leaves every option unselected, so the browser shows the
        // first one.
        val intervalOptions = listOf(5L, 10L, 30L, 60L, 120L, 300L, 600L, 1800L, 3600L)

        // The embedded script calls toggleMode once on load, so only the input group for the
        // current mode shows. Changing the select then switches groups on the client without any
        // request.
        val html = """
        ${pageHeader("Settings")}
        <div class="container">
            <h1>Settings</h1>
            ${navBar("settings")}
            <form method="POST" action="/settings">
                <div class="form-group">
                    <label>Capture Mode</label>
                    <select name="capture_mode" id="captureMode" onchange="toggleMode()">
                        <option value="interval" ${if (captureMode == "interval") "selected" else ""}>Interval</option>
                        <option value="scheduled" ${if (captureMode == "scheduled") "selected" else ""}>Once Per Day</option>
                    </select>
                </div>
                <div class="form-group" id="intervalGroup">
                    <label>Capture Interval</label>
                    <select name="interval_sec">
                        ${intervalOptions.joinToString("\n") { sec ->
                            val label = when {
                                sec < 60 -> "${sec}s"
                                sec < 3600 -> "${sec / 60}m"
                                else -> "${sec / 3600}h"
                            }
                            "<option value=\"$sec\" ${if (sec == intervalSec) "selected" else ""}>$label</option>"
                        }}
                    </select>
                </div>
                <div class="form-group" id="scheduleGroup">
                    <label>Daily Capture Time</label>
                    <input type="time" name="scheduled_time" value="${TextUtils.htmlEncode(scheduledTime)}">
                </div>
                <button type="submit" class="btn">Save Settings</button>
            </form>
            <script>
            function toggleMode() {
                var mode = document.getElementById('captureMode').value;
                document.getElementById('intervalGroup').style.display = mode === 'interval' ? 'block' : 'none';
                document.getElementById('scheduleGroup').style.display = mode === 'scheduled' ? 'block' : 'none';
            }
            toggleMode();
            </script>
        </div>
        ${pageFooter()}
        """.trimIndent()

        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }

    private fun handleSettings(session: IHTTPSession): Response {
        // Must run before parms is read so that the POST form fields are merged in. The map
        // receives any file parts of the body and is then thrown away.
        session.parseBody(HashMap())
        val parms = session.parms

        // Values are stored without range checks. A missing or non-numeric interval_sec falls back
        // to 5, stored as 5000 ms, and "120" is stored as 120000. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        prefs.edit()
            .putString("capture_mode", parms["capture_mode"] ?: "interval")
            .putLong("interval_ms", (parms["interval_sec"]?.toLongOrNull() ?: 5) * 1000)
            .putString("scheduled_time", parms["scheduled_time"] ?: "06:00")
            .apply()

        // The service is expected to read this flag; the page text says changes take effect on the
        // next capture cycle.
        TimeLapseService.settingsChanged = true

        val html = """
        ${pageHeader("Settings Saved")}
        <div class="container">
            <h1>Settings Saved</h1>
            <p class="success-msg">Settings updated. Changes take effect on the next capture cycle.</p>
            <a href="/settings" class="btn">Back to Settings</a>
        </div>
        ${pageFooter()}
        """.trimIndent()

        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }

    // ─── Photo Management + Download ─────────────────────────────────────────

    private fun serveManage(session: IHTTPSession): Response {
        val folder = folderFromParams(session)
        val dir = getFolderDir(folder)
        val photos = getPhotos(dir)
        // A missing or non-numeric page parameter means page 1. Out-of-range values are clamped
        // below.
        val page = session.parms["page"]?.toIntOrNull() ?: 1
        val perPage = 50
        // Page count by ceiling division, with at least one page: 0 photos gives 1, 50 gives 1, 51
        // gives 2 and 120 gives 3.
        val totalPages = maxOf(1, (photos.size + perPage - 1) / perPage)
        // With 3 pages, page=9 becomes 3, and page=0 or a negative page becomes 1.
        val currentPage = page.coerceIn(1, totalPages)
        // Zero-based offset into the newest-first list. For page 3 of 120 photos, start is 100,
        // and drop plus take yields photos 101 to 120.
        val start = (currentPage - 1) * perPage
        val pagePhotos = photos.drop(start).take(perPage)
        val label = if (folder == "dcim") "Camera Photos" else "TimeLapse Photos"
        // The size in the heading covers every photo in the folder, not just the current page.
        val totalSize = photos.sumOf { it.length() }

        // Every thumbnail, full-size, download and delete link carries the same folder value. The
        // server therefore looks up the file name in the directory the card was listed from.
        val photoHtml = pagePhotos.joinToString("\n") { photo ->
            val name = photo.name
            val size = formatSize(photo.length())
            // Only the text after the last dot is removed, so "img_001.jpg" shows as "img_001" and
            // a name without a dot shows unchanged.
            val shortName = name.substringBeforeLast(".")
            """
            <div class="photo-card">
                <img src="/thumb/$name?folder=$folder" alt="$name" loading="lazy"
                     onclick="window.open('/photo/$name?folder=$folder')">
                <div class="photo-info">
                    <span class="photo-name">$shortName</span>
                    <span class="photo-size">$size</span>
                </div>
                <div class="photo-actions">
                    <a href="/download/$name?folder=$folder" class="btn-sm">Download</a>
                    <form method="POST" action="/delete" style="display:inline"
                          onsubmit="return confirm('Delete this photo?')">
                        <input type="hidden" name="filename" value="$name">
                        <input type="hidden" name="folder" value="$folder">
                        <button type="submit" class="btn-sm btn-danger">Delete</button>
                    </form>
                </div>
            </div>
            """
        }

        // Page links appear only when there is more than one page, and the same block is placed
        // both above and below the grid.
        val pagination = if (totalPages > 1) {
            "<div class=\"pagination\">" + (1..totalPages).joinToString(" ") { p ->
                if (p == currentPage) "<span class=\"page-current\">$p</span>"
                else "<a href=\"/manage?folder=$folder&page=$p\" class=\"page-link\">$p</a>"
            } + "</div>"
        } else ""

        // The bulk download and delete block is left out for an empty folder, so its links never
        // lead to the 404 that serveDownloadAllZip returns for no photos.
        val downloadSection = if (photos.isNotEmpty()) """
            <div class="bulk-actions">
                <h2>Download All</h2>
                <div class="action-row">
                    <a href="/downloadAll?folder=$folder" class="btn">Download as ZIP</a>
                    <a href="/downloadBat?folder=$folder" class="btn">Download .bat script</a>
                    <button onclick="startBrowserDownload('$folder')" class="btn">Download in browser</button>
                </div>
                <div id="downloadProgress" style="display:none">
                    <div class="progress-bar"><div class="progress-fill" id="progressFill"></div></div>
                    <p id="progressText" class="progress-text"></p>
                    <button onclick="cancelDownload()" class="btn btn-danger btn-small">Cancel</button>
                </div>
                <h2>Delete</h2>
                <form method="POST" action="/deleteAll"
                      onsubmit="return confirm('Delete ALL ${photos.size} photos? This cannot be undone!')">
                    <input type="hidden" name="folder" value="$folder">
                    <button type="submit" class="btn btn-danger">Delete All Photos</button>
                </form>
            </div>
            """ else ""

        // The script's fileList holds every photo in the folder, not just the current page.
        // Browser download clicks one generated /download link per file, 300 ms apart. Cancel is
        // checked only before the next file, so a download already started still completes.
        val html = """
        ${pageHeader(label)}
        <div class="container">
            <h1>$label (${photos.size} — ${formatSize(totalSize)})</h1>
            ${navBar(if (folder == "dcim") "dcim" else "timelapse")}
            $downloadSection
            $pagination
            <div class="photo-grid">$photoHtml</div>
            $pagination
        </div>
        <script>
        var downloadCancelled = false;
        var fileList = [${photos.joinToString(",") { "\"${it.name}\"" }}];
        function startBrowserDownload(folder) {
            downloadCancelled = false;
            document.getElementById('downloadProgress').style.display = 'block';
            downloadNext(folder, 0);
        }
        function downloadNext(folder, index) {
            if (downloadCancelled || index >= fileList.length) {
                document.getElementById('progressText').textContent =
                    downloadCancelled ? 'Cancelled' : 'Done! Downloaded ' + fileList.length + ' files';
                document.getElementById('progressFill').style.width = '100%';
                return;
            }
            var pct = Math.round((index / fileList.length) * 100);
            document.getElementById('progressFill').style.width = pct + '%';
            document.getElementById('progressText').textContent =
                'Downloading ' + (index + 1) + ' of ' + fileList.length + ' (' + pct + '%)';
            var a = document.createElement('a');
            a.href = '/download/' + fileList[index] + '?folder=' + folder;
            a.download = fileList[index];
            document.body.appendChild(a);
            a.click();
            document.body.removeChild(a);
            setTimeout(function() { downloadNext(folder, index + 1); }, 300);
        }
        function cancelDownload() { downloadCancelled = true; }
        </script>
        ${pageFooter()}
        """.trimIndent()

        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }

    private fun handleDelete(session: IHTTPSession): Response {
        // Form fields, including filename and folder, are only available after the body is parsed.
        session.parseBody(HashMap())
        // Only the last path segment is used so the request stays inside the folder
        val filename = File(session.parms["filename"] ?: "").name
        val folder = folderFromParams(session)
        // When no filename field is sent, nothing is deleted but the redirect still happens.
        if (filename.isNotEmpty()) {
            // Delete results are ignored, so a name that does not exist just falls through. The
            // cached thumbnail is removed too, so a later file with the same name does not show
            // the old picture.
            File(getFolderDir(folder), filename).delete()
            File(getThumbCacheDir(folder), filename).delete()
        }
        // Sends the browser back to the first page of the same folder's listing.
        return redirect("/manage?folder=$folder")
    }

    private fun handleDeleteAll(session: IHTTPSession): Response {
        session.parseBody(HashMap())
        val folder = folderFromParams(session)
        // Only jpg, jpeg and png files, as matched by getPhotos, are deleted; other files in the
        // folder stay. The folder's whole thumbnail cache is cleared.
        getPhotos(getFolderDir(folder)).forEach { it.delete() }
        getThumbCacheDir(folder).listFiles()?.forEach { it.delete() }
        return redirect("/manage?folder=$folder")
    }

    /**
     * Builds the archive while it is being sent, through a pipe, rather than in memory or in a
     * temporary file.
     */
    private fun serveDownloadAllZip(session: IHTTPSession): Response {
        val folder = folderFromParams(session)
        val photos = getPhotos(getFolderDir(folder))
        if (photos.isEmpty()) return notFound()

        val zipName = if (folder == "dcim") "camera_photos.zip" else "timelapse_photos.zip"
        // The pipe buffers 64 KiB. When it is full, the writer thread blocks until NanoHTTPD reads
        // from pipedIn to send to the client.
        val pipedIn = PipedInputStream(65536)
        val pipedOut = PipedOutputStream(pipedIn)

        // The zip is written on a separate thread because a piped stream pair used from a single
        // thread blocks once the buffer fills. Marking the thread as a daemon keeps it from
        // holding the process open.
        thread(isDaemon = true) {
            try {
                // use closes the ZipOutputStream, which writes the archive's central directory and
                // closes pipedOut. The reading side then sees end of stream and the response ends.
                ZipOutputStream(pipedOut).use { zos ->
                    for (photo in photos) {
                        // The try covers each photo separately, so an unreadable photo is logged
                        // and the loop goes on to the next one.
                        try {
                            zos.putNextEntry(ZipEntry(photo.name))
                            FileInputStream(photo).use { it.copyTo(zos) }
                            zos.closeEntry()
                        } catch (e: Exception) {
                            Log.w(TAG, "Zip error: ${photo.name}", e)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures outside the per-file step, such as a failed write to the pipe
                // or closing the archive; the client then gets a cut-off body.
                Log.e(TAG, "Zip stream error", e)
            }
        }

        // Passing -1 marks the length as unknown, so the body is read from the pipe until the
        // writer closes it.
        val response = newFixedLengthResponse(Response.Status.OK, "application/zip", pipedIn, -1L)
        // The attachment disposition makes the browser save the stream under the zip name instead
        // of displaying it.
        response.addHeader("Content-Disposition", "attachment; filename=\"$zipName\"")
        return response
    }

    /**
     * Produces a Windows batch script that makes a subfolder and fetches each photo from this
     * server with curl. The file list is fixed when the script is generated.
     */
    private fun serveDownloadBat(session: IHTTPSession): Response {
        val folder = folderFromParams(session)
        val photos = getPhotos(getFolderDir(folder))
        val folderName = if (folder == "dcim") "camera_photos" else "timelapse_photos"
        // NanoHTTPD stores header names in lower case, hence "host". Using the request's Host
        // header makes the script call the same address the browser used; without that header it
        // falls back to localhost and the server port.
        val host = session.headers["host"] ?: "localhost:$port"

        val bat = buildString {
            appendLine("@echo off")
            appendLine("echo ============================================")
            appendLine("echo   TimeLapse Camera - Photo Downloader")
            appendLine("echo   Downloading ${photos.size} photos")
            appendLine("echo ============================================")
            appendLine("echo.")
            // Redirecting errors to nul hides the message when the folder already exists.
            appendLine("mkdir \"$folderName\" 2>nul")
            appendLine("cd \"$folderName\"")
            appendLine()
            photos.forEachIndexed { i, photo ->
                appendLine("echo [${i + 1}/${photos.size}] ${photo.name}")
                // -s turns off curl's progress output. Each file goes through the /download route
                // with the same folder value, so the script needs this server running while it
                // runs.
                appendLine("curl -s -o \"${photo.name}\" \"http://$host/download/${photo.name}?folder=$folder\"")
            }
            appendLine()
            appendLine("echo.")
            appendLine("echo Done! ${photos.size} photos saved to %CD%")
            appendLine("pause")
        }

        // The length handed to NanoHTTPD is the UTF-8 byte count rather than the character count,
        // so non-ASCII file names still match the declared length.
        val bytes = bat.toByteArray(Charsets.UTF_8)
        val response = newFixedLengthResponse(
            Response.Status.OK, "application/octet-stream",
            java.io.ByteArrayInputStream(bytes), bytes.size.toLong()
        )
        response.addHeader("Content-Disposition", "attachment; filename=\"download_$folderName.bat\"")
        return response
    }

    // ─── Image Serving ───────────────────────────────────────────────────────

    private fun serveThumb(session: IHTTPSession): Response {
        // Only the last path segment of the URI is kept, so a name like "a/../b.jpg" becomes
        // "b.jpg". The query string is not part of session.uri; the folder comes from parms.
        val filename = File(session.uri.removePrefix("/thumb/")).name
        val folder = folderFromParams(session)

        val thumbFile = File(getThumbCacheDir(folder), filename)
        // A cached thumbnail is returned without any decoding. Cache entries are only removed by
        // the delete handlers.
        if (thumbFile.exists()) {
            val bytes = thumbFile.readBytes()
            return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
                java.io.ByteArrayInputStream(bytes), bytes.size.toLong())
        }

        val photoFile = File(getFolderDir(folder), filename)
        if (!photoFile.exists()) return notFound()

        // This first decode with inJustDecodeBounds only fills in the dimensions; it allocates no
        // pixel memory.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photoFile.absolutePath, opts)
        // For a 4000x3000 photo this gives 4000/200 = 20. Android's decoder rounds inSampleSize
        // down to a power of two, so 16 is used, giving about 250x188. A photo under 400 px on its
        // longer side gets 1. If the bounds decode fails, the outputs are -1 and maxOf keeps the
        // value at 1.
        val sampleSize = maxOf(1, maxOf(opts.outWidth, opts.outHeight) / THUMB_SIZE)

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A file that cannot be decoded as an image yields null and becomes a 404.
        val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath, decodeOpts)
            ?: return notFound()

        val baos = ByteArrayOutputStream()
        // Every thumbnail is encoded as JPEG at quality 70, matching the image/jpeg type it is
        // served with. recycle frees the pixel memory as soon as the bytes have been produced.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
        bitmap.recycle()
        val bytes = baos.toByteArray()

        // A failed cache write is ignored. The thumbnail is still served and will simply be
        // rebuilt on the next request.
        try { thumbFile.writeBytes(bytes) } catch (_: Exception) {}

        return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
            java.io.ByteArrayInputStream(bytes), bytes.size.toLong())
    }

    /**
     * Streams the full-size file with its real length. NanoHTTPD reads the FileInputStream while
     * sending the response.
     */
    private fun servePhoto(session: IHTTPSession): Response {
        val filename = File(session.uri.removePrefix("/photo/")).name
        val file = File(getFolderDir(folderFromParams(session)), filename)
        if (!file.exists()) return notFound()
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
            FileInputStream(file), file.length())
    }

    private fun serveDownloadFile(session: IHTTPSession): Response {
        // Uses the same last-segment rule as the other image routes. The attachment header makes
        // the browser save the file under its own name, which the per-file links, the batch script
        // and in-browser download all rely on.
        val filename = File(session.uri.removePrefix("/download/")).name
        val file = File(getFolderDir(folderFromParams(session)), filename)
        if (!file.exists()) return notFound()
        val response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
            FileInputStream(file), file.length())
        response.addHeader("Content-Disposition", "attachment; filename=\"$filename\"")
        return response
    }

    private fun serveLatestImage(): Response {
        // Only the timelapse folder is considered. The newest file by modification time is served,
        // and an empty folder gives 404.
        val latest = getPhotos(timelapseDir).firstOrNull() ?: return notFound()
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
            FileInputStream(latest), latest.length())
    }

    /**
     * The stylesheet is built on each request and is the one every page's header links to as
     * /style.css.
     */
    private fun serveCss(): Response {
        val css = """
* { margin: 0; padding: 0; box-sizing: border-box; }
body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif; background: #111; color: #eee; }
.container { max-width: 960px; margin: 0 auto; padding: 20px; }
h1 { margin-bottom: 10px; color: #4CAF50; }
h2 { margin: 20px 0 10px; color: #aaa; font-size: 18px; }
nav { display: flex; gap: 8px; margin-bottom: 24px; padding-bottom: 16px; border-bottom: 1px solid #333; flex-wrap: wrap; }
nav a { color: #888; text-decoration: none; padding: 8px 14px; border-radius: 6px; transition: all 0.2s; font-size: 14px; }
nav a:hover { color: #fff; background: #222; }
nav a.active { color: #4CAF50; background: #1a2e1a; }
.stats-grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(160px, 1fr)); gap: 12px; margin: 20px 0; }
.stat-card { background: #1a1a1a; border: 1px solid #333; border-radius: 10px; padding: 16px; text-align: center; }
.stat-value { font-size: 22px; font-weight: bold; color: #4CAF50; margin-bottom: 4px; }
.stat-label { font-size: 12px; color: #888; }
.latest-img { max-width: 100%; border-radius: 10px; margin-top: 10px; border: 1px solid #333; }
.latest-name { color: #888; font-size: 14px; }
.form-group { margin-bottom: 20px; }
.form-group label { display: block; color: #aaa; margin-bottom: 6px; font-size: 14px; }
.form-group select, .form-group input { width: 100%; padding: 10px; background: #1a1a1a; color: #eee; border: 1px solid #333; border-radius: 6px; font-size: 16px; }
.btn { display: inline-block; padding: 10px 20px; background: #4CAF50; color: #fff; border: none; border-radius: 6px; font-size: 14px; cursor: pointer; text-decoration: none; margin: 4px 0; }
.btn:hover { background: #45a049; }
.btn-danger { background: #c0392b; }
.btn-danger:hover { background: #a93226; }
.btn-small { padding: 6px 14px; font-size: 13px; }
.btn-sm { display: inline-block; padding: 4px 10px; font-size: 12px; border-radius: 4px; text-decoration: none; cursor: pointer; border: none; color: #fff; background: #555; }
.btn-sm:hover { background: #666; }
.btn-sm.btn-danger { background: #c0392b; }
.success-msg { color: #4CAF50; margin: 16px 0; padding: 12px; background: #1a2e1a; border-radius: 6px; }
.bulk-actions { margin: 16px 0; padding: 16px; background: #1a1a1a; border: 1px solid #333; border-radius: 10px; }
.bulk-actions h2 { margin-top: 12px; }
.bulk-actions h2:first-child { margin-top: 0; }
.action-row { display: flex; gap: 8px; flex-wrap: wrap; margin: 8px 0; }
.progress-bar { width: 100%; height: 20px; background: #333; border-radius: 10px; margin: 12px 0 8px; overflow: hidden; }
.progress-fill { height: 100%; background: #4CAF50; border-radius: 10px; transition: width 0.3s; width: 0%; }
.progress-text { font-size: 13px; color: #aaa; margin-bottom: 8px; }
.photo-grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(150px, 1fr)); gap: 10px; margin: 16px 0; }
.photo-card { background: #1a1a1a; border: 1px solid #333; border-radius: 8px; overflow: hidden; }
.photo-card img { width: 100%; aspect-ratio: 4/3; object-fit: cover; cursor: pointer; display: block; }
.photo-card img:hover { opacity: 0.8; }
.photo-info { padding: 5px 8px; }
.photo-name { display: block; font-size: 11px; color: #aaa; word-break: break-all; }
.photo-size { display: block; font-size: 11px; color: #666; }
.photo-actions { padding: 5px 8px; display: flex; gap: 6px; }
.pagination { display: flex; gap: 4px; flex-wrap: wrap; margin: 16px 0; }
.page-link { display: inline-block; padding: 6px 12px; background: #222; color: #aaa; text-decoration: none; border-radius: 4px; font-size: 13px; }
.page-link:hover { background: #333; color: #fff; }
.page-current { display: inline-block; padding: 6px 12px; background: #4CAF50; color: #fff; border-radius: 4px; font-size: 13px; }
        """.trimIndent()
        return newFixedLengthResponse(Response.Status.OK, "text/css", css)
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun getPhotos(dir: File): List<File> {
        // A missing directory, or listFiles returning null, gives an empty list. The extension
        // test ignores case, so "IMG.JPG" is included. Newest-first order is what the dashboard,
        // /latest and the manage pages rely on.
        if (!dir.exists()) return emptyList()
        return dir.listFiles()
            ?.filter { it.extension.lowercase() in listOf("jpg", "jpeg", "png") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * Uses binary units. 1536 bytes gives "1 KB" because KB uses integer division; 5242880 gives
     * "5.0 MB" and 3221225472 gives "3.00 GB". String.format uses the default locale, so the
     * decimal mark can be a comma.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        bytes < 1024 * 1024 * 1024 -> "${"%.1f".format(bytes / (1024.0 * 1024))} MB"
        else -> "${"%.2f".format(bytes / (1024.0 * 1024 * 1024))} GB"
    }

    /**
     * Sends an empty body with NanoHTTPD's REDIRECT status (301) and a Location header. Browsers
     * follow it with a GET, so after a form POST they load the manage page.
     */
    private fun redirect(url: String): Response {
        val response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "")
        response.addHeader("Location", url)
        return response
    }

    /**
     * active must be one of "dashboard", "settings", "timelapse" or "dcim" to highlight a link;
     * any other value leaves all four links plain.
     */
    private fun navBar(active: String): String = """
        <nav>
            <a href="/" ${if (active == "dashboard") "class=\"active\"" else ""}>Dashboard</a>
            <a href="/settings" ${if (active == "settings") "class=\"active\"" else ""}>Settings</a>
            <a href="/manage?folder=timelapse" ${if (active == "timelapse") "class=\"active\"" else ""}>TimeLapse Photos</a>
            <a href="/manage?folder=dcim" ${if (active == "dcim") "class=\"active\"" else ""}>Camera Photos</a>
        </nav>
    """.trimIndent()

    /**
     * Opens the html and body elements. Each page ends with pageFooter, which closes them, and the
     * header links /style.css so every page gets the same styling.
     */
    private fun pageHeader(title: String): String = """
        <!DOCTYPE html>
        <html lang="en">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>TimeLapse - $title</title>
            <link rel="stylesheet" href="/style.css">
        </head>
        <body>
    """.trimIndent()

    private fun pageFooter(): String = "</body></html>"
}
