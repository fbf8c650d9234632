// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks for runtime
// permissions through a headless fragment of the activity and emits whether they were granted.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/** The activity must be a FragmentActivity, as it hosts the fragment that asks. */
class RxPermissions(private val activity: Activity) {

  /**
   * On subscription emits once and completes: true when every permission is granted. Those not
   * granted yet are asked for first, and the answer is emitted when the user gives it.
   */
  fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
    if (permissions.all { isGranted(it) }) {
      Observable.just(true)
    } else {
      Observable.create<Boolean> { emitter -> requestFragment().ask(arrayOf(*permissions), emitter) }
    }
  }

  private fun isGranted(permission: String) =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

  private fun requestFragment(): PermissionRequestFragment {
    // The library's constructors take a FragmentActivity or a Fragment; this stub takes any
    // Activity and casts it here, only when permissions must be asked for.
    val fragments = (activity as FragmentActivity).supportFragmentManager
    return fragments.findFragmentByTag(TAG) as PermissionRequestFragment?
      ?: PermissionRequestFragment().also {
        fragments.beginTransaction().add(it, TAG).commitNow()
      }
  }

  /** Asks on behalf of RxPermissions and hands each answer to the emitter that waits for it. */
  class PermissionRequestFragment : Fragment() {
    private val waiting = HashMap<Int, ObservableEmitter<Boolean>>()
    private var nextRequestCode = 1

    fun ask(permissions: Array<String>, emitter: ObservableEmitter<Boolean>) {
      val requestCode = nextRequestCode++
      waiting[requestCode] = emitter
      requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
    ) {
      val emitter = waiting.remove(requestCode) ?: return
      emitter.onNext(grantResults.isNotEmpty() &&
          grantResults.all { it == PackageManager.PERMISSION_GRANTED })
      emitter.onComplete()
    }
  }

  private companion object {
    const val TAG = "RxPermissionsRequest"
  }
}
