/*
 * An immutable record for one content entry: display text, institution, subject and path ids,
 * nullable file and correction URLs, question and option counts, and an answer-key flag.
 */
package com.example.ambientedeexamesapp.data

data class ContentItem(
    val id: String,
    val title: String,
    val institution: String,
    val institutionId: String,
    val className: String,
    val pathId: String,
    val subject: String,
    val subjectId: String,
    val year: String,
    val meta: String,
    val status: String,
    val action: String,
    val fileUrl: String?,
    val correctionFileUrl: String?,
    val questionCount: Int,
    val optionCount: Int,
    val questions: String?,
    val testNumber: String?,
    val hasAnswerKey: Boolean
)
