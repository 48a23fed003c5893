package com.telvarix.timelapse

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.util.zip.ZipInputStream

/** The web UI of a running service; the looper stays still, so the service takes no photos. */
class WebServerTest : AppTest() {

    private val dcimDir get() = host.dcimDir

    private fun thumbDir(folder: String) = File(app.getExternalFilesDir(null), "thumbs_$folder")

    /** A 2 KB photo; the higher [order], the newer. */
    private fun photo(dir: File, name: String, order: Int) = File(dir.apply { mkdirs() }, name).apply {
        writeBytes(ByteArray(2048))
        setLastModified(1_700_000_000_000L + order * 1000L)
    }

    private fun names(page: String) =
        Regex("<span class=\"photo-name\">(.*?)</span>").findAll(page).map { it.groupValues[1] }.toList()

    @Before
    fun start() {
        startService()
    }

    @Test
    fun dashboardCountsBothFoldersAndShowsTheLatest() {
        photo(timelapseDir, "IMG_1.jpg", 1)
        photo(timelapseDir, "IMG_2.jpg", 2)
        photo(dcimDir, "PXL_1.jpg", 1)
        val dashboard = page("/")
        val values = Regex("<div class=\"stat-value\">(.*?)</div>").findAll(dashboard).map { it.groupValues[1] }
        assertEquals(listOf("2", "4 KB", "1", "2 KB", "Every 5s", "● Running"), values.toList())
        assertTrue(dashboard.contains("<p class=\"latest-name\">IMG_2.jpg</p>"))
        assertTrue(dashboard.contains("<img src=\"/latest\""))
        assertEquals(dashboard, page("/index"))
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        assertTrue(page("/settings").contains("<option value=\"5\" selected>5s</option>"))
        http("POST", "/settings", "capture_mode=scheduled&interval_sec=30&scheduled_time=07:30")
        assertEquals(30_000L, prefs.getLong("interval_ms", 0))
        assertTrue(TimeLapseService.settingsChanged)
        val form = page("/settings")
        assertTrue(form.contains("<option value=\"scheduled\" selected>"))
        assertTrue(form.contains("<option value=\"30\" selected>30s</option>"))
        assertTrue(form.contains("name=\"scheduled_time\" value=\"07:30\""))
        http("POST", "/settings", "capture_mode=scheduled&interval_sec=30&scheduled_time=%3Cb%3E7%3C/b%3E")
        assertTrue(page("/settings").contains("value=\"&lt;b&gt;7&lt;/b&gt;\""))
        assertTrue(page("/").contains("Once daily at &lt;b&gt;7&lt;/b&gt;"))

        http("POST", "/settings", "capture_mode=interval&interval_sec=soon")
        assertEquals(5_000L, prefs.getLong("interval_ms", 0))
    }

    @Test
    fun photoPagesListNewestFirstFiftyAPage() {
        (1..51).forEach { photo(timelapseDir, "IMG_%02d.jpg".format(it), it) }
        val first = page("/manage?folder=timelapse")
        assertEquals((51 downTo 2).map { "IMG_%02d".format(it) }, names(first))
        assertTrue(first.contains("<h1>TimeLapse Photos (51 — 102 KB)</h1>"))
        assertTrue(first.contains("<a href=\"/manage?folder=timelapse&page=2\" class=\"page-link\">2</a>"))

        val last = page("/manage?folder=timelapse&page=2")
        assertEquals(listOf("IMG_01"), names(last))
        assertTrue(last.contains("<img src=\"/thumb/IMG_01.jpg?folder=timelapse\""))
        assertTrue(last.contains("<a href=\"/download/IMG_01.jpg?folder=timelapse\""))
        assertTrue(last.contains("<input type=\"hidden\" name=\"filename\" value=\"IMG_01.jpg\">"))
        assertEquals(last, page("/manage?folder=timelapse&page=9"))

        photo(dcimDir, "PXL_1.jpg", 1)
        assertEquals(listOf("PXL_1"), names(page("/manage?folder=dcim")))
    }

