/*
 * Exposes deprecated extension members on board, sprint and version entities for workflow scripts:
 * three getters read a property of the receiver, and getSprint returns null whatever it is given.
 */
package jetbrains.youtrack.agile.obsolete

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiMpsIgnore
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlin.ReplaceWith

/**
 * The project argument is never read and the result is always null, so a script calling this gets
 * no sprint for any version.
 */
@Deprecated("Initially it was deprecated to remove dependency from CF to Agile")
@ApiDoc("@deprecated")
@ApiMethod(scopes = [])
@ApiJsIgnore
@ApiKtIgnore
fun XdProjectVersion.getSprint(project: XdProject): XdSprint? = null

/**
 * Reads the sprint's own archived flag unchanged.
 */
@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.archived"))
@ApiMpsIgnore
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("If the sprint is currently archived, this property is `true`.")
val XdSprint.isArchived: Boolean get() = archived

/**
 * Kotlin resolves a member over an extension of the same name, so callers with a member name on
 * XdSprint reach that member, not this getter.
 */
@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.name"))
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("The name of the sprint.")
val XdSprint.name: String get() = name

/**
 * Returns the board's owner field as the author.
 */
@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.owner"))
@ApiMpsIgnore
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("The user who created the board.")
val XdAgile.author: XdUser get() = owner
