/*
 * JSON REST resource for an agile board's backlog tree that reuses SubscribingBacklogTreeResource
 * with its boolean flag set to false.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

@Produces(APPLICATION_JSON)
open class AgileBacklogTreeResource(agile: Agile) :
  SubscribingBacklogTreeResource(agile, false),
  Resource<Entity>
