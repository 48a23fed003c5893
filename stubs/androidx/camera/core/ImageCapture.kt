// Stand-in for CameraX's ImageCapture, which no registry serves. There is no camera device here:
// takePicture writes a plain grey JPEG into the requested file.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() {

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }

    /** Set while ProcessCameraProvider has this use case bound. */
    @Volatile internal var bound = false

    class Builder {
        fun setCaptureMode(captureMode: Int): Builder = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Reports on [executor]: onImageSaved once the file is written, else onError. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            if (!bound) {
                callback.onError(ImageCaptureException("Use case is not bound", null))
                return@execute
            }
            try {
                val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.GRAY)
                options.file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                bitmap.recycle()
                callback.onImageSaved(OutputFileResults())
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("Cannot write ${options.file}", e))
            }
        }
    }
}
