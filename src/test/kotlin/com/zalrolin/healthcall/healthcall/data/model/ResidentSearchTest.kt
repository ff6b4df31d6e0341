/*
 * Checks the fuzzy resident search over a fixed list of four mock residents. It covers a
 * misspelled surname, a spoken room number, and a spoken name with a courtesy title and
 * punctuation. search passes the room order and a fixed ascending second order, and keeps only
 * first names so the resulting order can be asserted.
 */
package com.zalrolin.healthcall.healthcall.data.model

import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.datasource.mockResidentAbsent
import com.zalrolin.healthcall.healthcall.data.datasource.residentsTest
import com.zalrolin.healthcall.healthcall.utils.extensions.cleanVoiceSearchQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResidentSearchTest {

    // John Doe 101, Jane Smith 102, Marc André Lefort 111, Jean Dupond 111
    private val residents = residentsTest + mockResident + mockResidentAbsent

    private fun search(query: String, sortRoom: String = "Ascendant") =
        residents.sortedByFuzzyCriteria(sortRoom, "Ascendant", false, query).map { it.firstname }

    @Test
    fun findsByNameWithTyposAndByRoomAndCleansASpokenQuery() {
        assertEquals(listOf("Marc André"), search("Lefrot"))
        // Chambre exacte ou à un chiffre près (101), triée par chambre puis par prénom
        assertEquals(listOf("Jean", "Marc André", "John"), search(" Chambre 111.".cleanVoiceSearchQuery(), "Descendant"))
        // La politesse et la ponctuation dictées ne gênent pas la recherche
        assertEquals(emptyList<String>(), search(" Madame Smith."))
        assertEquals(listOf("Jane"), search(" Madame Smith.".cleanVoiceSearchQuery()))
    }
}
