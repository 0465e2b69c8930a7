package com.torrerio.app.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.calling.CallEngine
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Settings: the user's primary number, usage, and the per-user line switcher.
 * An active number is preferred for display, otherwise the first one.
 *
 * Numbers, usage and the line list (own lines + line groups) are shown from cache
 * first, then refreshed. Switching a line reloads the calling account.
 */
class SettingsViewModel(
    private val auth: AuthRepository,
    private val numbers: NumberRepository,
    private val lineRepo: LineRepository,
    private val engine: CallEngine,
) : ViewModel() {

    private val _primary = MutableStateFlow<PhoneNumber?>(null)
    val primary: StateFlow<PhoneNumber?> = _primary.asStateFlow()

    // flips true after the first myNumbers resolve (cached or fresh). Lets the
    // caller stop waiting even when there is no primary number.
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    // the account usage snapshot.
    // Cache-first so the number is instant, then refreshed from the network.
    private val _usage = MutableStateFlow<Usage?>(null)
    val usage: StateFlow<Usage?> = _usage.asStateFlow()

    // ── line management ────────────────────────────────────────────────────
    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines.asStateFlow()

    private val _groups = MutableStateFlow<List<LineGroup>>(emptyList())
    val groups: StateFlow<List<LineGroup>> = _groups.asStateFlow()

    /** A selection is in flight. */
    private val _switching = MutableStateFlow(false)
    val switching: StateFlow<Boolean> = _switching.asStateFlow()

    init {
        // Real number: show the cached primary instantly, then refresh from the server.
        numbers.cachedMyNumbers()?.let { cached ->
            _primary.value = cached.firstOrNull { it.status == LeaseStatus.ACTIVE } ?: cached.firstOrNull()
            _loaded.value = true
        }
        numbers.cachedUsage()?.let { _usage.value = it }
        lineRepo.cachedChoices()?.let {          // show the cached set instantly
            _lines.value = it.lines
            _groups.value = it.groups
        }
        // Runs after the cache reads, so fresh results overwrite cached ones rather than the
        // reverse.
        load()
    }

    private fun load() {
        viewModelScope.launch {
            numbers.myNumbers().onSuccess { result ->
                _primary.value = result.firstOrNull { it.status == LeaseStatus.ACTIVE } ?: result.firstOrNull()
            }
            // Set even when myNumbers fails, so a waiting caller is released on network errors as
            // well as on an empty result.
            _loaded.value = true
        }
        viewModelScope.launch {
            numbers.usage().onSuccess { _usage.value = it }
        }
        viewModelScope.launch {
            // Lines and groups are replaced together from one response, so the two lists always
            // come from the same fetch.
            lineRepo.choices().onSuccess { cs -> _lines.value = cs.lines; _groups.value = cs.groups }
        }
    }

    /**
     * Switch to [line] (it becomes your current line). [done] reports null on success
     * or the error text; switching during a call is refused.
     */
    fun switchTo(line: Line, done: (String?) -> Unit) {
        // An already-current line reports success at once, with no request and no in-call check.
        if (line.current) { done(null); return }
        if (engine.inCall) { done(Strings.t("line_busy_call")); return }
        viewModelScope.launch {
            _switching.value = true
            val result = lineRepo.select(line.oid)
            // Cleared before the reload starts, so the flag covers only the select request and not
            // reloadAccount or the refresh.
            _switching.value = false
            result.onSuccess {
                engine.reloadAccount()          // reload the calling account for the new line
                // Re-fetches numbers, usage and choices so the new current flags replace the old
                // ones. Any failed fetch keeps the previous values.
                load()
            }
            // A failure whose exception has no message reports "Failed". Success reports null.
            done(result.exceptionOrNull()?.message ?: if (result.isSuccess) null else "Failed")
        }
    }

    /**
     * Switch to a line **group**. Same busy-call / account-reload semantics as [switchTo].
     */
    fun switchToGroup(group: LineGroup, done: (String?) -> Unit) {
        if (group.current) { done(null); return }
        if (engine.inCall) { done(Strings.t("line_busy_call")); return }
        viewModelScope.launch {
            _switching.value = true
            val result = lineRepo.selectGroup(group.gid)
            _switching.value = false
            result.onSuccess {
                engine.reloadAccount()
                load()
            }
            done(result.exceptionOrNull()?.message ?: if (result.isSuccess) null else "Failed")
        }
    }

    /**
     * Make [member] (one of a group you belong to) the group's default.
     * On success the returned group replaces the local copy, keeping its `current` flag.
     */
    fun setDefault(member: GroupMember, done: (String?) -> Unit) {
        // Unlike the switch methods, this does not check for an active call.
        if (member.isDefault) { done(null); return }
        viewModelScope.launch {
            _switching.value = true
            val result = lineRepo.setGroupDefault(member.oid)
            _switching.value = false
            result.onSuccess { updated ->
                engine.markDefault(member.oid)
                // patch the one group we changed; leave the rest of the list as-is
                _groups.value = _groups.value.map { if (it.gid == updated.gid) updated.copy(current = it.current) else it }
            }
            done(result.exceptionOrNull()?.message ?: if (result.isSuccess) null else "Failed")
        }
    }

    fun logout() = auth.logout()
}
