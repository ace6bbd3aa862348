/*
 * Migration that gives every Agile entity with no creator link the root user as creator, then
 * marks itself applied.
 */
package jetbrains.youtrack.agile.refactorings

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.refactoring.XdRefactoring

import org.springframework.stereotype.Service

@Service
class RefactoringResetFixNullInAgileOwner : XdRefactoring() {

  /**
   * markApplied runs through also, so only after the whole loop has finished.
   */
  override fun apply() =
    QueryOperations.queryGetAll("Agile").toList().forEach { agile: Entity ->
      if (agile.getLink("creator") == null) {
        // Existing creators stay as they are.
        DirectedAssociationSemantics.setToOne(agile, "creator", security.root)
      }
    }.also { markApplied() }
}
