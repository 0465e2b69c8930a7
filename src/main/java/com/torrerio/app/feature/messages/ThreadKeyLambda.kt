/*
 * Maps a lazy-list index to the key of that thread.
 */
package com.torrerio.app.feature.messages

internal class ThreadKeyLambda(
	private val key: (Thread) -> Any,
	private val items: List<Thread>,
) : Function1<Int, Any> {
	override fun invoke(it: Int): Any =
		key(items[it])
}
