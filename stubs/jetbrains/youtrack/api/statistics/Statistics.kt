// Stand-in for the host: usage counters.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap

data class StatisticsFeatureDescription(val feature: String, val instance: String)

object StatisticsService {
    val counters = ConcurrentHashMap<StatisticsFeatureDescription, Int>()

    fun incForInstance(description: StatisticsFeatureDescription) {
        counters.merge(description, 1, Int::plus)
    }
}

val statisticsService = StatisticsService
