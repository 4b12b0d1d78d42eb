// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: the conversion between the app's values (model objects, maps, lists, numbers ...) and
// the tree, by reflection, as the server stores them.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.TreeMap

internal object ClassMapper {

    /** value as a tree (see MemoryTree); null, and nodes left empty, are no data. */
    fun toTree(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Double, is Float -> (value as Number).toDouble()
        is Char -> value.toString()
        is Map<*, *> -> node(value.entries.map { (k, v) -> k.toString() to v })
        is Collection<*> -> node(value.mapIndexed { i, v -> i.toString() to v })
        is Array<*> -> node(value.mapIndexed { i, v -> i.toString() to v })
        else -> node(properties(value.javaClass).map { (name, read) -> name to read(value) })
    }

    private fun node(entries: List<Pair<String, Any?>>): Map<String, Any>? {
        val node = TreeMap<String, Any>(KeyOrder)
        for ((key, value) in entries) toTree(value)?.let { node[key] = it }
        return node.ifEmpty { null }
    }

    /**
     * The readable properties of a model class: public getters (getX, isX) and public fields,
     * leaving out those that platform types declare (Parcelable.getStability, say).
     */
    private fun properties(type: Class<*>): List<Pair<String, (Any) -> Any?>> {
        // Annotations such as @Exclude and @PropertyName are not read here, unlike Firebase's
        // mapper, which honours them.
        val getters = type.methods.filter { m ->
            m.parameterTypes.isEmpty() && !Modifier.isStatic(m.modifiers) && !isPlatform(m.declaringClass) &&
                ((m.name.startsWith("get") && m.name.length > 3) ||
                    (m.name.startsWith("is") && m.name.length > 2 && m.returnType == Boolean::class.javaPrimitiveType))
        }.map { m -> propertyName(m.name) to { bean: Any -> m.invoke(bean) } }
        val fields = type.fields.filter { !Modifier.isStatic(it.modifiers) && !isPlatform(it.declaringClass) }
            .map { f -> f.name to { bean: Any -> f.get(bean) } }
        return getters + fields
    }

    private fun isPlatform(type: Class<*>) =
        listOf("java.", "javax.", "android.", "kotlin.").any { type.name.startsWith(it) }

    /** getImageURL -> imageURL, getURL -> url, isEligible -> eligible. */
    private fun propertyName(methodName: String): String {
        val name = methodName.removePrefix(if (methodName.startsWith("is")) "is" else methodName.take(3))
        val upper = name.takeWhile { it.isUpperCase() }.length
        return name.take(upper).lowercase() + name.drop(upper)
    }

