package com.torrerio.app.feature.messages

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the conversation list whenever an SMS arrives.
internal class ArrivedRefresher(private val viewModel: MessagesViewModel) : FlowCollector<SmsUnread.Arrived> {
    /**
     * The arrived value is ignored; every arrival triggers a full refresh.
     */
    override suspend fun emit(value: SmsUnread.Arrived) { viewModel.refresh() }
}
