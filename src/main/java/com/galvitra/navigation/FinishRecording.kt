package com.galvitra.navigation

import kotlin.jvm.internal.Ref

private suspend fun NavigationController.finishRecording(newDraft: Ref.ObjectRef<String?>) {
    val element = newDraft.element
    // With no recordings store nothing is finished, yet the stopped state is still published.
    if (element != null) recordings?.finish(element, wallMillis())
    if (newDraft.element != null) {
        // Publish the recording state as stopped once the draft has been finished.
        mutableRecording.value = accumulator.state.copy(isStopped = true)
    }
}
