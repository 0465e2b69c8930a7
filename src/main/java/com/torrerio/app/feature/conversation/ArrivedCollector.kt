package com.torrerio.app.feature.conversation

import com.torrerio.app.feature.messages.SmsUnread
import com.torrerio.app.ui.components.tenDigits
import kotlinx.coroutines.flow.FlowCollector

// Only reload the open thread when the arrived message is for this
// conversation and on this line.
class ArrivedCollector(private val vm: ConversationViewModel, private val mine: String, private val peerNumber: String) : FlowCollector<SmsUnread.Arrived> {
    override suspend fun emit(value: SmsUnread.Arrived) {
        val a = value
        val line = vm.line.value
        // mine is compared as is, so it must already be in tenDigits form to match.
        val sameConv = tenDigits(a.peer) == mine
        // A missing line on either side counts as a match, so such arrivals still reload.
        val sameLine = a.line == null || line == null || tenDigits(a.line) == tenDigits(line)
        if (sameConv && sameLine) vm.loadThread(peerNumber)
    }
}
