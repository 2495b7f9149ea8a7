/*
 * Stores a directed graph over integer ids, keeping each node's outgoing and incoming neighbour
 * sets in a SparseArray. addEdge and removeEdge update both endpoints together, and contains
 * checks both sides. substract copies the edges inside an id set and wires them between START_ID
 * and END_ID.
 */
package info.torvemex.android.appasm

import android.util.SparseArray

class DAG {
    /**
     * previous and next are the same set objects as the constructor parameters, so changes through
     * either name are shared.
     */
    class Node(val _previous: MutableSet<Int> = mutableSetOf(), val _next: MutableSet<Int> = mutableSetOf()) {
        val previous = _previous
        val next = _next

        override fun toString(): String {
            return "Node(next=$next)"
        }
    }

    private val nodeList = SparseArray<Node>()

    operator fun get(index: Int): Node? {
        return nodeList[index]
    }

    fun contains(fromIndex: Int, toIndex: Int): Boolean {
        // True only when the edge is recorded on both endpoints.
        return nodeList[fromIndex]?._next?.contains(toIndex) == true && nodeList[toIndex]?._previous?.contains(fromIndex) == true
    }

    fun addEdge(fromIndex: Int, toIndex: Int) {
        // Missing endpoints are created on demand, and a repeated edge is stored once because the
        // neighbours are kept in sets.
        nodeList.getOrPut(fromIndex) { Node() }._next.add(toIndex)
        nodeList.getOrPut(toIndex) { Node() }._previous.add(fromIndex)
    }

    fun removeEdge(fromIndex: Int, toIndex: Int) {
        nodeList.getOrPut(fromIndex) { Node() }._next.remove(toIndex)
        nodeList.getOrPut(toIndex) { Node() }._previous.remove(fromIndex)
    }

    fun substract(subset: HashSet<Int>): DAG {
        val rtn = DAG()
        subset.forEach { index ->
            nodeList[index]?._next
                    ?.filter { subset.contains(it) }
                    ?.forEach {
                        rtn.addEdge(index, it)
                    }
        }
        // connect the sub graph's sources to START_ID and its sinks to END_ID
        subset.forEach { index ->
            val subGraphNode = rtn.nodeList.getOrPut(index) { Node() }
            // Sources and sinks are judged only after every internal edge exists. For example,
            // subset {5,6} with edge 5→6 gives 0→5, 5→6 and 6→1.
            if (subGraphNode._previous.size == 0) {
                rtn.addEdge(START_ID, index)
            }
            if (subGraphNode._next.size == 0) {
                rtn.addEdge(index, END_ID)
            }
        }
        return rtn
    }

    fun loop(block: (Int) -> Unit) {
        // Visits keys in SparseArray order, which is ascending.
        for (i in 0 until nodeList.size()) block(nodeList.keyAt(i))
    }

    private fun <V> SparseArray<V>.getOrPut(key: Int, defaultValue: () -> V): V {
        val value = get(key)
        return if (value != null) {
            value
        } else {
            val answer = defaultValue()
            put(key, answer)
            answer
        }
    }

    companion object {
        const val START_ID = 0
        const val END_ID = 1
    }
}
