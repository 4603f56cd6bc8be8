/*
 * Stand-in for Firebase Cloud Messaging's topic service, which needs Google's servers and Google
 * Play services: a small working replacement that keeps this app's topic subscriptions and
 * answers each change with a completed Task, failing for a topic name that FCM refuses.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    private val topics = ConcurrentHashMap.newKeySet<String>()

    /** The topics this app is subscribed to, as the messaging server keeps them. */
    val subscribedTopics: Set<String> get() = topics

    fun subscribeToTopic(topic: String): Task<Void> = change(topic) { topics.add(topic) }

    fun unsubscribeFromTopic(topic: String): Task<Void> = change(topic) { topics.remove(topic) }

    private fun change(topic: String, apply: () -> Unit): Task<Void> {
        // Completes before returning, unlike the real server round-trip; a "/topics/" prefix,
        // which the real client strips, fails the pattern here.
        if (!TOPIC_NAME.matches(topic)) return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        apply()
        return Tasks.forResult<Void>(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
