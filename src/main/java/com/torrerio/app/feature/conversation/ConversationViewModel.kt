package com.torrerio.app.feature.conversation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.latestLineWith
import com.torrerio.app.ui.components.inThread
import com.torrerio.app.ui.components.parseInstant
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.SmsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives a one-to-one conversation: loads the thread with a peer, binds it to one of the
 * account's lines, manages the From-number picker and sends replies.
 */
class ConversationViewModel(
    private val messages: MessageRepository,
    private val sms: SmsRepository,
    private val numbers: NumberRepository,
    private val contactsRepo: ContactsRepository,
) : ViewModel() {

    private val _contacts = MutableStateFlow<List<Pair<String, String>>>(emptyList())

    /** Saved-contact (name, number) pairs. */
    val contacts: StateFlow<List<Pair<String, String>>> /* (name, number) */ =
        _contacts.asStateFlow()

    private val _thread = MutableStateFlow<UiState<List<Message>>>(UiState.Idle)
    val thread: StateFlow<UiState<List<Message>>> = _thread.asStateFlow()

    private val _from = MutableStateFlow(FromState())
    val from: StateFlow<FromState> = _from.asStateFlow()

    /** One-shot message resources for the UI to surface, consumed once. */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** The SMS lines open on the account, used to choose a From the backend can send from. */
    private val _sendLines = MutableStateFlow<List<String>>(emptyList())
    val sendLines: StateFlow<List<String>> = _sendLines.asStateFlow()

    /** The From line the Send action will use. */
    private val _sendFrom = MutableStateFlow<String?>(null)
    val sendFrom: StateFlow<String?> = _sendFrom.asStateFlow()

    /** The line the current thread is bound to. */
    private val _line = MutableStateFlow<String?>(null)
    val line: StateFlow<String?> = _line.asStateFlow()

    /** The line the last successful send went out from. */
    var lastSentFrom: String? = null
        private set

    private var peer: String? = null

    /** The line the current peer's thread is bound to; [send] replies from it. */
    private var threadLine: String? = null

    /** A From number chosen before the thread's line is known; a fallback when the line
     *  is settled. */
    private var preferred: String? = null

    /** True once the current peer's thread has been fetched, successfully or not. */
    private var fetched = false

    /** Set once a thread is loaded, so a late [setSendLines] can still settle its line. */
    private var lineWanted = false

    init {
        loadNumbers()
        loadContacts()
        loadSendLines()
    }

    private fun loadSendLines() {
        sms.cachedOpenLines()?.let(::setSendLines)
        // Cached lines paint at once; the live fetch refreshes them.
        viewModelScope.launch { sms.openLines().onSuccess { setSendLines(it) } }
    }

    /** Stores the open lines, settles a pending thread line, and keeps the current From
     *  pick while it is still open; otherwise picks the thread's line, the preferred or
     *  selected number, or the first open line. */
    private fun setSendLines(lines: List<String>) {
        _sendLines.value = lines
        // A thread fetched before any lines were known could not bind then; once lines arrive,
        // that thread is bound here. A line that is already bound is left alone.
        if (lineWanted && fetched && threadLine == null) settleLine(null)
        // A From pick that is still among the open lines wins over every default, so a refresh
        // never overrides what the user chose.
        if (_sendFrom.value?.let { s -> lines.any { it.same(s) } } == true) return
        _sendFrom.value = lines.firstOrNull { it.same(threadLine) }
            ?: lines.firstOrNull { it.same(preferred ?: _from.value.selected?.e164) }
            ?: lines.firstOrNull()
    }

    /** Sets the preferred From number and, while no thread line is bound, selects it if it
     *  is an open line. */
    fun preferFrom(e164: String?) {
        // Null or an unchanged preference does nothing.
        if (e164 == null || preferred == e164) return
        preferred = e164
        // While a thread line is bound, the preference is only stored and settleLine may use it
        // later.
        if (threadLine == null) _sendLines.value.firstOrNull { it.same(e164) }
            ?.let { _sendFrom.value = it }
    }

    /** The user explicitly picked [e164] as the outbound From. */
    fun chooseFrom(e164: String) { _sendFrom.value = e164 }

    /** Two numbers are the same line when their last ten digits match. */
    private fun String?.same(other: String?) =
        this != null && other != null && digits10() == other.digits10()

    /**
     * For example, "+1 (555) 010-2030" becomes "15550102030" and then "5550102030", so a country
     * prefix and formatting don't split a line. Null gives null, which same() treats as no match.
     */
    private fun String?.digits10(): String? = this?.filter { it.isDigit() }?.takeLast(10)

    fun consumeToast() { _toast.value = null }

    /** Adds a contact. [onDone] is called with true on success and false on failure; a
     *  failure also surfaces a toast. */
    fun addContact(name: String, number: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            contactsRepo.add(name.trim(), number.trim())
                .onSuccess {
                    loadContacts()
                    _toast.value = "sms_contact_added"
                    onDone(true)
                }
                .onFailure { e ->
                    _toast.value = (e as? IllegalStateException)?.message ?: "sms_contact_add_failed"
                    onDone(false)
                }
        }
    }

    /** Map a send failure to a toast key. */
    private fun sendError(e: Throwable): String {
        // Only IllegalStateException messages are matched. Checks run in order and the first match
        // wins; anything else gets the generic key.
        val msg = (e as? IllegalStateException)?.message.orEmpty()
        return when {
            msg.contains("not live", ignoreCase = true) -> "sms_err_not_open"
            msg.contains("do not own", ignoreCase = true) -> "sms_err_not_yours"
            msg.contains("Daily SMS limit", ignoreCase = true) -> "sms_err_daily_limit"
            msg.contains("US/Canada", ignoreCase = true) || msg.contains("area code", ignoreCase = true) ||
                msg.contains("not supported", ignoreCase = true) -> "sms_err_destination"
            msg.contains("too long", ignoreCase = true) -> "sms_err_too_long"
            else -> "toast_send_failed"
        }
    }

    data class FromState(val numbers: List<PhoneNumber> = emptyList(), val selectedLeaseId: String? = null) {
        /** The number whose lease is selected. */
        val selected: PhoneNumber? get() = numbers.firstOrNull { it.leaseId == selectedLeaseId }
    }

    private fun loadNumbers() {
        numbers.cachedMyNumbers()?.let { nums ->
            _from.update {
                it.copy(
                    numbers = nums,
                    selectedLeaseId = it.selectedLeaseId ?: nums.firstOrNull()?.leaseId,
                )
            }
        }
        viewModelScope.launch {
            numbers.myNumbers().onSuccess { nums ->
                _from.update {
                    it.copy(
                        numbers = nums,
                        selectedLeaseId = it.selectedLeaseId ?: nums.firstOrNull()?.leaseId,
                    )
                }
            }
        }
    }

    /** Load the saved contacts — cached list first, then a live refresh. */
    private fun loadContacts() {
        contactsRepo.cachedList()?.let { c -> _contacts.value = c.map { it.name to it.number } }
        viewModelScope.launch {
            contactsRepo.list().onSuccess { c -> _contacts.value = c.map { it.name to it.number } }
        }
    }

    fun selectFrom(leaseId: String) {
        _from.update { it.copy(selectedLeaseId = leaseId) }
    }

    /** A line's messages oldest-first by parsed `sent_at` time. Unparseable/absent times
     *  sort first. */
    private fun byTime(list: List<Message>): List<Message> = list.sortedBy { m ->
        parseInstant(m.sentAt)?.toEpochMilli() ?: Long.MIN_VALUE
    }

    /** Binds the thread to a line once: [found] if given, else the preferred open line,
     *  the current From pick, or the first open line. A settled [threadLine] is final. */
    private fun settleLine(found: String?) {
        // The first settled line is final. Later lines and picks don't move it.
        if (threadLine != null) return
        val line = found
            ?: preferred?.let { p -> _sendLines.value.firstOrNull { it.same(p) } }
            ?: _sendFrom.value
            ?: _sendLines.value.firstOrNull()
        if (line != null) fixLine(line)
    }

    private fun fixLine(l: String) {
        threadLine = l
        _line.value = l
        // The From follows the bound line, in the open-line spelling. If the line is not open, the
        // current pick stays.
        _sendFrom.value = _sendLines.value.firstOrNull { it.same(l) } ?: _sendFrom.value
    }

    /** Opens the thread with [otherNumber]: binds its line ([ourLine] if given, else the
     *  cached thread's latest line), paints cached messages at once, then refreshes from
     *  the network. */
    fun loadThread(otherNumber: String, ourLine: String? = null) {
        // The peer key uses the same ten-digit form, so differently formatted numbers open the
        // same thread.
        val other = otherNumber.filter { it.isDigit() }.takeLast(10)
        lineWanted = true
        // Only a change of peer clears the binding. Re-opening the same peer keeps its line and
        // fetched state.
        if (peer != other) {
            threadLine = null
            _line.value = null
            fetched = false
        }
        // An explicit line rebinds even when another line is already settled, because fixLine
        // skips settleLine's bind-once guard. This is how a reply re-opens the thread on the line
        // it was sent from.
        if (!ourLine.isNullOrBlank() && !ourLine.same(threadLine)) fixLine(ourLine)
        val cached = messages.cached()
        if (threadLine == null) cached?.let { latestLineWith(it, other) }?.let(::fixLine)
        // Paint-once: a fresh view OR a same-peer re-visit alike (ViewModels survive nav).
        // Without cached messages on the bound line the thread shows Loading until the
        // live fetch below lands.
        if (peer != other || _thread.value !is UiState.Success) {
            peer = other
            _thread.value = threadLine
                ?.let { l -> cached?.let { list -> byTime(list.filter { inThread(it, l, other) }) } }
                ?.takeIf { it.isNotEmpty() }
                ?.let { UiState.Success(it) }
                ?: UiState.Loading
        }
        viewModelScope.launch {
            // A result for a peer the user has since left doesn't touch the binding.
            messages.thread(other, threadLine).onSuccess { list ->
                if (peer != other) return@onSuccess
                fetched = true
                settleLine(latestLineWith(list, other))
                _thread.value = threadLine
                    ?.let { l -> UiState.Success(byTime(list.filter { inThread(it, l, other) })) }
                    ?: UiState.Success(emptyList()) // no line to show messages for
            }.onFailure { e ->
                if (peer == other) {
                    fetched = true
                    settleLine(null) // fall back to the preferred, picked or first open line
                }
                // A failed refresh keeps any list already shown. An error appears only when
                // nothing was painted.
                if (peer == other && _thread.value !is UiState.Success) {
                    _thread.value = UiState.Error(e.message ?: "toast_load_messages_failed")
                }
            }
        }
    }

    /** Deletes [m]; on success drops it from the thread and reports the server's count and
     *  whether the thread is now empty; on failure reports (null, false). */
    fun deleteText(m: Message, onDone: (count: Int?, empty: Boolean) -> Unit) {
        viewModelScope.launch {
            messages.deleteTexts(listOf(m.id))
                .onSuccess { count ->
                    val cur = (_thread.value as? UiState.Success)?.data?.filterNot { it.id == m.id }
                    if (cur != null) _thread.value = UiState.Success(cur)
                    // Empty is reported as true when the thread was not in Success, because cur is
                    // then null.
                    onDone(count, cur?.isEmpty() != false)
                }
                .onFailure { onDone(null, false) }
        }
    }

    /** Sends [body] to [to] (the peer the screen was opened with / picked). */
    fun send(to: String, body: String) {
        val recipient = to.trim()
        if (recipient.isEmpty()) { _toast.value = "toast_enter_recipient"; return }
        // A blank body is ignored without a toast.
        if (body.trim().isEmpty()) return
        viewModelScope.launch {
            // Fetch the open lines first if none are known yet.
            if (_sendLines.value.isEmpty()) sms.openLines().onSuccess { setSendLines(it) }
            // A thread-bound peer gets the reply on its own line; otherwise the picked From
            // is used.
            val fromLine = threadLine?.let { t -> _sendLines.value.firstOrNull { it.same(t) } ?: t }
                ?: _sendFrom.value
            if (fromLine.isNullOrBlank()) { _toast.value = "toast_no_from_number"; return@launch }
            sms.send(fromLine, recipient, body.trim())
                .onSuccess {
                    // Re-open the thread on the line actually sent from.
                    lastSentFrom = fromLine
                    _toast.value = "toast_message_sent"
                    // Reloading binds the thread to the line actually used.
                    loadThread(recipient, fromLine)
                }
                .onFailure { e -> _toast.value = sendError(e) }
        }
    }
}