    @Test
    fun deleteKeepsToTheFolderAndClearsThumbnails() {
        val outside = photo(timelapseDir.parentFile!!, "IMG_1.jpg", 1)
        val inside = photo(timelapseDir, "IMG_1.jpg", 1)
        val thumb = photo(thumbDir("timelapse"), "IMG_1.jpg", 1)
        val (deleted, _) = http("POST", "/delete", "filename=../IMG_1.jpg&folder=timelapse")
        assertEquals("/manage?folder=timelapse", deleted.getHeaderField("Location"))
        assertFalse(inside.exists())
        assertFalse(thumb.exists())
        assertTrue(outside.exists())

        photo(dcimDir, "PXL_1.jpg", 1)
        photo(dcimDir, "PXL_2.jpg", 2)
        photo(dcimDir, "VID_1.mp4", 3)
        val dcimThumb = photo(thumbDir("dcim"), "PXL_1.jpg", 1)
        val (cleared, _) = http("POST", "/deleteAll", "folder=dcim")
        assertEquals("/manage?folder=dcim", cleared.getHeaderField("Location"))
        assertEquals(listOf("VID_1.mp4"), dcimDir.list()!!.toList())
        assertFalse(dcimThumb.exists())
        assertTrue(outside.exists())
    }

    @Test
    fun bulkDownloadsHoldEveryPhoto() {
        photo(timelapseDir, "IMG_1.jpg", 1)
        photo(timelapseDir, "IMG_2.jpg", 2).writeBytes(ByteArray(3000) { it.toByte() })
        val (zip, body) = http("GET", "/downloadAll?folder=timelapse")
        assertEquals("attachment; filename=\"timelapse_photos.zip\"", zip.getHeaderField("Content-Disposition"))
        val entries = ZipInputStream(body.inputStream()).let { z ->
            generateSequence { z.nextEntry }.map { it.name to z.readBytes().size }.toList()
        }
        assertEquals(setOf("IMG_1.jpg" to 2048, "IMG_2.jpg" to 3000), entries.toSet())

        val bat = page("/downloadBat?folder=timelapse")
        assertTrue(bat.contains("curl -s -o \"IMG_1.jpg\" \"http://127.0.0.1:8080/download/IMG_1.jpg?folder=timelapse\""))
        assertTrue(bat.contains("curl -s -o \"IMG_2.jpg\" \"http://127.0.0.1:8080/download/IMG_2.jpg?folder=timelapse\""))
    }

    @Test
    fun servesThumbnailsPhotosAndTheStylesheet() {
        val large = File(timelapseDir, "IMG_2.jpg")
        large.outputStream().use {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        val older = photo(timelapseDir, "IMG_1.jpg", 1)
        val photo = large.readBytes()

        val (thumbReply, thumb) = http("GET", "/thumb/IMG_2.jpg")
        assertEquals("image/jpeg", thumbReply.contentType)
        val bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.size)
        assertTrue(bitmap.width in 1..200 && bitmap.height in 1..200)
        assertArrayEquals(photo, http("GET", "/photo/IMG_2.jpg").second)
        assertArrayEquals(photo, http("GET", "/latest").second)
        // Thumbnails are cached: served again without the photo.
        large.delete()
        assertArrayEquals(thumb, http("GET", "/thumb/IMG_2.jpg").second)

        val (download, bytes) = http("GET", "/download/IMG_1.jpg")
        assertEquals("attachment; filename=\"IMG_1.jpg\"", download.getHeaderField("Content-Disposition"))
        assertArrayEquals(older.readBytes(), bytes)
        assertEquals("text/css", http("GET", "/style.css").first.contentType)
        assertEquals(404, http("GET", "/photo/IMG_2.jpg").first.responseCode)
        assertEquals(404, http("GET", "/unknown").first.responseCode)
    }
}
