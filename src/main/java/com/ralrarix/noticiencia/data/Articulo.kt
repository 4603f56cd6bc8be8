/*
 * Article record that Firestore fills through toObject: PropertyName maps stored fields,
 * DocumentId receives the document id, and Parcelize lets it travel in Bundles. Every property has
 * a default, which provides the no-argument constructor toObject needs. A missing "fecha"
 * therefore becomes Timestamp(0,0).
 */
package com.ralrarix.noticiencia.data

import android.os.Parcelable

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Articulo(
    @DocumentId
    val documentId: String = "",
    @PropertyName("titulo")
    val titulo: String = "",
    @PropertyName("resumen")
    val resumen: String? = "",
    @PropertyName("primer_parrafo")
    val primer_parrafo: String? = "",
    @PropertyName("link")
    val link: String = "",
    @PropertyName("tags")
    val tags: MutableList<String>? = mutableListOf(""),
    @PropertyName("img")
    val img: String? = "test",
    @PropertyName("proveedor")
    val proveedor: String = "",
    @PropertyName("id")
    val id: Int? = 0,
    @PropertyName("fecha")
    val fecha: Timestamp? = Timestamp(0,0)

):Parcelable
