/*
 * Drives checkout: the user picks a service type, then a plan and term, then for premium a catalog
 * number, then pays and activates. All screen data lives in one immutable State inside a
 * StateFlow, and every change goes through update with copy so collectors see whole snapshots.
 * Prices come from a fixed table, and navigation is handed in as callbacks rather than held here.
 * activate branches on whether a number was chosen: a chosen number is reserved and then activated
 * through the API, otherwise the repository assigns a random number.
 */
package com.torrerio.app.feature.purchase

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.CatalogNumber
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Number selection + checkout.
 * Service type (Random vs Premium) → plan → (catalog) → payment → activate → success.
 */
class PurchaseViewModel(
    private val numbers: NumberRepository,
    private val api: TorreRioApi,
) : ViewModel() {

    enum class ServiceType { RANDOM, PREMIUM }

    data class SelectedNumber(val display: String, val tierName: String, val priceDollars: Double, val e164: String)

    /**
     * catalogLoading starts true so the shop shows a loading state until loadCatalog finishes;
     * toast is a one-shot message that stays set until consumeToast clears it.
     */
    data class State(
        val serviceType: ServiceType = ServiceType.RANDOM,
        val planTerm: Int = 12,
        val planName: String = "Essential",
        val catalogLoading: Boolean = true,
        val catalog: List<CatalogNumber> = emptyList(),
        val catalogError: String? = null,
        val activeChip: String = "All",
        val shopSearch: String = "",
        val selectedNumber: SelectedNumber? = null,
        val promoInput: String = "",
        val promoApplied: String? = null,
        val promoDiscount: Double = 0.0,
        val processing: Boolean = false,
        val successNumber: String? = null,
        val successPlan: String? = null,
        val failReason: String? = null,
        val failRef: String? = null,
        val toast: String? = null,
    )

    // ── Pricing ─────────────────────────────────────────────────────────
    private val pricing: Map<String, Map<Int, Double>> = mapOf(
        "Park" to mapOf(1 to 5.0, 6 to 27.0, 12 to 48.0),
        "Essential" to mapOf(1 to 6.99, 6 to 37.75, 12 to 67.10),
        "Plus" to mapOf(1 to 16.99, 6 to 91.75, 12 to 163.10),
        "Unlimited" to mapOf(1 to 24.99, 6 to 134.95, 12 to 239.90),
        "Business" to mapOf(1 to 59.99, 6 to 323.95, 12 to 575.90),
    )
    /**
     * Savings percentage per term length; termSavePct returns 0 for any term not listed here.
     */
    private val termSave = mapOf(1 to 0, 6 to 10, 12 to 20)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun selectService(t: ServiceType) = _state.update { it.copy(serviceType = t) }
    fun selectPlanTerm(t: Int) {
        // Only terms that exist in the Essential row (1, 6 or 12) are accepted and anything else
        // is ignored; every pricing row uses the same three keys, so this check covers all plans.
        if (pricing["Essential"]!!.containsKey(t)) _state.update { it.copy(planTerm = t) }
    }
    /**
     * Unknown names fall back to Essential so the non-null lookups in termTotal and monthlyEq
     * always hit a real row.
     */
    fun selectPlan(name: String) = _state.update { it.copy(planName = if (name in pricing) name else "Essential") }

    /**
     * Throws on an unknown plan or term; for example Essential over 12 months gives 67.10 / 12 ≈
     * 5.59 per month.
     */
    fun monthlyEq(name: String, term: Int) = pricing[name]!![term]!! / term
    fun termTotal(name: String, term: Int) = pricing[name]!![term]!!
    fun termSavePct(term: Int) = termSave[term] ?: 0
    fun termLabel(term: Int) = when (term) { 1 -> "month"; 12 -> "year"; else -> "$term months" }
    fun planCtaText(): String {
        val s = _state.value
        // For Essential over 12 months this builds "Continue — Essential $67.10 / year →".
        return "Continue — ${s.planName} $${fmt(termTotal(s.planName, s.planTerm))} / ${termLabel(s.planTerm)} →"
    }

    /** After the plan screen: premium → number shop, random → checkout. */
    fun proceedAfterPlan(onShop: () -> Unit, onCheckout: () -> Unit) {
        // The random path clears any earlier selection so activate takes its random branch instead
        // of reserving a stale number.
        if (_state.value.serviceType == ServiceType.PREMIUM) onShop()
        else { _state.update { it.copy(selectedNumber = null) }; onCheckout() }
    }

    // ── Catalog ───────────────────────────────────────────────────────
    fun loadCatalog() {
        // The error is cleared before the request so a retry does not keep showing the previous
        // failure.
        _state.update { it.copy(catalogLoading = true, catalogError = null) }
        viewModelScope.launch {
            numbers.catalog()
                .onSuccess { list -> _state.update { it.copy(catalogLoading = false, catalog = list) } }
                .onFailure { e -> _state.update { it.copy(catalogLoading = false, catalogError = e.message ?: "Could not load numbers — pull back and retry.") } }
        }
    }
    fun setChip(c: String) = _state.update { it.copy(activeChip = c) }
    fun setShopSearch(q: String) = _state.update { it.copy(shopSearch = q) }

    /** Catalog filtered by chip + search. */
    fun visibleCatalog(): List<CatalogNumber> {
        val s = _state.value
        // Only digits of the query are kept, so "(555) 12" searches for "55512"; a query with no
        // digits matches every number.
        val q = s.shopSearch.filter { it.isDigit() }
        return s.catalog.filter { n ->
            val digits = n.e164.filter { it.isDigit() }
            (q.isEmpty() || digits.contains(q) || n.areaCode.contains(q)) &&
                (s.activeChip == "All" || chipMatches(s.activeChip, n))
        }
    }

    private fun chipMatches(chip: String, n: CatalogNumber): Boolean {
        // Chips look only at the last seven digits of the number.
        val d = n.e164.filter { it.isDigit() }.takeLast(7)
        return when (chip) {
            "Round" -> d.endsWith("000") || d.endsWith("00")
            "Premium" -> n.tier.equals("tier1", ignoreCase = true)
            "Repeating" -> d.toSet().size <= 4
            "Sequential" -> isSequential(d)
            else -> true
        }
    }
    private fun isSequential(d: String): Boolean {
        if (d.length < 4) return false
        var run = 1
        for (i in 1 until d.length) {
            // Subtracting two Chars gives an Int, so only ascending steps of one extend a run;
            // "2345" reaches a run of 4 and matches, while "5432" does not.
            run = if (d[i] - d[i - 1] == 1) run + 1 else 1
            if (run >= 4) return true
        }
        return false
    }

    fun chooseNumber(n: CatalogNumber) = _state.update {
        // priceMinor is in cents, so 2500 becomes 25.0 dollars; a blank tier gets a default label.
        it.copy(selectedNumber = SelectedNumber(n.display, n.tier.ifBlank { "Premium Number" }, n.priceMinor / 100.0, n.e164))
    }

    // ── Totals ────────────────────────────────────────────────────────
    fun planPrice() = termTotal(_state.value.planName, _state.value.planTerm)
    fun numberPrice() = _state.value.selectedNumber?.priceDollars ?: 0.0
    fun itemName(): String {
        val s = _state.value
        // Term 1 gives "1 month", 6 gives "6 months", 12 gives "1 year".
        val termStr = if (s.planTerm == 12) "1 year" else "${s.planTerm} month" + if (s.planTerm > 1) "s" else ""
        return "${s.planName} Plan · $termStr"
    }

    fun applyPromo() {
        // Trimming and upper-casing make codes case-insensitive, so " welcome20" matches
        // WELCOME20.
        val code = _state.value.promoInput.trim().uppercase()
        if (code.isEmpty()) { toast("Please enter a promo code"); return }
        // FREEMONTH takes the plan price at the moment the code is applied; changing the plan
        // afterwards does not recompute promoDiscount.
        val d = when (code) {
            "FREEMONTH" -> planPrice()
            "WELCOME20" -> 20.0
            "TORRERIO10" -> 10.0
            else -> { toast("Invalid promo code"); return }
        }
        _state.update { it.copy(promoApplied = code, promoDiscount = d, toast = "Promo code applied!") }
    }
    fun setPromoInput(v: String) = _state.update { it.copy(promoInput = v) }

    // ── Activation ────────────────────────────────────────────────────
    fun activate(onSuccess: () -> Unit, onFail: () -> Unit) {
        _state.update { it.copy(processing = true) }
        // The snapshot is read after processing is set, so the coroutine works with the selection
        // as it was when activate was called.
        val s = _state.value
        val planLabel = "${s.planName} Plan"
        viewModelScope.launch {
            try {
                val sel = s.selectedNumber
                if (sel != null && sel.e164.isNotBlank()) {
                    // Premium: reserve → activate the selected number.
                    val res = api.reserve(sel.e164)
                    val leaseId = res.leaseId
                    // error throws, so a failed reserve jumps to the catch block; because error
                    // returns Nothing, leaseId is known to be non-null after this line.
                    if (!res.success || leaseId == null) error(res.error ?: "Could not reserve this number")
                    val act = api.activate(leaseId)
                    if (!act.success) error(act.error ?: "Activation could not be completed")
                    // A number's tier name is used as the success label, falling back to the plan
                    // label when it is blank.
                    _state.update { it.copy(processing = false, successNumber = sel.display, successPlan = sel.tierName.ifBlank { planLabel }) }
                    onSuccess()
                } else {
                    // Random: the repository assigns and activates a number.
                    numbers.activateRandom()
                        .onSuccess { num ->
                            _state.update { it.copy(processing = false, successNumber = num.display, successPlan = planLabel) }
                            onSuccess()
                        }
                        .onFailure { e -> fail(e.message, onFail) }
                }
            } catch (e: Throwable) {
                // Any exception from reserve or activate ends in fail, which resets processing and
                // calls onFail.
                fail(e.message, onFail)
            }
        }
    }

    fun sendReceipt(email: String, onSent: () -> Unit) {
        val e = email.trim()
        // The check is minimal: the address must be non-empty and contain an @.
        if (e.isEmpty() || "@" !in e) { toast("Please enter a valid email"); return }
        viewModelScope.launch {
            runCatching { api.sendReceipt(e) }
                .onSuccess { r -> if (r.success) { toast("Receipt sent to $e ✓"); onSent() } else toast(r.error ?: "Failed") }
                .onFailure { x -> toast(x.message ?: "Failed") }
        }
    }
    fun checkCard() = toast("Please contact your bank or card issuer for assistance")
    fun consumeToast() = _state.update { it.copy(toast = null) }

    private fun fail(reason: String?, onFail: () -> Unit) {
        // The reference is the current time in milliseconds written in base 36 and upper-cased,
        // for example "REF-" followed by a short alphanumeric string.
        _state.update { it.copy(processing = false, failReason = reason ?: "The number could not be assigned", failRef = "REF-" + System.currentTimeMillis().toString(36).uppercase()) }
        onFail()
    }
    private fun toast(m: String) = _state.update { it.copy(toast = m) }

    companion object {
        fun fmt(d: Double): String {
            // The value is rounded to whole cents as a Long and then split; 5.591666 becomes 559,
            // which prints as "5.59", and the remainder is padded so 5.05 prints as "5.05".
            val c = Math.round(d * 100); return "${c / 100}." + (c % 100).toString().padStart(2, '0')
        }
    }
}
