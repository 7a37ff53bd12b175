package com.galvitra.navigation

import com.galvitra.location.LocationState
import com.galvitra.location.LocationStatus

import java.io.IOException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * The append leg: fix → accumulator candidate → journal, under
 * [NavigationController.recordingLock].
 */
internal class RecordingCollector(
    private val controller: NavigationController,
) : FlowCollector<Pair<LocationState, NavigationSessionState>> {
    override suspend fun emit(value: Pair<LocationState, NavigationSessionState>) {
        // The paired session is ignored; the latest value is read under the lock.
        val (location, _) = value
        controller.recordingLock.lock()
        try {
            val recordingId = controller.mutableSession.value.recordingId
            if (controller.mutableSession.value.status != SessionStatus.ACTIVE ||
                recordingId == null ||
                controller.mutableRecording.value.error != null
            ) {
                // A published error stops all further appends.
                return
            }
            if (location.status != LocationStatus.ACTIVE) {
                // A non-active fix ends the segment, so the next committed point starts a new one.
                controller.accumulator.breakSegment()
                return
            }
            // The candidate is committed only after the append succeeds.
            val candidate = controller.accumulator.candidate(
                recordingId,
                location.point,
                location.precise,
                controller.elapsedMillis(),
                controller.wallMillis(),
            ) ?: return
            try {
                // NonCancellable keeps cancellation from landing between the journal append and
                // the commit, which would leave them out of step.
                withContext(NonCancellable) {
                    appendCandidate(controller, candidate)
                }
            } catch (cause: IOException) {
                // Append failed: break the segment so the next committed
                // point does not span the gap, stop recording and publish
                // the reason.
                controller.accumulator.breakSegment()
                controller.mutableRecording.update { it.copy(isActive = false, error = cause.message) }
            }
        } finally {
            controller.recordingLock.unlock()
        }
    }
}
