// Stand-in for kotlinx.coroutines' R8-named r_2, a coroutine context element.
package kotlinx.coroutines

import context.ContextElement

class r_2 : ContextElement
