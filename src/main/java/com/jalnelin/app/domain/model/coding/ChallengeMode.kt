package com.jalnelin.app.domain.model.coding

/** Which top-level mode the user is working in. */
enum class ChallengeMode { CTF, CODING }
