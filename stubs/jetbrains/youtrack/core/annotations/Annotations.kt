// Stand-in for the host: the annotations that publish members to the workflow API.
package jetbrains.youtrack.core.annotations

enum class Access { R, RW }

enum class ApiScope { WORKFLOW, REST }

annotation class ApiClass
annotation class ApiDoc(val value: String)
annotation class ApiDocReturns(val value: String)
annotation class ApiSince(val value: String)
annotation class ApiJsIgnore
annotation class ApiKtIgnore
annotation class ApiMpsIgnore
annotation class ApiPropertyAccess(val value: Access, val scopes: Array<ApiScope>)
annotation class ApiMethod(val name: String = "", val scopes: Array<ApiScope> = [])
annotation class ApiProperty(val name: String = "", val dbName: String = "", val access: ApiPropertyAccess = ApiPropertyAccess(Access.R, []))
