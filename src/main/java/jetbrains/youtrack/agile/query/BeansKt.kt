/*
 * Looks up the BaseField bean named predefinedFieldSavedQuery from the service locator on every
 * read.
 */
@file:JvmName("BeansKt")

package jetbrains.youtrack.agile.query

import jetbrains.charisma.keyword.BaseField
import jetbrains.springframework.configuration.runtime.ServiceLocator

val predefinedFieldSavedQuery: BaseField
    get() = ServiceLocator.getBean("predefinedFieldSavedQuery") as BaseField
