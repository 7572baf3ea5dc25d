// Stand-in for a bundled library's task completion source.
package tasks

class TaskSource
