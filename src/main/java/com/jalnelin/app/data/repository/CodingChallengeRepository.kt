package com.jalnelin.app.data.repository

import com.jalnelin.app.domain.model.coding.CodingChallenge
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for managing solved coding challenge records and queries.
 */
interface CodingChallengeRepository {
    /**
     * Reactive stream of all solved coding challenge records.
     */
    val solvedRecords: Flow<List<SolvedChallengeRecord>>

    /**
     * Returns all coding challenges of the specified type.
     */
    fun getAllChallenges(type: CodingChallengeType): List<CodingChallenge>

    /**
     * Retrieves a specific challenge by ID of the specified type.
     */
    fun getChallengeById(id: String, type: CodingChallengeType): CodingChallenge?

    /**
     * Total challenge count of the specified type.
     */
    fun getTotalChallengeCount(type: CodingChallengeType): Int

    /**
     * Selects the next coding challenge of the specified type.
     */
    fun selectNextChallenge(type: CodingChallengeType): CodingChallenge

    /**
     * Returns the challenge currently assigned to a package, if any.
     */
    fun getActiveChallengeForPackage(packageName: String, type: CodingChallengeType): CodingChallenge

    /**
     * Clears the active challenge assignment for a specific package.
     */
    fun clearActiveChallengeForPackage(packageName: String)

    /**
     * Records a solved challenge.
     */
    suspend fun markChallengeSolved(record: SolvedChallengeRecord)
}
