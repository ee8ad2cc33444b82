package app.presentation.actions

// Coroutine body that does no work.
class EmptySuspendTask
