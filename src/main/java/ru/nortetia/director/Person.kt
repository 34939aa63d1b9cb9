/*
 * Holds a person's numeric id and display name for command parsing.
 */
package ru.nortetia.director

data class Person(val id: Int, val name: String)
