/* Part of the Firebase Messaging stand-in (see ../FirebaseMessaging.kt): the one FirebaseMessaging. */
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
