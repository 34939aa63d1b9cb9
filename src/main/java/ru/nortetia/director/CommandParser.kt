/*
 * Turns a free-form Russian command into a ParsedCommand. It normalizes and stems the words,
 * detects a command type from keywords, and matches people and departments by name. It also
 * derives a deadline from day words and a "в/к/до H[:MM]" time. Ambiguous or invalid input never
 * throws; it adds clarification questions instead.
 */
package ru.nortetia.director

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/** Локальный разбор текстовой команды: тип, исполнители, срок и вопросы для уточнения. */
object CommandParser {
    /**
     * Lowercases the text, folds ё into е and turns each run of non-letters and non-digits into
     * one space.
     */
    private fun norm(s: String): String = s.lowercase().replace('ё','е').replace(Regex("[^\\p{L}\\p{N}]+")," ").trim()
    /**
     * Strips one suffix per stage, in order, so "иванову" loses "ову" and becomes "иван", the same
     * stem as "иван".
     */
    private fun stem(s: String): String = s
        .replace(Regex("(овым|овой|ова|ову|ове)$"), "")
        .replace(Regex("(евым|евой|ева|еву|еве)$"), "")
        .replace(Regex("(ому|ему|ым|ам|ой|ий|у|а|ы|и)$"), "")

    fun parse(text: String, people: List<Person>, departments: List<Department>, now: LocalDateTime = LocalDateTime.now()): ParsedCommand {
        val clean = norm(text)
        val words = Regex(" ").split(clean)
        val questions = mutableListOf<String>()
        val type = when {
            clean.startsWith("покажи") && clean.contains("отчет") -> "reports"
            clean.startsWith("домой") -> "home"
            clean.contains("звонк") || clean.contains("позвон") -> "calls"
            else -> null
        }
        // A person matches when a name part of four or more characters shares a stem with a
        // command word of four or more characters.
        val matched = people.filter { p -> p.name.split(' ', '-').filter{it.length>=4}.any { n -> words.any { w -> w.length>=4 && stem(w)==stem(norm(n)) } } }
        // When one word fits name parts of two or more matched people, all person assignees are
        // dropped.
        if (words.any { w -> w.length>=4 && matched.count { p -> p.name.split(' ', '-').any { n -> n.length>=4 && stem(norm(n))==stem(w) } } > 1 }) questions += "Несколько совпадений имени. Выберите исполнителей вручную."
        var assignees = if (questions.isNotEmpty()) emptyList() else matched.map { it.id }

        val deptHits = departments.filter { d -> norm(d.name).split(' ', '-').any { it.length>=4 && words.any { w -> stem(w)==stem(it) } } }
        if (clean.contains("отдел")) {
            // Used only when the text contains "отдел" and exactly one department matched; its
            // users replace the matched people.
            if (deptHits.size == 1) { assignees = deptHits[0].users }
            else questions += "Уточните отдел и список получателей."
        }
        // Shared mode always asks for confirmation.
        val mode = when { clean.contains("вместе") || clean.contains("совместн") -> "shared".also { questions += "Подтвердите состав группы и ответственного." }; else->"individual" }
        // Typed commands may have no assignees.
        if (assignees.isEmpty() && type == null) questions += "Выберите исполнителя."

        var date = when { clean.contains("завтра") -> now.toLocalDate().plusDays(1); clean.contains("сегодня") -> now.toLocalDate(); else -> null }
        val weekdays = mapOf("понедельник" to DayOfWeek.MONDAY, "вторник" to DayOfWeek.TUESDAY, "сред" to DayOfWeek.WEDNESDAY, "четверг" to DayOfWeek.THURSDAY, "пятниц" to DayOfWeek.FRIDAY, "суббот" to DayOfWeek.SATURDAY, "воскресен" to DayOfWeek.SUNDAY)
        // Weekday words override завтра and сегодня. With nextOrSame, "среду" said on a Wednesday
        // gives today.
        weekdays.entries.firstOrNull { it.key in clean }?.let { date = now.toLocalDate().with(TemporalAdjusters.nextOrSame(it.value)) }
        // Used when no valid time is found.
        var time = LocalTime.of(18,0)
        // Runs on the raw lowercased text so that the colon survives; "до 9:30" gives 09:30.
        Regex("(?<!\\p{L})(?:в|к|до)\\s+(\\d{1,2})(?::(\\d{2}))?").find(text.lowercase())?.let {
            val hour = it.groupValues[1].toInt()
            val minute = it.groupValues[2].ifBlank { "0" }.toInt()
            // A time without a day word means today; "в 25" leaves 18:00 and adds a question.
            if (hour in 0..23 && minute in 0..59) { time = LocalTime.of(hour, minute); date = date ?: now.toLocalDate() }
            else questions += "Некорректное время."
        }
        var due = date?.atTime(time)
        // The deadline must be strictly after now, so "сегодня" said at 19:00 with the default
        // 18:00 is rejected.
        if (due != null && !due.isAfter(now)) { due = null; questions += "Указанный срок уже прошёл. Выберите новую дату." }
        // The summary is the text before the first ": ", ";" or newline, cut to 180 characters.
        // The remaining pieces, trimmed and with blanks removed, form the list. "срочн" or "важн"
        // sets the flag.
        return ParsedCommand(text, Regex("(: |;|\\n)[\\s\\S]*")
            .replace(text, "").trim().take(180), assignees.distinct(), due, clean.contains("срочн")||clean.contains("важн"), mode, questions, Regex(": |;|\\n").split(text).drop(1).map{it.trim(' ', '-', '.', ',')}.filter{it.isNotBlank()}, type)
    }
    /**
     * Reads the time in the zone and formats the same instant in UTC, so 12:00 at UTC+3 gives
     * 09:00.
     */
    fun serverDate(date: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String = date.atZone(zone).withZoneSameInstant(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}
