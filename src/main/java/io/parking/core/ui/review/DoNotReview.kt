/*
 * Prompt state meaning no review; all instances compare equal.
 */
package io.parking.core.ui.review

data class DoNotReview(val unit: Unit = Unit) : AppReviewState()
