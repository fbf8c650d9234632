package io.parking.core.ui.review

/**
 * Whether the app review prompt is due ([AppReviewReady]) or not ([DoNotReview]).
 */
sealed class AppReviewState

data class AppReviewReady(val userId: Long) : AppReviewState()
