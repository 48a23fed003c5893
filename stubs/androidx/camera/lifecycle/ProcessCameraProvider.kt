// Stand-in for CameraX's ProcessCameraProvider, which no registry serves: one provider for the
// process, which binds ImageCapture use cases until unbindAll. There is no camera device behind it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    companion object {
        private val instance = ProcessCameraProvider()

        /**
         * The future comes back already resolved and the context is ignored, whereas CameraX
         * resolves it after camera initialization.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }

    private val boundUseCases = mutableListOf<ImageCapture>()

    /**
     * Ignores the owner and selector and returns nothing, whereas CameraX returns a Camera.
     */
    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: ImageCapture?) {
        useCases.filterNotNull().forEach { it.bound = true; boundUseCases += it }
    }

    @Synchronized
    fun unbindAll() {
        boundUseCases.forEach { it.bound = false }
        boundUseCases.clear()
    }
}
