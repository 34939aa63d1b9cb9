/*
 * Checks CommandParser with a fixed clock against four people and one department. It covers
 * recipients found by surname forms, relative deadlines, clarifying questions, navigation words,
 * titles, checklists and urgency.
 */
package ru.nortetia.director

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandParserTest {
    /**
     * A fixed Wednesday noon makes every relative date deterministic.
     */
    private val now = LocalDateTime.of(2026, 12, 16, 12, 0) // a Wednesday
    private val people = listOf(Person(8, "Анна Смирнова"), Person(9, "Борис Петров"), Person(10, "Ольга Белова-Сидорова"), Person(11, "Борис Орлов"))
    private val departments = listOf(Department(1, "Отдел продаж", listOf(8, 9)))

    private fun parse(text: String) = CommandParser.parse(text, people, departments, now)

    @Test
    fun recipientsAndDeadline() {
        val task = parse("Смирновой подготовить отчёт в пятницу до 15:30")
        assertEquals(listOf(8), task.recipients)
        // Friday is two days after Wednesday, and the stated time 15:30 is kept.
        assertEquals(LocalDateTime.of(2026, 12, 18, 15, 30), task.deadline)
        assertEquals(emptyList<String>(), task.questions)
        // Matches on the second half of a hyphenated surname.
        assertEquals(listOf(10), parse("Сидоровой проверить склад").recipients)
        val sales = parse("Отделу продаж собрать данные завтра")
        assertEquals(listOf(8, 9), sales.recipients)
        // "Tomorrow" with no time falls back to 18:00 on the next day.
        assertEquals(LocalDateTime.of(2026, 12, 17, 18, 0), sales.deadline)
    }

    @Test
    fun questions() {
        // Two people share that first name, so the parser asks instead of choosing one.
        assertEquals("Несколько совпадений имени. Выберите исполнителей вручную.", parse("Борису проверить склад").questions.first())
        assertEquals(listOf("Некорректное время."), parse("Смирновой проверить склад в 25:00").questions)
        // "Today by 9" means 9:00, which is before the fixed noon, so the deadline has passed.
        assertEquals(listOf("Указанный срок уже прошёл. Выберите новую дату."), parse("Смирновой проверить склад сегодня к 9").questions)
        val shared = parse("Смирновой и Сидоровой вместе проверить склад")
        assertEquals("shared", shared.mode)
        // "Together" switches the mode to shared and asks to confirm the group and who is
        // responsible.
        assertEquals(listOf("Подтвердите состав группы и ответственного."), shared.questions)
    }

    @Test
    fun navigation() {
        assertEquals("reports", parse("Покажи отчёт за неделю").navigation)
        assertEquals("home", parse("Домой").navigation)
        assertEquals("calls", parse("Открой звонки").navigation)
    }

    @Test
    fun titleChecklistAndUrgency() {
        val task = parse("Срочно Смирновой подготовить встречу: зал; проектор.\n- раздатка,")
        // The title ends at the colon; the checklist is split on semicolons, full stops, newlines,
        // dashes and commas, with items trimmed.
        assertEquals("Срочно Смирновой подготовить встречу", task.title)
        assertEquals(listOf("зал", "проектор", "раздатка"), task.checklist)
        assertTrue(task.urgent)
    }
}