    /**
     * A tree as plain values: a node whose keys are all array indices, the highest below twice
     * their count, becomes a List (null in the gaps), other nodes a Map in their order.
     */
    fun toPlain(tree: Any?): Any? {
        if (tree !is Map<*, *> || tree.isEmpty()) return tree
        val indices = tree.keys.map { KeyOrder.asIndex(it as String) ?: -1 }
        if (indices.all { it >= 0 } && indices.maxOrNull()!! < 2 * tree.size) {
            val list = arrayOfNulls<Any?>(indices.maxOrNull()!! + 1)
            tree.values.forEachIndexed { i, value -> list[indices[i]] = toPlain(value) }
            return list.toMutableList()
        }
        return tree.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to toPlain(v) }
    }

    /** A plain value (see toPlain) converted to type; null stays null. */
    fun convert(value: Any?, type: Type): Any? {
        if (value == null) return null
        return when (type) {
            is Class<*> -> convertTo(value, type, null)
            is ParameterizedType -> convertTo(value, type.rawType as Class<*>, type.actualTypeArguments)
            is WildcardType -> convert(value, type.upperBounds[0])
            else -> throw DatabaseException("Cannot convert a value to the type $type")
        }
    }

    private fun convertTo(value: Any, type: Class<*>, typeArguments: Array<Type>?): Any? {
        fun fail(): Nothing = throw DatabaseException(
            "Failed to convert a value of type ${value.javaClass.name} to ${type.name}"
        )
        return when (type.kotlin.javaObjectType) {
            String::class.javaObjectType -> value as? String ?: fail()
            Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            // Numbers out of range wrap or truncate here. Firebase's mapper throws for a value
            // outside the int range.
            Int::class.javaObjectType -> (value as? Number)?.toInt() ?: fail()
            Long::class.javaObjectType -> (value as? Number)?.toLong() ?: fail()
            Double::class.javaObjectType -> (value as? Number)?.toDouble() ?: fail()
            Float::class.javaObjectType -> (value as? Number)?.toFloat() ?: fail()
            Short::class.javaObjectType -> (value as? Number)?.toShort() ?: fail()
            Byte::class.javaObjectType -> (value as? Number)?.toByte() ?: fail()
            Any::class.java -> value
            else -> when {
                Map::class.java.isAssignableFrom(type) -> {
                    val entries = when (value) {
                        is Map<*, *> -> value.entries.map { it.key as String to it.value }
                        is List<*> -> value.mapIndexedNotNull { i, v -> v?.let { i.toString() to it } }
                        else -> fail()
                    }
                    @Suppress("UNCHECKED_CAST")
                    val map = (if (type.isAssignableFrom(LinkedHashMap::class.java)) LinkedHashMap<String, Any?>()
                    else type.getDeclaredConstructor().newInstance()) as MutableMap<String, Any?>
                    entries.forEach { (k, v) -> map[k] = convert(v, typeArguments?.get(1) ?: Any::class.java) }
                    map
                }
                Collection::class.java.isAssignableFrom(type) -> {
                    val items = value as? List<*> ?: fail()
                    @Suppress("UNCHECKED_CAST")
                    val list = (if (type.isAssignableFrom(ArrayList::class.java)) ArrayList<Any?>()
                    else type.getDeclaredConstructor().newInstance()) as MutableCollection<Any?>
                    items.forEach { list.add(convert(it, typeArguments?.get(0) ?: Any::class.java)) }
                    list
                }
                else -> toBean(value as? Map<*, *> ?: fail(), type)
            }
        }
    }

    /**
     * A new instance of type through its no-argument constructor, each stored key set through a
     * setter (setX) or else a field named after it, in type or its superclasses; keys with neither
     * are skipped, and properties missing from the map keep their defaults.
     */
    private fun toBean(map: Map<*, *>, type: Class<*>): Any {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw DatabaseException("Class ${type.name} does not define a no-argument constructor")
        }
        constructor.isAccessible = true
        val bean = constructor.newInstance()
        for ((key, value) in map) {
            val setter = findSetter(type, key as String)
            val field = if (setter == null) findField(type, key) else null
            val slotType = setter?.parameterTypes?.get(0) ?: field?.type ?: continue
            val converted = convert(value, setter?.genericParameterTypes?.get(0) ?: field!!.genericType)
            if (converted == null && slotType.isPrimitive) continue
            if (setter != null) setter.invoke(bean, converted) else field!!.set(bean, converted)
        }
        return bean
    }

    private fun hierarchy(type: Class<*>) = generateSequence(type) { it.superclass }
        .takeWhile { it != Any::class.java }

    private fun findSetter(type: Class<*>, key: String): Method? = hierarchy(type)
        .flatMap { it.declaredMethods.asSequence() }
        .firstOrNull {
            it.name.startsWith("set") && it.name.length > 3 && it.parameterTypes.size == 1 &&
                !Modifier.isStatic(it.modifiers) && propertyName("get" + it.name.drop(3)) == key
        }?.also { it.isAccessible = true }

    private fun findField(type: Class<*>, key: String): Field? = hierarchy(type)
        .flatMap { it.declaredFields.asSequence() }
        .firstOrNull { it.name == key && !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
        ?.also { it.isAccessible = true }
}
