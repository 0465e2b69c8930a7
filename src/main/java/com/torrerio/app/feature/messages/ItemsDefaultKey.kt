package com.torrerio.app.feature.messages

// Default content type: null for every item.
internal object ItemsDefaultKey : Function1<Any?, Nothing?> {
	/**
	 * The argument is ignored; returning null puts every item under one content type.
	 */
	override fun invoke(it: Any?): Nothing? =
		null
}
