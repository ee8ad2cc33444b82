package app.presentation.ui

/** A dialog the core script asks for: its buttons run their scripts. */
class DialogPresentation(val title: String?, val message: String?, val buttons: List<DialogButton>?)

class DialogButton(val name: String?, val script: String?)
