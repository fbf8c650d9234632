// Stand-in for the Helpshift SDK's AlertToRateAppListener (com.helpshift.support, not served):
// told which action the user took on the rate-app alert (see Support).
package com.helpshift.support

interface AlertToRateAppListener {
  fun onAction(action: Int)
}
