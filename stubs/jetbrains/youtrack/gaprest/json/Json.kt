// Stand-in for the host's REST framework: JSON in and out. Bodies are read into detached entities;
// responses are written by the `fields` query parameter, with `$type`, and only what the user may read.
package jetbrains.youtrack.gaprest.json

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.keyword.FilterField
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.GapDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.Rest
import jetbrains.youtrack.gaprest.filters.getGapRequest
import kotlinx.dnq.XdEntity
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.createType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.typeOf
import jetbrains.exodus.entitystore.Entity as StoredEntity

/** The requested fields: for each name, the fields of its value (null: the default ones). */
class Fields(val names: LinkedHashMap<String, Fields?>) {
    companion object {
        /** Parses `id,name,sprints(id,name)`. */
        fun parse(text: String): Fields {
            var pos = 0
            fun list(): Fields {
                val names = LinkedHashMap<String, Fields?>()
                while (pos < text.length && text[pos] != ')') {
                    val start = pos
                    while (pos < text.length && text[pos] !in ",()") pos++
                    val name = text.substring(start, pos).trim()
                    var sub: Fields? = null
                    if (pos < text.length && text[pos] == '(') {
                        pos++
                        sub = list()
                        pos++
                    }
                    if (name.isNotEmpty()) names[name] = sub
                    if (pos < text.length && text[pos] == ',') pos++
                }
                return Fields(names)
            }
            return list()
        }
    }
}

object Json {
    val mapper = ObjectMapper()
    private val hidden = setOf("entity", "xdEntity", "wrappedEntity", "\$type")
    private const val MAX_DEPTH = 12

    // ---- reading ----

    /** A body as the declared [type]. */
    fun read(node: JsonNode, type: KType): Any? = value(node, type)

    fun read(node: JsonNode, klass: KClass<*>): Any? = value(node, klass.starProjectedType)

    /** A placeholder for a body read as an entity of a class not yet known; see POJO.adapt. */
    class Body : Entity()

    private fun value(node: JsonNode?, type: KType): Any? {
        if (node == null || node.isNull || node.isMissingNode) return null
        val klass = type.jvmErasure
        return when {
            klass == Any::class -> plain(node)
            klass == String::class -> node.asText()
            klass == Boolean::class -> node.asBoolean()
            klass == Int::class -> node.asInt()
            klass == Long::class -> node.asLong()
            klass == Double::class -> node.asDouble()
            klass == Float::class -> node.asDouble().toFloat()
            klass == EntityId::class -> PersistentEntityId.parse(node.asText())
            klass.java.isEnum -> enumValue(klass, node)
            klass.isSubclassOf(Map::class) -> LinkedHashMap<String, Any?>().apply {
                val valueType = type.arguments.getOrNull(1)?.type ?: typeOf<Any?>()
                node.fields().forEach { (k, v) -> put(k, value(v, valueType)) }
            }
            klass.isSubclassOf(Iterable::class) || klass == Sequence::class -> {
                val elementType = type.arguments.firstOrNull()?.type ?: typeOf<Any?>()
                val items = (if (node.isArray) node.toList() else listOf(node)).map { value(it, elementType) }
                when {
                    klass.isSubclassOf(Set::class) -> LinkedHashSet(items)
                    klass == Sequence::class -> items.asSequence()
                    else -> ArrayList(items)
                }
            }
            klass == Entity::class -> Body().apply {
                detach(this, node)
                node.get("id")?.takeIf { it.isTextual }?.let { setId(this, it.asText()) }
            }
            klass.isSubclassOf(FilterField::class) -> (if (node.isObject) node.get("id") else node)?.asText()?.let { FilterField().find(it) } ?: FilterField()
            else -> obj(node, klass)
        }
    }

    private fun plain(node: JsonNode): Any? = mapper.treeToValue(node, Any::class.java)

    private fun enumValue(klass: KClass<*>, node: JsonNode): Any? {
        val name = if (node.isObject) (node.get("name") ?: node.get("id"))?.asText() else node.asText()
        return klass.java.enumConstants.firstOrNull { (it as Enum<*>).name == name } ?: throw BadRequestException("Unknown ${klass.simpleName} $name")
    }

