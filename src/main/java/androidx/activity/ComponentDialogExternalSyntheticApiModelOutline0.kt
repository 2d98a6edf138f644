/*
 * Wraps single Android platform calls (nullable casts, camera2 configuration constructors, an
 * image reader builder and a dialog's back dispatcher lookup) in static methods. Each method does
 * exactly one cast, constructor call or delegation and returns the result. They share no state and
 * need no call order. @JvmStatic lets Java callers invoke them as plain static methods.
 */
package androidx.activity

import android.hardware.camera2.CameraExtensionSession
import android.hardware.camera2.MultiResolutionImageReader
import android.hardware.camera2.params.ExtensionSessionConfiguration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.util.Size
import android.window.OnBackInvokedDispatcher
import java.util.concurrent.Executor

object ComponentDialogExternalSyntheticApiModelOutline0 {
    /**
     * Nullable cast: a null argument returns null, while a non-null object of any other type
     * throws ClassCastException instead of returning null.
     */
    @JvmStatic
    fun asExtensionCaptureCallback(obj: Any?): CameraExtensionSession.ExtensionCaptureCallback? {
        return obj as CameraExtensionSession.ExtensionCaptureCallback?
    }

    /**
     * Same cast rule as the capture-callback variant, applied to the extension session's state
     * callback.
     */
    @JvmStatic
    fun asExtensionStateCallback(obj: Any?): CameraExtensionSession.StateCallback? {
        return obj as CameraExtensionSession.StateCallback?
    }

    /**
     * Arguments go straight to the platform constructor in order; nothing here checks the
     * collection or the two ints, so any validation is the platform's.
     */
    @JvmStatic
    fun newMultiResolutionImageReader(collection: Collection<MultiResolutionStreamInfo>, i: Int, i2: Int): MultiResolutionImageReader {
        return MultiResolutionImageReader(collection, i, i2)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    // Intentionally empty.
    @JvmStatic
    fun noOpAlt() {
    }

    /**
     * The executor and state callback are forwarded unchanged, and this method keeps no reference
     * to either.
     */
    @JvmStatic
    fun newExtensionSessionConfiguration(i: Int, list: List<OutputConfiguration>, executor: Executor, stateCallback: CameraExtensionSession.StateCallback): ExtensionSessionConfiguration {
        return ExtensionSessionConfiguration(i, list, executor, stateCallback)
    }

    @JvmStatic
    fun newInputConfiguration(collection: Collection<MultiResolutionStreamInfo>, i: Int): InputConfiguration {
        return InputConfiguration(collection, i)
    }

    @JvmStatic
    fun newMultiResolutionStreamInfo(i: Int, i2: Int, str: String): MultiResolutionStreamInfo {
        return MultiResolutionStreamInfo(i, i2, str)
    }

    /**
     * Delegates to the given dialog, so the returned dispatcher belongs to that dialog instance.
     */
    @JvmStatic
    fun getOnBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.getOnBackInvokedDispatcher()
    }

    /**
     * Builds an output configuration from an int and a size, without an existing surface.
     */
    @JvmStatic
    fun newOutputConfiguration(i: Int, size: Size): OutputConfiguration {
        return OutputConfiguration(i, size)
    }

    @JvmStatic
    fun newSessionConfiguration(i: Int, list: List<OutputConfiguration>): SessionConfiguration {
        return SessionConfiguration(i, list)
    }

    /**
     * Returns the builder without calling build, so the caller must finish configuring and
     * building it.
     */
    @JvmStatic
    fun newImageReaderBuilder(i: Int, i2: Int): ImageReader.Builder {
        return ImageReader.Builder(i, i2)
    }
}
