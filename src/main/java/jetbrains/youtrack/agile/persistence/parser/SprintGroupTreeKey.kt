/*
 * A Spring component used as the identity key for the prefix collection of board-level sprint
 * values, such as the default and current sprint entries.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey

import org.springframework.stereotype.Component

@Component
class SprintGroupTreeKey : IdentityPrefixCollectionKey<BaseFieldValue<XdAgile>>
