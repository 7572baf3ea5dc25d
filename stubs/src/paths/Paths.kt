// Stand-in for a bundled IO library's path entry and visit results.
package paths

class PathEntry

enum class VisitResults { DEFAULT }
