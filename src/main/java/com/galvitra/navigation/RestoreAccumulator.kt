package com.galvitra.navigation

import com.galvitra.data.database.RecordingEntity
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.domain.model.ActivityMode

/**
 * Rebuilds the accumulator from a stored draft and its points, keeping the draft's source track
 * id.
 */
private fun NavigationController.restoreAccumulator(draft: RecordingEntity, points: List<RecordingPointEntity>) {
    accumulator.restore(
        draft.id, draft.startedAtMillis, points,
        ActivityMode.restored(draft.activityMode, draft.sourceTrackId),
        draft.title, draft.endedAtMillis,
    )
}