    /** The class a `$type` names: [declared] itself or a known subclass of it. */
    fun classFor(declared: KClass<*>, type: String?): KClass<*> {
        if (type == null || type == declared.simpleName) return declared
        return Rest.subclassesOf(declared).firstOrNull { it.simpleName == type } ?: throw BadRequestException("$type is not a ${declared.simpleName}")
    }

    private fun obj(node: JsonNode, declared: KClass<*>): Any {
        if (!node.isObject) {
            if (declared.isSubclassOf(Entity::class) && node.isTextual) return obj(mapper.createObjectNode().put("id", node.asText()), declared)
            throw BadRequestException("${declared.simpleName} expected")
        }
        val klass = classFor(declared, node.get("\$type")?.asText())
        if (klass.isAbstract) throw BadRequestException("Say which ${klass.simpleName} with \$type")
        val ctor = klass.constructors.firstOrNull { c -> c.parameters.all { it.isOptional } } ?: klass.primaryConstructor
            ?: throw BadRequestException("Can't make ${klass.simpleName}")
        ctor.isAccessible = true
        val args = HashMap<KParameter, Any?>()
        for (p in ctor.parameters) {
            val field = node.get(p.name)
            when {
                field != null -> args[p] = value(field, p.type)
                p.isOptional -> {}
                p.type.isMarkedNullable -> args[p] = null
                else -> args[p] = Rest.defaultOf(p.type) ?: throw BadRequestException("${p.name} is required")
            }
        }
        val result = try {
            ctor.callBy(args)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
        if (result is Entity) detach(result, node)
        val consumed = ctor.parameters.mapNotNull { it.name }.toSet()
        for ((name, field) in node.fields()) {
            if (name == "\$type") continue
            if (result is Entity && name == "id") {
                setId(result, field.asText())
                continue
            }
            if (name in consumed) {
                if (result is Entity) result.provided += name
                continue
            }
            val p = Rest.property(result.javaClass, name) ?: continue
            val delegate = Rest.delegateOf(result, name)
            val v = value(field, Rest.resolve(p.returnType, result.javaClass.kotlin))
            when {
                result is Entity && (delegate is GapDelegate || p !is kotlin.reflect.KMutableProperty1<*, *>) -> result.markProvided(name, v)
                p is kotlin.reflect.KMutableProperty1<Any, Any?> -> {
                    p.set(result, v)
                    if (result is Entity) result.provided += name
                }
            }
        }
        return result
    }

    private fun detach(e: Entity, node: JsonNode) {
        e.detached = true
        e.rawJson = node
    }

    private fun setId(e: Entity, id: String) {
        e.detachedId = id
        e.provided += "id"
    }

    // ---- writing ----

    /** The fields of the current request, if it asked for some. */
    fun requestedFields(): Fields? = getGapRequest()?.getParameter("fields")?.let { Fields.parse(it) }

    fun write(value: Any?, out: OutputStream) {
        val gen = mapper.factory.createGenerator(out)
        write(value, requestedFields(), gen, 0)
        gen.flush()
    }

    fun writeToString(value: Any?): String = java.io.ByteArrayOutputStream().also { write(value, it) }.toString(Charsets.UTF_8)

    private fun readable(v: Any?) = v !is Secured || v.canAccess()

    private fun write(value: Any?, fields: Fields?, gen: JsonGenerator, depth: Int) {
        when (value) {
            null -> gen.writeNull()
            is String -> gen.writeString(value)
            is Boolean -> gen.writeBoolean(value)
            is Int, is Long, is Short, is Byte -> gen.writeNumber((value as Number).toLong())
            is Number -> gen.writeNumber(value.toDouble())
            is Char, is EntityId -> gen.writeString(value.toString())
            is Enum<*> -> gen.writeString(value.name)
            is XdEntity -> gen.writeString(value.xdId)
            is StoredEntity -> gen.writeString(value.toIdString())
            is JsonNode -> gen.writeTree(value)
            is Map<*, *> -> {
                gen.writeStartObject()
                value.forEach { (k, v) ->
                    gen.writeFieldName(k.toString())
                    write(v, fields, gen, depth + 1)
                }
                gen.writeEndObject()
            }
            is Iterable<*>, is Sequence<*>, is Array<*> -> {
                val items = when (value) {
                    is Iterable<*> -> value.asSequence()
                    is Sequence<*> -> value
                    else -> (value as Array<*>).asSequence()
                }
                gen.writeStartArray()
                items.filter { readable(it) }.forEach { write(it, fields, gen, depth + 1) }
                gen.writeEndArray()
            }
            is Function<*> -> gen.writeNull()
            else -> writeObject(value, fields, gen, depth)
        }
    }

    private fun writeObject(value: Any, fields: Fields?, gen: JsonGenerator, depth: Int) {
        gen.writeStartObject()
        val isEntity = value is Entity
        if (isEntity) gen.writeStringField("\$type", (value as Entity).`$type`)
        val names: Collection<String> = when {
            fields != null -> fields.names.keys
            isEntity -> listOf("id")
            depth >= MAX_DEPTH -> emptyList()
            else -> Rest.propertiesOf(value.javaClass).filter { shown(it) }.map { it.name }
        }
        for (name in names) {
            if (name in hidden) continue
            // A Kotlin property, else a getter (of a filter field, of an activity item)
            val p = Rest.property(value.javaClass, name)
            if (p != null && !shown(p)) continue
            val get: () -> Any? = p?.let { { it.get(value) } } ?: value.javaClass.methods.firstOrNull {
                it.name == "get" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 0
            }?.let { m -> { m.invoke(value) } } ?: continue
            val v = try {
                get().let { if (it is DatabaseEntity && !it.isBound && !it.detachedId.isNullOrEmpty()) it.doFind() else it } // one named in a request
            } catch (e: java.lang.reflect.InvocationTargetException) {
                throw e.targetException
            }
            if (name == "id" && v == "") continue
            if (!readable(v)) continue
            gen.writeFieldName(name)
            write(v, fields?.names?.get(name), gen, depth + 1)
        }
        gen.writeEndObject()
    }

    private fun shown(p: kotlin.reflect.KProperty1<Any, Any?>): Boolean =
        p.visibility == kotlin.reflect.KVisibility.PUBLIC && p.findAnnotation<JsonIgnore>() == null &&
            p.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) != true && p.name !in hidden
}

