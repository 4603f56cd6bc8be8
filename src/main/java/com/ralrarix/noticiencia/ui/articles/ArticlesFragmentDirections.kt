/*
 * Builds the navigation action from the articles screen to the read screen. The action carries an
 * optional Articulo in a Bundle under the key "articulo", and callers obtain it only through the
 * companion factory.
 */
package com.ralrarix.noticiencia.ui.articles

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.data.Articulo
import java.io.Serializable

class ArticlesFragmentDirections private constructor() {
  private data class ActionArticlesToReadFragment(
    val articulo: Articulo? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.actionArticlesToReadFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The branch is chosen by Articulo's class. Parcelable is checked first, so a class
      // implementing both interfaces is stored as Parcelable, and one implementing neither leaves
      // the Bundle empty.
      if (Parcelable::class.java.isAssignableFrom(Articulo::class.java)) {
        result.putParcelable("articulo", this.articulo as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Articulo::class.java)) {
        result.putSerializable("articulo", this.articulo as Serializable?)
      }
      return result
    }
  }

  companion object {
    fun actionArticlesToReadFragment(articulo: Articulo? = null): NavDirections =
        ActionArticlesToReadFragment(articulo)
  }
}
