/*
 * Keeps Firebase Cloud Messaging topic subscriptions in line with boolean preferences stored in
 * the package-named "_preferences" SharedPreferences file. syncSubscriptionsToTopics walks
 * Globals.prefKeys, subscribing to each key whose preference is true and unsubscribing from every
 * other key. It records isPrefSynced and lastSyncedTopics only when no request failed.
 * checkLastUpdated reads lastSyncedTopics to tell whether a resync is due, and the single-topic
 * methods clear isPrefSynced on failure so that the next non-forced sync runs again. Requests
 * start on an IO coroutine scope, while their completion listeners write the preferences.
 */
package com.ralrarix.noticiencia.util

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ralrarix.noticiencia.Globals
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class FirebaseTopicsSubscriptionManager(
    private val context: Context
) {
    /**
     * Coroutines here only start the Firebase requests; results arrive through the task listeners,
     * not through the coroutine.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    private val prefsName: String

    init {
        this.prefsName = "${context.packageName}_preferences"
    }

    /**
     * Returns true only when more than days whole days have passed since lastSyncedTopics. With no
     * stored value the current time is used, so diff is 0 and the result is false for any
     * non-negative days.
     */
    fun checkLastUpdated(days: Long): Boolean {
        val prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE)
        val c = Calendar.getInstance()
        val cDate = c.time
        val lastSynced = (prefs.getLong("lastSyncedTopics", cDate.time))
        val diffTime = (cDate.time - lastSynced)
        // Integer division truncates: 36 hours gives diff 1, so days = 1 still returns false,
        // while 49 hours gives 2 and returns true.
        val diff = (diffTime/(1000*60*60*24))
        return  diff > days
    }

    /**
     * On failure this clears isPrefSynced, so the next non-forced syncSubscriptionsToTopics
     * resends every key; on success the flag is left as it was.
     */
    fun subscribeToTopic(topic: String) {
        scope.launch {
            Firebase.messaging
                .subscribeToTopic(topic)
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Timber.w("subscribeToTopics Success subbing to $topic")
                        } else {
                            Timber.w("subscribeToTopics Failed subbing to $topic")
                            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            val edit = prefs.edit()
                            edit.putBoolean("isPrefSynced", false)
                            edit.commit()
                        }

                    }
                )
        }
    }

    /**
     * This handles failure the same way as subscribeToTopic, by clearing isPrefSynced.
     */
    fun unsubscribeFromTopic(topic: String) {
        scope.launch {
            Firebase.messaging
                .unsubscribeFromTopic(topic)
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Timber.w("subscribeToTopics Success Unsubbing from $topic")
                        } else {
                            Timber.w("subscribeToTopics Failed Unsubbing from $topic")
                            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            val edit = prefs.edit()
                            edit.putBoolean("isPrefSynced", false)
                            edit.commit()
                        }
                    }
                )
        }
    }

    /**
     * forced skips reading isPrefSynced, so every key is sent again. Otherwise nothing is sent
     * when the last sync fully succeeded.
     */
    fun syncSubscriptionsToTopics(forced: Boolean) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        var isPrefSynced = false
        if (!forced) {
            isPrefSynced = prefs.getBoolean("isPrefSynced", false)
        }
        // fails counts failures across both subscribe and unsubscribe requests of this call.
        var fails = 0

        Timber.w("subscribe to topics running... ispref synced: ${isPrefSynced}")

        scope.launch {
            if (!isPrefSynced) {
                val tasks = mutableListOf<Task<Void>>()
                // With an empty key list, tasks stays empty, whenAllComplete finishes at once, and
                // the preferences are marked synced.
                for(key in Globals.prefKeys) {
                    // A key missing from the preferences reads as false, so that topic is
                    // unsubscribed.
                    if (prefs.getBoolean(key, false)) {
                        Timber.w("subscribeToTopics: Subscribing to ${key}")
                        // addOnCompleteListener returns the same task, so the list holds the
                        // Firebase tasks themselves.
                        tasks += Firebase.messaging
                            .subscribeToTopic(key)
                            .addOnCompleteListener(
                                OnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Timber.w("subscribeToTopics Success subbing to ${key}")
                                    } else {
                                        fails++
                                        Timber.w("subscribeToTopics Failed subbing to ${key}")
                                    }
                                }
                            )
                    } else {
                        //unsubscribe
                        Timber.w("unsubscribing from: ${key}")
                        tasks += Firebase.messaging
                            .unsubscribeFromTopic(key)
                            .addOnCompleteListener(
                                OnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Timber.w("subscribeToTopics Success unsubbing from ${key}")
                                    } else {
                                        fails++
                                        Timber.w("subscribeToTopics Failed unsubbing from ${key}")
                                    }
                                }
                            )
                    }
                }
                // The listeners above count fails on the main thread as each task completes, so
                // they are read only once every task has completed and its listener has run.
                Tasks.whenAllComplete(tasks).addOnCompleteListener {
                    // If any request failed, neither isPrefSynced nor lastSyncedTopics is written,
                    // so a later non-forced call retries every key.
                    if (fails == 0) {
                        //only set flag that everything was synced if no fails occured
                        val edit = prefs.edit()
                        edit.putBoolean("isPrefSynced", true)
                        val c = Calendar.getInstance()
                        // checkLastUpdated measures elapsed days from this timestamp.
                        edit.putLong("lastSyncedTopics", c.timeInMillis)
                        edit.commit()
                    }
                }
            }
        }
    }
}
