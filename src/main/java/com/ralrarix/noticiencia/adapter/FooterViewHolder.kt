/*
 * Holds the load-more footer row. bind does nothing, since the adapter puts the click listener on
 * mView.
 */
package com.ralrarix.noticiencia.adapter

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.ralrarix.noticiencia.R

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val mView: View = itemView.rootView

    private val readMoreBtn: Button = itemView.findViewById(R.id.footer_load_more)


    fun bind() {

    }

}
