package com.jalnelin.app.data.repository

import com.jalnelin.app.domain.model.ctf.CtfChallenge
import com.jalnelin.app.domain.model.ctf.CtfPackManifest
import com.jalnelin.app.domain.model.ctf.CtfUserStats
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import kotlinx.coroutines.flow.Flow

/**
 * Each package keeps one active challenge until it is cleared. After a clear, the next
 * getActiveChallengeForPackage call selects a fresh challenge. Unlike the coding repository, no
 * challenge type is passed, so all calls work on a single bundled set.
 */
interface CtfChallengeRepository {
    /** Returns all bundled challenges. */
    fun getAllChallenges(): List<CtfChallenge>

    /** Returns the built-in manifest. */
    fun getBuiltinManifest(): CtfPackManifest?

    /**
     * Returns a challenge by ID, or `null` if not found.
     */
    fun getChallengeById(id: String): CtfChallenge?

    /**
     * Returns the active challenge for [packageName],
     * selecting one if none is assigned.
     */
    fun getActiveChallengeForPackage(packageName: String): CtfChallenge

    /**
     * Clears the active challenge assignment for a package.
     */
    fun clearActiveChallengeForPackage(packageName: String)

    /** Selects the next challenge. */
    fun selectNextChallenge(): CtfChallenge

    /** Flow of solved record list. */
    fun getSolvedRecords(): Flow<List<SolvedChallengeRecord>>

    /** Flow of derived user statistics. */
    fun getUserStats(): Flow<CtfUserStats>

    /** Marks a challenge as solved in the data store. */
    suspend fun markChallengeSolved(record: SolvedChallengeRecord)
}
