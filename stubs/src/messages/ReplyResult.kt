// Stand-in for a bundled plugin's generated message reply result.
package messages

class ReplyResult
