// Stand-in for Firebase's FirebaseInstallationsRegistrar and its R8-made factory a().
package com.google.firebase.installations

import components.InstanceContainer

class FirebaseInstallationsRegistrar {
    companion object {
        fun a(container: InstanceContainer): Any? = null
    }
}
