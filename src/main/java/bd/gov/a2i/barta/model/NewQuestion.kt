/*
 * Plain question and answer text pair with no JSON annotations.
 */
package bd.gov.a2i.barta.model

class NewQuestion(var question: String, var answer: String)
