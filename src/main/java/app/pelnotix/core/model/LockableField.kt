package app.pelnotix.core.model

/** Names of the fields that can be locked. */
object LockableField {
    /**
     * These const strings are inlined into callers, so changing one requires recompiling its
     * users.
     */
    const val TITLE = "title"
    const val TIME = "time"
    const val LOCATION = "location"
    const val PEOPLE = "people"
}
