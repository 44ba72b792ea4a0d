package jp.velvevan.talkly

/**
 * Sets pgmWanted to the wanted value and leaves all other fields unchanged.
 */
class PgmStateUpdate(private val wanted: Boolean) : (CamState) -> CamState {
    override operator fun invoke(it: CamState): CamState = it.copy(pgmWanted = wanted)
}
