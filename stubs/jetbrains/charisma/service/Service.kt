// Stand-in for the host: unique names, the guest user, and a user's saved searches.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/** [base], else [base] followed by [suffix], else by a number, whichever [isFree] accepts first. */
fun generateUniqueName(base: String, suffix: String = "", isFree: (String?) -> Boolean): String {
    if (isFree(base)) return base
    if (suffix.isNotEmpty() && isFree(base + suffix)) return base + suffix
    var i = 1
    while (!isFree("$base$suffix $i")) i++
    return "$base$suffix $i"
}

fun generateUniqueName(base: String, isFree: (String?) -> Boolean): String = generateUniqueName(base, "", isFree)

object UniqueNameUtil {
    @JvmStatic
    fun generateUniqueName(base: String, isFree: (String) -> Boolean): String = generateUniqueName(base, "") { isFree(it.orEmpty()) }
}

object UserService {
    val guest: Entity get() = XdUser.guest().entity
}

val userService = UserService

class SearchRequest(private val user: XdUser) {
    /** The user's saved searches. */
    val savedQueries: Iterable<Entity> get() = XdSavedQuery.query(XdSavedQuery::owner eq user).asSequence().map { it.entity }.toList()

    fun save(name: String, folder: Any?, query: String): Entity = XdSavedQuery.new {
        this.name = name
        this.query = query
        owner = user
    }.entity
}

object UserProfileService {
    fun getSearchRequest(user: Entity): SearchRequest = SearchRequest(user.toXd())
    fun getSearchRequest(user: XdUser): SearchRequest = SearchRequest(user)
}

val userProfileService = UserProfileService
