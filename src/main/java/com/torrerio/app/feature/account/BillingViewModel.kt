/*
 * Fetches the payment history once, when the view model is created, and publishes it through the
 * invoices state flow; planName reads the current user's plan directly from the auth repository on
 * each call.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.Payment
import com.torrerio.shared.model.User
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.PaymentsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BillingViewModel(
    private val auth: AuthRepository,
    private val payments: PaymentsRepository,
) : ViewModel() {

    /**
     * Has no error case, so after the first fetch ends the screen only ever sees a list, which may
     * be empty.
     */
    sealed interface Invoices {
        data object Loading : Invoices
        data class Loaded(val payments: List<Payment>) : Invoices
    }

    private val _invoices = MutableStateFlow<Invoices>(Invoices.Loading)
    val invoices: StateFlow<Invoices> = _invoices.asStateFlow()

    init {
        viewModelScope.launch {
            payments.history()
                .onSuccess { _invoices.value = Invoices.Loaded(it) }
                // silently treat failure as empty
                .onFailure { _invoices.value = Invoices.Loaded(emptyList()) }
        }
    }

    /**
     * Null when the auth repository has no current user.
     */
    fun planName(): String? = auth.currentUser()?.plan
}
