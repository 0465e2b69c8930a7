package com.torrerio.app.ui

/** Standard screen states for async UI. */
sealed interface UiState<out T> {
    /**
     * Nothing as the type lets Idle, Loading and Error fit any UiState<T>.
     */
    data object Idle : UiState<Nothing>
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
