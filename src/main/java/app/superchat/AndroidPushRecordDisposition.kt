package app.superchat

enum class AndroidPushRecordDisposition {
    /** Newly stored as pending; the only state that notifies. */
    NewlyPersisted,
    /** Already stored as pending, so a duplicate delivery stays silent. */
    AlreadyPending,
    AlreadyCompleted,
    /** Storing failed; never notifies. */
    PersistenceFailed,
    Invalid,
    ;

    /**
     * True for a record stored as pending, whether by this delivery or an earlier one.
     */
    val isDurablePending: Boolean
        get() = this == NewlyPersisted || this == AlreadyPending

    val shouldNotify: Boolean
        get() = this == NewlyPersisted
}
