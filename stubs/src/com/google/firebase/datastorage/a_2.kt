// Stand-in for Firebase's R8-named a_2: holds the shared-preferences name a.
package com.google.firebase.datastorage

class a_2(@JvmField val a: String)
