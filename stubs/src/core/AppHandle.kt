// Stand-in for a bundled library's app handle.
package core

class AppHandle
