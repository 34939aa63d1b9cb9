/*
 * Holds what was extracted from one command text: title, integer recipients, optional deadline,
 * urgency, mode, questions, checklist and optional navigation.
 */
package ru.nortetia.director

import java.time.LocalDateTime

data class ParsedCommand(
    val text: String,
    val title: String,
    val recipients: List<Int>,
    val deadline: LocalDateTime?,
    val urgent: Boolean,
    val mode: String,
    val questions: List<String>,
    val checklist: List<String>,
    val navigation: String?
)
