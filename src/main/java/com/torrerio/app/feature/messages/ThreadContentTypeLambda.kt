/*
 * Maps a lazy-list index to the content type of that thread.
 */
package com.torrerio.app.feature.messages

internal class ThreadContentTypeLambda(
	private val contentType: (Thread) -> Any?,
	private val items: List<Thread>,
) : Function1<Int, Any?> {
	override fun invoke(it: Int): Any? =
		contentType(items[it])
}
