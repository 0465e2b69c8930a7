/*
 * Builds the voicemail list state, seeded synchronously from cached history and cached line
 * choices so the screen can show data at once. Construction then launches refresh, which fetches
 * lines and history and merges them into the same flow. markRead edits the list locally before the
 * server call.
 */
package com.torrerio.app.feature.voicemail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.components.isVoicemail
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.VoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VoicemailsViewModel(
    private val lines: LineRepository,
    private val voice: VoiceRepository,
) : ViewModel() {

    data class State(
        val loaded: Boolean = false,
        val hasVoicemail: Boolean = true,
        val items: List<CallLogEntry> = emptyList(),
        val fresh: Boolean = false,
    )

    /**
     * loaded starts true only when a cached history exists, and hasVoicemail falls back to true
     * when no cached current line is found.
     */
    private val _state = MutableStateFlow(
        voice.cachedHistory().let { cached ->
            State(
                loaded = cached != null,
                hasVoicemail = lines.cachedChoices()?.lines?.firstOrNull { it.current }?.voicemail ?: true,
                items = cached?.filter { it.isVoicemail() } ?: emptyList(),
            )
        },
    )
    val state: StateFlow<State> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val line = lines.lines().getOrNull()?.firstOrNull { it.current }
            val history = voice.history().getOrNull()
            // A failed fetch yields null and keeps the earlier field, and loaded and fresh can
            // only turn from false to true.
            _state.update {
                it.copy(
                    loaded = it.loaded || history != null,
                    hasVoicemail = line?.voicemail ?: it.hasVoicemail,
                    items = history?.filter { e -> e.isVoicemail() } ?: it.items,
                    fresh = it.fresh || history != null,
                )
            }
        }
    }

    fun markRead(id: String) {
        // Mark locally first, then report to the server.
        _state.update { s ->
            s.copy(items = s.items.map { if (it.voicemailId == id) it.copy(voicemailRead = true) else it })
        }
        // The call's result is not used, so the local read flag stays as set.
        viewModelScope.launch { voice.markVoicemailRead(id) }
    }
}
