/*
 * Holds the contact form's logic: it validates the typed fields, runs repository add, update and
 * delete calls in viewModelScope, and reports each outcome as one pending event. Because the event
 * flow is a StateFlow, the UI must call consumeEvent after handling an event, or an equal later
 * event is not emitted again. The favorite flag is flipped optimistically and rolled back if the
 * update fails.
 */
package com.torrerio.app.feature.contactdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.repository.ContactsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactFormViewModel(
    private val contacts: ContactsRepository,
) : ViewModel() {

    /** One-shot, consume-once UI events (feedback, back navigation). */
    sealed interface Event {
        /** A keyed toast message, or the failure's own message. */
        data class Toast(val message: String) : Event
        data class PopOnce(val toast: String) : Event
        data class PopTwice(val toast: String) : Event
    }

    /**
     * Holds at most one event, so a new event replaces any that has not been consumed yet.
     */
    private val _events = MutableStateFlow<Event?>(null)
    val events: StateFlow<Event?> = _events.asStateFlow()

    private val _favorite = MutableStateFlow(false)
    val favorite: StateFlow<Boolean> = _favorite.asStateFlow()

    fun consumeEvent() {
        _events.value = null
    }

    /**
     * Call this with the stored value before toggleFavorite, because the toggle flips whatever
     * this flow holds.
     */
    fun initFavorite(value: Boolean) {
        _favorite.value = value
    }

    /** Toggles a contact's favorite right away and reverts it if the update fails. */
    fun toggleFavorite(id: String, name: String, number: String) {
        // The UI shows the new value at once. On failure, !next restores the old value, for
        // example false to true and back to false.
        val next = !_favorite.value
        _favorite.value = next
        viewModelScope.launch {
            contacts.update(id, name, number, next)
                .onFailure {
                    _favorite.value = !next
                    _events.value = Event.Toast(it.message ?: "toast_update_favorite_failed")
                }
        }
    }

    fun add(firstName: String, lastName: String, phone: String, favorite: Boolean) {
        val first = firstName.trim()
        val number = phone.trim()
        if (first.isEmpty()) { _events.value = Event.Toast("toast_enter_first_name"); return }
        if (number.isEmpty()) { _events.value = Event.Toast("toast_enter_phone"); return }
        // The outer trim drops the space when the last name is blank, so "Ann" and "" give "Ann",
        // not "Ann ".
        val name = "$first ${lastName.trim()}".trim()
        viewModelScope.launch {
            contacts.add(name, number, favorite)
                .onSuccess { _events.value = Event.PopOnce("toast_contact_saved") }
                .onFailure { _events.value = Event.Toast(it.message ?: "toast_save_contact_failed") }
        }
    }

    fun update(id: String, firstName: String, lastName: String, phone: String, favorite: Boolean) {
        val first = firstName.trim()
        if (first.isEmpty()) { _events.value = Event.Toast("toast_enter_first_name"); return }
        // Adds the space only before a non-blank last name, so "Ann" and "Lee" give "Ann Lee".
        val name = first + (if (lastName.trim().isEmpty()) "" else " ${lastName.trim()}")
        viewModelScope.launch {
            contacts.update(id, name, phone.trim(), favorite)
                .onSuccess { _events.value = Event.PopOnce("toast_contact_updated") }
                .onFailure { _events.value = Event.Toast(it.message ?: "toast_update_contact_failed") }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // Success pops two screens, and failure only shows a toast.
            contacts.delete(id)
                .onSuccess { _events.value = Event.PopTwice("toast_contact_deleted") }
                .onFailure { _events.value = Event.Toast(it.message ?: "toast_delete_contact_failed") }
        }
    }
}
