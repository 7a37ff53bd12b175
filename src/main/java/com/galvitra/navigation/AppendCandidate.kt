package com.galvitra.navigation

import com.galvitra.data.database.RecordingPointEntity

/**
 * Appends a firm candidate and commits the accumulator; called under
 * [NavigationController.recordingLock]. Publishes the recording state
 * reflecting what the journal contains.
 *
 * If the append throws, the candidate is not committed.
 */
internal suspend fun appendCandidate(controller: NavigationController, candidate: RecordingPointEntity) {
    // The append runs before the commit, so a throwing append leaves the accumulator uncommitted.
    controller.recordings!!.append(candidate)
    controller.accumulator.commit(candidate)
    // isActive follows the session status, so a non-active session publishes an inactive
    // recording.
    controller.mutableRecording.value = controller.accumulator.state.copy(
        isActive = controller.mutableSession.value.status == SessionStatus.ACTIVE,
    )
}
