package app.presentation.actions

import app.scripts.AdSessionParams

/** One full-screen ad presentation, handed to the offer viewer that shows it. */
class AdSession(val params: AdSessionParams)
