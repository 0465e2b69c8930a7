package com.torrerio.app.feature.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.latinKey
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Contacts list plus the viewer's own number (null until known). */
class ContactsViewModel(
    private val repo: ContactsRepository,
    private val numbers: NumberRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<Contact>>>(UiState.Loading)
    val state: StateFlow<UiState<List<Contact>>> = _state.asStateFlow()

    // Latest contacts list, sorted once a sort has finished.
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val _myNumber = MutableStateFlow<PhoneNumber?>(null)
    val myNumber: StateFlow<PhoneNumber?> = _myNumber.asStateFlow()

    init {
        numbers.cachedMyNumbers()?.let {
            // Prefers the first ACTIVE number, otherwise the first one; an empty list leaves null.
            _myNumber.value = it.firstOrNull { n -> n.status == LeaseStatus.ACTIVE } ?: it.firstOrNull()
        }
        // Seed from the cached contacts before any refresh() result arrives.
        repo.cachedList()?.let { cached ->
            _contacts.value = cached
            // Until this sort finishes, contacts holds the unsorted cache while state stays
            // Loading.
            viewModelScope.launch {
                val sorted = withContext(Dispatchers.Default) {
                    cached.sortedBy { latinKey(it.name) }
                }
                // only seed while nothing real has loaded — a slow cache
                // sort must not clobber a refresh() that already landed
                if (_state.value !is UiState.Success) {
                    _contacts.value = sorted
                    _state.value = UiState.Success(sorted)
                }
            }
        }
        viewModelScope.launch {
            // On failure the cached number, or null, stays in place.
            numbers.myNumbers().onSuccess { nums ->
                _myNumber.value = nums.firstOrNull { it.status == LeaseStatus.ACTIVE } ?: nums.firstOrNull()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            repo.list()
                .onSuccess {
                    // raw list first, then the list sorted by latin key
                    _contacts.value = it
                    // sortedBy is stable, so contacts with equal latin keys keep the repository's
                    // order.
                    val sorted = withContext(Dispatchers.Default) {
                        it.sortedBy { c -> latinKey(c.name) }
                    }
                    _contacts.value = sorted
                    // Overwrites unconditionally, so a later cache sort sees Success and skips its
                    // seed.
                    _state.value = UiState.Success(sorted)
                }
                .onFailure {
                    // A failed refresh keeps any list already shown, including one seeded from
                    // cache, and only reports an error when nothing has loaded.
                    if (_state.value !is UiState.Success)
                        _state.value = UiState.Error("lite_empty_contacts")
                }
        }
    }
}
