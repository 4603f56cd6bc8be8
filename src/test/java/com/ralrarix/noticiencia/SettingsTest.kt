/*
 * Tests SettingsActivity: the main screen opening the topics sub-screen in place, the feedback
 * email, the about page, the topic switches and select-all. shown returns the fragment in the
 * settings container, and tap clicks a preference there and then idles 100 ms so its fragment
 * transaction runs. Handler apps are installed with installAppFor partway through a test to switch
 * a path from its error toast to the started intent.
 */
package com.ralrarix.noticiencia

import android.content.Intent
import android.net.Uri
import android.text.Layout
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ralrarix.noticiencia.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun shown(activity: SettingsActivity) = activity.supportFragmentManager.findFragmentById(R.id.settings)!!

    /** Taps a preference of the screen shown and lets the fragment transaction run. */
    private fun tap(activity: SettingsActivity, key: String) {
        (shown(activity) as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
        Host.idleFor(100)
    }

    @Test
    fun subScreensOpenInPlaceOnTheBackStackAndUpReturns() {
        val activity = settings()
        assertEquals("Ajustes", activity.title)
        assertTrue(shown(activity) is SettingsActivity.MainSettingsFragment)
        tap(activity, "topics")
        assertTrue(shown(activity) is SettingsActivity.TopicSettingsFragment)
        // The sub-screen enters with one animation, puts one entry on the back stack and changes
        // the title, and navigating up pops back to the main screen and title.
        assertEquals(1, shadowOf(shown(activity).requireView()).animations.size)
        assertEquals("Notificaciones por tema", activity.title)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        activity.onSupportNavigateUp()
        Host.idleFor(500)
        assertTrue(shown(activity) is SettingsActivity.MainSettingsFragment)
        assertEquals("Ajustes", activity.title)
    }

    @Test
    fun feedbackComposesAnEmailOrSaysNoAppAnswers() {
        val activity = settings()
        tap(activity, "feedback")
        // With no app to handle the intent, feedback shows an error toast.
        assertEquals("Ocurrió un error, intente más tarde", ShadowToast.getTextOfLatestToast())

        // Robolectric matches the intent itself, not its mailto: selector
        installAppFor(Intent.ACTION_SEND, null)
        tap(activity, "feedback")
        // Once a SEND handler exists, a chooser starts that wraps the email intent with a mailto:
        // selector, the address, the subject and the body.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("Send email...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("mailto:", email.selector!!.dataString)
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Envío de sugerencias/reclamos desde app Noticiencia", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Por favor mantenga el título"))
    }

    @Test
    fun aboutUsOpensTheSiteOrSaysNoBrowserAnswers() {
        val activity = settings()
        tap(activity, "about_us")
        val text = activity.findViewById<TextView>(R.id.aboutUsTextView)!!
        // The about text is justified between words.
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, text.justificationMode)
        val button = activity.findViewById<Button>(R.id.aboutUsButton)!!
        button.performClick()
        // With no https handler, the button only shows the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ocurrió un error o no se encontró un navegador"))

        val site = Uri.parse("https://editors.example/home")
        installAppFor(Intent.ACTION_VIEW, "https")
        button.performClick()
        assertEquals(site, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun topicSwitchesSubscribeAtOnce() {
        val activity = settings()
        tap(activity, "topics")
        // Each tap toggles the switch and subscribes or unsubscribes at once, without waiting for
        // the settings screen to be left.
        tap(activity, "geologia")
        Host.idleUntil { "geologia" in Firebase.messaging.subscribedTopics }
        tap(activity, "geologia")
        Host.idleUntil { "geologia" !in Firebase.messaging.subscribedTopics }
    }

    @Test
    fun selectAllSetsEveryTopicButTheMostReadAndLeavingSyncsThem() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The most-read topic starts off and isPrefSynced starts true, so only leaving the screen
        // can bring the topics in line.
        prefs.edit().putBoolean("notas_mas_leidas", false).putBoolean("isPrefSynced", true).commit()
        val activity = settings()
        tap(activity, "topics")
        tap(activity, "select_all")
        val screen = shown(activity) as PreferenceFragmentCompat
        for (key in Globals.prefKeys) {
            // The key is passed as the message so a failure names the switch. Select-all checks
            // every key except notas_mas_leidas.
            assertEquals(key, key != "notas_mas_leidas", screen.findPreference<SwitchPreference>(key)!!.isChecked)
        }
        activity.onBackPressed()
        Host.idleFor(500)
        // Leaving subscribes exactly the checked topics, and the most-read topic stays off.
        Host.idleUntil { Firebase.messaging.subscribedTopics == Globals.prefKeys.toSet() - "notas_mas_leidas" }
        assertFalse(prefs.getBoolean("notas_mas_leidas", true))
    }
}
