/*
 * Zero-argument function that builds a new "updateableBy" sharing-settings delegate on each call.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.Lambda

internal object UpdateableByDelegateFactory : Lambda<UpdateableBySharingSettingsDelegate>(0), Function0<UpdateableBySharingSettingsDelegate> {
  override fun invoke(): UpdateableBySharingSettingsDelegate {
    return UpdateableBySharingSettingsDelegate("updateableBy")
  }
}
