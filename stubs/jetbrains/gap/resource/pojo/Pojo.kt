// Stand-in for the host's REST framework: a request body not yet read as a class, and reading it as one.
package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.json.Json
import javax.ws.rs.BadRequestException

/** A value read from a request body; [adapt] reads it as a given class. */
interface POJO

/** This body as an entity of [clazz] (or of the subclass its `$type` names). */
fun POJO.adapt(clazz: Class<*>): Entity {
    if (clazz.isInstance(this)) return this as Entity
    val json = (this as? Entity)?.rawJson ?: throw BadRequestException("Can't read ${javaClass.simpleName} as ${clazz.simpleName}")
    return Json.read(json, clazz.kotlin) as Entity
}

fun sourceClazz(value: Any): Class<*> = value.javaClass
