package com.example.ambientedeexamesapp.data

// One rewarded-ad view; its id is the ad token that the claim sends.
data class RewardedAdSession(val sessionId: String)
