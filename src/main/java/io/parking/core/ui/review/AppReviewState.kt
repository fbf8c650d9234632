package io.parking.core.ui.review

/**
 * What the review rules decided after a purchase: ask for a review ([AppReviewReady]) or not
 * ([DoNotReview]).
 */
abstract class AppReviewState

/** Ask the user with [userId] to rate the app. */
data class AppReviewReady(val userId: Long) : AppReviewState()
