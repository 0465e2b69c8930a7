/*
 * Button that submits the typed number, then closes the add input.
 */
package com.torrerio.app.feature.blocked

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BlockedNumbersAddButton(
    vm: BlockedNumbersViewModel,
    onToast: Function1<String, Unit>,
    addValue: MutableState<String>,
    showAdd: MutableState<Boolean>,
) {
    // vm.add reads addValue before showAdd is cleared; the input closes whatever the add's
    // outcome.
    TextButton(onClick = {
        vm.add(addValue.value, onToast)
        showAdd.value = false
    }) {
        Text("Add")
    }
}
