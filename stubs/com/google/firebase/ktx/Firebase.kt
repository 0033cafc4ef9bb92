// Stand-in for Firebase's Kotlin entry point (firebase ktx), which is not served here.
package com.google.firebase.ktx

object Firebase
