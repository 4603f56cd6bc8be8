/*
 * Stand-in for Cloud Firestore, which no registry here serves and whose server can't be reached:
 * a small working replacement with only the members that the app calls. Each collection is a JSON
 * file, <collection>.json, in the folder that the system property "firestore.data" names (by
 * default stubs/firestore-data): an object whose keys are the document ids and whose values are
 * the documents. Dates are stored as seconds.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.io.File
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = Query(collectionPath, null, Query.Direction.ASCENDING, null, null)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Query internal constructor(
    private val collection: String,
    private val field: String?,
    private val direction: Direction,
    private val after: Any?,
    private val limit: Long?
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(collection, field, direction, after, limit)

    fun startAfter(vararg fieldValues: Any) = Query(collection, field, direction, fieldValues[0], limit)

    fun limit(limit: Long) = Query(collection, field, direction, after, limit)

    /**
     * The file is read and the query run during this call, so the Task is already complete on
     * return, while real Firestore answers later.
     */
    fun get(): Task<QuerySnapshot> = try {
        Tasks.forResult(QuerySnapshot(run()))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun run(): List<QueryDocumentSnapshot> {
        val file = File(System.getProperty("firestore.data", "stubs/firestore-data"), "$collection.json")
        val json = if (file.exists()) JSONObject(file.readText()) else JSONObject()
        var docs = json.keys().asSequence().map { QueryDocumentSnapshot(it, json.getJSONObject(it)) }.toList()
        if (field == null) {
            docs = docs.sortedBy { it.id }
        } else {
            // Like Firestore, ordering by a field leaves out the documents that lack it.
            val sign = if (direction == Direction.DESCENDING) -1 else 1
            docs = docs.filter { it.data.has(field) }
                .sortedWith { a, b -> sign * compare(a.data.get(field), b.data.get(field)) }
            if (after != null) docs = docs.filter { sign * compare(it.data.get(field), after) > 0 }
        }
        return if (limit == null) docs else docs.take(limit.toInt())
    }

    private fun compare(a: Any, b: Any): Int {
        val x = sortKey(a)
        val y = sortKey(b)
        // Numbers and timestamps both become seconds as a Double and compare by value, and
        // anything else compares as text, so a number against a string compares as text ("10"
        // sorts before 9), whereas Firestore orders by type first: numbers, then timestamps, then
        // strings.
        return if (x is Double && y is Double) x.compareTo(y) else x.toString().compareTo(y.toString())
    }

    private fun sortKey(value: Any): Any = when (value) {
        is Timestamp -> value.seconds + value.nanoseconds / 1e9
        is Number -> value.toDouble()
        else -> value.toString()
    }
}

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
}

class QueryDocumentSnapshot internal constructor(val id: String, internal val data: JSONObject) {
    /**
     * Makes the class through its no-argument constructor and sets each field from the document
     * field that its @PropertyName (or its own name) names; a missing field keeps its default.
     */
    fun <T> toObject(valueType: Class<T>): T {
        val obj = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            if (field.isAnnotationPresent(DocumentId::class.java)) {
                field.set(obj, id)
                continue
            }
            val name = field.getAnnotation(PropertyName::class.java)?.value ?: field.name
            if (data.has(name)) field.set(obj, convert(data.get(name), field.type))
        }
        return obj
    }

    private fun convert(value: Any, type: Class<*>): Any? = when {
        value == JSONObject.NULL -> null
        // Stored seconds become a Timestamp with zero nanoseconds, so 1.5 gives Timestamp(1, 0).
        type == Timestamp::class.java -> Timestamp((value as Number).toLong(), 0)
        type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> (value as Number).toLong()
        type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
        value is JSONArray -> MutableList(value.length()) { value.get(it) }
        else -> value
    }
}

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
