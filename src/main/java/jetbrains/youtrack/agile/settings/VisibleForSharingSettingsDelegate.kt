/*
 * Single-group sharing-settings delegate for who can see an Agile, pointed at the agile's
 * readSharingSettings under the given name.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.charisma.persistent.visibility.SingleGroupSharingSettingsDelegate

class VisibleForSharingSettingsDelegate
  (name: String) : SingleGroupSharingSettingsDelegate<Agile>(name) {
  override fun getSharingSettings(thisRef: Agile): SharingSettings = thisRef.readSharingSettings
}
