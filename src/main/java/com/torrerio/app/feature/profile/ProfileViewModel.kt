/*
 * Holds three counters for the profile screen: owned numbers, call history entries and messages.
 * Each starts at zero and is fetched once at creation by its own coroutine, so they can arrive in
 * any order. A failed fetch sets zero, the same value an empty list gives. User lookup and logout
 * pass straight to the auth repository.
 */
package com.torrerio.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.User
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.VoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val auth: AuthRepository,
    private val numbers: NumberRepository,
    private val voice: VoiceRepository,
    private val messages: MessageRepository,
) : ViewModel() {
    private val _numberCount = MutableStateFlow(0)
    val numberCount: StateFlow<Int> = _numberCount.asStateFlow()
    private val _callCount = MutableStateFlow(0)
    val callCount: StateFlow<Int> = _callCount.asStateFlow()
    private val _messageCount = MutableStateFlow(0)
    val messageCount: StateFlow<Int> = _messageCount.asStateFlow()

    /**
     * No other method writes these counters, so they reflect only this view model's creation time.
     */
    init {
        viewModelScope.launch {
            numbers.myNumbers()
                .onSuccess { _numberCount.value = it.size }
                .onFailure { _numberCount.value = 0 }
        }
        viewModelScope.launch {
            voice.history()
                .onSuccess { _callCount.value = it.size }
                .onFailure { _callCount.value = 0 }
        }
        viewModelScope.launch {
            messages.messages()
                .onSuccess { _messageCount.value = it.size }
                .onFailure { _messageCount.value = 0 }
        }
    }

    fun currentUser(): User? = auth.currentUser()

    fun logout() {
        auth.logout()
    }
}
