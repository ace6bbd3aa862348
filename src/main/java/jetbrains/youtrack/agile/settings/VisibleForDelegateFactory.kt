/*
 * Zero-argument function that builds a new "visibleFor" sharing-settings delegate on each call.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.Lambda

internal object VisibleForDelegateFactory : Lambda<VisibleForSharingSettingsDelegate>(0), Function0<VisibleForSharingSettingsDelegate> {
  override fun invoke(): VisibleForSharingSettingsDelegate {
    return VisibleForSharingSettingsDelegate("visibleFor")
  }
}
