package com.galvitra.ui.components

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.data.gpx.LocalGpxRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the GPX export of an imported track without keeping GPX content in the saved
 * instance state: only the archive id, the display name and a copy-in-progress flag are
 * ever persisted.
 *
 * Flow: [request] (UI opens the system file picker) -> [pickerLaunched] (mark it dispatched)
 * -> user picks a destination -> [export]. The archive id and display name persist so the
 * reference survives process death across the picker.
 */
class GpxExportViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    private val repository: LocalGpxRepository = (application as NavigatorApplication).gpxRepository

    /**
     * Restoring requestName re-arms the picker when the process died after a request but before the
     * picker was dispatched.
     */
    private val mutableState = MutableStateFlow(
        GpxExportState(requestName = savedState.get<String>(LAUNCH_NAME)),
    )
    val state: StateFlow<GpxExportState> = mutableState.asStateFlow()

    init {
        // A copy cannot resume after process death: drop the pending request so the
        // system picker is not reopened after recreation.
        if (savedState.get<Boolean>(COPYING) == true) {
            clearPending()
            mutableState.value = GpxExportState(
                message = "Esportazione interrotta. Riprova dalla traccia in archivio.",
            )
        }
    }

    /**
     * Validates and stores the requested archive id AND its resolved display name, then
     * arms the picker. Both are persisted so the pending export survives process death
     * and the base name can be offered without re-querying the archive.
     */
    fun request(id: String) {
        // A second request is ignored while a load runs or while an earlier export is still
        // pending, since that pending id stays set until export finishes, is cancelled or is
        // interrupted.
        if (mutableState.value.busy || savedState.get<String>(TRACK_ID) != null) return

        mutableState.value = GpxExportState(busy = true)
        viewModelScope.launch {
            try {
                val imported = repository.loadForExport(id)
                // The id is stored only after the track loads. A failed load leaves nothing
                // pending, so the user can request again.
                savedState[TRACK_ID] = id
                savedState[LAUNCH_NAME] = imported.displayName
                // A non-null requestName tells the UI to open the picker, offering this name as the
                // base.
                mutableState.value = GpxExportState(requestName = imported.displayName)
            } catch (cause: IOException) {
                mutableState.value = GpxExportState(
                    message = cause.message ?: "Traccia non disponibile per l’esportazione.",
                )
            }
        }
    }

    /** Consumed the instant we know the picker dispatched (or was a no-op), e.g. after rotation. */
    fun pickerLaunched() {
        // The track id is kept so that [export] can still find it after the picker returns.
        savedState[LAUNCH_NAME] = null
        mutableState.update { it.copy(requestName = null) }
    }

    /** [uri] is null when the user cancelled the picker. */
    fun export(uri: Uri?) {
        if (uri == null) {
            clearPending()
            mutableState.value = GpxExportState()
            return
        }

        // The id can be missing here when init dropped an interrupted copy before the picker
        // result arrived.
        val trackId = savedState.get<String>(TRACK_ID) ?: run {
            mutableState.value = GpxExportState(
                message = "Richiesta di esportazione non disponibile. Riprova dall’archivio.",
            )
            return
        }
        // Ignore a repeated pick while a copy is already running.
        if (mutableState.value.busy) return

        // Mark the copy as in progress before the storage work starts.
        savedState[COPYING] = true
        mutableState.value = GpxExportState(busy = true)

        viewModelScope.launch {
            val result = try {
                repository.export(trackId, uri)
                "GPX esportato."
            } catch (cause: IOException) {
                cause.message ?: "Esportazione non riuscita. Riprova dall’archivio."
            } catch (cause: SecurityException) {
                "Accesso alla destinazione negato. Scegli un’altra destinazione."
            } finally {
                // This also runs on cancellation or an uncaught exception, so a stale id or
                // COPYING flag is never left behind.
                clearPending()
            }
            mutableState.value = GpxExportState(message = result)
        }
    }

    /** Acknowledge the one-shot message so it is not re-delivered. */
    fun messageShown() {
        mutableState.update { it.copy(message = null) }
    }

    private fun clearPending() {
        savedState[TRACK_ID] = null
        savedState[LAUNCH_NAME] = null
        // COPYING is set to false rather than removed, and init only reacts to true.
        savedState[COPYING] = false
    }

    private companion object {
        const val TRACK_ID = "gpx_export_track_id"
        const val LAUNCH_NAME = "gpx_export_launch_name"
        const val COPYING = "gpx_export_copying"
    }
}
