/*
 * Holds a department's id, name and member user ids.
 */
package ru.nortetia.director

data class Department(val id: Int, val name: String, val users: List<Int>)
