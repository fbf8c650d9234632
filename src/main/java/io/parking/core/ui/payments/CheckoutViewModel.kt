package io.parking.core.ui.payments

/** The checkout view model of [ConfirmPaymentFragment], under the name the screen gives it. */
typealias CheckoutViewModel = VehicleDetails
