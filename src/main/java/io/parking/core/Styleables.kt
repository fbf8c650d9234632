package io.parking.core

/**
 * The attribute sets of the custom widgets (res/values/attrs.xml). The widgets read the attributes
 * by index, in the order listed there.
 */
object Styleables {
    /** [0] feeTitle */
    @JvmField val FeeView: IntArray = R.styleable.FeeView
    /** [0] loaderDuration (ms) */
    @JvmField val LoaderBar: IntArray = R.styleable.LoaderBar
    /** [0] buttonAlpha (0 to 255) */
    @JvmField val AlphaButton: IntArray = R.styleable.AlphaButton
    /** [0] loadingButtonColor, [1] loadingButtonText */
    @JvmField val LoadingButton: IntArray = R.styleable.LoadingButton
    /** [0] postPrefixPadding, [1] prePrefix, [2] prefixColor */
    @JvmField val PhoneNumberEditText: IntArray = R.styleable.PhoneNumberEditText
    /** [0] selectorSize (SHORT, NORMAL, LONG) */
    @JvmField val PaymentSelector: IntArray = R.styleable.PaymentSelector
    /** [0] pickerTitle, [1] pickerTitleIn, [2] pickerTitleOut */
    @JvmField val CardPicker: IntArray = R.styleable.CardPicker
}
