/*
 * Single-group sharing-settings delegate for an Agile's update rights, pointed at the agile's
 * updateSharingSettings under the given name.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.charisma.persistent.visibility.SingleGroupSharingSettingsDelegate

class UpdateableBySharingSettingsDelegate
  (name: String) : SingleGroupSharingSettingsDelegate<Agile>(name) {
  override fun getSharingSettings(thisRef: Agile): SharingSettings = thisRef.updateSharingSettings
}
