// Stand-in for the host: marks a category of an issue's activity stream.
package jetbrains.youtrack.event.category.issue

interface IssueCategoryMixin
