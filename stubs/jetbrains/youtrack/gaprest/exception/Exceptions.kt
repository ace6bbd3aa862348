// Stand-in for the host's REST framework: errors answered with a localized message, and required properties.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KProperty1

/** The message of [key] in the server's locale; the key itself when there is none. */
internal fun message(key: String, args: Array<out Any?>): String = localizer.localizedMsg(key, *args)

class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(message(key, args))

class LocalizedForbiddenException(key: String, vararg args: Any?) : ForbiddenException(message(key, args))

class LocalizedNotFoundException(key: String, vararg args: Any?) : NotFoundException(message(key, args))

fun throwPropertyRequiredException(property: KProperty1<*, *>): Nothing = throw BadRequestException("${property.name} is required")

/** 400 unless [bean] provides [property] (with a value). */
fun require(bean: Any, property: KProperty1<*, *>) {
    @Suppress("UNCHECKED_CAST")
    val value = (property as KProperty1<Any, Any?>).get(bean)
    if ((bean is Entity && !bean.provides(property)) || value == null) throwPropertyRequiredException(property)
}