/** Reads JSON bodies for resource methods. */
@Provider
@Consumes(MediaType.APPLICATION_JSON, MediaType.WILDCARD)
class JsonReader : MessageBodyReader<Any> {
    override fun isReadable(type: Class<*>, genericType: Type, annotations: Array<out Annotation>?, mediaType: MediaType?) =
        type != String::class.java && type != InputStream::class.java
    override fun readFrom(type: Class<Any>, genericType: Type, annotations: Array<out Annotation>?, mediaType: MediaType?,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): Any? {
        val node = try {
            Json.mapper.readTree(entityStream)?.takeUnless { it.isMissingNode }
        } catch (e: Exception) {
            throw BadRequestException("Malformed JSON: ${e.message}")
        } ?: throw BadRequestException("No body")
        return Json.read(node, kotlinType(genericType))
    }

    private fun kotlinType(t: Type): KType = when (t) {
        is Class<*> -> t.kotlin.starProjectedType
        is java.lang.reflect.ParameterizedType -> (t.rawType as Class<*>).kotlin.createType(t.actualTypeArguments.map {
            kotlin.reflect.KTypeProjection.invariant(kotlinType(it))
        })
        is java.lang.reflect.WildcardType -> kotlinType(t.upperBounds.first())
        else -> typeOf<Any?>()
    }
}

/** Writes responses as JSON. */
@Provider
@Produces(MediaType.APPLICATION_JSON, MediaType.WILDCARD)
class JsonWriter : MessageBodyWriter<Any> {
    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
        type != String::class.java && !javax.ws.rs.core.StreamingOutput::class.java.isAssignableFrom(type) &&
            !type.name.startsWith("org.glassfish")
    override fun writeTo(t: Any, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         httpHeaders: MultivaluedMap<String, Any>, entityStream: OutputStream) {
        httpHeaders.putSingle("Content-Type", MediaType.APPLICATION_JSON)
        Json.write(t, entityStream)
    }
}
