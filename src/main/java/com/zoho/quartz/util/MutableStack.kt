package com.zoho.quartz.util

/**
 * The top of the stack is the end of the backing list, so push and pop do not shift elements.
 */
internal open class MutableStack<E> {
    /**
     * Backing list holding the elements of this stack.
     */
    private val elements: MutableList<E> = mutableListOf()

    /**
     * Pushes an element onto the top of the stack.
     */
    fun push(element: E) {
        elements.add(element)
    }

    /**
     * Removes an element from the top of the stack and returns it.
     */
    fun pop(): E {
        // Throws IndexOutOfBoundsException when the stack is empty.
        return elements.removeAt(elements.size - 1)
    }

    /**
     * Returns `true` if the stack is empty.
     */
    val isEmpty: Boolean
        get() = elements.isEmpty()

    /**
     * Returns the number of elements in this stack.
     */
    fun size(): Int {
        return elements.size
    }

    /**
     * Clears the elements of this stack.
     */
    fun clear() {
        elements.clear()
    }

    override fun toString(): String {
        // Lists elements from bottom to top.
        return "MutableStack(${elements.joinToString()})"
    }
}
