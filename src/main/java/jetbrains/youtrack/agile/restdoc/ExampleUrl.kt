/*
 * Fixed sample boards query URL; the backslash stops Kotlin from treating $top as a string
 * template.
 */
package jetbrains.youtrack.agile.restdoc

private object ExampleUrl : () -> String {
    override fun invoke(): String = "https://example.myjetbrains.com/youtrack/api/agiles?fields=id,name,owner(id,name),projects(id,name),sprints(id,name)&amp;\$top=3"
}
