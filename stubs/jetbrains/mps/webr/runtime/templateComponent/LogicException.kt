// Stand-in for the host: an error a user caused, shown with its message.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject

open class LogicException(message: String) : RuntimeException(message)

class LocalizedLogicException(val localizationObject: LocalizationObject) : LogicException(localizationObject.toString())
