/*
 * Hosts the app's settings screens in the R.id.settings container and keeps the activity title in
 * step with whichever screen is showing. The main preference screen opens first. Preferences that
 * name a fragment open it through onPreferenceStartFragment, which swaps the container with an
 * animated, back-stacked transaction. The main screen launches an email chooser for feedback, and
 * the about screen opens a web page. The topic screen turns each switch change into a subscribe or
 * unsubscribe call, then runs a full sync when its view is destroyed.
 */
package com.ralrarix.noticiencia.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.ralrarix.noticiencia.Globals
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.util.FirebaseTopicsSubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class SettingsActivity : AppCompatActivity(),
	PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		// Adds the fragment only on first creation, because after recreation the fragment manager
		// restores the one already there and a second add would duplicate it.
		if (savedInstanceState == null) {
			supportFragmentManager
				.beginTransaction()
				.replace(R.id.settings, MainSettingsFragment())
				.commit()
		}
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		title = "Ajustes"
	}

	override fun onSupportNavigateUp(): Boolean {
		// Routes the Up arrow through back handling, so a sub-screen is popped off the back stack
		// before the activity itself closes.
		onBackPressed()
		return true
	}

	override fun onResume() {
		// Resets the title on every resume; a fragment that sets the title in its own onResume can
		// replace it afterwards.
		title = "Ajustes"
		super.onResume()
	}

	override fun onPreferenceStartFragment(
		caller: PreferenceFragmentCompat?,
		pref: Preference?
	): Boolean {
		// Instantiate the new Fragment
		val args = pref?.extras
		// Creates whatever fragment class the clicked preference names and passes the preference's
		// extras as its arguments; pref!! throws if the library passes a null preference.
		val fragment = supportFragmentManager.fragmentFactory.instantiate(
			classLoader,
			pref!!.fragment
		).apply {
			arguments = args
			setTargetFragment(caller, 0)
		}
		// Replace the existing Fragment with the new Fragment
		supportFragmentManager.beginTransaction()
			.setCustomAnimations(
				R.anim.slide_in_left,
				R.anim.slide_out_right,
				R.anim.slide_in_right,
				R.anim.slide_out_left
			)
			.replace(R.id.settings, fragment)
			.addToBackStack(null)
			.commit()
		// Returning true tells the preference library the navigation is handled, so it does none
		// of its own.
		return true
	}

	class MainSettingsFragment : PreferenceFragmentCompat() {

		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
				setPreferencesFromResource(R.xml.preferences, rootKey)
				// Shows the title declared on the loaded preference screen in place of the
				// activity's default.
				requireActivity().title = preferenceScreen.title

				// If the XML has no item with this key, no click handling is attached.
				val feedbackButton: Preference? = findPreference("feedback")
				if (feedbackButton != null) {
					feedbackButton.onPreferenceClickListener = object :
						Preference.OnPreferenceClickListener {
						override fun onPreferenceClick(
							preference: Preference?
						): Boolean {
							composeEmail(arrayOf("feedback@mail.example"))
							return true
						}
					}
				}
		}

		/**
		 * Sends through ACTION_SEND with a mailto: ACTION_SENDTO selector, so only apps that
		 * handle mailto are offered, while the address, subject and body still travel as extras.
		 */
		private fun composeEmail(addresses: Array<String>) {
			val intent = Intent(Intent.ACTION_SENDTO)
			intent.data = Uri.parse("mailto:") // only email apps should handle this

			val emailIntent = Intent(Intent.ACTION_SEND)
			emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Envío de sugerencias/reclamos desde app Noticiencia")
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Por favor mantenga el título del correo y ponga sus comentarios debajo. Aclare si se trata de un bug, problema o sugerencia. Muchas gracias!")
			emailIntent.selector = intent

			// Verify that the activity exists to handle the intent
			@Suppress("DEPRECATION")
			if (emailIntent.resolveActivity(requireActivity().packageManager) != null) {
				// Runs only after resolveActivity finds a handler; when none exists the user gets
				// a toast and no activity is started.
				startActivity(Intent.createChooser(emailIntent, "Send email..."))
			} else {
				// Inform the user if there's no email client
				Toast.makeText(requireContext(), "Ocurrió un error, intente más tarde", Toast.LENGTH_SHORT)
					.show()
			}
		}

		override fun onResume() {
			// Restores this screen's title when returning from a sub-screen that had changed it.
			requireActivity().title = preferenceScreen.title
			super.onResume()
		}
	}

	class AboutUsFragment : Fragment() {
		override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
		): View? {
			return inflater.inflate(R.layout.about_us_fragment, container, false)
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			// justificationMode exists only from API 26; older devices keep the default alignment.
			if (Build.VERSION.SDK_INT >= 26) {
				view.findViewById<TextView>(R.id.aboutUsTextView).justificationMode =
					JUSTIFICATION_MODE_INTER_WORD
			}
			val webpage: Uri =
				Uri.parse("https://editors.example/home")
			view.findViewById<Button>(R.id.aboutUsButton)
				.setOnClickListener(object : View.OnClickListener {
					override fun onClick(clickedView: View?) {
						val intent = Intent(Intent.ACTION_VIEW, webpage)
						// Checks for a browser first so a missing one shows a toast and no
						// activity is started.
						if (intent.resolveActivity(requireActivity().packageManager) != null) {
							startActivity(intent)
						} else {
							Toast.makeText(
								requireContext(),
								"Ocurrió un error o no se encontró un navegador instalado, por favor intente más tarde...",
								Toast.LENGTH_SHORT
							).show()
						}
					}
				})
			super.onViewCreated(view, savedInstanceState)
		}
	}
	class TopicSettingsFragment : PreferenceFragmentCompat() {
		/**
		 * Created in onCreatePreferences, which must run before onDestroyView uses it.
		 */
		lateinit var firebaseTopicsSubscriptionManager: FirebaseTopicsSubscriptionManager
		/**
		 * Becomes true once select-all has changed any topic switch during this fragment's life,
		 * and makes the final sync forced.
		 */
		private var forcedSync = false
		private lateinit var selectAllPrefs: SwitchPreference
		override fun onCreatePreferences(
			savedInstanceState: Bundle?,
			rootKey: String?
		) {
			this.firebaseTopicsSubscriptionManager = FirebaseTopicsSubscriptionManager(this.requireContext())
			val prefsFileName = this.requireContext().packageName + "_" + "preferences"
			this.requireContext().getSharedPreferences(
				prefsFileName,
				AppCompatActivity.MODE_PRIVATE
			)
			// Ignores rootKey and always loads the whole topic screen.
			setPreferencesFromResource(R.xml.topic_preferences, null)
			this.requireActivity().title = this.preferenceScreen.title

			// Throws if the topic XML lacks a select_all switch.
			selectAllPrefs = findPreference<SwitchPreference>("select_all")!!
			selectAllPrefs.onPreferenceChangeListener = object :
				Preference.OnPreferenceChangeListener {
				override
				fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
					// called when the select-all switch is changed
					Timber.w("Preference ${preference} clicked, new val: ${newValue}")
					// Setting isChecked from code saves the value but does not call the per-topic
					// listeners below, so nothing is subscribed here. The forced sync in
					// onDestroyView reconciles the changes instead. If prefKeys is empty or holds
					// only notas_mas_leidas, forcedSync stays false.
					for (topicKey in Globals.prefKeys) {
						if (topicKey == "notas_mas_leidas") continue
						// set every topic switch, except notas_mas_leidas, to the select-all value
						findPreference<SwitchPreference>(topicKey)!!.isChecked = newValue == true
						forcedSync = true
					}
					return true
				}
			}

			// Attaches a listener to every key, notas_mas_leidas included; keys that have no
			// matching switch are skipped by the safe call.
			Globals.prefKeys.forEach {
					topicKey: String -> val topicSwitch = findPreference<SwitchPreference>(topicKey)
				topicSwitch?.onPreferenceChangeListener =
					object : Preference.OnPreferenceChangeListener {
						override
						fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
							Timber.w("Preference ${preference} clicked, new val: ${newValue}")
							// Only Boolean values act; any other value changes nothing remotely
							// but is still accepted by returning true.
							if (newValue == true) {
								// Each change starts its own IO coroutine that is not tied to the
								// fragment, so the call can finish after the screen has closed.
								CoroutineScope(Dispatchers.IO).launch {
									firebaseTopicsSubscriptionManager.subscribeToTopic(topicKey)
								}
							} else if (newValue == false) {
								CoroutineScope(Dispatchers.IO).launch {
									firebaseTopicsSubscriptionManager.unsubscribeFromTopic(
										topicKey
									)
								}
							}
							return true
						}
					}
			}
		}

		override fun onDestroyView() {
			// Uses a detached IO scope so the sync keeps running after the view and fragment are
			// gone.
			CoroutineScope(Dispatchers.IO).launch {
				firebaseTopicsSubscriptionManager.syncSubscriptionsToTopics(forced = forcedSync)
			}
			super.onDestroyView()
		}
	}
}
