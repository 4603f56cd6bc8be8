/*
 * Runs in a fixed order: Host is prepared before the activity is built, the list is read only
 * after Host.idleUntil sees a child row and Host.idleFor has let three more seconds pass, and the
 * window is drawn last so the image shows the settled screen.
 */
package com.ralrarix.noticiencia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=StartApp): Robolectric hosts the app, and this does
 * the launcher's part. It starts MainActivity, lets the list load from the Firestore replacement's
 * data, prints the titles of the rows shown and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-mdpi")
class StartApp {
    @Test
    fun start() {
        Host.prepare()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and laid out before the list is looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mainRecyclerView)
        Host.idleUntil { list.childCount > 0 }
        // the offline check's toast comes 1.2 s later, the images fail to load, and the rows' animations end
        Host.idleFor(3000)
        // Only rows laid out at this moment are counted, and a row without a tituloTextView gives
        // null and is dropped.
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tituloTextView)?.text }
        titles.forEach { println(it) }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
