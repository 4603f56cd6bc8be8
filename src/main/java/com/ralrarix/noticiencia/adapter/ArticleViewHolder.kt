/*
 * Binds one article to a list row: title, summary, provider name and an optional image. bind first
 * hides the image when the path is missing or too short. It then sets the title, picks the
 * summary's line limit from the title's line count, sets the summary, and loads the image through
 * Picasso, whose callback shows or hides it.
 */
package com.ralrarix.noticiencia.adapter

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrarix.noticiencia.Globals
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.data.Articulo
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import timber.log.Timber

class ArticleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The adapter attaches the row's click listener, which opens the article, to this view.
     */
    val mView: View = itemView.rootView

    private val imgView: ImageView = itemView.findViewById(R.id.imageView)
    private val txtTitle: TextView = itemView.findViewById(R.id.tituloTextView)
    private val txtResumen: TextView = itemView.findViewById(R.id.subtituloTextView)

    private val txtProveedor: TextView = itemView.findViewById(R.id.proveedorTextView)


    private fun setImage(img: String?, titulo: String?) {
        // Picasso refuses a blank path; a null one loads nothing and leaves the image hidden.
        Picasso.get().load(img?.ifBlank { null }).into(imgView, object : Callback {
            override fun onSuccess() {
                // Only paths longer than two characters make the image visible.
                if (img != null && img.length > 2) imgView.visibility = View.VISIBLE
            }

            override fun onError(e: Exception) {
                Timber.w("Failed loading img $img, error $e")
                // A failed load collapses the image, so the text fills the row.
                imgView.visibility = View.GONE
            }
        })
    }

    private fun setTitle(title: String?) {
        txtTitle.text = title
    }

    private fun setResumen(content: String?) {
        txtResumen.text = content
    }

    private fun setProveedor(prov: String?) {
        // Map.getOrDefault needs API 24 (N) or later. The else branch gets the same result through
        // the elvis: an unknown key is shown as it is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            txtProveedor.text = prov?.let { Globals.provs.getOrDefault(it, prov) }
        } else {
            txtProveedor.text = prov?.let { Globals.provs[prov] } ?: prov
        }
    }


    fun bind(articulo: Articulo?, position: Int) {
        // The image is hidden up front because a recycled row may still show an earlier article's
        // image. A null article leaves everything else as it was.
        if (articulo?.img == null || articulo.img!!.length < 2 || articulo.img!!.isBlank())
            imgView.visibility = View.GONE

        if (articulo == null) return

        val titulo = articulo.titulo
        setTitle(titulo)

        // The title and summary share a bounded height: a one-line title leaves 5 summary lines,
        // two lines leave 4, and any other count, 0 included, leaves 3.
        val maxResLines = when (txtTitle.lineCount) {
            1 -> 5
            2 -> 4
            else -> 3
        }


        txtResumen.maxLines = maxResLines

        setResumen(articulo.resumen)
        setImage(articulo.img, titulo)

        setProveedor(articulo.proveedor)

    }


}
